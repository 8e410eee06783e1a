/*
 * Decides whether the user faces the current route step: implementations receive a listener, are
 * fed checkOrientation with each new reading, and report wrong or right to that listener; reset
 * clears what was decided.
 */
package com.valrorio.meridian.location;

import com.valrorio.meridian.maps.directions.RouteStep;

/**
 * Tells whether the user faces the way the current route step goes.
 */
public interface OrientationDetector {

	/**
	 * Called when the decision changes between facing the wrong way and the right way.
	 */
	interface Listener {
		void onOrientationWrong();

		void onOrientationRight();
	}

	void setListener(Listener listener);

	/** Compares the heading with the step's heading; any argument may be null (nothing is decided then). */
	void checkOrientation(MeridianLocation location, MeridianOrientation orientation, RouteStep step);

	/** Forgets the last decision. */
	void reset();
}
