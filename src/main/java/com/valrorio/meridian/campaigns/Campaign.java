/*
 * Parses a campaign from server JSON and decides, from two snapshots mapping beacon address to
 * RSSI, whether the campaign should fire. CampaignsService calls fromJSON for each result and
 * calls isTriggeredBy on each scan, passing the current and the previous scan. A campaign fires on
 * a change between the two snapshots, not on presence alone.
 */
package com.valrorio.meridian.campaigns;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A proximity campaign of an app: what it shows, and which beacons (entered or left, and how near) trigger it.
 */
public class Campaign {

	private EditorKey key;
	private String title;
	private String message;
	private String targetUrl;
	private String type;
	private boolean active;
	private boolean alwaysBroadcast;
	private String ruleString;
	private boolean onEnter;
	private ArrayList<String> enterBeacons = new ArrayList<>();
	private ArrayList<String> exitBeacons = new ArrayList<>();
	private Map<String, Integer> rssiThreshold = new HashMap<>();
	private String userData;

	public static Campaign fromJSON(JSONObject json) {
		Campaign campaign = new Campaign();
		String appId = json.optString("app_id", null);
		// The key's parent is the app key when app_id is present, and null otherwise.
		campaign.key = new EditorKey(json.optString("id"), appId != null ? EditorKey.forApp(appId) : null);
		campaign.title = json.optString("name", "");
		campaign.message = json.optString("message", "");
		campaign.targetUrl = json.optString("target_url", "");
		campaign.type = json.optString("type", "passive");
		campaign.active = json.optBoolean("active", false);
		campaign.alwaysBroadcast = json.optBoolean("always_broadcast", false);
		campaign.ruleString = json.optString("rule", "");
		// Any trigger other than "enter" (case ignored) makes an on-exit campaign, and a missing
		// trigger counts as enter.
		campaign.onEnter = "enter".equalsIgnoreCase(json.optString("trigger", "enter"));
		campaign.enterBeacons = strings(json.optJSONArray("enter_beacons"));
		campaign.exitBeacons = strings(json.optJSONArray("exit_beacons"));
		JSONObject thresholds = json.optJSONObject("rssi_threshold");
		if (thresholds != null) {
			for (Iterator<String> it = thresholds.keys(); it.hasNext(); ) {
				String address = it.next();
				// optInt gives 0 for a value that is not a number, and that 0 then acts as the
				// threshold for the address.
				campaign.rssiThreshold.put(address, thresholds.optInt(address));
			}
		}
		JSONObject userData = json.optJSONObject("user_data");
		// user_data is kept as JSON text only when it is an object; any other value leaves the
		// field null.
		campaign.userData = userData != null ? userData.toString() : null;
		return campaign;
	}

	/**
	 * A missing array gives an empty list, so the beacon lists are never null.
	 */
	private static ArrayList<String> strings(JSONArray array) {
		ArrayList<String> list = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++)
				list.add(array.optString(i));
		}
		return list;
	}

	/**
	 * Whether beacons seen now fire this campaign: an on-enter campaign when one of its enter beacons is heard
	 * (an active campaign only at or above the beacon's RSSI threshold), an on-exit campaign when one of its
	 * exit beacons heard before is heard no more. Inactive campaigns never fire.
	 */
	boolean isTriggeredBy(Map<String, Integer> seenNow, Map<String, Integer> seenBefore) {
		if (!active)
			return false;
		if (onEnter) {
			for (String address : enterBeacons) {
				Integer rssi = seenNow.get(address);
				// Fires on the transition only. With a threshold of -70, a previous reading of -80
				// and a current reading of -65, the campaign fires. If the next scan reads -60 it
				// does not fire again, because -65 already counted as near.
				if (rssi != null && isNearEnough(address, rssi) && !wasNear(address, seenBefore))
					return true;
			}
			return false;
		}
		for (String address : exitBeacons) {
			// A beacon that is absent now and one that is below its threshold now both count as
			// gone.
			if (wasNear(address, seenBefore) && !wasNear(address, seenNow))
				return true;
		}
		return false;
	}

	private boolean wasNear(String address, Map<String, Integer> seen) {
		Integer rssi = seen.get(address);
		return rssi != null && isNearEnough(address, rssi);
	}

	private boolean isNearEnough(String address, int rssi) {
		// Thresholds apply only to type "active" (case ignored); every other type counts as near
		// at any RSSI.
		if (!"active".equalsIgnoreCase(type))
			return true;
		Integer threshold = rssiThreshold.get(address);
		// When the address has no threshold, any RSSI is near enough.
		return threshold == null || rssi >= threshold;
	}

	public EditorKey getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public String getType() {
		return type;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isAlwaysBroadcast() {
		return alwaysBroadcast;
	}

	public String getRuleString() {
		return ruleString;
	}

	public boolean getOnEnter() {
		return onEnter;
	}

	/**
	 * Returns the list itself, so a caller's changes alter which beacons trigger the campaign.
	 */
	public ArrayList<String> getEnterBeacons() {
		return enterBeacons;
	}

	public ArrayList<String> getExitBeacons() {
		return exitBeacons;
	}

	public Map<String, Integer> getRSSIThreshold() {
		return rssiThreshold;
	}

	String getUserData() {
		return userData;
	}
}
