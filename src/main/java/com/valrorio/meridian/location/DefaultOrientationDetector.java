/*
 * Turns each new heading into a wrong or right decision against the current route step, and keeps
 * only the last decision so the listener hears about changes rather than every reading. reset
 * clears that state, so the next decision counts as the first.
 */
package com.valrorio.meridian.location;

import com.valrorio.meridian.maps.directions.RouteStep;

/**
 * Reports wrong when the heading is more than 60 degrees away from the step's heading, and right once
 * it is back within it after a wrong. Each is reported only when the state changes.
 */
public class DefaultOrientationDetector implements OrientationDetector {

	/**
	 * Pi/3 radians, which is 60 degrees.
	 */
	private static final double MAX_DEVIATION = Math.PI / 3;

	private Listener listener;
	/** null until the first decision, then whether the user faced the wrong way. */
	private Boolean wrong;

	public DefaultOrientationDetector() {
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void checkOrientation(MeridianLocation location, MeridianOrientation orientation, RouteStep step) {
		// Steps with fewer than four path points are not judged, and the last decision is kept.
		if (location == null || orientation == null || step == null || step.getPathPoints() == null
				|| step.getPathPoints().length < 4)
			return;
		// Nothing is decided while the user is on a map other than the step's.
		if (location.getMapKey() == null || !location.getMapKey().equals(step.getMapKey()))
			return;
		double diff = Math.abs(angleBetween(orientation.getHeading(), step.getHeading()));
		boolean nowWrong = diff > MAX_DEVIATION;
		Boolean before = wrong;
		wrong = nowWrong;
		// On the first decision only a wrong is reported; a first right stays silent. After that,
		// only a change of state is reported.
		if (before == null ? !nowWrong : before == nowWrong)
			return;
		if (listener != null) {
			if (nowWrong)
				listener.onOrientationWrong();
			else
				listener.onOrientationRight();
		}
	}

	/** Smallest signed difference of two angles, in (-pi, pi]. */
	static double angleBetween(double a, double b) {
		// Java's % keeps the sign of a - b, so d lies in (-2pi, 2pi) and is folded once into (-pi,
		// pi]. Example: a=0.1, b=6.2 gives d=-6.1, which is below -pi, so 2pi is added, giving
		// about 0.183.
		double d = (a - b) % (2 * Math.PI);
		if (d > Math.PI)
			d -= 2 * Math.PI;
		if (d <= -Math.PI)
			d += 2 * Math.PI;
		return d;
	}

	@Override
	public void reset() {
		wrong = null;
	}
}
