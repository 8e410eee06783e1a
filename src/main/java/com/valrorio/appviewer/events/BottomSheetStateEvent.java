/*
 * Reports the state the sheet has reached as a bare int, passed through unchanged; nothing here
 * checks its range.
 */
package com.valrorio.appviewer.events;

/**
 * The bottom sheet reached a new state.
 */
public class BottomSheetStateEvent extends BaseEvent {

    private final int state;

    private BottomSheetStateEvent(int state) {
        this.state = state;
    }

    public static BottomSheetStateEvent create(int state) {
        return new BottomSheetStateEvent(state);
    }

    public int getState() {
        return state;
    }
}
