/*
 * Builds an app model from the server's app JSON and answers feature questions about it. parse
 * keeps the raw JSON, then reads the app fields through AppInfo, the optional computed SKU, the
 * organization, the theme and the featured block, in that order. AppInfo.parse throws when the
 * JSON has no "id", so the whole parse fails. Maps and facilities are not read from the JSON; they
 * are supplied later through addMaps and setFacilities, and every getter for them returns null
 * while Meridian's shared instance says maps are hidden. The organization-based checks return
 * false when no organization was parsed.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.util.Strings;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class App {

	private final static WhitelabelLogger LOG = WhitelabelLogger.getLogger("App");

	private Organization organization;
	private AppInfo appInfo;

	private AppTheme appTheme;
	private AppFeatured appFeatured;

	/**
	 * Not filled by parse; set through addMaps.
	 */
	private List<MapInfo> maps;
	private List<Facility> facilities;
	private JSONObject sku;
	private boolean sub1Maps100;

	/**
	 * Raw app JSON as received; getMapSettings reads "map_settings" from it on each call rather
	 * than caching it.
	 */
	private JSONObject json;

	/**
	 * A top-level "theme" wins over "properties.theme". Returns null when neither is present,
	 * unlike parseFeatured, which falls back to a default. getJSONObject throws JSONException if
	 * the key holds something other than an object.
	 */
	private static AppTheme parseTheme(JSONObject json) throws JSONException {
		if (json.has("theme")) {
			return AppTheme.parse(json.getJSONObject("theme"));
		}

		if (json.has("properties") && json.getJSONObject("properties").has("theme")) {
			return AppTheme.parse(json.getJSONObject("properties").getJSONObject("theme"));
		}
		return null;
	}

	/**
	 * A top-level "featured" wins over "properties.featured"; the default when neither is present.
	 */
	private static AppFeatured parseFeatured(JSONObject json) throws JSONException {
		if (json.has("featured")) {
			return AppFeatured.parse(json.getJSONObject("featured"));
		}

		if (json.has("properties") && json.getJSONObject("properties").has("featured")) {
			return AppFeatured.parse(json.getJSONObject("properties").getJSONObject("featured"));
		}
		return AppFeatured.createDefault();
	}

	public static App parse(JSONObject json) throws JSONException {
		if (json == null) return null;
		LOG.debug("Got this JSON for an app object: %s", json.toString());

		App app = new App();

		app.setJson(json);

		app.setAppInfo(AppInfo.parse(json));

		// optJSONObject yields null when the key is missing or is not an object, so sku may stay
		// null.
		final JSONObject computedSku = json.optJSONObject("computed_sku");
		app.setSku(computedSku);

		if (computedSku != null) {
			// When computed_sku exists but lacks "sub1_maps_100", the flag defaults to true. With
			// no computed_sku, the field keeps its false default.
			app.setSub1Maps100(app.getSku().optBoolean("sub1_maps_100", true));
		}

		app.setOrganization(parseOrganization(json));

		app.setTheme(parseTheme(json));

		app.setFeatured(parseFeatured(json));

		LOG.debug("GOT THIS APP: %s", app);

		return app;
	}

	private static Organization parseOrganization(JSONObject json) throws JSONException {
		if (json.has("organization")) {
			return Organization.parseOrganization(json.getJSONObject("organization"));
		}
		return null;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public MapInfo getDefaultMap() {
		if (Meridian.getShared().showMaps()) {
			if (maps != null && !maps.isEmpty()) {
				// Returns the first map flagged as default; for example, with map A (not default)
				// and map B (default), it returns B. Returns null when maps are hidden, not yet
				// added, empty, or none is flagged.
				for (MapInfo map : maps) {
					if (map.isDefaultMap()) {
						return map;
					}
				}
			}
		}
		return null;
	}

	public List<Facility> getFacilities() {
		if (Meridian.getShared().showMaps()) {
			return facilities;
		} else {
			return null;
		}
	}

	public List<MapInfo> getMaps() {
		if (Meridian.getShared().showMaps()) {
			return maps;
		} else {
			return null;
		}
	}

	public Organization getOrganization() {
		return organization;
	}

	public JSONObject getSku() {
		return sku;
	}

	public boolean isSub1Maps100() {
		return sub1Maps100;
	}

	public boolean hasLocationFeatures() {
		return organization != null && (organization.hasLocationFeatures() || organization.isRestricted());
	}

	public boolean isBlueDotEnabled() {
		// Reads appInfo only when an organization exists and its own blue dot is off. Only the
		// app's location-sharing flag counts here, not the organization's as in
		// isLocationSharingEnabled, and both Meridian switches must also be on.
		return organization != null && (organization.isBlueDotEnabled() || appInfo.isLocationSharingEnabled())
			&& Meridian.getShared().showMaps() && Meridian.getShared().showBlueDot();
	}

	/**
	 * Location sharing is on when the app or its organization turns it on.
	 */
	public boolean isLocationSharingEnabled() {
		return (appInfo != null && appInfo.isLocationSharingEnabled())
			|| (organization != null && organization.isLocationSharingEnabled());
	}

	/**
	 * Single sign-on is offered when the organization has OpenID configurations.
	 */
	public boolean isSsoEnabled() {
		return organization != null && organization.hasOpenIdConfigs();
	}

	public boolean isOrganizationRestricted() {
		return organization != null && organization.isRestricted();
	}

	public boolean isOpenForUse() {
		// The app is open when AppInfo is neither incomplete nor locked; the published flag is not
		// consulted. Expects appInfo to be set, as parse does.
		return !appInfo.isIncomplete() && !appInfo.isLocked() && !appInfo.isIncomplete();
	}

	@Override
	public String toString() {
		// sku, sub1Maps100 and json are left out of the text.
		return "App{" + "appInfo=" + appInfo + ", organization=" + organization + ", appTheme=" + appTheme + ", appFeatured=" + appFeatured + ", maps=" + maps
				+ ", facilities=" + facilities + '}';
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public void setTheme(AppTheme appTheme) {
		this.appTheme = appTheme;
	}

	public AppTheme getTheme() {
		return appTheme;
	}

	private void setSku(JSONObject sku) {
		this.sku = sku;
	}

	public AppFeatured getFeatured() {
		return appFeatured;
	}

	public void setFeatured(AppFeatured featured) {
		this.appFeatured = featured;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public MapInfo getMapByKey(String keyId) {
		if (Meridian.getShared().showMaps()) {
			// A null or empty key returns null without scanning. Otherwise the first map whose key
			// id equals keyId exactly is returned.
			if (!Strings.isNullOrEmpty(keyId) && maps != null) {
				for (MapInfo mi : maps) {
					if (mi.getKey().getId().equals(keyId)) {
						return mi;
					}
				}
			}
		}
		return null;
	}

	public void setFacilities(List<Facility> facilities) {
		this.facilities = facilities;
	}

	public void addMaps(List<MapInfo> maps) {
		// The first list given is stored itself, not copied, so later calls append into that
		// caller's list. That list must therefore accept addAll.
		if (this.maps == null) {
			this.maps = maps;
		} else {
			this.maps.addAll(maps);
		}
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	private void setSub1Maps100(boolean sub1Maps100) {
		this.sub1Maps100 = sub1Maps100;
	}

	public JSONObject getJson() {
		return json;
	}

	/**
	 * Whether the app's organization lets users sign in (it has a valid login URL).
	 */
	public boolean isLoginEnabled() {
		return organization != null && organization.isLoginUrlValid();
	}

	/**
	 * The app's map settings ("map_settings" of the app JSON, e.g. building_threshold for the level
	 * picker); null when the app has none.
	 */
	public JSONObject getMapSettings() {
		return json != null ? json.optJSONObject("map_settings") : null;
	}

}
