/*
 * Serializable location value: the map key, an optional point stored as two floats with a presence
 * flag, the accuracy, and the fix time as a wall-clock timestamp from which the age is derived.
 */
package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

/**
 * A position on a map: the map's key, the point in map units, the accuracy, and when it was fixed.
 * Kept in Bundles (through directions destinations), hence Serializable; the point is kept as floats
 * because PointF is not.
 */
public class MeridianLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private EditorKey mapKey;
	/**
	 * Tells an unset point apart from a point at (0,0).
	 */
	private boolean hasPoint;
	private float x;
	private float y;
	private double accuracy;
	/** Wall-clock time of the fix, so the age grows as time passes. */
	private long timestamp = System.currentTimeMillis();

	public MeridianLocation() {
	}

	public EditorKey getMapKey() {
		return mapKey;
	}

	public void setMap(EditorKey mapKey) {
		this.mapKey = mapKey;
	}

	/** A new PointF each call, or null when no point was set. */
	public PointF getPoint() {
		return hasPoint ? new PointF(x, y) : null;
	}

	public void setPoint(PointF point) {
		hasPoint = point != null;
		// Setting null only hides the point; the old x and y stay stored.
		if (point != null) {
			x = point.x;
			y = point.y;
		}
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	/** Milliseconds since the fix. */
	public long getAgeMillis() {
		return System.currentTimeMillis() - timestamp;
	}

	public void setAgeMillis(long ageMillis) {
		// Age is stored as a timestamp, so setAgeMillis(0) at time T makes getAgeMillis return the
		// time elapsed since T.
		this.timestamp = System.currentTimeMillis() - ageMillis;
	}

	@Override
	public String toString() {
		// Prints the stored x and y even when no point is set.
		return "MeridianLocation{map=" + (mapKey != null ? mapKey.getId() : null) + ", x=" + x + ", y=" + y + "}";
	}
}
