/*
 * Builds a logout POST whose URL and bearer header both come from optional builder fields; build()
 * checks nothing, so a request with neither set still builds.
 */
package com.valrorio.appviewer.requests;

import com.android.volley.Request;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Ends the session at the organization's logout URL (the current app's organization when no URL is set):
 * POST with "Authorization: Bearer <access token>" when a token is set. The answer is not read.
 */
public class LogoutRequest extends MeridianRequest<Void> {

    private final String url;
    private final String accessToken;

    private LogoutRequest(Builder builder) {
        super(builder);
        this.url = builder.url;
        this.accessToken = builder.accessToken;
    }

    @Override
    protected String getUrl() {
        // The fallback is read when getUrl() runs, not when the builder builds, so it follows
        // whichever app is current at that moment; setUrl() avoids depending on it.
        return url != null ? url : MeridianApplication.getCurrentApp().getOrganization().getLogoutUrl();
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Without a token the map stays empty and no Authorization header is added; token abc
        // gives "Authorization: Bearer abc".
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        return headers;
    }

    @Override
    protected Void parseResponse(String body) {
        // Returns null for any body, so a successful call carries no value.
        return null;
    }

    public static class Builder extends RequestBuilder<Builder, Void> {
        private String url;
        private String accessToken;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public LogoutRequest build() {
            return new LogoutRequest(this);
        }
    }
}
