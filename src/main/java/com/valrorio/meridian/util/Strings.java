/*
 * Null-safe emptiness check; a string of only spaces counts as not empty.
 */
package com.valrorio.meridian.util;

/**
 * String helpers.
 */
public class Strings {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
