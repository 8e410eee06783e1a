/*
 * Holds the home page's featured block: a header image, a display style, a logo size and a list of
 * links, built from JSON by parse or by createDefault. parse leaves style null when the JSON has
 * no "style", whereas createDefault sets LIST, so callers can see either.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFeatured {

	private final static WhitelabelLogger LOG = WhitelabelLogger.getLogger("AppFeatured");

	public enum Style {

		LIST("home_style_4"),
		BUTTONS("home_style_2"),
		IMAGE_GRID("home_style_5");

		private String value;
		Style(String value) {
			this.value = value;
		}

		/**
		 * Matches the exact server string; an unknown one is logged and mapped to LIST instead of
		 * failing.
		 */
		static Style fromValue(String value) {
			for (Style s : Style.values()) {
				if (s.value.equals(value)) {
					return s;
				}
			}
			LOG.error("Style "+value+" not supported for the home page");
			return LIST;
		}
	}

	public enum LogoSize { HALF_WIDTH, FULL_WIDTH }


	private String imageUrl;
	private LogoSize logoSize = LogoSize.HALF_WIDTH;
	private Style style;
	/**
	 * Starts empty and is returned directly by getLinks, so callers see any later addLink calls.
	 */
	private List<Link> links = new ArrayList<>();

	public static AppFeatured parse(JSONObject json) throws JSONException {
		AppFeatured featured = new AppFeatured();
		featured.setImageUrl(json.optString("image_url"));
		if (json.has("style")) {
			featured.setStyle(Style.fromValue(json.getString("style")));
		}
		// The check on the string form skips an empty value. Each array element is cast to
		// JSONObject, and entries whose "link" is missing or empty are dropped; for example, three
		// entries with one blank link yield two links.
		if (json.has("links") && !Strings.isNullOrEmpty(json.optString("links"))) {
			JSONArray links = json.getJSONArray("links");
			for (int i = 0; i < links.length(); ++i) {
				JSONObject linkObj = (JSONObject) links.get(i);
				if (linkObj.has("link") && !Strings.isNullOrEmpty(linkObj.optString("link"))) {
					featured.addLink(Link.fromJson(linkObj));
				}
			}
		}
		if (json.has("logo_size")) {
			try {
				String logoSize = json.getString("logo_size");
				if (!Strings.isNullOrEmpty(logoSize)) {
					// Uppercasing with Locale.ENGLISH turns "full_width" into FULL_WIDTH whatever
					// the device locale. A value that matches no constant makes valueOf throw; the
					// exception is caught and logged, and HALF_WIDTH stays.
					featured.setLogoSize(LogoSize.valueOf(logoSize.toUpperCase(Locale.ENGLISH)));
				}
			} catch (Exception e) {
				LOG.error("Error parsing logo size", e);
			}
		}
		return featured;
	}

	public static AppFeatured createDefault() {
		AppFeatured featured = new AppFeatured();
		featured.setStyle(Style.LIST);
		return featured;
	}

	public List<Link> getLinks() {
		return links;
	}

	public LogoSize getLogoSize() {
		return logoSize;
	}

	public Style getStyle() {
		return style;
	}

	@Override
	public String toString() {
		// Style and logo size are left out of the text.
		return "AppFeatured{"
				+ "imageUrl='" + imageUrl + "\', "
				+ "links=" + links
				+ '}';
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = UrlUtils.upgradeToHttps(imageUrl);
	}

	public void addLink(Link link) {
		links.add(link);
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public void setLogoSize(LogoSize size) {
		this.logoSize = size;
	}
}
