/*
 * Chooses metric or imperial from the device country and converts metres into feet when imperial.
 */
package com.valrorio.meridian.internal.util;

import java.util.Locale;

/**
 * Metric or imperial distances, from the device locale (US, Liberia and Myanmar use imperial).
 */
public class UnitLocale {

	/**
	 * The two values are told apart by identity; they carry no state.
	 */
	public static final UnitLocale Imperial = new UnitLocale();
	public static final UnitLocale Metric = new UnitLocale();

	private static final double FEET_PER_METER = 3.28084;

	public static UnitLocale getDefault() {
		// Read on every call, so a locale change takes effect without a restart.
		String country = Locale.getDefault().getCountry();
		if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) {
			return Imperial;
		}
		return Metric;
	}

	/** Metres in the default measure: metres, or feet where imperial. */
	public static double metersToDefaultDistanceMeasure(double meters) {
		// Imperial multiplies by the factor: 10 m becomes 32.8084 ft.
		return getDefault() == Metric ? meters : meters * FEET_PER_METER;
	}
}
