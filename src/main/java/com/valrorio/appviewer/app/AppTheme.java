/*
 * Holds the app's branding as received from theme JSON: colours as strings, inner and outer
 * styles, and a logo URL. The colour strings are turned into int values only when a getter asks
 * for them, and any failure there yields 0 instead of an exception, so a bad theme never stops the
 * caller.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.utils.HtmlHelper;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.util.Strings;

import org.json.JSONObject;

public class AppTheme {

	private final static WhitelabelLogger LOG = WhitelabelLogger.getLogger("AppTheme");

	private String primaryColor;
	private String secondaryColor;
	private String titleColor;
	private String innerStyle;
	private String outerStyle;
	private String logoUrl;

	/**
	 * Every key is optional; optString stores a missing one as "", which the colour getters treat
	 * like null.
	 */
	public static AppTheme parse(JSONObject json) {
		LOG.debug("JSON for the theme: %s", json );
		AppTheme theme = new AppTheme();
		theme.setPrimaryColor(json.optString("primary_color"));
		theme.setSecondaryColor(json.optString("secondary_color"));
		theme.setTitleColor(json.optString("title_color"));
		theme.setInnerStyle(json.optString("inner_style"));
		theme.setOuterStyle(json.optString("outer_style"));
		theme.setLogoUrl(json.optString("logo_url"));
		return theme;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public int getPrimaryColorValue() {
		// Both null and "" return 0 with an info log, so callers cannot tell an absent colour from
		// one that parses to 0.
		if (Strings.isNullOrEmpty(primaryColor)) {
			LOG.info("Primary color is empty or null!");
			return 0;
		} else {
			try {
				// Any exception from HtmlHelper.parseColor is caught, logged with the raw string
				// and turned into 0.
				return HtmlHelper.parseColor(primaryColor);
			} catch (Exception e) {
				LOG.warn("Error trying to parse color %s", primaryColor);
				return 0;
			}
		}
	}

	public String getPrimaryColor() {
		return primaryColor;
	}

	public int getSecondaryColorValue() {
		// Follows the same rules as the primary colour: an empty, null or unreadable value gives
		// 0.
		if (Strings.isNullOrEmpty(secondaryColor)) {
			LOG.info("Secondary color is empty or null!");
			return 0;
		} else {
			try {
				return HtmlHelper.parseColor(secondaryColor);
			} catch (Exception e) {
				LOG.warn("Error trying to parse color %s", secondaryColor);
				return 0;
			}
		}
	}

	public String getSecondaryColor() {
		return secondaryColor;
	}

	/**
	 * Text colour on the app's content: white on a "dark" inner style, otherwise dark grey.
	 */
	public int getTextColor() {
		// equalsIgnoreCase is called on the literal, so a null innerStyle gives the dark grey
		// rather than throwing, while "Dark" or "DARK" also give white.
		return "dark".equalsIgnoreCase(innerStyle) ? 0xFFFFFFFF : 0xFF333333;
	}

	@Override
	public String toString() {
		return "AppTheme{" +
				"primaryColor='" + primaryColor + '\'' +
				", secondaryColor='" + secondaryColor + '\'' +
				", titleColor='" + titleColor + '\'' +
				", innerStyle='" + innerStyle + '\'' +
				", outerStyle='" + outerStyle + '\'' +
				", logoUrl='" + logoUrl + '\'' +
				'}';
	}

	public void setLogoUrl(String logoUrl) {
		// Stored after UrlUtils.upgradeToHttps, so getLogoUrl returns the converted form, not the
		// raw JSON value.
		this.logoUrl = UrlUtils.upgradeToHttps(logoUrl);
	}

	public void setPrimaryColor(String primaryColor) {
		this.primaryColor = primaryColor;
	}

	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}

	public void setOuterStyle(String outerStyle) {
		this.outerStyle = outerStyle;
	}

	public void setSecondaryColor(String secondaryColor) {
		this.secondaryColor = secondaryColor;
	}

	public String getInnerStyle() {
		return innerStyle;
	}

	public void setInnerStyle(String innerStyle) {
		this.innerStyle = innerStyle;
	}
}
