/*
 * Collects analytics for the SDK, queues the events in a Keen client and sends them in batches.
 * Public log methods check that analytics is enabled, then hand off to AnalyticsEventUtils, which
 * comes back through logEvent. logEvent wraps the data in a KeenEvent and posts it on a private
 * Otto bus. The instance registered by initKeen receives it in on(), sets the shared static
 * context (ids, names, map, app and OS info) as the client's global properties, then queues the
 * event on a background task. setAccessTokenAndSendEvent fetches a token for the current location
 * or organisation before queued events are flushed, and clears the queue on a 409 reply.
 */
package com.valrorio.meridian.internal.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.os.ConfigurationCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.internal.util.ConfigReader;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.AnalyticsAccessTokenRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.AppLifecycleListener;
import com.valrorio.meridian.util.Strings;
import com.squareup.otto.Subscribe;

import app.analytics.keen.android.KeenClientFactory;

import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * MeridianAnalytics is an interface of static functions that can be called through the SDK to log analytics events.
 *
 * Example use to report an event when a "Location" Tab Button is pressed. (Ex. the user clicks the Location Tab Button to view the current map)
 *      MeridianAnalytics.logUserEngagementEvent("tabbar_pressed", "Location");
 */
public class MeridianAnalytics {
	private static final MeridianLogger		logger				= MeridianLogger.forTag(MeridianAnalytics.class.getSimpleName());
	/**
	 * Built by initKeen; stays null until then, so flush, clearEvents and on() check
	 * KeenClient.isInitialized() before they touch it.
	 */
	private static KeenClient 				keenClient			= null;

	/**
	 * Static state shared by every event: the setters fill it, and the context builders read it
	 * each time an event is handled.
	 */
	private static String 					namespace, appVersion, mapId, fromMapId, toMapId, fromPlacemarkId, toPlacemarkId, accessToken;
	private static String 					locationId, orgId,	locationName, orgName, appType;
	private static String 					deviceId;
	private static String					url;
	private static String 					flavor;

	/**
	 * Non-null only when every class in getRequiredClasses loaded; isAnalyticsEnabled and initKeen
	 * both depend on this, so a missing class turns the whole class into no-ops.
	 */
	private static MeridianAnalytics		instance			= null;

	//Campaign constants
	public static final String ACTIVE_CAMPAIGN  = "active";
	public static final String PASSIVE_CAMPAIGN = "passive";

	/**
	 * Ignored while analytics is disabled; the token callbacks in setAccessTokenAndSendEvent write
	 * through here.
	 */
	static void setAccessToken(String accessToken) {
		if (!isAnalyticsEnabled()) return;
		MeridianAnalytics.accessToken = accessToken;
	}

	/**
	 * Loads each required class in turn, and any ClassNotFoundException leaves instance null.
	 * className records the class being tried, so the log names the missing one. The default app
	 * type, namespace and version below are set either way.
	 */
	static
	{
		String className = null;
		try
		{
			for(String klass : getRequiredClasses())
			{
				className = klass;
				Class.forName(className);
			}
			instance = new MeridianAnalytics();
		}
		catch(ClassNotFoundException e)
		{
			logger.d(className + " not found, events will not be reported.");
		}

		// If the app doesn't set anything then this is the default for this SDK
		appType = "SDK";
		namespace = "com.valrorio.meridian";
		appVersion = "6.0.0";
	}

	/**
	 * Both Keen and ProcessLifecycleOwner are used directly by initKeen, so analytics turns on
	 * only when both are on the classpath.
	 */
	private static List<String> getRequiredClasses()
	{
		// We check if these new classes are available and enable analytics if so.
		List<String> classes = new ArrayList<>();
		classes.add("io.keen.client.java.KeenClient");
		classes.add("androidx.lifecycle.ProcessLifecycleOwner");
		return classes;
	}

	/**
	 * The build flavor is reformatted into words by formatName, and the SDK version is read from
	 * the shared Meridian instance each time.
	 */
	private static Map<String, Object> getAppInfo() {
		Map<String, Object> appInfo = new HashMap<>();
		appInfo.put("name", formatName(flavor));
		appInfo.put("namespace", namespace);
		appInfo.put("appType", appType);
		appInfo.put("version", appVersion);
		appInfo.put("sdkVersion", Meridian.getShared().getSDKVersion());
		return appInfo;
	}

	/**
	 * Asks Keen's date-time parser add-on to expand context.timestamp into context.timestampInfo.
	 * The options timestamp is taken when the event is queued, not when it was logged.
	 */
	private static Map<String, Object> getKeenOptions() {
		Map<String, Object> keenOptions = new HashMap<>();
		List<Object> addons = new ArrayList<>();
		Map<String, Object> datetimeAddon = new HashMap<>();
		Map<String, Object> datetimeAddonInput = new HashMap<>();
		datetimeAddonInput.put("date_time", "context.timestamp");
		datetimeAddon.put("name", "keen:date_time_parser");
		datetimeAddon.put("input", datetimeAddonInput);
		datetimeAddon.put("output", "context.timestampInfo");
		addons.add(datetimeAddon);

		keenOptions.put("timestamp", AnalyticsEventUtils.now());
		keenOptions.put("addons", addons);
		return keenOptions;
	}

	public static String getAccessToken() { return accessToken; }

	static String getLocationId() {
		return locationId;
	}

	/**
	 * Empty until a map id is set, and the context builders then leave out the "map" entry.
	 */
	private static Map<String, Object> getMapInfo() {
		Map<String, Object> map = new HashMap<>();
		if (mapId != null) map.put("id",mapId);
		return map;
	}

	/**
	 * Does nothing if the required classes were missing. The client must be initialized and given
	 * its default project before the instance joins the bus; postEvent drops Keen events until the
	 * client is initialized, and on() and flush use the client directly. The lifecycle observer is
	 * registered for the whole process.
	 */
	public static void initKeen(Context context) {
		if (instance == null) return;

		flavor = ConfigReader.getStringBuildConfig(context, "FLAVOR", "");

		KeenClientFactory factory = new KeenClientFactory(context);
		factory.withHttpHandler(new KeenHttpHandler());
		keenClient = factory.build();

		deviceId = CampaignsService.getDeviceId(context);
		KeenClient.initialize(keenClient);
		KeenProject project = new KeenProject("fake_project_id", "fake_write_key", "fake_read_key");
		keenClient.setDefaultProject(project);
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());

		EventBus.getInstance().register(instance);
	}

	/**
	 * Only "modelVersion" is always present; each id or name is added only when it is non-null and
	 * non-empty.
	 */
	private static Map<String, Object> getMeridianInfo() {
		Map<String, Object> map = new HashMap<>();
		if (Strings.isNullOrEmpty(locationId)) {
			//don't add location id
		} else {
			map.put("locationId", locationId);
		}
		map.put("modelVersion", "V1");

		if (Strings.isNullOrEmpty(orgId)) {
			//don't add org id
		} else {
			map.put("orgId", orgId);
		}

		if (Strings.isNullOrEmpty(locationName)) {
			//don't add location name
		} else {
			map.put("locationName", locationName);
		}

		if (Strings.isNullOrEmpty(orgName)) {
			//don't add org name
		} else {
			map.put("orgName", orgName);
		}

		return map;
	}

	private static Map<String, Object> getOsInfo() {
		Map<String, Object> map = new HashMap<>();
		map.put("name", "android");
		map.put("version", Integer.toString(Build.VERSION.SDK_INT)); //android's SDK int maps to the API version
		return map;
	}

	static String getOrgId() {
		return orgId;
	}

	public static void logAnnotationTappedEvent(String annoText, String mapID, String level, List<String> groupList, List<String> searchResultList, String welcomeConclusion) {
		if (!isAnalyticsEnabled()) return;
		AnalyticsEventUtils.logAnnotationTapped(annoText, mapID, level, groupList, searchResultList, welcomeConclusion);
	}

	/**
	 * intent is passed through as a long, unlike the other string fields.
	 */
	public static void logCampaignEvent(String id, String name, String type, String priority, String action, String title, long intent, String desc) {
		if (!isAnalyticsEnabled()) return;
		AnalyticsEventUtils.logCampaign(id, name, type, priority, action, title, intent, desc);
	}

	/**
	 * Uses the stored placemark ids and from/to map ids; the overload further down replaces the
	 * map ids with two caller-given ids.
	 */
	public static void logDirectionsEvent(String descPressed, String notRequested, float outOfBoundNotOnMap, float skippedByNum, float bottomFloor, float topFloor) {
		if (!isAnalyticsEnabled()) return;
		AnalyticsEventUtils.logDirections(descPressed, notRequested, fromPlacemarkId, toPlacemarkId, outOfBoundNotOnMap, skippedByNum, bottomFloor, topFloor, fromMapId, toMapId);
	}

	public static void logHeatMapsEvent(PointF tag, String name) {
		if (!isAnalyticsEnabled()) return;
	}

	public static void logLifeCycleEvent(String action, String value) {
		if (!isAnalyticsEnabled()) return;
		AnalyticsEventUtils.logLifeCycle(action, value, url);
	}

	public static void logLocationSharingEvent(String enable, String disable) {
		if (!isAnalyticsEnabled()) return;
		AnalyticsEventUtils.logLocationSharing(enable, disable);
	}

	/**
	 * Stores the id first, so the map info sent and later event contexts both carry it; a null id
	 * gives an empty map info.
	 */
	public static void logMapEvent(String id) {
		if (!isAnalyticsEnabled()) return;
		setMapId(id);
		AnalyticsEventUtils.logMap(getMapInfo());
	}

	public static void logNotificationTappedEvent(String id, String name, String type) {
		if (!isAnalyticsEnabled()) return;
		AnalyticsEventUtils.logNotificationTapped(id, name, type);
	}

	public static void logScreenEvent(String name) {
		if (!isAnalyticsEnabled()) return;
		AnalyticsEventUtils.logScreenView(name);
	}

	public static void logSearchEvent(String id) {
		if (!isAnalyticsEnabled()) return;
		AnalyticsEventUtils.logSearch(id);
	}

	/**
	 * Only "tabbar_pressed" and "tile_pressed" are reported; any other name is ignored. A null
	 * name would throw in the string switch.
	 */
	public static void logUserEngagementEvent(String name, String value) {
		if (!isAnalyticsEnabled()) return;

		switch (name) {
			case "tabbar_pressed":
				AnalyticsEventUtils.logTabBarPressed(value);
				break;
			case "tile_pressed":
				AnalyticsEventUtils.logTilePressed(value);
				break;
			default:
				break;
		}
	}

	/**
	 * Needs both the required classes and the SDK-wide analytics switch, which is checked again on
	 * every call, so turning it off later stops all logging.
	 */
	private static boolean isAnalyticsEnabled() {
		return instance != null && Meridian.getShared().shouldUseAnalytics();
	}

	/**
	 * sendQueuedEventsAsync returns at once; events remain in the client's store until they are
	 * sent.
	 */
	static void flush() {
		if (!KeenClient.isInitialized()) return;
		if (isAnalyticsEnabled()) keenClient.sendQueuedEventsAsync();
	}

	/**
	 * With no location or org id, or with a token already held, this only flushes, if asked to.
	 * Otherwise it requests a token for the current ids. On success it stores the token and, if
	 * asked to flush, logs a session start and then flushes. Example: locationId "L1" with no
	 * token sends the request, and nothing is flushed until the reply arrives.
	 */
	public static void setAccessTokenAndSendEvent(boolean shouldFlush) {
		if (!isAnalyticsEnabled()) return;

		if (!KeenClient.isInitialized()) return;

		if ((locationId == null && orgId == null) || !Strings.isNullOrEmpty(accessToken)) {
			if (shouldFlush) {
				flush();
			}
		} else {
			AnalyticsAccessTokenRequest request = new AnalyticsAccessTokenRequest.Builder()
					.setLocationId(locationId)
					.setOrgId(orgId)
					.setListener(new MeridianRequest.Listener<AnalyticsAccessToken>() {
						@Override
						public void onResponse(AnalyticsAccessToken analyticsAccessToken) {
							// A null token body is ignored: the stored token stays as it was, and
							// nothing is flushed.
							if (analyticsAccessToken != null) {
								MeridianAnalytics.setAccessToken(analyticsAccessToken.getAccessToken());
								if (shouldFlush) {
									MeridianAnalytics.logLifeCycleEvent("session_start","Session Start");
									MeridianAnalytics.flush();
								}
							}
						}
					})
					.setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable error) {
							// The token is cleared on any error, so the next call asks for it
							// again.
							MeridianAnalytics.setAccessToken(null);

							if ((error instanceof VolleyError) && ((VolleyError) error).networkResponse != null) {
								NetworkResponse response = ((VolleyError) error).networkResponse;
								// An HTTP 409 reply also throws away every queued event; other
								// errors leave the queue in place.
								if (response.statusCode == 409) {
									MeridianAnalytics.clearEvents();
								}
							}
						}
					})
					.build();
			request.sendRequest();
		}
	}

	public static void setAppName(String name) {
		if (!isAnalyticsEnabled()) return;
	}

	public static void setAppType(String appType) {
		if (!isAnalyticsEnabled()) return;
		MeridianAnalytics.appType = appType;
	}

	public static void setAppVersion(String version) {
		if (!isAnalyticsEnabled()) return;
		appVersion = version;
	}

	public static void setFromMapId(String id) {
		if (!isAnalyticsEnabled()) return;
		fromMapId = id;
	}

	public static void setFromPlacemarkId(String id) {
		if (!isAnalyticsEnabled()) return;
		fromPlacemarkId = id;
	}

	/**
	 * A session start is logged when the old id is empty or differs from the new one, and it is
	 * logged before the new id is stored. For example, "A" then "A" logs nothing; null then "A"
	 * logs one; "A" then null logs one. An empty new id also clears every queued event.
	 */
	public static void setLocationId(String id) {
		if (!isAnalyticsEnabled()) return;

		if (Strings.isNullOrEmpty(MeridianAnalytics.locationId) || !MeridianAnalytics.locationId.equals(id))  {
			logLifeCycleEvent("session_start","Session Start");
		}

		MeridianAnalytics.locationId = id;

		if (Strings.isNullOrEmpty(id)) clearEvents();
	}

	public static void setLocationName(String name) {
		if (!isAnalyticsEnabled()) return;
		locationName = name;
	}

	public static void setMapId(String id) {
		if (!isAnalyticsEnabled()) return;
		mapId = id;
	}

	public static void setNamespace(String name) {
		if (!isAnalyticsEnabled()) return;
		namespace = name;
	}

	public static void setOrgId(String id) {
		if (!isAnalyticsEnabled()) return;
		orgId = id;
	}

	public static void setOrgName(String name) {
		if (!isAnalyticsEnabled()) return;
		orgName = name;
	}

	public static void setToMapId(String id) {
		if (!isAnalyticsEnabled()) return;
		toMapId = id;
	}

	public static void setToPlacemarkId(String id) {
		if (!isAnalyticsEnabled()) return;
		toPlacemarkId = id;
	}

	public 	static void setUrl(String url) {
		if (!isAnalyticsEnabled()) return;
		MeridianAnalytics.url = url;
	}

	@Subscribe
	public void on(KeenEvent event) {
		if (!KeenClient.isInitialized()) return;

		if (!isAnalyticsEnabled()) return;
		if (event.collection.equals(EventType.DIRECTIONS.getCollectionName()) || event.collection.equals(EventType.HEATMAPS.getCollectionName()))
			sendKeenContextEvent(event.collection, event.timestamp);
		else
			sendKeenEvent(event.collection, event.timestamp);

		new PostEventTask().execute(event);

	}

	/**
	 * Process-wide Otto bus that only this class uses. ThreadEnforcer.ANY lets logEvent post from
	 * any thread, and handlers run on the posting thread.
	 */
	private static class EventBus extends com.squareup.otto.Bus {
		private static final EventBus INSTANCE = new EventBus(com.squareup.otto.ThreadEnforcer.ANY);

		private EventBus(com.squareup.otto.ThreadEnforcer threadEnforcer) {
			super(threadEnforcer);
		}

		public static EventBus getInstance() {
			return INSTANCE;
		}
	}

	static class BaseEvent {
		private BaseEvent() {
		}
	}

	/**
	 * The event as it goes over the bus: collection is an EventType collection name, and timestamp
	 * ends up in the context, not in data.
	 */
	static class KeenEvent extends BaseEvent {
		String collection;
		Map<String, Object> data;
		String timestamp;

		private KeenEvent() {
			super();
		}

		@Override
		public String toString() {
			// Used only for debug logging; the timestamp is left out.
			return "KeenEvent{" +
					"collection='" + collection + '\'' +
					", map='" + data + '\'' +
					'}';
		}
	}

	/**
	 * Keen events are dropped before initKeen has set up the client; otherwise the event goes to
	 * on() through the bus.
	 */
	private static void postEvent(BaseEvent event) {
		if (!isAnalyticsEnabled()) return;
		if (event instanceof KeenEvent && !KeenClient.isInitialized()) return;

		logger.d("Posting analytics event: %s", event.toString());

		EventBus.getInstance().post(event);
	}

	/**
	 * Everything in buildContext, plus anonymousId from the device id that initKeen read. Each
	 * call makes a fresh clientEventId and reads the system locale's first entry.
	 */
	private static Map<String, Object> buildEventContext(String timestamp) {
		Map<String, Object> context = new HashMap<>();
		Map<String, Object> meridianContext = new HashMap<>(getMeridianInfo());

		context.put("timestamp", timestamp);
		context.put("clientEventId", UUID.randomUUID().toString());
		context.put("locale", ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0));

		if (getMapInfo().size() > 0 ) {
			meridianContext.put("map", getMapInfo());
		}

		context.put("meridian", meridianContext);
		context.put("os", getOsInfo());
		context.put("app", getAppInfo());
		context.put("anonymousId", deviceId);

		return context;
	}

	private static String getSchemaUrl(String collection) {
		// For example, "sessions" gives
		// "com.valrorio.meridian/collections/sessions/v1.collection.schema.json".
		return "com.valrorio.meridian/collections/" + collection + "/v1.collection.schema.json";
	}

	/**
	 * Does nothing before initKeen; the removal runs on a background thread.
	 */
	static void clearEvents() {
		if (!KeenClient.isInitialized()) return;
		new ClearEventsTask().execute();
	}

	private static class ClearEventsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				List<Object> events;
				// Walks every handle that the store holds for the default project and removes each
				// one. An IOException stops the walk, so some events may stay queued.
				for (Map.Entry<String, List<Object>> entry : keenClient.getEventStore().getHandles("fake_project_id").entrySet()) {
					events = entry.getValue();
					for (Object event : events) {
						keenClient.getEventStore().remove(event);
					}
				}
			} catch (IOException e) {
				logger.d("Error clearing events");
			}

			return null;
		}

	}

	/**
	 * Same as the other overload, except desc1Id and desc2Id take the places of the stored from
	 * and to map ids.
	 */
	public static void logDirectionsEvent(String descPressed, String notRequested, float outOfBoundNotOnMap, float skippedByNum, float bottomFloor, float topFloor, String desc1Id, String desc2Id) {
		if (!isAnalyticsEnabled()) return;
		AnalyticsEventUtils.logDirections(descPressed, notRequested, fromPlacemarkId, toPlacemarkId, outOfBoundNotOnMap, skippedByNum, bottomFloor, topFloor, desc1Id, desc2Id);
	}

	/**
	 * Splits the name into words at case and letter/non-letter boundaries. Examples: "flavorName"
	 * gives "flavor Name", "ABCDef" gives "ABC Def" and "proDev2" gives "pro Dev 2". A null or
	 * empty name gives "".
	 */
	private static String formatName(String name) {
		if (Strings.isNullOrEmpty(name)) {
			return "";
		}

		final String regex = String.format("%s|%s|%s", "(?<=[A-Z])(?=[A-Z][a-z])", "(?<=[^A-Z])(?=[A-Z])", "(?<=[A-Za-z])(?=[^A-Za-z])");
		return name.replaceAll(regex, " ");
	}

	/**
	 * Same as buildEventContext but without anonymousId; only directions and heatmap events use
	 * it.
	 */
	private static Map<String, Object> buildContext(String timestamp) {
		Map<String, Object> context = new HashMap<>();
		Map<String, Object> meridianContext = new HashMap<>(getMeridianInfo());

		context.put("timestamp", timestamp);
		context.put("clientEventId", UUID.randomUUID().toString());
		context.put("locale", ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0));

		if (getMapInfo().size() > 0 ) {
			meridianContext.put("map", getMapInfo());
		}

		context.put("meridian", meridianContext);
		context.put("os", getOsInfo());
		context.put("app", getAppInfo());

		return context;
	}

	/**
	 * Nothing is sent here; the map only becomes the client's global properties, to be merged by
	 * the client when the event is queued.
	 */
	private static void sendKeenContextEvent(String collection, String timestamp) {
		Map<String, Object> event = new HashMap<>();
		event.put("context", buildContext(timestamp));
		event.put("schema", getSchemaUrl(collection));
		event.put("collection", collection);

		keenClient.setGlobalProperties(event);
	}

	private static void sendKeenEvent(String collection, String timestamp) {
		Map<String, Object> event = new HashMap<>();
		event.put("context", buildEventContext(timestamp));
		event.put("schema", getSchemaUrl(collection));
		event.put("collection", collection);

		keenClient.setGlobalProperties(event);
	}

	/**
	 * Takes only the first event passed in, and builds fresh Keen options at queue time.
	 */
	private static class PostEventTask extends AsyncTask<KeenEvent, Void, Void> {

		@Override
		protected Void doInBackground(KeenEvent... params) {
			KeenEvent event = params[0];
			keenClient.queueEvent(event.collection, event.data, MeridianAnalytics.getKeenOptions());

			return null;
		}
	}

	/**
	 * Entry point for AnalyticsEventUtils. timestamp is kept apart from data so that on() can put
	 * it into the context.
	 */
	static void logEvent(String collection, Map<String, Object> data, String timestamp) {
		if (!isAnalyticsEnabled()) return;
		KeenEvent event = new KeenEvent();
		event.collection = collection;
		event.data = data;
		event.timestamp = timestamp;
		postEvent(event);
	}

	/**
	 * collectionName is the Keen collection and the path part of the schema URL; on() compares it
	 * to pick the context type. categoryName is a readable label.
	 */
	public enum EventType {
		ENGAGEMENT("App Engagement", "user_engagement"),
		SESSION("Session", "sessions"),
		CAMPAIGN("Campaigns", "campaigns"),
		DIRECTIONS("Directions", "directions"),
		MAPS("Maps", "maps"),
		HEATMAPS("Heatmaps", "heatmaps"),
		SEARCH("Search", "search"),
		LOCATIONSHARING("Location Sharing", "location_sharing"),
		LIFECYCLE("Lifecycle Events", "lifecycle"),
		SCREENVIEW("Screen View", "screenviews");

		private String categoryName;
		private String collectionName;

		EventType(String categoryName, String collectionName) {
			this.categoryName = categoryName;
			this.collectionName = collectionName;
		}

		public String getCategoryName() {
			return categoryName;
		}

		public String getCollectionName() {
			return collectionName;
		}
	}
}
