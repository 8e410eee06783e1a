/*
 * Adds one PlacemarkMarkerOptions slot to Marker, null until setPlacemarkMarkerOptions is called;
 * drawing the bitmap is still left to subclasses.
 */
package com.valrorio.meridian.maps;

/**
 * A marker drawn for a placemark with its own drawing options.
 */
public abstract class PlacemarkMarker extends Marker {

	private PlacemarkMarkerOptions placemarkMarkerOptions;

	public PlacemarkMarker(float x, float y) {
		super(x, y);
	}

	public PlacemarkMarkerOptions getPlacemarkMarkerOptions() {
		return placemarkMarkerOptions;
	}

	public void setPlacemarkMarkerOptions(PlacemarkMarkerOptions options) {
		this.placemarkMarkerOptions = options;
	}
}
