/*
 * Exchanges a stored refresh token for a new UserSession by sending a form POST to a URL supplied
 * whole by the caller, not built from a path. getMethod switches the request to POST, getParams
 * supplies the two form fields, and parseJSON reads the reply with UserSession.fromJson.
 */
package com.valrorio.appviewer.requests;

import com.android.volley.Request;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * New tokens for a refresh token at the organization's login URL: POST form grant_type=refresh_token,
 * refresh_token. Answer as for LoginRequest.
 */
public class RefreshTokenRequest extends MeridianJSONRequest<UserSession> {

    private final String url;
    private final String refreshToken;

    private RefreshTokenRequest(Builder builder) {
        super(builder);
        this.url = builder.url;
        this.refreshToken = builder.refreshToken;
    }

    @Override
    protected String getUrl() {
        // The URL is returned as given, with no encoding or added path.
        return url;
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    protected Map<String, String> getParams() {
        // A LinkedHashMap keeps grant_type ahead of refresh_token, in the order the fields were
        // put.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        return params;
    }

    @Override
    protected UserSession parseJSON(JSONObject json) {
        return UserSession.fromJson(json);
    }

    public static class Builder extends RequestBuilder<Builder, UserSession> {
        private String url;
        private String refreshToken;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public RefreshTokenRequest build() {
            // Only the URL goes through require; the refresh token is copied as set, including
            // null.
            require(url, "setUrl");
            return new RefreshTokenRequest(this);
        }
    }
}
