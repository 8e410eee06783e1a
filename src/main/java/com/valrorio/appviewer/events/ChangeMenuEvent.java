/*
 * Carries two independent flags to the main screen in one post; both are final and come only from
 * the public constructor.
 */
package com.valrorio.appviewer.events;

/**
 * Asks the main screen to rebuild its options menu, or (dismissing) to open the search field.
 */
public class ChangeMenuEvent extends BaseEvent {

    private final boolean expandSearch;
    private final boolean dismissing;

    /**
     * The order is expandSearch first, then dismissing; both are plain booleans, so the compiler
     * cannot catch them swapped.
     */
    public ChangeMenuEvent(boolean expandSearch, boolean dismissing) {
        this.expandSearch = expandSearch;
        this.dismissing = dismissing;
    }

    public boolean shouldExpandSearch() {
        return expandSearch;
    }

    public boolean isDismissing() {
        return dismissing;
    }
}
