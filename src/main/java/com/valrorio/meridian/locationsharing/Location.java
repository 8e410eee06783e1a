/*
 * A friend's location parsed from JSON: a map key built from the app and map ids, a point
 * defaulting to the origin, and a timestamp when one is given.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * A friend's last posted location: map, point on the map and when it was posted.
 */
public class Location implements Serializable {

	private EditorKey mapKey;
	private Float x;
	private Float y;
	private Date timestamp;

	static Location fromJSON(JSONObject json) {
		Location location = new Location();
		String appId = json.optString("app_id", null);
		String mapId = json.optString("map_id", null);
		// A map key is made only when both ids are present, with the map id under the app's key.
		if (appId != null && mapId != null)
			location.mapKey = new EditorKey(mapId, EditorKey.forApp(appId));
		// A missing x or y becomes 0, so after fromJSON the getters never return null.
		location.x = (float) json.optDouble("x", 0);
		location.y = (float) json.optDouble("y", 0);
		// The value is passed to Date as milliseconds since the epoch; without the field the
		// timestamp stays null.
		if (json.has("timestamp"))
			location.timestamp = new Date(json.optLong("timestamp"));
		return location;
	}

	public EditorKey getMapKey() {
		return mapKey;
	}

	public Float getX() {
		return x;
	}

	public Float getY() {
		return y;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}
