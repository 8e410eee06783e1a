/*
 * Holds one event parsed from a JSON object and turns its start and end times into display text.
 * parseEvents hands each array element to parseEvent, which fills a new instance through the
 * setters, so url and imageUrl pass through UrlUtils.upgradeToHttps. Text fields stay null when
 * their key is absent or empty. A date that fails to parse is logged and left null. getDisplayDate
 * picks a text form from allDay and whichever dates are set, and equals and hashCode compare by id
 * alone.
 */
package com.valrorio.appviewer.models;

import android.content.Context;

import com.valrorio.appviewer.utils.DateUtils;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.util.Strings;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	/**
	 * Used only to log date strings that parseEvent could not parse.
	 */
	private static final MeridianLogger logger = MeridianLogger.forTag("Event");

	private String id;
	/**
	 * Stays false when the JSON has no "allday" key.
	 */
	private boolean allDay;
	private String name;
	private String description;
	private String url;
	private String imageUrl;
	private String placemarkId;
	private String placemarkName;
	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private Date startDate;
	private Date endDate;
	private String type;
	
	/**
	 * Package-private, so instances come from parseEvent or from code in this package.
	 */
	Event() {}

	public String getId() {
		return id;
	}

	public boolean isAllDay() {
		return allDay;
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

	public String getImageUrl() {
		return imageUrl;
	}

	public String getPlacemarkId() {
		return placemarkId;
	}
	
	public String getPlacemarkName() {
		return placemarkName;
	}
	
	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The stored value is the result of UrlUtils.upgradeToHttps, so it may differ from the
	 * argument; setImageUrl below does the same.
	 */
	public void setUrl(String url) {
		this.url = UrlUtils.upgradeToHttps(url);
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = UrlUtils.upgradeToHttps(imageUrl);
	}

	public void setPlacemarkId(String placemarkId) {
		this.placemarkId = placemarkId;
	}
	
	public void setPlacemarkName(String placemarkName) {
		this.placemarkName = placemarkName;
	}
	
	public void setCustom1(String custom1) {
		this.custom1 = custom1;
	}
	
	public void setCustom2(String custom2) {
		this.custom2 = custom2;
	}
	
	public void setCustom3(String custom3) {
		this.custom3 = custom3;
	}
	
	public void setCustom4(String custom4) {
		this.custom4 = custom4;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * With showStartDate true the result includes the start date; with false it uses only the
	 * "hmma" pattern. For example, with showStartDate false, allDay false and both dates set, the
	 * result is the start and end, each formatted with "hmma", joined by " - ". With only
	 * startDate set, the result is just the formatted start. The result is null when startDate is
	 * null, except on the all-day time-only branch.
	 */
	public String getDisplayDate(Context context, boolean showStartDate) {
		if (showStartDate) {
			// Here allDay applies only when startDate is set. An all-day event without a start
			// date falls through and returns null, because every later branch also needs
			// startDate.
			if (isAllDay() && startDate != null) {
				return DateUtils.formatDate(startDate, "MMMMd");
			} else if (startDate != null && endDate != null) {
				return DateUtils.formatDate(startDate, "MMMMdhmma") + " - " + DateUtils.formatDate(endDate, "hmma");
			} else if ( startDate != null) {
				return DateUtils.formatDate(startDate, "MMMMdhmma");
			} else {
				return null;
			}
		} else {
			if (isAllDay()) {
				// This is the only branch that reads context, and it returns the resource string
				// even when no dates are set.
				return context.getString(R.string.event_allday);
			} else if (startDate != null && endDate != null) {
				return DateUtils.formatDate(startDate, "hmma") + " - " + DateUtils.formatDate(endDate, "hmma");
			} else if ( startDate != null) {
				return DateUtils.formatDate(startDate, "hmma");
			} else {
				return null;
			}
		}
	}
	

	@Override
	public boolean equals(Object object) {
		if(object != null && object instanceof Event) {
			Event event = (Event) object;
			// Events are equal when their ids match, and two events whose ids are both null also
			// count as equal.
			return Objects.equals(this.getId(), event.getId());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same id that equals compares, so equal events share a hash code.
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return "Event{" +
				"id='" + id + '\'' +
				", allDay=" + allDay +
				", name='" + name + '\'' +
				", description='" + description + '\'' +
				", url='" + url + '\'' +
				", imageUrl='" + imageUrl + '\'' +
				", placemarkId='" + placemarkId + '\'' +
				", placemarkName='" + placemarkName + '\'' +
				", custom1='" + custom1 + '\'' +
				", custom2='" + custom2 + '\'' +
				", custom3='" + custom3 + '\'' +
				", custom4='" + custom4 + '\'' +
				", startDate=" + startDate +
				", endDate=" + endDate +
				", type='" + type + '\'' +
				'}';
	}

	/**
	 * Missing keys leave fields at their defaults. has() guards id, allday and the two dates. The
	 * text fields are tested with optString, which returns an empty string for a missing key, so
	 * an absent or empty value both leave the field null. A non-boolean "allday" value still
	 * throws JSONException from getBoolean.
	 */
	public static Event parseEvent(JSONObject json) throws JSONException {
		Event e = new Event();
		if (json.has("id")) {
			e.setId(json.getString("id"));
		}

		if (json.has("allday")) {
			e.setAllDay(json.getBoolean("allday"));
		}
		
		if (!Strings.isNullOrEmpty(json.optString("name"))) {
			e.setName(json.getString("name"));
		}

		if (!Strings.isNullOrEmpty(json.optString("description"))) {
			e.setDescription(json.getString("description"));
		}

		if (!Strings.isNullOrEmpty(json.optString("url"))) {
			e.setUrl(json.getString("url"));
		}

		if (!Strings.isNullOrEmpty(json.optString("image_url"))) {
			e.setImageUrl(json.getString("image_url"));
		}

		if (!Strings.isNullOrEmpty(json.optString("placemark"))) {
			e.setPlacemarkId(json.getString("placemark"));
		}

		if (!Strings.isNullOrEmpty(json.optString("placemark_name"))) {
			e.setPlacemarkName(json.getString("placemark_name"));
		}
		
		if (!Strings.isNullOrEmpty(json.optString("custom_1"))) {
			e.setCustom1(json.getString("custom_1"));
		}
		
		if (!Strings.isNullOrEmpty(json.optString("custom_2"))) {
			e.setCustom2(json.getString("custom_2"));
		}
		
		if (!Strings.isNullOrEmpty(json.optString("custom_3"))) {
			e.setCustom3(json.getString("custom_3"));
		}
		
		if (!Strings.isNullOrEmpty(json.optString("custom_4"))) {
			e.setCustom4(json.getString("custom_4"));
		}
		
		if (json.has("dtstart")) {
			// Any Throwable from date parsing is caught and logged, leaving the date null, so one
			// bad timestamp does not lose the rest of the event.
			try {
				e.setStartDate(DateUtils.parseDateWithoutZone(json.getString("dtstart")));
			} catch (Throwable t) {
				logger.e("Error parsing date: " + json.getString("dtstart"), t);
			}
		}

		if (json.has("dtend")) {
			try {
				e.setEndDate(DateUtils.parseDateWithoutZone(json.getString("dtend")));
			} catch (Throwable t) {
				logger.e("Error parsing date: " + json.getString("dtend"), t);
			}
		}

		if (!Strings.isNullOrEmpty(json.optString("type"))) {
			e.setType(json.getString("type"));
		}
		
		return e;
	}
	
	/**
	 * A null or empty array gives a new empty list. Each element must be a JSON object; otherwise
	 * JSONException propagates and no list is returned.
	 */
	public static List<Event> parseEvents(JSONArray json) throws JSONException {
		List<Event> events = new ArrayList<Event>();
		if (json != null && json.length() > 0) {
			for (int i = 0; i < json.length(); i++) {
				Event e = Event.parseEvent(json.getJSONObject(i));
				events.add(e);
			}
		}

		return events;
	}
}
