/*
 * Carries a session id, user id and token, set only by the constructor and read through getters.
 * It is Serializable, and toString prints just the session id, leaving the user id and token out
 * of its text.
 */
package com.valrorio.appviewer.user;

import java.io.Serializable;

public class MeridianUserSession implements Serializable {
    private String sessionId;
    private String userId;
    private String token;

    public MeridianUserSession(String sessionId, String userId, String token) {
        this.sessionId = sessionId;
        this.userId = userId;
        this.token = token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "MeridianUserSession{" +
                "sessionId='" + sessionId + '\'' +
                '}';
    }
}
