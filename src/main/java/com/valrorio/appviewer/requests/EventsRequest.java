/*
 * Lists an app's events, filtered by placemark id, by event name, or by neither. Only the app key
 * is required. The two filters are independent builder fields, sent as query values rather than in
 * the path.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.Event;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The events of an app at one placemark or with one name: GET /api/locations/{appId}/events?placemark=|name=.
 */
public class EventsRequest extends MeridianJSONRequest<List<Event>> {

    private final EditorKey appKey;
    private final String placemarkId;
    private final String eventName;

    private EventsRequest(EventsRequestBuilder builder) {
        super(builder);
        this.appKey = builder.appKey;
        this.placemarkId = builder.placemarkId;
        this.eventName = builder.eventName;
    }

    @Override
    protected String getUrl() {
        // The path never carries the filters; getParams() sends them.
        return "/api/locations/" + encode(appKey.getId()) + "/events";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // Both keys are always put, null or not, so an unset filter appears as a null value; the
        // LinkedHashMap keeps placemark before name.
        params.put("placemark", placemarkId);
        params.put("name", eventName);
        return params;
    }

    @Override
    protected List<Event> parseJSON(JSONObject json) throws JSONException {
        // results() pulls out the answer's array and Event.parseEvents turns it into events;
        // copying into a new ArrayList gives a mutable ArrayList whatever collection parseEvents
        // returns.
        return new ArrayList<>(Event.parseEvents(results(json)));
    }

    public static class EventsRequestBuilder extends RequestBuilder<EventsRequestBuilder, List<Event>> {
        private EditorKey appKey;
        private String placemarkId;
        private String eventName;

        public EventsRequestBuilder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public EventsRequestBuilder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        public EventsRequestBuilder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public EventsRequest build() {
            // Neither filter is required, so a request built with only the key sends both filters
            // as null.
            require(appKey, "setAppKey");
            return new EventsRequest(this);
        }
    }
}
