/*
 * Searches an organization's apps, optionally near the device, and returns them as App objects.
 * getParams always sends the org key and adds latitude and longitude only when a Location was set;
 * parseJSON walks the answer's results and keeps each item that App.parse accepts. The builder
 * stores values as given, and build checks none of them.
 */
package com.valrorio.appviewer.search;

import android.location.Location;

import com.valrorio.appviewer.app.App;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The apps (locations) of an organization, nearest to a device location first, page by page:
 * GET /api/apps/search?org=&lat=&lng=. Each item goes through App.parse.
 */
public class AppSearchRequest extends MeridianJSONRequest<List<App>> {

    private final String orgKey;
    private final Location location;

    private AppSearchRequest(AppSearchRequestBuilder builder) {
        super(builder);
        this.orgKey = builder.orgKey;
        this.location = builder.location;
    }

    @Override
    protected String getUrl() {
        return "/api/apps/search";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("org", orgKey);
        // Without a location the lat and lng parameters are left out entirely rather than sent
        // empty; with one, String.valueOf gives decimal text such as "51.5".
        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("lng", String.valueOf(location.getLongitude()));
        }
        return params;
    }

    @Override
    protected List<App> parseJSON(JSONObject json) throws JSONException {
        JSONArray results = results(json);
        List<App> apps = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            App app = App.parse(results.getJSONObject(i));
            // Items for which App.parse returns null are dropped, so the list can be shorter than
            // results; an item that is not a JSON object still throws.
            if (app != null) {
                apps.add(app);
            }
        }
        return apps;
    }

    public static class AppSearchRequestBuilder extends RequestBuilder<AppSearchRequestBuilder, List<App>> {
        private String orgKey;
        private Location location;

        public AppSearchRequestBuilder setLaunchOrg(String orgKey) {
            this.orgKey = orgKey;
            return this;
        }

        public AppSearchRequestBuilder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AppSearchRequest build() {
            return new AppSearchRequest(this);
        }
    }
}
