/*
 * Carries no data; subscribers act on its type, and create() returns a new instance on each call.
 */
package com.valrorio.appviewer.events;

/**
 * The stored location-sharing user changed.
 */
public class UserChangedEvent extends BaseEvent {

    public static UserChangedEvent create() {
        return new UserChangedEvent();
    }
}
