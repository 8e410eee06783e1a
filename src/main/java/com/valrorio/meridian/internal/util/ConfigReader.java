/*
 * Reads a public static field of the app's BuildConfig by reflection and returns it as text, or
 * the default when the class, the field or its value is missing.
 */
package com.valrorio.meridian.internal.util;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Reads a field of the app's BuildConfig class by name.
 */
public class ConfigReader {

	public static String getStringBuildConfig(Context context, String field, String defaultValue) {
		try {
			// The class name is built from the context's package name; when BuildConfig lives in
			// another package the lookup fails and the default is returned.
			Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
			Field f = buildConfig.getField(field);
			// The null receiver works because the field is static; non-string values are converted
			// with toString, so a boolean true comes back as "true".
			Object value = f.get(null);
			return value != null ? value.toString() : defaultValue;
		} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
			return defaultValue;
		}
	}
}
