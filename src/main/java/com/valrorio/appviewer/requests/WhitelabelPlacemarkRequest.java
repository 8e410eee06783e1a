/*
 * Fetches a single placemark and parses it into a WhitelabelPlacemark rather than a plain
 * Placemark. The app key supplies the id for the path and is handed again to
 * WhitelabelPlacemark.parsePlacemark, so the builder must receive both the key and the placemark
 * id before build constructs the request.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One placemark with the app's extra fields (links, categories, image layout):
 * GET /api/locations/{appId}/placemarks/{placemarkId}.
 */
public class WhitelabelPlacemarkRequest extends MeridianJSONRequest<WhitelabelPlacemark> {

    private final EditorKey appKey;
    private final String placemarkId;

    private WhitelabelPlacemarkRequest(WhitelabelPlacemarkRequestBuilder builder) {
        super(builder);
        this.appKey = builder.appKey;
        this.placemarkId = builder.placemarkId;
    }

    @Override
    protected String getUrl() {
        // Each id is passed through encode on its own before being joined into the path; no query
        // string is added, unlike the list requests.
        return "/api/locations/" + encode(appKey.getId()) + "/placemarks/" + encode(placemarkId);
    }

    @Override
    protected WhitelabelPlacemark parseJSON(JSONObject json) throws JSONException {
        // The same appKey given to the URL is passed to the parser, so the result is tied to the
        // requested app.
        return WhitelabelPlacemark.parsePlacemark(json, appKey);
    }

    public static class WhitelabelPlacemarkRequestBuilder extends RequestBuilder<WhitelabelPlacemarkRequestBuilder, WhitelabelPlacemark> {
        private EditorKey appKey;
        private String placemarkId;

        public WhitelabelPlacemarkRequestBuilder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public WhitelabelPlacemarkRequestBuilder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        public WhitelabelPlacemarkRequest build() {
            require(appKey, "setAppKey");
            require(placemarkId, "setPlacemarkId");
            return new WhitelabelPlacemarkRequest(this);
        }
    }
}
