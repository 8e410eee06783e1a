/*
 * Fetches a single placemark by id. The builder collects the app key and the placemark id, and
 * build() checks both. The request then joins the two ids into the path and turns the JSON answer
 * into a Placemark bound to that same app key.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One placemark of an app: GET /api/locations/{appId}/placemarks/{placemarkId}.
 */
public class PlacemarkRequest extends MeridianJSONRequest<Placemark> {

	private final EditorKey appKey;
	private final String placemarkID;

	private PlacemarkRequest(Builder builder) {
		super(builder);
		this.appKey = builder.appKey;
		this.placemarkID = builder.placemarkID;
	}

	@Override
	protected String getUrl() {
		// Both ids pass through encode before they join the path.
		return "/api/locations/" + encode(appKey.getId()) + "/placemarks/" + encode(placemarkID);
	}

	@Override
	protected Placemark parseJSON(JSONObject json) throws JSONException {
		return Placemark.fromJSONObjectAndAppKey(json, appKey);
	}

	public static class Builder extends RequestBuilder<Builder, Placemark> {
		private EditorKey appKey;
		private String placemarkID;

		public Builder setAppKey(EditorKey appKey) {
			this.appKey = appKey;
			return this;
		}

		public Builder setPlacemarkID(String placemarkID) {
			this.placemarkID = placemarkID;
			return this;
		}

		public PlacemarkRequest build() {
			// Both setters must have been called before a request exists; require is given the
			// setter's name to point at.
			require(appKey, "setAppKey");
			require(placemarkID, "setPlacemarkID");
			return new PlacemarkRequest(this);
		}
	}
}
