/*
 * Fetches the maps of one app and turns each result into a MapInfo, page by page when the listener
 * is a PageListener. Every parsed page is also merged into a static cache per app, keyed by map
 * key, which getLoadedMaps reads without a new request. Parsing runs on Volley's worker thread, so
 * the cache is read and changed only under a lock on it.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The maps of an app (paged list): GET /api/locations/{appId}/maps. Every map read is also kept per
 * app, so a map view can show a map of an app whose maps were already loaded without asking again.
 */
public class MapsRequest extends MeridianJSONRequest<List<MapInfo>> {

	/**
	 * The outer map is concurrent but each inner LinkedHashMap is not, which is why every access
	 * below holds the lock on loaded.
	 */
	private static final Map<EditorKey, Map<EditorKey, MapInfo>> loaded = new ConcurrentHashMap<>();

	private final EditorKey appKey;

	private MapsRequest(Builder builder) {
		// This Builder does not extend RequestBuilder, so the listeners are passed directly and no
		// context is ever set.
		super(builder.listener, builder.errorListener);
		this.appKey = builder.appKey;
	}

	@Override
	protected String getUrl() {
		return "/api/locations/" + encode(appKey.getId()) + "/maps";
	}

	@Override
	protected List<MapInfo> parseJSON(JSONObject json) throws JSONException {
		JSONArray results = results(json);
		List<MapInfo> maps = new ArrayList<>();
		for (int i = 0; i < results.length(); i++)
			maps.add(MapInfo.fromJSONObject(results.getJSONObject(i), appKey));
		// Runs only after the whole page has parsed, so a page that throws leaves the cache
		// untouched.
		synchronized (loaded) {
			Map<EditorKey, MapInfo> known = loaded.get(appKey);
			if (known == null) {
				known = new LinkedHashMap<>();
				loaded.put(appKey, known);
			}
			// A map seen again replaces its old value but keeps its first position in iteration
			// order.
			for (MapInfo map : maps)
				known.put(map.getKey(), map);
		}
		return maps;
	}

	/** The maps of the app read so far (in the server's order), or null when none were. */
	public static List<MapInfo> getLoadedMaps(EditorKey appKey) {
		synchronized (loaded) {
			Map<EditorKey, MapInfo> known = appKey != null ? loaded.get(appKey) : null;
			// Returns a copy, so the caller can keep or change it without holding the lock.
			return known != null ? new ArrayList<>(known.values()) : null;
		}
	}

	public static class Builder {
		private EditorKey appKey;
		private Listener<List<MapInfo>> listener;
		private ErrorListener errorListener;

		public Builder setAppKey(EditorKey appKey) {
			this.appKey = appKey;
			return this;
		}

		public Builder setListener(Listener<List<MapInfo>> listener) {
			this.listener = listener;
			return this;
		}

		public Builder setErrorListener(ErrorListener errorListener) {
			this.errorListener = errorListener;
			return this;
		}

		public MapsRequest build() {
			if (appKey == null)
				throw new IllegalStateException("Must call Builder.setAppKey().");
			return new MapsRequest(this);
		}
	}
}
