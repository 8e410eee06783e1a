/*
 * Turns each analytics event into a map of named values, nesting campaign details in a second map.
 * It sends the map, the event type's collection name and the current UTC time to
 * MeridianAnalytics.logEvent. Every method goes through put, which drops null values, and through
 * log, which stamps the time at the moment of logging.
 */
package com.valrorio.meridian.internal.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the data of each analytics event and hands it to MeridianAnalytics.logEvent under its
 * collection. Null values are left out.
 */
class AnalyticsEventUtils {

	/**
	 * ISO-8601 time of now in UTC, e.g. "2024-05-01T09:00:00.000Z".
	 */
	static String now() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		// Locale.US keeps the digits ASCII whatever the device locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static void put(Map<String, Object> data, String key, Object value) {
		// Only nulls are dropped. Boxed primitives, such as the floats of logDirections and the
		// long intent of logCampaign, are always present, even when they are 0.
		if (value != null) data.put(key, value);
	}

	private static void log(MeridianAnalytics.EventType type, Map<String, Object> data) {
		MeridianAnalytics.logEvent(type.getCollectionName(), data, now());
	}

	static void logScreenView(String name) {
		Map<String, Object> data = new HashMap<>();
		put(data, "name", name);
		log(MeridianAnalytics.EventType.SCREENVIEW, data);
	}

	static void logSearch(String query) {
		Map<String, Object> data = new HashMap<>();
		put(data, "query", query);
		log(MeridianAnalytics.EventType.SEARCH, data);
	}

	/**
	 * Shared by the tab bar and tile events, which differ only in their fixed action name.
	 */
	private static void logEngagement(String action, String value) {
		Map<String, Object> data = new HashMap<>();
		put(data, "action", action);
		put(data, "value", value);
		log(MeridianAnalytics.EventType.ENGAGEMENT, data);
	}

	static void logTabBarPressed(String value) {
		logEngagement("tabbar_pressed", value);
	}

	static void logTilePressed(String value) {
		logEngagement("tile_pressed", value);
	}

	static void logLifeCycle(String action, String value, String url) {
		Map<String, Object> data = new HashMap<>();
		put(data, "action", action);
		put(data, "value", value);
		put(data, "url", url);
		log(MeridianAnalytics.EventType.LIFECYCLE, data);
	}

	static void logLocationSharing(String enable, String disable) {
		Map<String, Object> data = new HashMap<>();
		put(data, "enable", enable);
		put(data, "disable", disable);
		log(MeridianAnalytics.EventType.LOCATIONSHARING, data);
	}

	static void logMap(Map<String, Object> mapInfo) {
		Map<String, Object> data = new HashMap<>();
		put(data, "map", mapInfo);
		// A null mapInfo sends an empty data map.
		log(MeridianAnalytics.EventType.MAPS, data);
	}

	static void logNotificationTapped(String id, String name, String type) {
		Map<String, Object> campaign = new HashMap<>();
		put(campaign, "id", id);
		put(campaign, "name", name);
		put(campaign, "type", type);
		Map<String, Object> data = new HashMap<>();
		// Goes to the same CAMPAIGN collection as logCampaign and is told apart by the fixed
		// action "notification_tapped".
		put(data, "action", "notification_tapped");
		put(data, "campaign", campaign);
		log(MeridianAnalytics.EventType.CAMPAIGN, data);
	}

	/**
	 * Example: logCampaign("c1", "Sale", "passive", null, "shown", "Hi", 0, null) sends {action:
	 * "shown", campaign: {id: "c1", name: "Sale", type: "passive", title: "Hi", intent: 0}}, with
	 * priority and description left out.
	 */
	static void logCampaign(String id, String name, String type, String priority, String action, String title, long intent, String desc) {
		Map<String, Object> campaign = new HashMap<>();
		put(campaign, "id", id);
		put(campaign, "name", name);
		put(campaign, "type", type);
		put(campaign, "priority", priority);
		put(campaign, "title", title);
		put(campaign, "intent", intent);
		put(campaign, "description", desc);
		Map<String, Object> data = new HashMap<>();
		put(data, "action", action);
		put(data, "campaign", campaign);
		log(MeridianAnalytics.EventType.CAMPAIGN, data);
	}

	static void logDirections(String descPressed, String notRequested, String fromPlacemarkId, String toPlacemarkId,
							  float outOfBoundNotOnMap, float skippedByNum, float bottomFloor, float topFloor,
							  String fromMapId, String toMapId) {
		Map<String, Object> data = new HashMap<>();
		put(data, "descriptionPressed", descPressed);
		put(data, "notRequested", notRequested);
		put(data, "fromPlacemarkId", fromPlacemarkId);
		put(data, "toPlacemarkId", toPlacemarkId);
		put(data, "outOfBoundNotOnMap", outOfBoundNotOnMap);
		put(data, "skippedByNum", skippedByNum);
		put(data, "bottomFloor", bottomFloor);
		put(data, "topFloor", topFloor);
		put(data, "fromMapId", fromMapId);
		put(data, "toMapId", toMapId);
		log(MeridianAnalytics.EventType.DIRECTIONS, data);
	}

	static void logAnnotationTapped(String annoText, String mapId, String level, List<String> groupList,
									List<String> searchResultList, String welcomeConclusion) {
		Map<String, Object> data = new HashMap<>();
		// Logged to the ENGAGEMENT collection like tab bar and tile presses, but with its own
		// action name; the group and search result lists are put as given.
		put(data, "action", "annotation_tapped");
		put(data, "text", annoText);
		put(data, "mapId", mapId);
		put(data, "level", level);
		put(data, "groups", groupList);
		put(data, "searchResults", searchResultList);
		put(data, "welcomeConclusion", welcomeConclusion);
		log(MeridianAnalytics.EventType.ENGAGEMENT, data);
	}
}
