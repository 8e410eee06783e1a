/*
 * Extends the platform Placemark with links, a facility type and an image layout. parsePlacemark
 * lets Placemark.fromJSONObjectAndAppKey read the shared fields and copies them into a new
 * instance through the copy constructor. It then reads the extra keys from the same JSON object.
 * The map and categories values are read but discarded by their setters, and an empty name is
 * replaced by the type name.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhitelabelPlacemark extends Placemark {
	private List<Link> links;
	private Facility.Type facilityType;
	private String imageLayout;
	
	/**
	 * Copies each field listed below from the given placemark through the base setters. imageURL
	 * and url are upgraded to https on the way, so they may differ from the source.
	 */
	public WhitelabelPlacemark(Placemark placemark) {
		super();
		setKey(placemark.getKey());
		setRelatedMapKey(placemark.getRelatedMapKey());
		setName(placemark.getName());
		setType(placemark.getType());
		setTypeName(placemark.getTypeName());
		setTypeCategory(placemark.getTypeCategory());
		setX(placemark.getX());
		setY(placemark.getY());
		setColor(placemark.getColor());
		setMaxZoomLevel(placemark.getMaxZoomLevel());
		setMinZoomLevel(placemark.getMinZoomLevel());
		setHideOnMap(placemark.isHideOnMap());
		setMajor(placemark.getMajor());
		setMinor(placemark.getMinor());
		setArea(placemark.getArea());
		setFacility(placemark.isFacility());
		setDisabled(placemark.isDisabled());
		setCoordinates(placemark.getCoordinates());
		setImageURL(UrlUtils.upgradeToHttps(placemark.getImageURL()));
		setDescription(placemark.getDescription());
		setUrl(UrlUtils.upgradeToHttps(placemark.getUrl()));
		setEmail(placemark.getEmail());
		setPhone(placemark.getPhone());
	}
	
	public static WhitelabelPlacemark parsePlacemark(JSONObject json, EditorKey appKey) throws JSONException {
		WhitelabelPlacemark placemark = new WhitelabelPlacemark(Placemark.fromJSONObjectAndAppKey(json, appKey));
		List<Link> links = new ArrayList<Link>();
		if(json.has("links") && !json.isNull("links")) {
			JSONArray linksArray = json.getJSONArray("links");
			for(int i=0; i<linksArray.length(); i++) {
				JSONObject linkJSON = linksArray.getJSONObject(i);
				Link l = Link.fromJsonObject(linkJSON);
				// Null links are skipped. Unlike Page.parsePage, a link without a URL is kept.
				if(l != null) {
					links.add(l);
				}
			}
		}

		placemark.setLinks(links);
		// The facility type is derived only from a non-empty type string; otherwise it stays null.
		if(!Strings.isNullOrEmpty(placemark.getType())) {
			placemark.setFacilityType(Facility.Type.fromString(placemark.getType()));
		}
		
		// optString returns an empty string for a missing "image_layout", so imageLayout is ""
		// rather than null.
		placemark.setImageLayout(json.optString("image_layout"));
		placemark.setMap(json.optString("map"));

		List<String> categories = new ArrayList<String>();
		// Although setCategories keeps nothing, the array is still read, so a "categories" value
		// that is not an array makes getJSONArray throw JSONException out of this method.
		if(json.has("categories")) {
			JSONArray catArray = json.getJSONArray("categories");
			for(int i=0; i<catArray.length(); i++) {
				categories.add(catArray.getString(i));
			}
		}
		
		placemark.setCategories(categories);
		// The name falls back to "type_name". If that key is missing too, optString returns an
		// empty string, so the name ends up "".
		if(Strings.isNullOrEmpty(placemark.getName())) {
			placemark.setName(json.optString("type_name"));
		}
		return placemark;
	}

	@SuppressWarnings("unused")
	private void setMap(String map) {
		// value is ignored
	}

	@SuppressWarnings("unused")
	public void setCategories(List<String> categories) {
		// value is ignored
	}

	public void setLinks(List<Link> links) {
		this.links = links;
	}
	
	public List<Link> getLinks() {
		return links;
	}

	public String getImageLayout() {
		return imageLayout;
	}
	
	public void setFacilityType(Facility.Type facilityType) {
		this.facilityType = facilityType;
	}
	
	public Facility.Type getFacilityType() {
		return facilityType;
	}
	
	public void setImageLayout(String imageLayout) {
		this.imageLayout = imageLayout;
	}
}
