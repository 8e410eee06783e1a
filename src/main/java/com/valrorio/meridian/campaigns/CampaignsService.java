/*
 * Runs campaign monitoring from static state shared by all methods: the app context and key, the
 * scanner, the loaded campaigns and the previous scan. startMonitoring stops any earlier run,
 * registers the device, loads every campaign page and only then starts a BeaconScanner whose scans
 * go to onBeaconsSeen. Each scan is compared with the one before it. For each campaign whose rule
 * is met, a trigger is posted, and if the server answers fired, an intent with the campaign's
 * details is broadcast within this app's package. The reset calls use the same server paths and
 * the same stored device id.
 */
package com.valrorio.meridian.campaigns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.android.volley.Request;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.report.ReportBus;
import com.valrorio.meridian.location.Beacon;
import com.valrorio.meridian.location.BeaconScanner;
import com.valrorio.meridian.log.CampaignLogAdapter;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Watches the beacons near the device for the campaigns of an app. A campaign whose trigger rule the
 * beacons meet is sent to the server, which says whether it fires for this device (once until reset,
 * unless always broadcast); a fired campaign is broadcast to the app's {@link CampaignBroadcastReceiver}.
 */
public class CampaignsService {

	private static final MeridianLogger logger = MeridianLogger.forTag("CampaignsService").andFeature(MeridianLogger.Feature.CAMPAIGNS);
	private static final String PREFS = "meridian_campaigns";
	private static final String PREF_DEVICE_ID = "device_id";

	/**
	 * Set by startMonitoring and read by trigger. appKey becomes null on stop, which tells late
	 * load responses to quit.
	 */
	private static Context appContext;
	private static EditorKey appKey;
	private static BeaconScanner scanner;
	private static List<Campaign> campaigns = new ArrayList<>();
	/**
	 * Address-to-RSSI map of the previous scan. It is kept across stopMonitoring(context, false),
	 * so beacons that are already near do not fire on-enter again after a restart.
	 */
	private static Map<String, Integer> seenBefore = new HashMap<>();

	public static void startMonitoring(Context context, final EditorKey key) {
		// Stopping first leaves at most one scanner and drops the old campaigns before the new
		// ones load.
		stopMonitoring(context, false);
		appContext = context.getApplicationContext();
		appKey = key;
		CampaignBroadcastReceiver receiver = findReceiver(appContext);
		JSONObject device = new JSONObject();
		put(device, "device_id", getDeviceId(appContext));
		// JSONObject.put with a null value removes the name, so user_info is left out when there
		// is no receiver or its hook returns null.
		put(device, "user_info", receiver != null ? toJSON(receiver.getPushRegistrationUserInfo(appContext)) : null);
		// Registration is fire-and-forget: it has no listeners, and campaign loading starts
		// without waiting for it.
		new CampaignCall(Request.Method.POST, devicePath(key, "/devices"), device, null, null).sendRequest();

		loadCampaigns(key, new MeridianRequest.Listener<List<Campaign>>() {
			@Override
			public void onResponse(List<Campaign> loaded) {
				// Ignores a late answer when monitoring was stopped (appKey is null), when it was
				// restarted for another key object (compared by reference), or when a scanner is
				// already running.
				if (appKey != key || scanner != null)
					return;
				campaigns = loaded;
				scanner = new BeaconScanner(appContext, new BeaconScanner.Listener() {
					@Override
					public void onBeaconsSeen(List<Beacon> beacons) {
						CampaignsService.onBeaconsSeen(beacons);
					}
				});
				scanner.start();
			}
		}, new MeridianRequest.ErrorListener() {
			@Override
			public void onError(Throwable error) {
				logger.e("Could not load the campaigns", error);
			}
		});
	}

	/** Loads every page of the app's campaigns; the listener gets them all at once. */
	public static MeridianJSONRequest<JSONObject> loadCampaigns(EditorKey key, final MeridianRequest.Listener<List<Campaign>> listener,
			MeridianRequest.ErrorListener errorListener) {
		// Shared by every page callback; onComplete hands over this same list.
		final List<Campaign> loaded = new ArrayList<>();
		CampaignCall call = new CampaignCall(Request.Method.GET, "/api/locations/" + Uri.encode(key.getId()) + "/campaigns", null, new MeridianRequest.PageListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject page) {
				JSONArray results = page.optJSONArray("results");
				// A page without a results array adds nothing.
				for (int i = 0; results != null && i < results.length(); i++)
					loaded.add(Campaign.fromJSON(results.optJSONObject(i)));
			}

			@Override
			public void onComplete() {
				listener.onResponse(loaded);
			}
		}, errorListener);
		call.sendRequest();
		return call;
	}

	/** Stops watching; with resetState the beacons seen so far are forgotten too. */
	public static void stopMonitoring(Context context, boolean resetState) {
		// The scanner is stopped and dropped, so a later start can create a fresh one; the load
		// callback in startMonitoring checks this field.
		if (scanner != null) {
			scanner.stop();
			scanner = null;
		}
		appKey = null;
		campaigns = new ArrayList<>();
		// Only with resetState is the previous scan forgotten, so beacons that are near now count
		// as newly entered on the next scan.
		if (resetState)
			seenBefore = new HashMap<>();
	}

	public static void resetCampaign(Context context, EditorKey key, final String campaignId,
			final MeridianRequest.Listener<Void> listener, MeridianRequest.ErrorListener errorListener) {
		JSONObject body = new JSONObject();
		put(body, "device_id", getDeviceId(context));
		new CampaignCall(Request.Method.POST, devicePath(key, "/" + campaignId + "/reset"), body, new MeridianRequest.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The local log is changed only after the server accepts the reset; on failure
				// only errorListener is told.
				CampaignLogAdapter.getShared().reset(campaignId);
				CampaignLogAdapter.getShared().log(campaignId, "Reset");
				if (listener != null)
					listener.onResponse(null);
			}
		}, errorListener).sendRequest();
	}

	public static void resetAllCampaigns(Context context, EditorKey key, final MeridianRequest.Listener<Void> listener,
			MeridianRequest.ErrorListener errorListener) {
		JSONObject body = new JSONObject();
		put(body, "device_id", getDeviceId(context));
		new CampaignCall(Request.Method.POST, devicePath(key, "/reset"), body, new MeridianRequest.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				CampaignLogAdapter.getShared().resetAll();
				if (listener != null)
					listener.onResponse(null);
			}
		}, errorListener).sendRequest();
	}

	/** This installation's id (kept in the SDK's preferences). */
	public static synchronized String getDeviceId(Context context) {
		// Synchronized so that two first calls cannot store two different ids. The id is made once
		// and then read back by every later call, from any context, until the app's preferences
		// are cleared.
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_DEVICE_ID, id).apply();
		}
		return id;
	}

	/** One scan's beacons: reported on the ReportBus and checked against every campaign's trigger. */
	static void onBeaconsSeen(List<Beacon> beacons) {
		ReportBus.getInstance().post(new ReportBus.VisibleBeaconsResult(beacons));
		// If a scan lists an address twice, the later RSSI wins.
		Map<String, Integer> seenNow = new HashMap<>();
		for (Beacon beacon : beacons)
			seenNow.put(beacon.getAddress(), beacon.getRssi());
		for (Campaign campaign : campaigns) {
			if (campaign.isTriggeredBy(seenNow, seenBefore))
				trigger(campaign);
		}
		// Replaced only after every campaign is checked, so all campaigns compare against the same
		// previous scan. For example, if scan A sees beacon b and scan B does not, an exit
		// campaign on b fires during scan B, and seenBefore then becomes B's map.
		seenBefore = seenNow;
	}

	private static void trigger(final Campaign campaign) {
		// Captured now so that the answer is handled with the key and context of the run that
		// triggered it, even if monitoring changes before the server replies.
		final EditorKey key = appKey;
		final Context context = appContext;
		final String campaignId = campaign.getKey().getId();
		final String triggerType = campaign.getOnEnter() ? "enter" : "exit";
		CampaignBroadcastReceiver receiver = findReceiver(context);
		JSONObject body = new JSONObject();
		put(body, "device_id", getDeviceId(context));
		put(body, "trigger", triggerType);
		put(body, "user_info", receiver != null ? toJSON(receiver.getUserInfoForCampaign(context, campaignId)) : null);
		CampaignLogAdapter.getShared().log(campaignId, "Triggered on " + triggerType);
		new CampaignCall(Request.Method.POST, devicePath(key, "/" + campaignId + "/trigger"), body, new MeridianRequest.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject answer) {
				// The server decides whether the campaign fires; without fired set to true, the
				// reason is only logged and nothing is broadcast.
				if (!answer.optBoolean("fired", false)) {
					CampaignLogAdapter.getShared().log(campaignId, "Not fired: " + answer.optString("reason", ""));
					return;
				}
				CampaignLogAdapter.getShared().setLastTriggered(campaignId, System.currentTimeMillis());
				CampaignLogAdapter.getShared().log(campaignId, "Fired");
				// setPackage keeps the broadcast inside this app's package.
				Intent intent = new Intent(CampaignBroadcastReceiver.ACTION_CAMPAIGN).setPackage(context.getPackageName());
				// The title and message from the answer take precedence; the campaign's own values
				// are used when the answer lacks them.
				intent.putExtra(CampaignBroadcastReceiver.EXTRA_TITLE, answer.optString("title", campaign.getTitle()));
				intent.putExtra(CampaignBroadcastReceiver.EXTRA_MESSAGE, answer.optString("message", campaign.getMessage()));
				intent.putExtra(CampaignBroadcastReceiver.EXTRA_USER_DATA, answer.has("user_data") ? answer.optJSONObject("user_data").toString() : campaign.getUserData());
				intent.putExtra(CampaignBroadcastReceiver.EXTRA_APP_KEY, key);
				intent.putExtra(CampaignBroadcastReceiver.EXTRA_CAMPAIGN_ID, campaignId);
				intent.putExtra(CampaignBroadcastReceiver.EXTRA_TRIGGER_TYPE, triggerType);
				intent.putExtra(CampaignBroadcastReceiver.EXTRA_CAMPAIGN_TYPE, campaign.getType());
				context.sendBroadcast(intent);
			}
		}, new MeridianRequest.ErrorListener() {
			@Override
			public void onError(Throwable error) {
				CampaignLogAdapter.getShared().log(campaignId, "Trigger failed: " + error);
			}
		}).sendRequest();
	}

	/** The app's receiver (from the manifest), asked for the user info sent with campaign calls. */
	private static CampaignBroadcastReceiver findReceiver(Context context) {
		// Resolves this package's manifest receivers for the action, then builds a new instance of
		// each class until one is a CampaignBroadcastReceiver. Classes that fail to load or
		// construct are logged and skipped. The result is a fresh object, never the registered
		// receiver itself.
		Intent intent = new Intent(CampaignBroadcastReceiver.ACTION_CAMPAIGN).setPackage(context.getPackageName());
		for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				Object receiver = Class.forName(info.activityInfo.name).newInstance();
				if (receiver instanceof CampaignBroadcastReceiver)
					return (CampaignBroadcastReceiver) receiver;
			} catch (Exception e) {
				logger.e("No campaign receiver " + info.activityInfo.name, e);
			}
		}
		return null;
	}

	private static JSONObject toJSON(Map<String, String> map) {
		return map != null ? new JSONObject(map) : null;
	}

	private static void put(JSONObject json, String name, Object value) {
		try {
			// org.json rejects null names and NaN or infinite numbers; the checked exception it
			// throws becomes an unchecked one here.
			json.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The path of a device call about the app's campaigns. */
	private static String devicePath(EditorKey key, String path) {
		// With an app id of "a1" and a path of "/reset", this gives "/api/campaigns/a1/reset";
		// only the id is encoded.
		return "/api/campaigns/" + Uri.encode(key.getId()) + path;
	}

	/** A call to the app's campaigns on the server. */
	static class CampaignCall extends MeridianJSONRequest<JSONObject> {
		private final int method;
		private final String path;
		private final JSONObject body;

		CampaignCall(int method, String path, JSONObject body,
				MeridianRequest.Listener<JSONObject> listener, MeridianRequest.ErrorListener errorListener) {
			super(listener, errorListener);
			this.method = method;
			this.path = path;
			this.body = body;
		}

		@Override
		protected String getUrl() {
			return path;
		}

		@Override
		protected int getMethod() {
			return method;
		}

		@Override
		protected String getJSONBody() {
			// Loads pass null as the body, which sends no body.
			return body != null ? body.toString() : null;
		}

		@Override
		protected JSONObject parseJSON(JSONObject json) {
			// The response is passed on unchanged, and callers read its fields with opt methods.
			return json;
		}
	}
}
