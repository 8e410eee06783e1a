/*
 * Requests a set of pages of the app whose key id fills the path, sends the wanted page ids as one
 * comma-joined ids parameter, and hands the answer's results to Page.parsePages. The builder must
 * receive both the app key and the id array before build constructs the request.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

/**
 * Several pages of an app by id, in the order asked: GET /api/locations/{appId}/pages?ids=a,b,...
 */
public class PagesByIdRequest extends MeridianJSONRequest<List<Page>> {

    private final EditorKey appKey;
    private final String[] pageIds;

    private PagesByIdRequest(PagesByIdRequestBuilder builder) {
        super(builder);
        this.appKey = builder.appKey;
        this.pageIds = builder.pageIds;
    }

    @Override
    protected String getUrl() {
        return "/api/locations/" + encode(appKey.getId()) + "/pages";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // Ids are joined in array order, so {"p1", "p2"} becomes "p1,p2"; an empty array gives an
        // empty value.
        params.put("ids", String.join(",", pageIds));
        return params;
    }

    @Override
    protected List<Page> parseJSON(JSONObject json) throws JSONException {
        // The value returned by results(json) goes to Page.parsePages unchanged; this method adds
        // no per-item handling.
        return Page.parsePages(results(json));
    }

    public static class PagesByIdRequestBuilder extends RequestBuilder<PagesByIdRequestBuilder, List<Page>> {
        private EditorKey appKey;
        private String[] pageIds;

        public PagesByIdRequestBuilder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public PagesByIdRequestBuilder setPageIds(String[] pageIds) {
            this.pageIds = pageIds;
            return this;
        }

        public PagesByIdRequest build() {
            require(appKey, "setAppKey");
            require(pageIds, "setPageIds");
            return new PagesByIdRequest(this);
        }
    }
}
