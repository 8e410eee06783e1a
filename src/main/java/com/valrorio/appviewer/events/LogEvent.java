/*
 * Wraps one event name for logging subscribers; the string is kept as given, with no null or empty
 * check.
 */
package com.valrorio.appviewer.events;

/**
 * A named screen event to log.
 */
public class LogEvent extends BaseEvent {

    private final String eventName;

    private LogEvent(String eventName) {
        this.eventName = eventName;
    }

    public static LogEvent create(String eventName) {
        return new LogEvent(eventName);
    }

    public String getEventName() {
        return eventName;
    }
}
