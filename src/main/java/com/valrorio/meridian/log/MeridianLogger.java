/*
 * Builds immutable loggers: forTag and andFeature each return a new instance, so a shared logger
 * never changes its tag or feature. Every level method funnels into the static println, which
 * callers outside a logger instance can also use.
 */
package com.valrorio.meridian.log;

import android.util.Log;

import java.util.Locale;

/**
 * SDK logger: a tag and an optional feature, printed through android.util.Log. Messages are
 * formatted with String.format; a trailing Throwable argument is logged as the exception.
 */
public class MeridianLogger {

	public enum Feature {
		MAPS,
		DIRECTIONS,
		TAGS,
		CAMPAIGNS
	}

	private final String tag;
	private final Feature feature;

	private MeridianLogger(String tag, Feature feature) {
		this.tag = tag;
		this.feature = feature;
	}

	public static MeridianLogger forTag(String tag) {
		return new MeridianLogger(tag, null);
	}

	public MeridianLogger andFeature(Feature feature) {
		return new MeridianLogger(tag, feature);
	}

	public void d(String format, Object... args) {
		log(Log.DEBUG, format, args);
	}

	public void i(String format, Object... args) {
		log(Log.INFO, format, args);
	}

	public void w(String format, Object... args) {
		log(Log.WARN, format, args);
	}

	public void e(String format, Object... args) {
		log(Log.ERROR, format, args);
	}

	public void e(String message, Throwable t) {
		// The Throwable becomes the only format argument, so println both formats with it
		// (String.format ignores extra arguments) and appends its stack trace.
		log(Log.ERROR, message, t);
	}

	public void wtf(String format, Object... args) {
		log(Log.ASSERT, format, args);
	}

	private void log(int priority, String format, Object... args) {
		// The args array is passed on as the varargs array itself, so println sees the caller's
		// arguments unchanged.
		println(priority, tag, feature, format, args);
	}

	/**
	 * Prints through android.util.Log under the tag, prefixed by the feature when there is one; the
	 * message is formatted with String.format and a trailing Throwable argument is logged as the exception.
	 */
	public static void println(int priority, String tag, Object feature, String format, Object... args) {
		Throwable t = null;
		// Only the last argument is checked, so a Throwable anywhere else is just formatted.
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			t = (Throwable) args[args.length - 1];
		}
		String message = format;
		if (format != null && args != null && args.length > 0) {
			try {
				// Locale.US keeps the decimal point the same in every device locale. For example,
				// w("Took %d ms", 12, ex) gives "Took 12 ms" followed by the stack trace.
				message = String.format(Locale.US, format, args);
			} catch (RuntimeException ignored) {
				// A format that does not match its arguments, such as "%d" with a String, is
				// logged as the raw format text.
				message = format;
			}
		}
		if (feature != null) {
			// The enum's name is prefixed, for example "[MAPS] Took 12 ms".
			message = "[" + feature + "] " + message;
		}
		if (t != null) {
			message = message + "\n" + Log.getStackTraceString(t);
		}
		// String.valueOf turns a null format into the text "null".
		Log.println(priority, tag, String.valueOf(message));
	}
}
