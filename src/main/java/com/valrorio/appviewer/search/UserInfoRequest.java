/*
 * Fetches the signed-in user's profile using a bearer access token and parses it with
 * UserInfo.parse. The URL is not stored in the request but read from the current app's
 * organization each time getUrl runs, so the request follows whichever app is current at that
 * moment.
 */
package com.valrorio.appviewer.search;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's profile from the current organization's user info URL:
 * GET with "Authorization: Bearer <access token>". Answer read by UserInfo.parse.
 */
public class UserInfoRequest extends MeridianJSONRequest<UserInfo> {

    private final String accessToken;

    private UserInfoRequest(Builder builder) {
        super(builder);
        this.accessToken = builder.accessToken;
    }

    @Override
    protected String getUrl() {
        return MeridianApplication.getCurrentApp().getOrganization().getUserInfoUrl();
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The header is the word Bearer, one space, then the token as set; this map holds only
        // that header.
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }

    @Override
    protected UserInfo parseJSON(JSONObject json) throws JSONException {
        return UserInfo.parse(json);
    }

    public static class Builder extends RequestBuilder<Builder, UserInfo> {
        private String accessToken;

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public UserInfoRequest build() {
            // Only the token is checked; the URL needs no setter because getUrl reads it.
            require(accessToken, "setAccessToken");
            return new UserInfoRequest(this);
        }
    }
}
