/*
 * Names a location either by an EditorKey or by a string; no factory sets both. The factory fixes
 * key, name and listener for good. The optional Uri and Link are added afterwards through setters
 * that return this, e.g. newInstance(key).setData(uri).post(). A receiver tells the two forms
 * apart by which of getAppKey() and getAppName() is non-null.
 */
package com.valrorio.appviewer.events;

import android.net.Uri;

import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;

/**
 * Asks the application to open a location, named by its key or by a string (organization id,
 * domain or app id), optionally at a deep link Uri or a Link, and to report through the listener.
 */
public class DeepLinkEventTracker extends BaseEvent {

    /**
     * Callers implement the pair they need: onStart/onSuccess/onError/onDismiss.
     * onDismiss follows both success and error.
     */
    public interface DeepLinkListener {
        /**
         * Every callback has an empty default body, so an implementation overrides only the ones
         * it needs.
         */
        default void onStart() {}
        default void onSuccess() {}
        default void onError() {}
        default void onDismiss() {}
    }

    private final EditorKey appKey;
    private final String appName;
    /**
     * Null for the key-only and name-only factories, so a receiver must check it before calling
     * any callback on it.
     */
    private final DeepLinkListener listener;
    private Uri uri;
    private Link link;

    private DeepLinkEventTracker(EditorKey appKey, String appName, DeepLinkListener listener) {
        this.appKey = appKey;
        this.appName = appName;
        this.listener = listener;
    }

    public static DeepLinkEventTracker newInstance(EditorKey appKey) {
        return new DeepLinkEventTracker(appKey, null, null);
    }

    public static DeepLinkEventTracker newInstance(EditorKey appKey, DeepLinkListener listener) {
        return new DeepLinkEventTracker(appKey, null, listener);
    }

    /**
     * The name-based form never carries a listener, so its outcome cannot be reported back to the
     * caller.
     */
    public static DeepLinkEventTracker newInstance(String appName) {
        return new DeepLinkEventTracker(null, appName, null);
    }

    public DeepLinkEventTracker setData(Uri uri) {
        this.uri = uri;
        return this;
    }

    public DeepLinkEventTracker setLink(Link link) {
        this.link = link;
        return this;
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    public String getAppName() {
        return appName;
    }

    public Uri getUri() {
        return uri;
    }

    public Link getLink() {
        return link;
    }

    public DeepLinkListener getListener() {
        return listener;
    }
}
