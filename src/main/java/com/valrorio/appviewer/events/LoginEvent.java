/*
 * Carries the credentials given to create(), or none when built through getInstance().
 */
package com.valrorio.appviewer.events;

/**
 * A user logged in (posted once the session is stored).
 */
public class LoginEvent extends BaseEvent {

    private final String user;
    private final String password;

    private LoginEvent(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public static LoginEvent create(String user, String password) {
        return new LoginEvent(user, password);
    }

    /**
     * Builds a new event with both fields null on every call rather than returning a shared
     * instance.
     */
    public static LoginEvent getInstance() {
        return new LoginEvent(null, null);
    }

    /**
     * Only a successful login is announced.
     */
    public boolean isSuccess() {
        return true;
    }
}
