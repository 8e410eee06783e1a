/*
 * Builds and parses one content search within an app. The builder collects the key, query and
 * optional limit, and build() checks the key and copies the values into final fields. The
 * overridden getUrl(), getParams() and parseJSON() supply the path, the query values and the
 * reading of the answer. The result is always a list, possibly empty, of the links that parsed.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Content search inside one app (pages, events, placemarks, tags): GET /api/locations/{appId}/search?q=&limit=.
 * Each result goes through Link.fromJsonObject; results it does not know are dropped.
 */
public class ContentSearchRequest extends MeridianJSONRequest<List<Link>> {

    private final EditorKey appKey;
    private final String query;
    /**
     * Integer rather than int, so an unset limit stays null and can be told apart from zero.
     */
    private final Integer limit;

    private ContentSearchRequest(ContentSearchRequestBuilder builder) {
        super(builder);
        this.appKey = builder.appKey;
        this.query = builder.query;
        this.limit = builder.limit;
    }

    @Override
    protected String getUrl() {
        // appKey cannot be null here because build() requires it; the id goes through encode()
        // before being joined into the path.
        return "/api/locations/" + encode(appKey.getId()) + "/search";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // The LinkedHashMap keeps q before limit. Both are put even when null, e.g. query "coffee"
        // with no limit gives q=coffee, limit=null.
        params.put("q", query);
        params.put("limit", limit != null ? String.valueOf(limit) : null);
        return params;
    }

    @Override
    protected List<Link> parseJSON(JSONObject json) throws JSONException {
        // Each element must be a JSON object, or getJSONObject throws a JSONException, which this
        // method passes on.
        JSONArray results = results(json);
        List<Link> links = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            Link link = Link.fromJsonObject(results.getJSONObject(i));
            // A three-result answer with one kind that Link.fromJsonObject rejects gives a
            // two-item list; an empty array gives an empty list, never null.
            if (link != null) {
                links.add(link);
            }
        }
        return links;
    }

    public static class ContentSearchRequestBuilder extends RequestBuilder<ContentSearchRequestBuilder, List<Link>> {
        private EditorKey appKey;
        private String query;
        private Integer limit;

        public ContentSearchRequestBuilder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public ContentSearchRequestBuilder setQuery(String query) {
            this.query = query;
            return this;
        }

        /**
         * Takes an int and autoboxes it; once set, the limit cannot be put back to null through
         * this builder.
         */
        public ContentSearchRequestBuilder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public ContentSearchRequest build() {
            // Only the key is required; a missing query is allowed and sent as a null q.
            require(appKey, "setAppKey");
            return new ContentSearchRequest(this);
        }
    }
}
