/*
 * Models a content page and its nested sections, tabs, links and slides, all built from JSON by
 * static parse methods. parsePages hands each array element to parsePage. parsePage fills the
 * scalar fields, merges the "links" and "placemarks" arrays into one link list through
 * Link.fromJsonObject, and keeps only the slides and tabs that have a URL or link. An unknown type
 * or mode string is logged and left null instead of failing the parse. getMapLinks and
 * getNonMapLinks then split the merged list by link kind, and the map side is also gated on the
 * global map settings.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.collections.LinkListFactory;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page implements Serializable {

	/**
	 * Shared by the nested Tab parser and by parsePage.
	 */
	private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("Page");

	/**
	 * Does no filtering. pages must be non-null, and any element that is not an object or fails to
	 * parse throws JSONException, losing the whole list.
	 */
	public static List<Page> parsePages(JSONArray pages) throws JSONException {
		List<Page> list = new ArrayList<Page>();
		for(int i=0; i<pages.length(); i++) {
			Page p = Page.parsePage(pages.getJSONObject(i));
			list.add(p);
		}
		
		return list;
	}
	
	/**
	 * parsePage selects a constant by upper-casing the JSON "type" string, so "event_list" selects
	 * EVENT_LIST. Any other string leaves the page type null.
	 */
	public static enum Type {
		DEFAULT,
		LIST,
		EVENT_LIST,
		POSTER,
		TABS,
		SLIDESHOW,
		WEBPAGE
	}
	
	public static class Section implements Serializable {
		private String title;
		private List<Link> links;
		
		private Section() {}
		
		/**
		 * Builds a titled group of links from an "items" array; a missing title leaves it null.
		 */
		public static Section parseSection(JSONObject json) throws JSONException {
			Section section = new Section();

			if (json.has("title")) {
				section.setTitle(json.getString("title"));
			}

			// The list comes from LinkListFactory, not a plain ArrayList. A missing or null
			// "items" key still yields an empty list, so links is set even then.
			List<Link> list = LinkListFactory.newArrayList();
			if (json.has("items") && !json.isNull("items")) {
				JSONArray itemsArray = json.getJSONArray("items");
				for (int i = 0; i < itemsArray.length(); i++) {
					Link link = Link.fromJsonObject(itemsArray.getJSONObject(i));
					// Null results from Link.fromJsonObject are skipped. Unlike parsePage, items
					// without a URL are kept here.
					if (link != null) {
						list.add(link);
					}
				}
			}
			section.setLinks(list);
			
			return section;
		}
		
		public List<Link> getLinks() {
			return links;
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public void setLinks(List<Link> links) {
			this.links = links;
		}
	}
	
	public static class Tab implements Serializable {
		private String link;
		private String title;
		private String pageId;
		
		private Tab() {}
		
		/**
		 * Builds a tab that points at another page by id.
		 */
		public static Tab parseTab(JSONObject json) throws JSONException {
			Tab tab = new Tab();
			// Only links that start with "page/" are stored. Any other link leaves link and pageId
			// null, and parsePage then drops the tab because its link is empty.
			if(json.has("link") && json.getString("link").startsWith("page/")) {
				tab.setLink(json.getString("link"));
				logger.debug("Parsing page ID for link %s", tab.getLink());
				// strip the "page/" prefix
				tab.setPageId(tab.getLink().substring(5, tab.getLink().length()));
			}
			
			if(json.has("title")) {
				tab.setTitle(json.getString("title"));
			}
			
			return tab;
		}
		
		public String getLink() {
			return link;
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setLink(String link) {
			this.link = link;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public String getPageId() {
			return pageId;
		}
		
		public void setPageId(String pageId) {
			this.pageId = pageId;
		}

		@Override
		public String toString() {
			return "Tab{" +
					"link='" + link + '\'' +
					", title='" + title + '\'' +
					", pageId='" + pageId + '\'' +
					'}';
		}
	}
	
	/**
	 * type and mode stay null when the JSON value matches no constant.
	 */
	private Type type;
	private Link.Mode mode;
	private String id;
	private String name;
	private String style;
	private String layout;
	private String description;
	private String url;
	private String imageUrl;
	private String sortBy;
	private String email;
	private String phone;
	
	private List<Section> sections;
	private List<Link> links;
	private List<Slide> slides;
	private List<Tab> tabs;
	
	private Page() {}
	
	public String getId() {
		return id;
	}
	
	public Type getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getUrl() {
		return url;
	}
	
	public Link.Mode getMode() {
		return mode;
	}
	
	public List<Link> getLinks() {
		return links;
	}
	
	public String getStyle() {
		return style;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public List<Slide> getSlides() {
		return slides;
	}
	
	public List<Tab> getTabs() {
		return tabs;
	}
	
	public List<Section> getSections() {
		return sections;
	}
	
	public String getLayout() {
		return layout;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setUrl(String url) {
		this.url = UrlUtils.upgradeToHttps(url);
	}
	
	public void setMode(Link.Mode mode) {
		this.mode = mode;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = UrlUtils.upgradeToHttps(imageUrl);
	}
	
	public void setLinks(List<Link> links) {
		this.links = links;
	}
	
	public void setStyle(String style) {
		this.style = style;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setSlides(List<Slide> slides) {
		this.slides = slides;
	}
	
	public void setTabs(List<Tab> tabs) {
		this.tabs = tabs;
	}
	
	public void setSections(List<Section> sections) {
		this.sections = sections;
	}
	
	public void setLayout(String layout) {
		this.layout = layout;
	}
	
	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}
	
	/**
	 * Returns an empty list when the shared Meridian settings hide maps or the current editor key
	 * has an empty or null id. Otherwise it returns the SHOW_ON_MAP links in parsed order. It
	 * iterates links, which parsePage always sets.
	 */
	public List<Link> getMapLinks() {
		List<Link> links = new ArrayList<Link>();
		if(!Meridian.getShared().showMaps() || MeridianApplication.getCurrentEditorKey().getId() == null || MeridianApplication.getCurrentEditorKey().getId().isEmpty()) {
			return links;
		}
		
		for(Link l: this.links) {
			if(l.getKind() == Link.Kind.SHOW_ON_MAP) {
				links.add(l);
			}
		}
		
		return links;
	}
	
	/**
	 * Applies no map-setting check, so when maps are hidden the SHOW_ON_MAP links appear in
	 * neither this list nor getMapLinks.
	 */
	public List<Link> getNonMapLinks() {
		List<Link> links = new ArrayList<Link>();
		for(Link l: this.links) {
			if(l.getKind() != Link.Kind.SHOW_ON_MAP) {
				links.add(l);
			}
		}
		
		return links;
	}
	
	@Override
	public String toString() {
		return "Page{" +
				"id='" + id + '\'' +
				", type=" + type +
				", mode=" + mode +
				", name='" + name + '\'' +
				", style='" + style + '\'' +
				", layout='" + layout + '\'' +
				", description='" + description + '\'' +
				", url='" + url + '\'' +
				", imageURL='" + imageUrl + '\'' +
				", sortBy='" + sortBy + '\'' +
				", email='" + email + '\'' +
				", phone='" + phone + '\'' +
				", sections=" + sections +
				", links=" + links +
				", slides=" + slides +
				", tabs=" + tabs +
				'}';
	}
	
	/**
	 * Fills a new page field by field, and each field keeps its default when its key is absent.
	 */
	public static Page parsePage(JSONObject json) throws JSONException {
		logger.debug("Page JSON: %s", json);

		Page page = new Page();
		// optString returns an empty string for a missing key, so a page without an id gets ""
		// rather than null.
		page.setId(json.optString("id"));

		try {
			if (json.has("type")) {
				// Locale.ENGLISH keeps upper-casing independent of the device locale; under a
				// Turkish locale, "i" would become a dotted capital and match no constant. An
				// unknown name throws IllegalArgumentException, which is caught below and logged,
				// leaving type null.
				page.setType(Type.valueOf(json.getString("type").toUpperCase(Locale.ENGLISH)));
	
			}
		} catch (IllegalArgumentException e) {
			logger.error("Error reading page type", e);
		}
		
		if(json.has("name")) {
			page.setName(json.getString("name"));
		}
		
		// An empty description stays null, whereas name and url are set whenever their key exists,
		// even to an empty value.
		if(!Strings.isNullOrEmpty(json.optString("description"))) {
			page.setDescription(json.getString("description"));
		}

		if(json.has("url")) {
			page.setUrl(json.getString("url"));
		}
	
		try {
			if (!Strings.isNullOrEmpty(json.optString("mode"))) {
				// Mode uses the same upper-case lookup on Link.Mode, with the same catch-and-log
				// result for unknown names.
				page.setMode(Link.Mode.valueOf(json.getString("mode").toUpperCase(Locale.ENGLISH)));
			}
		} catch (IllegalArgumentException e) {
			logger.error("Error reading page mode", e);
		}
		
		// "image" wins over "image_url" when both are present, and either one goes through the
		// https upgrade in setImageUrl.
		if(json.has("image")) {
			page.setImageUrl(json.getString("image"));
		} else if(json.has("image_url")) {
			page.setImageUrl(json.getString("image_url"));
		}
		
		if(json.has("style")) {
			page.setStyle(json.getString("style"));
		}

		// Layout defaults to "page_layout_1" when the key is absent.
		page.setLayout(json.optString("layout", "page_layout_1"));
		
		if(json.has("sort_by")) {
			page.setSortBy(json.getString("sort_by"));
		}
		
		if(json.has("email")) {
			page.setEmail(json.getString("email"));
		}
		
		if(json.has("phone")) {
			page.setPhone(json.getString("phone"));
		}
		
		// Links and placemarks share one list, links first and then placemarks. Entries that are
		// null or have no URL are dropped from both. Each array element must be a JSON object, or
		// getJSONObject throws.
		List<Link> links = new ArrayList<Link>();
		if (json.has("links") && !json.isNull("links")) {
			JSONArray linksArray = json.getJSONArray("links");
			for (int i = 0; i < linksArray.length(); i++) {
				Link l = Link.fromJsonObject(linksArray.getJSONObject(i));
				if (l != null && !Strings.isNullOrEmpty(l.getUrl())) {
					links.add(l);
				}
			}
		}
		
		if(json.has("placemarks") && !json.isNull("placemarks")) {
			JSONArray array = json.getJSONArray("placemarks");
			for(int i=0;i<array.length();i++) {
				Link l = Link.fromJsonObject(array.getJSONObject(i));
				if(l != null && !Strings.isNullOrEmpty(l.getUrl())) {
					links.add(l);
				}
			}
		}
		
		page.setLinks(links);
	
		List<Slide> slides = new ArrayList<Slide>();
		if(json.has("slides") && !json.isNull("slides")) {
			JSONArray array = json.getJSONArray("slides");
			for(int i=0; i<array.length(); i++) {
				Slide s = Slide.parseSlide(array.getJSONObject(i));
				// Slides whose URL is missing or empty are dropped; the URL checked is the one
				// after the https upgrade.
				if(!Strings.isNullOrEmpty(s.getUrl())) {
					slides.add(s);
				}
			}
		}
		
		page.setSlides(slides);
		
		List<Tab> tabs = new ArrayList<Tab>();
		if(json.has("tabs") && !json.isNull("tabs")) {
			JSONArray array = json.getJSONArray("tabs");
			for(int i=0; i<array.length(); i++) {
				Tab tab = Tab.parseTab(array.getJSONObject(i));
				// Drops tabs whose link was not a "page/" link, since parseTab left their link
				// null.
				if(!Strings.isNullOrEmpty(tab.getLink())) {
					tabs.add(tab);
				}
			}
		}
		
		page.setTabs(tabs);
		
		return page;
	}
}
