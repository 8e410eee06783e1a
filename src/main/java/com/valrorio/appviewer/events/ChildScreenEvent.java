/*
 * Carries no data; subscribers act on its type alone, and each create() call returns a new
 * instance.
 */
package com.valrorio.appviewer.events;

/**
 * A child (non-root) screen became visible.
 */
public class ChildScreenEvent extends BaseEvent {

    public static ChildScreenEvent create() {
        return new ChildScreenEvent();
    }
}
