/*
 * Runs a placemark search near a location as one HTTP request at a time. The builder checks app,
 * query and location, and start() replaces any running request with a fresh inner Request. That
 * request turns the search settings into query parameters and each result item into a
 * LocalSearchResult. Answers and errors reach the LocalSearchListener through the inner request's
 * listeners, which skip the call when no listener was set. The request field is the only mutable
 * state, and cancel() clears it.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches the placemarks of an app near a location: GET
 * /api/locations/{appId}/search/local?q=&limit=&map_id=&x=&y= answers {"results": [{"placemark":
 * {...}, "distance": metres}]}, nearest first. The listener is called on the main thread; after
 * {@link #cancel()} it is not called at all.
 */
public class LocalSearch {

	/**
	 * Receives the outcome of a search started with {@link #start()}.
	 */
	public interface LocalSearchListener {
		void onSearchComplete(LocalSearchResponse response);

		void onSearchError(Throwable error);
	}

	private final EditorKey appKey;
	private final String query;
	private final int limit;
	private final MeridianLocation location;
	private final LocalSearchListener listener;
	/**
	 * The request in flight, or null before start() and after cancel(); only start() and cancel()
	 * write it.
	 */
	private Request request;

	private LocalSearch(Builder builder) {
		this.appKey = builder.appKey;
		this.query = builder.query;
		this.limit = builder.limit;
		this.location = builder.location;
		this.listener = builder.listener;
	}

	public void start() {
		// Cancelling first means a second start() never leaves two requests that could both call
		// the listener.
		cancel();
		request = new Request();
		request.sendRequest();
	}

	public void cancel() {
		if (request != null) {
			request.cancel();
			// The reference is dropped after cancelling, so a later cancel() does nothing.
			request = null;
		}
	}

	/**
	 * An inner, non-static class so its URL, parameters and parser read the enclosing search's
	 * fields; each start() builds a new one.
	 */
	private class Request extends MeridianJSONRequest<LocalSearchResponse> {

		Request() {
			super(new Listener<LocalSearchResponse>() {
				@Override
				public void onResponse(LocalSearchResponse response) {
					// The builder allows a null listener, so both callbacks check it before
					// calling.
					if (listener != null)
						listener.onSearchComplete(response);
				}
			}, new ErrorListener() {
				@Override
				public void onError(Throwable error) {
					if (listener != null)
						listener.onSearchError(error);
				}
			});
		}

		@Override
		protected String getUrl() {
			return "/api/locations/" + encode(appKey.getId()) + "/search/local";
		}

		@Override
		protected Map<String, String> getParams() {
			Map<String, String> params = new HashMap<>();
			// q is always sent, even when empty, because build() rejects only a null query.
			params.put("q", query);
			// A limit of 0 or less leaves the parameter out; e.g. setLimit(50) sends limit=50, and
			// an unset limit sends nothing.
			if (limit > 0)
				params.put("limit", String.valueOf(limit));
			// The map id and the point are each optional: a location with no map key sends no
			// map_id, and x and y are sent together or not at all.
			if (location.getMapKey() != null)
				params.put("map_id", location.getMapKey().getId());
			if (location.getPoint() != null) {
				params.put("x", String.valueOf(location.getPoint().x));
				params.put("y", String.valueOf(location.getPoint().y));
			}
			return params;
		}

		@Override
		protected LocalSearchResponse parseJSON(JSONObject json) throws JSONException {
			JSONArray items = results(json);
			List<LocalSearchResult> results = new ArrayList<>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				JSONObject placemark = item.optJSONObject("placemark");
				results.add(new LocalSearchResult(
						placemark != null ? Placemark.fromJSONObjectAndAppKey(placemark, appKey) : null,
						item.optDouble("distance", 0)));
			}
			return new LocalSearchResponse(results);
		}
	}

	/**
	 * Builds a {@link LocalSearch}; app, query and location are required.
	 */
	public static class Builder {
		private EditorKey appKey;
		private String query;
		private int limit;
		private MeridianLocation location;
		private LocalSearchListener listener;

		public Builder setApp(EditorKey appKey) {
			this.appKey = appKey;
			return this;
		}

		public Builder setQuery(String query) {
			this.query = query;
			return this;
		}

		public Builder setLimit(int limit) {
			this.limit = limit;
			return this;
		}

		public Builder setLocation(MeridianLocation location) {
			this.location = location;
			return this;
		}

		public Builder setListener(LocalSearchListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * query may be empty but not null. limit and listener are optional, and limit defaults to
		 * 0, which sends no limit parameter.
		 */
		public LocalSearch build() {
			if (appKey == null)
				throw new IllegalStateException("Must call Builder.setApp().");
			if (query == null)
				throw new IllegalStateException("Must call Builder.setQuery().");
			if (location == null)
				throw new IllegalStateException("Must call Builder.setLocation().");
			return new LocalSearch(this);
		}
	}
}
