/*
 * Holds SDK-wide settings in one instance created when the class loads and returned by getShared,
 * so every caller reads and writes the same fields. Base URIs and the editor token come from a
 * non-empty system property when one is set, and from the stored value otherwise. Tag display also
 * depends on Sku.getShared(). Some setters clamp their input: the route snap distance to at least
 * 0 and the blue dot interval to at least one second. Every flag starts true except forced
 * simulation and RSSI correction, which start false.
 */
package com.valrorio.meridian;

import android.net.Uri;

import com.valrorio.meridian.internal.util.Sku;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's configuration singleton.
 */
public class Meridian {

	/**
	 * Created eagerly, so getShared never returns null and needs no locking.
	 */
	private static final Meridian shared = new Meridian();

	private static final String SDK_VERSION = "6.0.0";
	private static final int SDK_VERSION_CODE = 600010;

	private Uri apiBaseUri;
	private Uri tagsBaseUri;
	private boolean showMaps = true;
	private boolean showBlueDot = true;
	private boolean showCompass = true;
	private boolean showTags = true;
	private boolean campaignsEnabled = true;
	private boolean useAnalytics = true;
	private boolean forceSimulatedLocation;
	private boolean rssiCorrection;
	/**
	 * Defaults: snap within 10 metres, reroute beyond 30 metres, and compute the blue dot every
	 * second.
	 */
	private int routeSnapDistance = 10;
	private int rerouteDistance = 30;
	private int bluedotComputationInterval = 1;
	private String editorToken;
	/** Null until SSO sets headers: TagStream then authenticates with the editor token. */
	private Map<String, String> customHttpHeaders;

	public static Meridian getShared() {
		return shared;
	}

	/** The API base; the system property {@code meridian.apiBaseUri} (a setting, e.g. the stand-in server) wins. */
	public Uri getAPIBaseUri() {
		return fromSetting("meridian.apiBaseUri", apiBaseUri);
	}

	/** The tags stream base; the system property {@code meridian.tagsBaseUri} wins. */
	public Uri getTagsBaseUri() {
		return fromSetting("meridian.tagsBaseUri", tagsBaseUri);
	}

	public void setTagsBaseUri(Uri uri) {
		this.tagsBaseUri = uri;
	}

	/**
	 * A non-empty property is parsed with Uri.parse on every call. A missing or empty property
	 * yields the stored value, which stays null until a setter runs. The property never overwrites
	 * the field, so clearing the property brings the stored value back.
	 */
	private static Uri fromSetting(String property, Uri stored) {
		String override = System.getProperty(property);
		if (override != null && override.length() > 0)
			return Uri.parse(override);
		return stored;
	}

	public void setAPIBaseUri(Uri uri) {
		this.apiBaseUri = uri;
	}

	/** The editor token; the system property {@code meridian.editorToken} wins. */
	public String getEditorToken() {
		// Follows the same rule as fromSetting but without parsing: an empty property falls back
		// to the field.
		String override = System.getProperty("meridian.editorToken");
		return override != null && override.length() > 0 ? override : editorToken;
	}

	public void setEditorToken(String token) {
		this.editorToken = token;
	}

	public Map<String, String> getCustomHttpHeaders() {
		return customHttpHeaders;
	}

	public void setCustomHttpHeaders(Map<String, String> headers) {
		this.customHttpHeaders = headers;
	}

	public String getSDKVersion() {
		return SDK_VERSION;
	}

	public int getSDKVersionCode() {
		return SDK_VERSION_CODE;
	}

	public boolean showMaps() {
		return showMaps;
	}

	public boolean showBlueDot() {
		return showBlueDot;
	}

	public boolean showCompass() {
		return showCompass;
	}

	/** Tags show when switched on here and the location's SKU includes them. */
	public boolean showTags() {
		// Both conditions must hold: with setShowTags(true) and a SKU that excludes tags this is
		// false, and the reverse case is false too.
		return showTags && Sku.getShared().showTags();
	}

	public void setShowTags(boolean showTags) {
		this.showTags = showTags;
	}

	/** App maker screens need the location's SKU to allow them. */
	public boolean appMakerEnabled() {
		return Sku.getShared().appMakerEnabled();
	}

	public boolean campaignsEnabled() {
		return campaignsEnabled;
	}

	public boolean shouldUseAnalytics() {
		return useAnalytics;
	}

	public boolean shouldForceSimulatedLocation() {
		return forceSimulatedLocation;
	}

	public void setForceSimulatedLocation(boolean forceSimulatedLocation) {
		this.forceSimulatedLocation = forceSimulatedLocation;
	}

	/** Metres within which a location snaps onto the route. */
	public int getRouteSnapDistance() {
		return routeSnapDistance;
	}

	public void setRouteSnapDistance(int routeSnapDistance) {
		// Negative distances become 0: setRouteSnapDistance(-5) stores 0, while 12 is kept as 12.
		this.routeSnapDistance = Math.max(0, routeSnapDistance);
	}

	/** Metres off the route after which a new route is asked for. */
	public int getRerouteDistance() {
		return rerouteDistance;
	}

	/** Seconds between blue dot computations, at least one. */
	public int getBluedotComputationInterval() {
		return bluedotComputationInterval;
	}

	public void setBluedotComputationInterval(int seconds) {
		// setBluedotComputationInterval(0) or (-3) stores 1, so the interval never drops below one
		// second.
		this.bluedotComputationInterval = Math.max(1, seconds);
	}

	public boolean useRSSICorrection() {
		return rssiCorrection;
	}

	public void setRSSICorrection(boolean enabled, boolean applyNow) {
		this.rssiCorrection = enabled;
	}
}
