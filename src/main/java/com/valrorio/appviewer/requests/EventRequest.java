/*
 * Fetches one event by app key and event id. The builder refuses to build without either, getUrl()
 * joins both encoded ids into the path, and parseJSON() hands the whole answer object to
 * Event.parseEvent.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.Event;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of an app: GET /api/locations/{appId}/events/{eventId}.
 */
public class EventRequest extends MeridianJSONRequest<Event> {

    private final EditorKey appKey;
    private final String eventId;

    private EventRequest(EventRequestBuilder builder) {
        super(builder);
        this.appKey = builder.appKey;
        this.eventId = builder.eventId;
    }

    @Override
    protected String getUrl() {
        // Both ids are non-null here thanks to the build() checks, e.g. app id a1 and event id e7
        // give /api/locations/a1/events/e7.
        return "/api/locations/" + encode(appKey.getId()) + "/events/" + encode(eventId);
    }

    @Override
    protected Event parseJSON(JSONObject json) throws JSONException {
        // A JSONException from parsing passes straight to the caller; nothing is caught here.
        return Event.parseEvent(json);
    }

    public static class EventRequestBuilder extends RequestBuilder<EventRequestBuilder, Event> {
        private EditorKey appKey;
        private String eventId;

        public EventRequestBuilder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public EventRequestBuilder setEventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public EventRequest build() {
            require(appKey, "setAppKey");
            require(eventId, "setEventId");
            return new EventRequest(this);
        }
    }
}
