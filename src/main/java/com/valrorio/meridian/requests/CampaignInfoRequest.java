/*
 * Fetches one campaign and passes its JSON object to the listener unchanged. Both ids are
 * URL-encoded into the path, and build throws IllegalStateException when either one is missing.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;

/**
 * One campaign of an app as JSON: GET /api/locations/{appId}/campaigns/{campaignId}. Its PageListener gets
 * onComplete after the answer and after an error.
 */
public class CampaignInfoRequest extends MeridianJSONRequest<JSONObject> {

	private final EditorKey appKey;
	private final String campaignId;

	private CampaignInfoRequest(Builder builder) {
		super(builder);
		this.appKey = builder.appKey;
		this.campaignId = builder.campaignId;
	}

	@Override
	protected String getUrl() {
		return "/api/locations/" + encode(appKey.getId()) + "/campaigns/" + encode(campaignId);
	}

	@Override
	protected JSONObject parseJSON(JSONObject json) {
		// No mapping takes place: the raw object is the result.
		return json;
	}

	@Override
	protected boolean completesOnError() {
		// With a PageListener, a failed load calls onComplete after onError, so a caller waiting
		// for completion is not left waiting.
		return true;
	}

	public static class Builder extends RequestBuilder<Builder, JSONObject> {
		private EditorKey appKey;
		private String campaignId;

		public Builder setAppKey(EditorKey appKey) {
			this.appKey = appKey;
			return this;
		}

		public Builder setCampaignId(String campaignId) {
			this.campaignId = campaignId;
			return this;
		}

		public CampaignInfoRequest build() {
			require(appKey, "setAppKey");
			require(campaignId, "setCampaignId");
			return new CampaignInfoRequest(this);
		}
	}
}
