/*
 * Carries one visibility flag; show() and hide() are the only ways to build an event, e.g.
 * ProgressEvent.show().post() asks for the bar.
 */
package com.valrorio.appviewer.events;

/**
 * Shows or hides the main screen's progress bar.
 */
public class ProgressEvent extends BaseEvent {

    private final boolean visible;

    private ProgressEvent(boolean visible) {
        this.visible = visible;
    }

    public static ProgressEvent show() {
        return new ProgressEvent(true);
    }

    public static ProgressEvent hide() {
        return new ProgressEvent(false);
    }

    public boolean isVisible() {
        return visible;
    }
}
