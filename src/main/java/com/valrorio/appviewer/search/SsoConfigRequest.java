/*
 * Loads the SSO configurations either for one location id or for a domain, choosing the URL form
 * from a flag given together with the value. Every item of the answer's results is turned into an
 * SsoConfig in order, and build needs the location value before it constructs the request.
 */
package com.valrorio.appviewer.search;

import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The SSO (OpenID) configurations of a location, page by page: GET /api/locations/{id}/sso-configs, or by
 * domain GET /api/sso-configs?domain= when the id is a domain.
 */
public class SsoConfigRequest extends MeridianJSONRequest<List<SsoConfig>> {

    private final String location;
    private final boolean isDomain;

    private SsoConfigRequest(Builder builder) {
        super(builder);
        this.location = builder.location;
        this.isDomain = builder.isDomain;
    }

    @Override
    protected String getUrl() {
        // The domain form puts its value in the URL's query string directly rather than through
        // getParams; e.g. id "abc" with the flag false gives /api/locations/abc/sso-configs.
        return isDomain ? "/api/sso-configs?domain=" + encode(location) : "/api/locations/" + encode(location) + "/sso-configs";
    }

    @Override
    protected List<SsoConfig> parseJSON(JSONObject json) throws JSONException {
        JSONArray results = results(json);
        List<SsoConfig> configs = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            configs.add(SsoConfig.fromJson(results.getJSONObject(i)));
        }
        return configs;
    }

    public static class Builder extends RequestBuilder<Builder, List<SsoConfig>> {
        private String location;
        private boolean isDomain;

        /**
         * Value and flag are set in one call, so they always describe the same lookup.
         */
        public Builder setLocation(String location, boolean isDomain) {
            this.location = location;
            this.isDomain = isDomain;
            return this;
        }

        public SsoConfigRequest build() {
            require(location, "setLocation");
            return new SsoConfigRequest(this);
        }
    }
}
