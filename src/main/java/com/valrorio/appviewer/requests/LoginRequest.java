/*
 * Sends a password login and turns the answer into a UserSession. The builder gathers the full
 * login URL and the credentials, and getMethod() makes the call a POST. getParams() supplies the
 * form fields in a fixed order, and parseJSON() passes the answer object to UserSession.fromJson.
 */
package com.valrorio.appviewer.requests;

import com.android.volley.Request;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Password login at the organization's login URL: POST form grant_type=password, username, password.
 * Answer: access_token, refresh_token, expires_in (read by UserSession.fromJson). A wrong password is an error.
 */
public class LoginRequest extends MeridianJSONRequest<UserSession> {

    private final String url;
    private final String username;
    private final String password;

    private LoginRequest(Builder builder) {
        super(builder);
        this.url = builder.url;
        this.username = builder.username;
        this.password = builder.password;
    }

    @Override
    protected String getUrl() {
        // Used exactly as given, unlike the app requests that build a path under /api/locations;
        // build() guarantees it is non-null.
        return url;
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // grant_type is a constant, always put first. Username and password are put even if never
        // set, as null values.
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        return params;
    }

    @Override
    protected UserSession parseJSON(JSONObject json) {
        return UserSession.fromJson(json);
    }

    public static class Builder extends RequestBuilder<Builder, UserSession> {
        private String url;
        private String username;
        private String password;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public LoginRequest build() {
            // Only the URL is checked; empty or missing credentials are still sent, and rejecting
            // them is left to the server.
            require(url, "setUrl");
            return new LoginRequest(this);
        }
    }
}
