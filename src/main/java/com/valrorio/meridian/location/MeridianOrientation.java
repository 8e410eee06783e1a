/*
 * Immutable compass reading holding the heading given to the constructor.
 */
package com.valrorio.meridian.location;

/**
 * A compass reading: the heading in radians, clockwise from the map's north.
 */
public class MeridianOrientation {

	private final float heading;

	public MeridianOrientation(float heading) {
		this.heading = heading;
	}

	public float getHeading() {
		return heading;
	}
}
