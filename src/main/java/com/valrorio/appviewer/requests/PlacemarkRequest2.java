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
public class PlacemarkRequest2 extends MeridianJSONRequest<WhitelabelPlacemark> {

    private final EditorKey appKey;
    private final String placemarkId;

    private PlacemarkRequest2(PlacemarkRequestBuilder builder) {
        super(builder);
        this.appKey = builder.appKey;
        this.placemarkId = builder.placemarkId;
    }

    @Override
    protected String getUrl() {
        return "/api/locations/" + encode(appKey.getId()) + "/placemarks/" + encode(placemarkId);
    }

    @Override
    protected WhitelabelPlacemark parseJSON(JSONObject json) throws JSONException {
        return WhitelabelPlacemark.parsePlacemark(json, appKey);
    }

    public static class PlacemarkRequestBuilder extends RequestBuilder<PlacemarkRequestBuilder, WhitelabelPlacemark> {
        private EditorKey appKey;
        private String placemarkId;

        public PlacemarkRequestBuilder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public PlacemarkRequestBuilder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        public PlacemarkRequest2 build() {
            require(appKey, "setAppKey");
            require(placemarkId, "setPlacemarkId");
            return new PlacemarkRequest2(this);
        }
    }
}
