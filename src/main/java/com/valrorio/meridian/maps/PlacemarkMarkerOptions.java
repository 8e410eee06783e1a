/*
 * Carries the text size used to draw a placemark marker, 12 dp unless set; fromPlacemark returns a
 * new options object holding that default.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.Placemark;

/**
 * Drawing options of a placemark marker; the text size is in dp (12 by default).
 */
public class PlacemarkMarkerOptions {

	private float textSize = 12f;

	public static PlacemarkMarkerOptions fromPlacemark(Placemark placemark) {
		return new PlacemarkMarkerOptions();
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSizeInDP(float textSize) {
		this.textSize = textSize;
	}
}
