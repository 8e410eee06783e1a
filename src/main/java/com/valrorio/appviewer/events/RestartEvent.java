/*
 * One final flag tells a plain restart, built by newInstance(), from the logout form, built by
 * logout(); receivers branch on isLogout().
 */
package com.valrorio.appviewer.events;

/**
 * Asks the application to restart at its launcher; the logout form ends the session first.
 */
public class RestartEvent extends BaseEvent {

    private final boolean logout;

    private RestartEvent(boolean logout) {
        this.logout = logout;
    }

    public static RestartEvent newInstance() {
        return new RestartEvent(false);
    }

    public static RestartEvent logout() {
        return new RestartEvent(true);
    }

    public boolean isLogout() {
        return logout;
    }
}
