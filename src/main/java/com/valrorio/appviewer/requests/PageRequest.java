/*
 * Builds the URL for one page from a location id and a page id, then turns the JSON answer into a
 * Page whose section list is filled from the answer's "sections" array. The builder collects both
 * ids, and build passes each to require before it constructs the request.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page with its sections (list and event list pages): GET /api/locations/{locationId}/pages/{pageId}?sections=true.
 * The sections are read with Page.Section.parseSection and set on the page.
 */
public class PageRequest extends MeridianJSONRequest<Page> {

    private final String locationId;
    private final String pageId;

    private PageRequest(PageRequestBuilder builder) {
        super(builder);
        this.locationId = builder.locationId;
        this.pageId = builder.pageId;
    }

    @Override
    protected String getUrl() {
        // Both ids pass through encode before going into the path; the sections=true query is
        // fixed text.
        return "/api/locations/" + encode(locationId) + "/pages/" + encode(pageId) + "?sections=true";
    }

    @Override
    protected Page parseJSON(JSONObject json) throws JSONException {
        Page page = Page.parsePage(json);
        JSONArray sections = json.optJSONArray("sections");
        List<Page.Section> list = new ArrayList<>();
        // A missing "sections" array leaves the loop unrun, so the page still gets an empty list
        // rather than none; a non-object element makes getJSONObject throw and fails the whole
        // parse.
        for (int i = 0; sections != null && i < sections.length(); i++) {
            list.add(Page.Section.parseSection(sections.getJSONObject(i)));
        }
        page.setSections(list);
        return page;
    }

    public static class PageRequestBuilder extends RequestBuilder<PageRequestBuilder, Page> {
        private String locationId;
        private String pageId;

        public PageRequestBuilder setLocationId(String locationId) {
            this.locationId = locationId;
            return this;
        }

        public PageRequestBuilder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public PageRequest build() {
            require(locationId, "setLocationId");
            require(pageId, "setPageId");
            return new PageRequest(this);
        }
    }
}
