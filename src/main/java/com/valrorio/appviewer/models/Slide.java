/*
 * Holds one slideshow image URL and an optional caption. parseSlide fills it from JSON, the URL
 * passes through UrlUtils.upgradeToHttps, and Page.parsePage drops slides whose URL is empty.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.utils.UrlUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Slide implements Serializable {
	private String url;
	private String caption;
	
	public String getUrl() {
		return this.url;
	}
	
	public void setUrl(String url) {
		this.url = UrlUtils.upgradeToHttps(url);
	}
	
	public String getCaption() {
		return this.caption;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
	}
	
	/**
	 * Absent keys leave url or caption null.
	 */
	public static Slide parseSlide(JSONObject json) throws JSONException {
		Slide s = new Slide();
		if(json.has("url")) {
			s.setUrl(json.getString("url"));
		}
		if(json.has("caption")) {
			s.setCaption(json.getString("caption"));
		}
		
		return s;
	}

	@Override
	public String toString() {
		return "Slide{" +
				"url='" + url + '\'' +
				", caption='" + caption + '\'' +
				'}';
	}
}
