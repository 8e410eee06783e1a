/*
 * Parses the answer body as a JSON object and passes it to parseJSON. Paging is read from the same
 * body: a non-null "next" becomes the next page's URL.
 */
package com.valrorio.meridian.requests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose answer is a JSON object. Lists come as {"results": [...], "next": url-or-null}.
 */
public abstract class MeridianJSONRequest<T> extends MeridianRequest<T> {

	protected MeridianJSONRequest() {
	}

	protected MeridianJSONRequest(Listener<T> listener, ErrorListener errorListener) {
		super(listener, errorListener);
	}

	protected MeridianJSONRequest(RequestBuilder<?, T> builder) {
		super(builder);
	}

	protected abstract T parseJSON(JSONObject json) throws JSONException;

	@Override
	protected T parseResponse(String body) throws Exception {
		return parseJSON(new JSONObject(body));
	}

	@Override
	protected String getNextPageUrl(String body) {
		try {
			JSONObject json = new JSONObject(body);
			// isNull is also true for a missing key, so an absent next and a JSON-null next both
			// end paging. A body that is not JSON ends it too.
			return json.isNull("next") ? null : json.optString("next", null);
		} catch (JSONException e) {
			return null;
		}
	}

	/** The items of a list answer. */
	protected static JSONArray results(JSONObject json) {
		JSONArray results = json.optJSONArray("results");
		// A missing results array becomes an empty one, so list parsers loop zero times instead of
		// failing.
		return results != null ? results : new JSONArray();
	}
}
