/*
 * Carries one nullable map key; receivers tell a cleared session from a newly rendered map by
 * testing getMapKey() for null.
 */
package com.valrorio.appviewer.events;

import com.valrorio.meridian.editor.EditorKey;

/**
 * The current map changed: the key of the map now rendered, or null when the session was
 * cleared (logout, location change).
 */
public class SessionClearEvent extends BaseEvent {

    private final EditorKey mapKey;

    private SessionClearEvent(EditorKey mapKey) {
        this.mapKey = mapKey;
    }

    /**
     * No check here: passing null is how the cleared form is built.
     */
    public static SessionClearEvent newInstance(EditorKey mapKey) {
        return new SessionClearEvent(mapKey);
    }

    public EditorKey getMapKey() {
        return mapKey;
    }
}
