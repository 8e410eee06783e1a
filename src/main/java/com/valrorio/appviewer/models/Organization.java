/*
 * Describes an organization's login and account endpoints, beacon ids and feature flags, built
 * only through parseOrganization from a JSON object. Every string key is read with optString and a
 * null fallback, so absent keys stay null. URL fields go through setters that apply
 * UrlUtils.upgradeToHttps. hasLocationFeatures and isBlueDotEnabled compute their answers from the
 * parsed values at call time. equals and hashCode both go by id.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.utils.DateUtils;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Organization {
	private String id;
	private String name;
	private String loginUrl;
	private String logoutUrl;
	private String createAccountUrl;
	private String inboxCountUrl;
	private String forgotPasswordUrl;
	private String userInfoUrl;
	private String inboxUrl;
	private String loginText;
	private String loginNameLabel;
	private String locationBeaconUuid;
	private String proximityBeaconUuid;
	private boolean locationSharingEnabled;
	/**
	 * Set once during parsing, and true only when "openid_configs" held a non-empty array.
	 */
	private boolean hasOpenIdConfigs;
	/**
	 * Read from the first OpenID config only; null when there is none or it could not be read.
	 */
	private String clientId;
	private boolean restricted;
	/**
	 * Parsed by DateUtils.parseDate from the raw "tos_pdf_url_timestamp" string, which is null
	 * when the key is absent.
	 */
	private Date tosPdfUrlTimestamp;
	private String tosPdfUrl;
	private List<Object> locations;
	
	/**
	 * locations starts as an empty list, so toString prints an empty list rather than null.
	 */
	private Organization () {
		locations = new ArrayList<Object>();
	}
	
	public static Organization parseOrganization(JSONObject json) {
		Organization org = new Organization();

		// id, name and the text and beacon fields are assigned directly and kept exactly as given.
		// The *_url keys go through setters so they get the https upgrade.
		org.id = json.optString("id", null);
		org.name = json.optString("name", null);
		
		org.setLoginUrl(json.optString("login_url", null));
		org.setLogoutUrl(json.optString("logout_url", null));
		org.setCreateAccountUrl(json.optString("create_account_url", null));
		org.setInboxCountUrl(json.optString("inbox_count_url", null));
		org.setForgotPasswordUrl(json.optString("forgot_password_url", null));
		org.setUserInfoUrl(json.optString("user_info_url", null));
		org.setInboxUrl(json.optString("inbox_url", null));
		org.loginText = json.optString("login_text", null);
		org.loginNameLabel = json.optString("login_name_label", null);
		org.locationBeaconUuid = json.optString("location_beacon_uuid", null);
		org.proximityBeaconUuid = json.optString("proximity_beacon_uuid", null);
		org.setTosPdfUrl(json.optString("tos_pdf_url", null));
		org.tosPdfUrlTimestamp = DateUtils.parseDate(json.optString("tos_pdf_url_timestamp", null));
		org.locationSharingEnabled = json.optBoolean("is_location_sharing_enabled", false);
		// True only when the key holds a non-empty JSON array. A missing key, a value that is not
		// an array, or [] all give false.
		org.hasOpenIdConfigs = json.has("openid_configs") && json.optJSONArray("openid_configs") != null
				&& json.optJSONArray("openid_configs").length() > 0;
		if (org.hasOpenIdConfigs) {
			try {
				// Only element 0 supplies clientId. If that element is not an object, or
				// SsoConfig.fromJson throws JSONException, clientId becomes null while
				// hasOpenIdConfigs stays true.
				org.clientId = SsoConfig.fromJson(json.optJSONArray("openid_configs").getJSONObject(0)).getClientId();
			} catch (JSONException e) {
				org.clientId = null;
			}
		}
		// Members must log in before the app opens.
		org.restricted = json.optBoolean("is_restricted", false);
		
		return org;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setLoginUrl(String loginUrl) {
		// All URL setters apply the same upgrade, so a URL set after parsing is stored the same
		// way as a parsed one.
		this.loginUrl = UrlUtils.upgradeToHttps(loginUrl);
	}

	public void setLogoutUrl(String url) {
		this.logoutUrl = UrlUtils.upgradeToHttps(url);
	}

	public void setCreateAccountUrl(String createAccountUrl) {
		this.createAccountUrl = UrlUtils.upgradeToHttps(createAccountUrl);
	}

	public void setInboxCountUrl(String inboxCountUrl) {
		this.inboxCountUrl = UrlUtils.upgradeToHttps(inboxCountUrl);
	}

	public void setForgotPasswordUrl(String forgotPasswordUrl) {
		this.forgotPasswordUrl = UrlUtils.upgradeToHttps(forgotPasswordUrl);
	}

	public void setInboxUrl(String inboxUrl) {
		this.inboxUrl = UrlUtils.upgradeToHttps(inboxUrl);
	}

	public void setTosPdfUrl(String tosPdfUrl) {
		this.tosPdfUrl = UrlUtils.upgradeToHttps(tosPdfUrl);
	}

	public void setUserInfoUrl(String userInfoUrl) {
		this.userInfoUrl = UrlUtils.upgradeToHttps(userInfoUrl);
	}
	
	public String getLoginUrl() {
		return loginUrl;
	}
	
	public String getLogoutUrl() {
		return logoutUrl;
	}

	public String getCreateAccountUrl() {
		return createAccountUrl;
	}

	public String getForgotPasswordUrl() {
		return forgotPasswordUrl;
	}
	
	public String getLoginNameLabel() {
		return loginNameLabel;
	}
	
	public String getLoginText() {
		return loginText;
	}
	
	public String getTosPdfUrlValue() {
		return tosPdfUrl;
	}
	
	public Date getTosPdfUrlTimestamp() {
		return tosPdfUrlTimestamp;
	}
	
	public boolean isLoginUrlValid() {
		// Validates the already-upgraded loginUrl with ValidationUtils; when "login_url" was
		// missing, the value checked is null.
		return ValidationUtils.isValidUrl(getLoginUrl());
	}
	
	public String getUserInfoUrl() {
		return userInfoUrl;
	}

	public boolean isLocationSharingEnabled() {
		return locationSharingEnabled;
	}

	public boolean hasOpenIdConfigs() {
		return hasOpenIdConfigs;
	}

	/**
	 * Client id of the first OpenID config, null without one.
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * Account, friends and location sharing need a way to log in.
	 */
	public boolean hasLocationFeatures() {
		// Either one is enough: a login URL that validates, or at least one OpenID config, even if
		// its client id could not be read.
		return isLoginUrlValid() || hasOpenIdConfigs;
	}

	public boolean isRestricted() {
		return restricted;
	}

	/**
	 * The blue dot needs the beacons that position the device.
	 */
	public boolean isBlueDotEnabled() {
		// Only the location beacon id counts; proximityBeaconUuid plays no part. An empty string
		// counts as absent, the same as null.
		return locationBeaconUuid != null && !locationBeaconUuid.isEmpty();
	}

	@Override
	public boolean equals(Object object) {
		if(object == null) {
			return false;
		}

		if(!(object instanceof Organization)) {
			return false;
		}

		Organization org = (Organization) object;
		// Equal only when the other organization's id is non-null and equals this one's, so two
		// organizations with null ids never compare equal.
		return (org.getId() != null && org.getId().equals(this.getId()));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.id);
	}

	@Override
	public String toString() {
		// Leaves out clientId, hasOpenIdConfigs and restricted.
		return "Organization{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", loginURL='" + loginUrl + '\'' +
				", logoutURL='" + logoutUrl + '\'' +
				", createAccountURL='" + createAccountUrl + '\'' +
				", inboxCountURL='" + inboxCountUrl + '\'' +
				", forgotPasswordURL='" + forgotPasswordUrl + '\'' +
				", userInfoURL='" + userInfoUrl + '\'' +
				", inboxURL='" + inboxUrl + '\'' +
				", loginText='" + loginText + '\'' +
				", loginNameLabel='" + loginNameLabel + '\'' +
				", locationBeacondUUID='" + locationBeaconUuid + '\'' +
				", proximityBeaconUUID='" + proximityBeaconUuid + '\'' +
				", tosPdfUrl='" + tosPdfUrl + '\'' +
				", tosPdfUrlTimestamp='" + tosPdfUrlTimestamp + '\'' +
				", locations=" + locations +
				", locationSharingEnabled=" + locationSharingEnabled +
				'}';
	}
}
