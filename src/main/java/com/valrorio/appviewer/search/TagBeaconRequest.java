/*
 * Looks up one tag of an app by its MAC and parses the reply with TagBeacon.fromJSON. The app key
 * contributes only its id to the path, and build requires both the key and the MAC before
 * construction.
 */
package com.valrorio.appviewer.search;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.tags.TagBeacon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tag (asset beacon) of an app by MAC: GET /api/locations/{appId}/tags/{mac}, in the tags stream's shape.
 */
public class TagBeaconRequest extends MeridianJSONRequest<TagBeacon> {

    private final EditorKey appKey;
    private final String tagMac;

    private TagBeaconRequest(Builder builder) {
        super(builder);
        this.appKey = builder.appKey;
        this.tagMac = builder.tagMac;
    }

    @Override
    protected String getUrl() {
        // The MAC is passed to encode as given; no case or separator normalisation happens here.
        return "/api/locations/" + encode(appKey.getId()) + "/tags/" + encode(tagMac);
    }

    @Override
    protected TagBeacon parseJSON(JSONObject json) throws JSONException {
        // Unlike the placemark requests, the app key is not passed to the parser.
        return TagBeacon.fromJSON(json);
    }

    public static class Builder extends RequestBuilder<Builder, TagBeacon> {
        private EditorKey appKey;
        private String tagMac;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setTagMac(String tagMac) {
            this.tagMac = tagMac;
            return this;
        }

        public TagBeaconRequest build() {
            require(appKey, "setAppKey");
            require(tagMac, "setTagMac");
            return new TagBeaconRequest(this);
        }
    }
}
