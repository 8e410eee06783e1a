package com.valrorio.appviewer.events;

/**
 * Asks the application to restart at its launcher; the logout form ends the session first.
 */
public class ProgressEvent2 extends BaseEvent {

    private final boolean logout;

    private ProgressEvent2(boolean logout) {
        this.logout = logout;
    }

    public static ProgressEvent2 newInstance() {
        return new ProgressEvent2(false);
    }

    public static ProgressEvent2 logout() {
        return new ProgressEvent2(true);
    }

    public boolean isLogout() {
        return logout;
    }
}
