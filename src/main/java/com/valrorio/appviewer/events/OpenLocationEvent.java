/*
 * Asks for a location to be opened by key, with a callback pair. Unlike DeepLinkListener, both
 * methods are abstract, so every implementation must handle success and failure. The optional deep
 * link Uri is added after create().
 */
package com.valrorio.appviewer.events;

import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;

/**
 * Asks the application to open a location (app) by key, at an optional deep link.
 */
public class OpenLocationEvent extends BaseEvent {

    public interface Callback {
        void onSuccess();
        void onFailure();
    }

    private final EditorKey key;
    private final Callback callback;
    private Uri uri;

    private OpenLocationEvent(EditorKey key, Callback callback) {
        this.key = key;
        this.callback = callback;
    }

    public static OpenLocationEvent create(EditorKey key, Callback callback) {
        return new OpenLocationEvent(key, callback);
    }

    /**
     * Returns this so it chains: create(key, callback).setUri(uri).post().
     */
    public OpenLocationEvent setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public EditorKey getKey() {
        return key;
    }

    public Uri getUri() {
        return uri;
    }

    public Callback getCallback() {
        return callback;
    }
}
