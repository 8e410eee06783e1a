/*
 * Fetches one page by app key and page id. build() requires both, getUrl() encodes both into the
 * path, and parseJSON() hands the answer object to Page.parsePage.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of an app (without its sections): GET /api/locations/{appId}/pages/{pageId}.
 */
public class PageInfoRequest extends MeridianJSONRequest<Page> {

    private final EditorKey appKey;
    private final String pageId;

    private PageInfoRequest(PageInfoRequestBuilder builder) {
        super(builder);
        this.appKey = builder.appKey;
        this.pageId = builder.pageId;
    }

    @Override
    protected String getUrl() {
        // Both ids are non-null here because of the build() checks, e.g. app id a1 and page id p3
        // give /api/locations/a1/pages/p3.
        return "/api/locations/" + encode(appKey.getId()) + "/pages/" + encode(pageId);
    }

    @Override
    protected Page parseJSON(JSONObject json) throws JSONException {
        // A parsing failure from Page.parsePage reaches the caller as a JSONException; nothing is
        // caught here.
        return Page.parsePage(json);
    }

    public static class PageInfoRequestBuilder extends RequestBuilder<PageInfoRequestBuilder, Page> {
        private EditorKey appKey;
        private String pageId;

        public PageInfoRequestBuilder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public PageInfoRequestBuilder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public PageInfoRequest build() {
            require(appKey, "setAppKey");
            require(pageId, "setPageId");
            return new PageInfoRequest(this);
        }
    }
}
