/*
 * Read-only value built by fromJSONObject from one server map object. Every optional field gets a
 * default, so the map view and level picker use it without null or range checks. The map and
 * building keys are built under the given app key.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map (one level of a building, or an outdoor map) of an app, as the server describes it. Width,
 * height and points on the map are in map units; units_per_meter converts them to meters.
 */
public class MapInfo {

	private EditorKey key;
	private String name;
	private EditorKey groupKey;
	private String groupName = "";
	private int level;
	private double width;
	private double height;
	/**
	 * Starts at 1 so a map built without JSON still has a usable conversion.
	 */
	private double unitsPerMeter = 1;
	private boolean defaultMap;
	private boolean invalid;
	private boolean outdoor;

	/**
	 * Reads one map object: id, name, group_id/group_name (building; absent = no building), level,
	 * width, height, units_per_meter, is_default, is_invalid, is_outdoors.
	 */
	public static MapInfo fromJSONObject(JSONObject json, EditorKey appKey) throws JSONException {
		MapInfo map = new MapInfo();
		// getString throws JSONException for an object without "id", so such a map is rejected.
		map.key = EditorKey.forMap(json.getString("id"), appKey);
		map.name = json.optString("name", "");
		// A JSON null or an empty group_id both leave groupKey null.
		String groupId = json.isNull("group_id") ? null : json.optString("group_id", null);
		if (groupId != null && groupId.length() > 0)
			map.groupKey = new EditorKey(groupId, appKey);
		// A JSON null name becomes "", the same as a missing one.
		map.groupName = json.isNull("group_name") ? "" : json.optString("group_name", "");
		map.level = json.optInt("level", 0);
		map.width = json.optDouble("width", 0);
		map.height = json.optDouble("height", 0);
		map.unitsPerMeter = json.optDouble("units_per_meter", 1);
		// !(x > 0) also catches NaN, so zero, negative and NaN values all become 1 and a later
		// division never divides by zero. For example, width 500 at 10 units per meter is 50 m.
		if (!(map.unitsPerMeter > 0))
			map.unitsPerMeter = 1;
		map.defaultMap = json.optBoolean("is_default", false);
		map.invalid = json.optBoolean("is_invalid", false);
		map.outdoor = json.optBoolean("is_outdoors", false);
		return map;
	}

	public EditorKey getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	/** The building's name; "" when the map has none. */
	public String getGroupName() {
		return groupName;
	}

	/** The building's key; null when the map has none. */
	public EditorKey getGroupKey() {
		return groupKey;
	}

	public int getLevel() {
		return level;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getUnitsPerMeter() {
		return unitsPerMeter;
	}

	public boolean isDefaultMap() {
		return defaultMap;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public boolean isOutdoor() {
		return outdoor;
	}
}
