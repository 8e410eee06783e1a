/*
 * Lists the placemarks of one map. The map key alone supplies both ids in the path, with its
 * parent standing for the app. Each object in the answer's results array becomes a Placemark bound
 * to that parent app key, and the builder needs only the map key.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The placemarks of one map, page by page: GET /api/locations/{appId}/maps/{mapId}/placemarks.
 */
public class PlacemarksRequest extends MeridianJSONRequest<List<Placemark>> {

	private final EditorKey mapKey;

	private PlacemarksRequest(Builder builder) {
		super(builder);
		this.mapKey = builder.mapKey;
	}

	@Override
	protected String getUrl() {
		// Precondition: the map key has a parent, whose id fills the app segment before the map's
		// own id.
		return "/api/locations/" + encode(mapKey.getParent().getId()) + "/maps/" + encode(mapKey.getId()) + "/placemarks";
	}

	@Override
	protected List<Placemark> parseJSON(JSONObject json) throws JSONException {
		JSONArray results = results(json);
		List<Placemark> placemarks = new ArrayList<>();
		for (int i = 0; i < results.length(); i++)
			placemarks.add(Placemark.fromJSONObjectAndAppKey(results.getJSONObject(i), mapKey.getParent()));
		return placemarks;
	}

	public static class Builder extends RequestBuilder<Builder, List<Placemark>> {
		private EditorKey mapKey;

		public Builder setMapKey(EditorKey mapKey) {
			this.mapKey = mapKey;
			return this;
		}

		public PlacemarksRequest build() {
			require(mapKey, "setMapKey");
			return new PlacemarksRequest(this);
		}
	}
}
