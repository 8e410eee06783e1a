/*
 * Converts metres by plain division: 1000 m per kilometre and 1609.344 m per international mile,
 * so 1609.344 m gives 1.0.
 */
package com.valrorio.appviewer.utils;

/**
 * Distance conversions from metres.
 */
public class DistanceUtils {

    private static final double METERS_PER_KILOMETER = 1000.0;
    private static final double METERS_PER_MILE = 1609.344;

    public static double toKilometers(double meters) {
        return meters / METERS_PER_KILOMETER;
    }

    public static double toMiles(double meters) {
        return meters / METERS_PER_MILE;
    }
}
