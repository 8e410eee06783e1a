/*
 * Bag of public mutable display settings read by the map view, its level picker and its highlight
 * markers. getDefaultOptions returns a new instance each time, so changing one view's options
 * leaves the others untouched.
 */
package com.valrorio.meridian.maps;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Display options of a MapView. Kept in Bundles, hence Serializable.
 */
public class MapOptions implements Serializable {

	/**
	 * A fixed id, so the serialized form's identity does not depend on a hash computed from the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/** Hides the name of the map shown over it. */
	public boolean HIDE_MAP_LABEL = false;
	/** Hides the level picker. */
	public boolean HIDE_LEVELS_CONTROL = false;
	/** Colour of the controls and of highlighted markers. */
	public int ACCENT_COLOR = Color.rgb(0x21, 0x96, 0xF3);
	/** Placemark label size in dp. */
	public float PLACEMARK_FONT_SIZE = 12f;

	public static MapOptions getDefaultOptions() {
		return new MapOptions();
	}
}
