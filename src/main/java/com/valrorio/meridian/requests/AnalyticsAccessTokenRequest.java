/*
 * Sends a POST to the analytics token endpoint with the location and org ids as form fields. It
 * turns the JSON answer into an AnalyticsAccessToken, or null when the answer carries no token.
 */
package com.valrorio.meridian.requests;

import com.android.volley.Request;
import com.valrorio.meridian.internal.analytics.AnalyticsAccessToken;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An access token for the analytics endpoint: POST /api/analytics/token (location_id, org_id). Errors
 * reach the error listener as Volley errors carrying the HTTP status (409 = events refused).
 */
public class AnalyticsAccessTokenRequest extends MeridianJSONRequest<AnalyticsAccessToken> {

	private final String locationId;
	private final String orgId;

	private AnalyticsAccessTokenRequest(Builder builder) {
		super(builder);
		this.locationId = builder.locationId;
		this.orgId = builder.orgId;
	}

	@Override
	protected String getUrl() {
		return "/api/analytics/token";
	}

	@Override
	protected int getMethod() {
		return Request.Method.POST;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = new LinkedHashMap<>();
		// An id left unset stays null here; the base request drops null values from the form, so
		// that field is simply not sent.
		params.put("location_id", locationId);
		params.put("org_id", orgId);
		return params;
	}

	@Override
	protected AnalyticsAccessToken parseJSON(JSONObject json) {
		// A missing access_token and a JSON-null one both give null, so the listener receives
		// onResponse(null) rather than an error.
		String token = json.isNull("access_token") ? null : json.optString("access_token", null);
		return token != null ? new AnalyticsAccessToken(token) : null;
	}

	public static class Builder extends RequestBuilder<Builder, AnalyticsAccessToken> {
		private String locationId;
		private String orgId;

		public Builder setLocationId(String locationId) {
			this.locationId = locationId;
			return this;
		}

		public Builder setOrgId(String orgId) {
			this.orgId = orgId;
			return this;
		}

		/**
		 * Checks nothing, unlike builders that call require; a missing id only leaves its field
		 * out of the form.
		 */
		public AnalyticsAccessTokenRequest build() {
			return new AnalyticsAccessTokenRequest(this);
		}
	}
}
