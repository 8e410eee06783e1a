/*
 * Models one map placemark, built from server JSON by fromJSONObjectAndAppKey and otherwise read
 * and written through plain getters and setters. Parsing puts the placemark key under a map key,
 * which sits under the given app key. It also turns blank or JSON-null strings into null and
 * derives the invalid flag and the colour. Every field is an EditorKey, a primitive, a string or a
 * float array, so the whole object can be serialized.
 */
package com.valrorio.meridian.editor;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A placemark on a map, as the server describes it. Its key is the placemark id under the key of
 * its map (which is under the app key).
 */
public class Placemark implements Serializable {

	private static final long serialVersionUID = 1L;

	private EditorKey key;
	private EditorKey relatedMapKey;
	private String name;
	private String type;
	private String typeName;
	private String typeCategory;
	private float x;
	private float y;
	/**
	 * Android colour int; it is 0 when the colour is absent or cannot be parsed.
	 */
	private int color;
	private float maxZoomLevel;
	private float minZoomLevel;
	private boolean hideOnMap;
	private int major;
	private int minor;
	private String area;
	/**
	 * Flat pairs, for example [x0, y0, x1, y1]; null when the JSON has no coordinates array.
	 */
	private float[] coordinates;
	private boolean facility;
	private boolean disabled;
	private boolean invalid;
	private String imageURL;
	private String description;
	private String url;
	private String email;
	private String phone;

	/**
	 * Leaves every field at its default (null keys and strings, zeros, false) until
	 * fromJSONObjectAndAppKey or the setters fill them.
	 */
	public Placemark() {
	}

	/**
	 * Reads one placemark object: id, map, name, type, type_name, type_category, x, y, color
	 * ("#rrggbb"), max_zoom, min_zoom, hide_on_map, major, minor, area, coordinates (flat x,y list),
	 * is_facility, is_disabled, is_invalid (also when x or y is missing), related_map, image_url, description, url, email, phone.
	 */
	public static Placemark fromJSONObjectAndAppKey(JSONObject json, EditorKey appKey) throws JSONException {
		Placemark p = new Placemark();
		// getString throws JSONException when map or id is missing, so both are required, and the
		// exception reaches the caller.
		EditorKey mapKey = EditorKey.forMap(json.getString("map"), appKey);
		p.key = EditorKey.forPlacemark(json.getString("id"), mapKey);
		String relatedMap = optString(json, "related_map");
		if (relatedMap != null) {
			// The related map sits under the same app key as this placemark's own map.
			p.relatedMapKey = EditorKey.forMap(relatedMap, appKey);
		}
		// Unlike the other strings, name falls back to an empty string rather than null.
		p.name = json.optString("name", "");
		p.type = optString(json, "type");
		p.typeName = optString(json, "type_name");
		p.typeCategory = optString(json, "type_category");
		// Computed before x and y are read: a placemark missing either coordinate is invalid, and
		// that coordinate then reads as 0.
		p.invalid = json.optBoolean("is_invalid", false) || !json.has("x") || !json.has("y");
		p.x = (float) json.optDouble("x", 0);
		p.y = (float) json.optDouble("y", 0);
		// A colour of "ff0000" is read as "#ff0000", and a value that Color.parseColor rejects
		// gives 0.
		p.color = parseColor(optString(json, "color"));
		p.maxZoomLevel = (float) json.optDouble("max_zoom", 0);
		p.minZoomLevel = (float) json.optDouble("min_zoom", 0);
		p.hideOnMap = json.optBoolean("hide_on_map", false);
		p.major = json.optInt("major", 0);
		p.minor = json.optInt("minor", 0);
		p.area = optString(json, "area");
		JSONArray coords = json.optJSONArray("coordinates");
		if (coords != null) {
			// Entries that are not numbers become 0 instead of failing the parse.
			p.coordinates = new float[coords.length()];
			for (int i = 0; i < coords.length(); i++) {
				p.coordinates[i] = (float) coords.optDouble(i, 0);
			}
		}
		p.facility = json.optBoolean("is_facility", false);
		p.disabled = json.optBoolean("is_disabled", false);
		p.imageURL = optString(json, "image_url");
		p.description = optString(json, "description");
		p.url = optString(json, "url");
		p.email = optString(json, "email");
		p.phone = optString(json, "phone");
		return p;
	}

	private static String optString(JSONObject json, String name) {
		// JSON null, a missing name and an empty string all yield null, so callers test only for
		// null.
		if (json.isNull(name)) return null;
		String value = json.optString(name, null);
		return value == null || value.length() == 0 ? null : value;
	}

	private static int parseColor(String color) {
		// Without a colour the result is 0 and parseColor is never called.
		if (color == null) return 0;
		try {
			return Color.parseColor(color.startsWith("#") ? color : "#" + color);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	public EditorKey getKey() { return key; }
	public void setKey(EditorKey key) { this.key = key; }

	public EditorKey getRelatedMapKey() { return relatedMapKey; }
	public void setRelatedMapKey(EditorKey relatedMapKey) { this.relatedMapKey = relatedMapKey; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public String getTypeName() { return typeName; }
	public void setTypeName(String typeName) { this.typeName = typeName; }

	public String getTypeCategory() { return typeCategory; }
	public void setTypeCategory(String typeCategory) { this.typeCategory = typeCategory; }

	public float getX() { return x; }
	public void setX(float x) { this.x = x; }

	public float getY() { return y; }
	public void setY(float y) { this.y = y; }

	public int getColor() { return color; }
	public void setColor(int color) { this.color = color; }

	public float getMaxZoomLevel() { return maxZoomLevel; }
	public void setMaxZoomLevel(float maxZoomLevel) { this.maxZoomLevel = maxZoomLevel; }

	public float getMinZoomLevel() { return minZoomLevel; }
	public void setMinZoomLevel(float minZoomLevel) { this.minZoomLevel = minZoomLevel; }

	public boolean isHideOnMap() { return hideOnMap; }
	public void setHideOnMap(boolean hideOnMap) { this.hideOnMap = hideOnMap; }

	public int getMajor() { return major; }
	public void setMajor(int major) { this.major = major; }

	public int getMinor() { return minor; }
	public void setMinor(int minor) { this.minor = minor; }

	public String getArea() { return area; }
	public void setArea(String area) { this.area = area; }

	public float[] getCoordinates() { return coordinates; }
	public void setCoordinates(float[] coordinates) { this.coordinates = coordinates; }

	public boolean isFacility() { return facility; }
	public void setFacility(boolean facility) { this.facility = facility; }

	public boolean isDisabled() { return disabled; }
	public void setDisabled(boolean disabled) { this.disabled = disabled; }

	/** No usable point on its map: it is reached by its key rather than by a point. */
	public boolean isInvalid() { return invalid; }

	public String getImageURL() { return imageURL; }
	public void setImageURL(String imageURL) { this.imageURL = imageURL; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
}
