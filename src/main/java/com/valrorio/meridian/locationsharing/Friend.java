/*
 * Friend record parsed from JSON, with its last location when one is given. Equality and hashing
 * use only the key, and an initials avatar is drawn on demand from the full name.
 */
package com.valrorio.meridian.locationsharing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A friend of the current user: name, photo, whether they share and where they were last seen.
 */
public class Friend implements Serializable {

	private String key;
	private String fullName;
	private String photoUrl;
	private boolean sharing;
	private Location location;

	static Friend fromJSON(JSONObject json) {
		Friend friend = new Friend();
		friend.key = json.optString("key", null);
		// A missing field or an explicit JSON null leaves the name null.
		friend.fullName = json.isNull("full_name") ? null : json.optString("full_name", null);
		friend.photoUrl = json.isNull("photo_url") ? null : json.optString("photo_url", null);
		friend.sharing = json.optBoolean("sharing", false);
		// Without a location object the friend's location stays null.
		JSONObject location = json.optJSONObject("location");
		if (location != null)
			friend.location = Location.fromJSON(location);
		return friend;
	}

	public String getKey() {
		return key;
	}

	public String getFullName() {
		return fullName;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public boolean isSharing() {
		return sharing;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/** Whether the friend shares a location on the given map. */
	public boolean isInSameMapAndSharing(EditorKey mapKey) {
		// False when the friend is not sharing, has no location, or its location has no map.
		return sharing && location != null && location.getMapKey() != null && location.getMapKey().equals(mapKey);
	}

	/** The initials of the full name drawn in white on a square of the given colour. */
	public Bitmap getInitialsBitmap(int width, int height, int textSize, int backgroundColor) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(backgroundColor);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		// The baseline that centres the text vertically: with height 100, ascent -30 and descent
		// 8, y = 50 - (-22)/2 = 61.
		float y = height / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(getInitials(), width / 2f, y, paint);
		return bitmap;
	}

	String getInitials() {
		StringBuilder initials = new StringBuilder();
		if (fullName != null) {
			// At most two initials, from the first two words: "ada  king lovelace" gives "AK", and
			// a null or blank name gives an empty string.
			for (String part : fullName.trim().split("\\s+")) {
				if (part.length() > 0 && initials.length() < 2)
					initials.append(Character.toUpperCase(part.charAt(0)));
			}
		}
		return initials.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Equality by key alone, matching hashCode below.
		return o instanceof Friend && key != null && key.equals(((Friend) o).key);
	}

	@Override
	public int hashCode() {
		return key != null ? key.hashCode() : 0;
	}
}
