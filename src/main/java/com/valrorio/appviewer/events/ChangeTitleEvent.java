/*
 * Wraps one title string for posting; it is passed through as given, so a null or empty title
 * reaches subscribers unchanged.
 */
package com.valrorio.appviewer.events;

/**
 * Asks the main screen to show a toolbar title.
 */
public class ChangeTitleEvent extends BaseEvent {

    private final String title;

    private ChangeTitleEvent(String title) {
        this.title = title;
    }

    public static ChangeTitleEvent create(String title) {
        return new ChangeTitleEvent(title);
    }

    public String getTitle() {
        return title;
    }
}
