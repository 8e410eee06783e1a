/*
 * Requests several placemarks of one app in a single call: the app key's id goes into the path,
 * the placemark ids go into a comma-joined ids parameter, and each item of the answer's results
 * becomes a Placemark. The same app key is used both for the URL and for building every Placemark,
 * so the parsed objects stay tied to the app that was asked.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Several placemarks of an app by id: GET /api/locations/{appId}/placemarks?ids=a,b,...
 */
public class PlacemarksByIdRequest extends MeridianJSONRequest<List<Placemark>> {

    private final EditorKey appKey;
    private final List<String> placemarkIds;

    private PlacemarksByIdRequest(PlacemarksByIdRequestBuilder builder) {
        super(builder);
        this.appKey = builder.appKey;
        this.placemarkIds = builder.placemarkIds;
    }

    @Override
    protected String getUrl() {
        return "/api/locations/" + encode(appKey.getId()) + "/placemarks";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // LinkedHashMap and String.join keep the ids in list order, e.g. ["a", "b", "c"] gives
        // "a,b,c".
        params.put("ids", String.join(",", placemarkIds));
        return params;
    }

    @Override
    protected List<Placemark> parseJSON(JSONObject json) throws JSONException {
        JSONArray results = results(json);
        List<Placemark> placemarks = new ArrayList<>();
        // Items are converted in answer order; one item that is not a JSON object makes
        // getJSONObject throw, and the whole list is lost rather than that item skipped.
        for (int i = 0; i < results.length(); i++) {
            placemarks.add(Placemark.fromJSONObjectAndAppKey(results.getJSONObject(i), appKey));
        }
        return placemarks;
    }

    public static class PlacemarksByIdRequestBuilder extends RequestBuilder<PlacemarksByIdRequestBuilder, List<Placemark>> {
        private EditorKey appKey;
        private List<String> placemarkIds;

        public PlacemarksByIdRequestBuilder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public PlacemarksByIdRequestBuilder setPlacemarkIds(List<String> placemarkIds) {
            this.placemarkIds = placemarkIds;
            return this;
        }

        public PlacemarksByIdRequest build() {
            require(appKey, "setAppKey");
            require(placemarkIds, "setPlacemarkIds");
            return new PlacemarksByIdRequest(this);
        }
    }
}
