/*
 * Pairs one placemark with its distance as parsed from a search item. Instances come only from
 * LocalSearch parsing or SearchActivity.getSearchResult, because the constructor is
 * package-private, and both fields are final.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.Placemark;

/**
 * One hit of a {@link LocalSearch}: a placemark and its distance in metres from the searched
 * location.
 */
public class LocalSearchResult {

	private final Placemark placemark;
	private final double distance;

	LocalSearchResult(Placemark placemark, double distance) {
		this.placemark = placemark;
		this.distance = distance;
	}

	/**
	 * The placemark found, or null when the hit held none.
	 */
	public Placemark getPlacemark() {
		return placemark;
	}

	/**
	 * Metres from the searched location.
	 */
	public double getDistance() {
		return distance;
	}
}
