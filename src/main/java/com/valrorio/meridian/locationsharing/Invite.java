/*
 * Invitation parsed from JSON: its key and the share URL, each null when the field is missing.
 */
package com.valrorio.meridian.locationsharing;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An invitation to become friends; its share URL deep-links back into the app.
 */
public class Invite implements Serializable {

	private String key;
	private String shareUrl;

	/**
	 * Only the two fields are read; any other field in the JSON is ignored.
	 */
	static Invite fromJSON(JSONObject json) {
		Invite invite = new Invite();
		invite.key = json.optString("key", null);
		invite.shareUrl = json.optString("share_url", null);
		return invite;
	}

	public String getKey() {
		return key;
	}

	public String getShareUrl() {
		return shareUrl;
	}
}
