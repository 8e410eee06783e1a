/*
 * Point distance and the closest point on a segment, computed in the units of the given points.
 */
package com.valrorio.meridian.internal.util;

import android.graphics.PointF;

/**
 * Plane geometry on map points.
 */
public class Geom {

	public static double distanceBetweenTwoPoints(PointF a, PointF b) {
		double dx = a.x - b.x;
		double dy = a.y - b.y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** The point of segment a-b closest to p (the projection of p, clamped to the segment). */
	public static PointF closestPointAlongLineToPoint(PointF a, PointF b, PointF p) {
		float dx = b.x - a.x;
		float dy = b.y - a.y;
		float lengthSquared = dx * dx + dy * dy;
		// A segment of zero length would divide by zero below, so its single point is returned.
		if (lengthSquared == 0) {
			return new PointF(a.x, a.y);
		}
		// t is the projection's position along a-b; clamping it to [0,1] keeps the result on the
		// segment. Example: a=(0,0), b=(10,0), p=(15,5) gives t=150/100=1.5, clamped to 1, so the
		// result is (10,0).
		float t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared;
		t = Math.max(0, Math.min(1, t));
		return new PointF(a.x + t * dx, a.y + t * dy);
	}
}
