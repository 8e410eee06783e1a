/*
 * Carries the app's own settings read from the app JSON: its key, names, placement details and its
 * published, locked, incomplete and location-sharing flags. parse requires an "id" and reads every
 * other field leniently, so a missing key becomes the org.json default instead of an error. App
 * relies on the flags for isOpenForUse, blue dot and location sharing.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

	@Override
	public String toString() {
		// The published, locked, incomplete and location-sharing flags are left out of the text.
		return "App{"
				+ "appKey='" + key + '\''
				+ ", domain='" + domain + '\''
				+ ", orgId='" + orgId + '\''
				+ ", name='" + name + '\''
				+ ", versionName='" + versionName + '\''
				+ ", appLevel=" + appLevel
				+ ", standardUI=" + standardUi
				+ ", location='" + location + '\''
				+ ", address='" + address + '\''
				+ ", distance=" + distance
				+ '}';
	}

	private final static WhitelabelLogger LOG = WhitelabelLogger.getLogger("AppInfo");

	private EditorKey key;
	private String domain;
	private String orgId;
	private String name;
	private String versionName;
	private int appLevel;
	private boolean standardUi;
	private boolean incomplete;
	private String location;
	private String address;
	/**
	 * The -1 default survives only on instances not built by parse, because optDouble yields NaN
	 * for a missing or non-numeric "distance" and parse stores that.
	 */
	private double distance = -1;
	private boolean published;
	private boolean locked;
	private boolean locationSharingEnabled;

	public static AppInfo parse(JSONObject json) throws JSONException {
		AppInfo appInfo = new AppInfo();

		// Fails before reading anything else and puts the whole JSON in the message, so App.parse
		// passes the error on for an app without an id.
		if (!json.has("id")) {
			throw new JSONException("Trying to retrieve AppInfo from JSON, but no id specified (" + json.toString() + ")");
		}

		// Missing strings become "", a missing app_level becomes 0 and missing booleans become
		// false. For example, JSON holding only "id" yields empty names, level 0 and every flag
		// false.
		appInfo.setKey(EditorKey.forApp(json.optString("id")));
		appInfo.setDomain(json.optString("domain"));
		appInfo.setOrgId(json.optString("organization_id"));
		appInfo.setName(json.optString("name"));
		appInfo.setVersionName(json.optString("version_name"));
		appInfo.setAppLevel(json.optInt("app_level"));
		appInfo.setStandardUi(json.optBoolean("standard_ui"));
		appInfo.setLocation(json.optString("location"));
		appInfo.setAddress(json.optString("address"));
		appInfo.setDistance(json.optDouble("distance"));
		// Set on the field directly because there is no setter. App ORs it with the organization's
		// flag in isLocationSharingEnabled.
		appInfo.locationSharingEnabled = json.optBoolean("is_location_sharing_enabled", false);
		appInfo.setPublished(json.optBoolean("is_published"));
		appInfo.setLocked(json.optBoolean("is_locked"));
		appInfo.setIncomplete(json.optBoolean("is_incomplete"));

		return appInfo;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public boolean isLocationSharingEnabled() {
		return locationSharingEnabled;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isPublished() {
		return published;
	}

	public double getDistance() {
		return distance;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setStandardUi(boolean standardUi) {
		this.standardUi = standardUi;
	}

	public String getName() {
		return name;
	}

	public boolean isIncomplete() {
		return incomplete;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public String getLocation() {
		return location;
	}

	public EditorKey getKey() {
		return key;
	}

	public void setKey(EditorKey key) {
		this.key = key;
	}

	public void setAppLevel(int appLevel) {
		this.appLevel = appLevel;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setIncomplete(boolean incomplete) {
		this.incomplete = incomplete;
	}
}
