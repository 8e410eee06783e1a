/*
 * Per-tag logger whose level methods all funnel into one private print, which hands the priority,
 * tag, current feature and format arguments to MeridianLogger.println. Instances come only from
 * getLogger, and each call makes a new one.
 */
package com.valrorio.appviewer.utils.log;

import android.util.Log;

import com.valrorio.meridian.log.MeridianLogger;

/**
 * App logger: a tag and a feature, printed as the SDK's MeridianLogger prints.
 */
public class WhitelabelLogger {

    public enum Feature {
        UI,
        MAPS,
        REQUESTS,
        LOCATION_SHARING
    }

    private final String tag;
    /**
     * The feature is null until enableFeature is called. Each call replaces the previous feature
     * rather than adding to a set, and the current value goes with every message.
     */
    private Feature feature;

    private WhitelabelLogger(String tag) {
        this.tag = tag;
    }

    public static WhitelabelLogger getLogger(String tag) {
        return new WhitelabelLogger(tag);
    }

    public void enableFeature(Feature feature) {
        this.feature = feature;
    }

    public void verbose(String format, Object... args) {
        print(Log.VERBOSE, format, args);
    }

    public void debug(String format, Object... args) {
        print(Log.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        print(Log.INFO, format, args);
    }

    public void warn(String format, Object... args) {
        print(Log.WARN, format, args);
    }

    public void error(String format, Object... args) {
        print(Log.ERROR, format, args);
    }

    public void logError(String message, Throwable t) {
        print(Log.ERROR, message, t);
    }

    private void print(int priority, String format, Object... args) {
        MeridianLogger.println(priority, tag, feature, format, args);
    }
}
