/*
 * Describes a navigation target as a Kind plus whichever fields that kind uses, such as a page
 * type and URL, a placemark and facility type, a map key, a tag MAC or event dates. Static
 * factories build each kind. fromJsonObject and toJson convert to and from a JSON object with
 * snake_case keys, while fromJson reads a compact "kind/id" link string. Setting a map key also
 * sets the app key to that key's parent, so the two stay paired. The class is Serializable and
 * Cloneable; clone is a shallow Object copy.
 */
package com.valrorio.appviewer.models;

import android.graphics.Color;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.DateUtils;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.util.Strings;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Link implements Serializable, Cloneable {
    private static final WhitelabelLogger LOGGER = WhitelabelLogger.getLogger("Link");

    public enum Kind {
        PAGE, EVENT, PLACEMARK, HOME, SEARCH, FEATUREDPAGE,
        NEAREST_AMENITY_TYPE,
        DIRECTIONS, DIRECTIONS_TO_TYPE,
        SHOW_ON_MAP, SHOW_PLACEMARK_TYPE_ON_MAP,
        ACCOUNT, MAP, FRIENDS, ASSETBEACON,
        BEACONTAG, BEACONTAG_LIST, PROFILE,
    }

    public static enum Mode { BROWSER, HOSTED }

    private boolean allDay;
    private String name;
    private String id;
    private Kind kind;
    private DirectionsDestination destination;
    private String groupedBy;
    private String typeName;
    private EditorKey mapKey;
    private EditorKey appKey;
    private String title;
    private String amenitiesCategory;
    private Mode mode;
    /**
     * Assigned only in fromPlacemark; every other link reports 0.0 from getDistance.
     */
    private double distance;
    private Placemark placemark;
    private Facility.Type facilityType;
    private String description;
    private int color;
    private String friendKey;
    /**
     * A display label for the map. fromPlacemark builds it from the map and group names;
     * fromJsonObject reads it from "map_info".
     */
    private String mapInfo;
    private String url;
    private String imageUrl;
    /**
     * The parsed Date and the raw string are kept side by side. toJson writes only the raw
     * strings, so the original text survives a round trip even when parsing failed.
     */
    private Date startDate;

    private Date endDate;
    private String startDateString;
    private String endDateString;
    private Page.Type pageType;
    private boolean disabled;
    /**
     * Another Link carried along; set by newAccountFrom and newProfile.
     */
    private Link redirectToLink;
    private String inviteKey;
    private boolean isFacility;
    /**
     * Set for ASSETBEACON links and by newBeaconDirections. toJson writes it only for ASSETBEACON,
     * and newBeaconTag stores its MAC in id instead.
     */
    private String tagMac;

    /**
     * Leaves kind null. toJson switches on kind, so it needs a kind set first.
     */
    public Link() { }

    public static Link newAssetBeacon(String name, String tagMac) {
        Link link = new Link();
        link.setTitle(name);
        link.setKind(Kind.ASSETBEACON);
        // Assigned directly; this is the same as calling setTagMac.
        link.tagMac = tagMac;
        return link;
    }

    public static Link newAccountFrom(Link l) {
        // An ACCOUNT link that carries l as its redirect link.
        Link link = new Link(Link.Kind.ACCOUNT);
        link.setRedirectToLink(l);
        return link;
    }

    public static Link newPlacemark(String title, String id) {
        Link link = new Link();
        link.setTitle(title);
        link.setKind(Kind.PLACEMARK);
        link.setId(id);
        return link;
    }

    public static Link newNearestAmenityType(String title, EditorKey mapKey, Facility.Type type, String amenitiesCategory) {
        Link link = new Link();
        link.setTitle(title);
        link.setKind(Kind.NEAREST_AMENITY_TYPE);
        link.setFacilityType(type);
        link.amenitiesCategory = amenitiesCategory;
        // The map key is optional here. The check is needed because setMapKey dereferences the key
        // to take its parent.
        if (mapKey != null) {
            link.setMapKey(mapKey);
        }
        return link;
    }

    /**
     * name is used as both title and name. The facility type comes from the placemark's type
     * string, with unknown types becoming GENERIC. The mapInfo parameter is stored as the
     * description, not in the mapInfo field. placemark must be non-null.
     */
    public static Link newShowPlacemarkTypeOnMap(String name, String typeName, EditorKey mapKey, Placemark placemark, String mapInfo, String category) {
        Link link = new Link();
        link.title = name;
        link.setKind(Kind.SHOW_PLACEMARK_TYPE_ON_MAP);
        link.setPlacemark(placemark);
        link.typeName = typeName;
        link.setFacilityType(Facility.Type.fromString(placemark.getType().toUpperCase(Locale.ENGLISH)));
        link.setName(name);
        link.color = placemark.getColor();
        link.amenitiesCategory = category;
        if (mapKey != null) {
            link.setMapKey(mapKey);
        }
        link.setDescription(mapInfo);

        return link;
    }

    public static Link newDirections(Placemark placemark) {
        Link link = new Link();
        link.setKind(Kind.DIRECTIONS);
        link.setPlacemark(placemark);
        return link;
    }

    /**
     * The map key is built from the tag's map id under the current editor key, so setMapKey makes
     * appKey that key's parent.
     */
    public static Link newBeaconDirections(TagBeacon tag) {
        Link link = new Link();
        link.setKind(Kind.DIRECTIONS);
        link.setMapKey(EditorKey.forMap(tag.getMapId(), MeridianApplication.getCurrentEditorKey()));
        link.setTagMac(tag.getMac());
        link.setDestination(DirectionsDestination.forTag(tag));
        return link;
    }

    /**
     * mapKey must be non-null, because setMapKey calls getParent on it.
     */
    public static Link newDirectionsLink(String name, String id, EditorKey mapKey) {
        Link link = new Link();
        link.setKind(Kind.DIRECTIONS);
        link.setId(id);
        link.setTitle(name);
        link.setMapKey(mapKey);

        return link;
    }

    public static Link newWebPage(String title, String url, Mode mode) {
        Link link = new Link();
        link.setTitle(title);
        link.setKind(Kind.PAGE);
        link.setPageType(Page.Type.WEBPAGE);
        // A null mode defaults to BROWSER.
        if (mode != null)
            link.setMode(mode);
        else
            link.setMode(Mode.BROWSER);
        link.setUrl(url);
        return link;
    }

    /**
     * The name argument becomes the id; mode and URL come from page, which must be non-null.
     */
    public static Link newPageFrom(String name, Page.Type type, String title, Page page) {
        Link link = new Link();
        link.setKind(Kind.PAGE);
        link.setPageType(type);
        link.setId(name);
        link.setTitle(title);
        link.setMode(page.getMode());
        link.setUrl(page.getUrl());

        return link;
    }

    public static Link newPage(String name, Page.Type type, String title) {
        Link link = new Link();
        link.setKind(Kind.PAGE);
        link.setPageType(type);
        link.setId(name);
        link.setTitle(title);

        return link;
    }

    /**
     * The page type is always WEBPAGE, whatever page the link was built from.
     */
    public static Link fromPage(Page page) {
        Link link = new Link();
        link.setId(page.getId());
        link.setTitle(page.getName());
        link.setKind(Kind.PAGE);
        link.setPageType(Page.Type.WEBPAGE);
        link.setMode(page.getMode());
        link.setUrl(page.getUrl());

        return link;
    }

    public static Link fromPlacemark(Placemark placemark, double distance) {
        Link link = new Link();
        link.setPlacemark(placemark);
        // Name choice: the placemark's name if non-empty, else its type name unless the type is
        // "generic" (compared ignoring case). An unnamed "restroom" placemark gets its type name;
        // an unnamed "generic" one keeps a null name.
        if (!Strings.isNullOrEmpty(placemark.getName()))
            link.setName(placemark.getName());
        else if (!placemark.getType().equalsIgnoreCase(Facility.Type.GENERIC.toString()))
            link.setName(placemark.getTypeName());
        link.setColor(placemark.getColor());
        link.setFacilityType(Facility.Type.fromString(placemark.getType().toUpperCase(Locale.ENGLISH)));
        link.setKind(Kind.PLACEMARK);
        // The placemark key's parent is its map key, and the placemark's own id becomes the link
        // id.
        link.setMapKey(placemark.getKey().getParent());
        link.setId(placemark.getKey().getId());
        // The map must be known to the current app, since getMapByKey's result is used without a
        // null check. With group "North" and map "Level 2" the label is "North - Level 2"; with no
        // group it is just "Level 2".
        if (link.getMapKey() != null) {
            MapInfo mapInfo = MeridianApplication.getCurrentApp().getMapByKey(link.getMapKey().getId());
            String mapName = mapInfo.getName();
            if (!Strings.isNullOrEmpty(mapInfo.getGroupName()))
                mapName = mapInfo.getGroupName() + " - " + mapInfo.getName();
            link.setMapInfo(mapName);

        }
        link.distance = distance;
        link.setDisabled(placemark.isDisabled());
        return link;
    }

    /**
     * Returns null for an unsupported kind or for any IllegalArgumentException raised while
     * reading, such as an unknown page type or mode, or a non-hex color. A JSONException from a
     * required getString, like a missing "mac", propagates to the caller.
     */
    public static Link fromJsonObject(JSONObject jsonObject) throws JSONException {
        LOGGER.debug("Link JSON: %s", jsonObject.toString());
        Link link = new Link();

        try {
            if (jsonObject.has("id")) link.setId(jsonObject.getString("id"));

            // "kind" is optional; when absent, kind stays null and the kind-specific steps below
            // are skipped.
            if (jsonObject.has("kind")) {
                try {
                    link.setKind(Kind.valueOf(jsonObject.getString("kind").toUpperCase(Locale.ENGLISH)));
                } catch (IllegalArgumentException e) {
                    LOGGER.debug("Kind %s is not supported", jsonObject.getString("kind"));
                    return null;
                }
            }

            // "type" is read differently by kind. PLACEMARK maps it to a facility type, with
            // unknown values becoming GENERIC. PAGE uses valueOf, so an unknown page type throws
            // and the whole link becomes null.
            if (jsonObject.has("type") && link.getKind() != null) {
                switch (link.getKind()) {
                    case PLACEMARK:

                        link.setFacilityType(Facility.Type.fromString(jsonObject.getString("type").toUpperCase(Locale.ENGLISH)));
                        break;
                    case PAGE:
                        link.setPageType(Page.Type.valueOf(jsonObject.getString("type").toUpperCase(Locale.ENGLISH)));
                        break;
                    default:
                        break;
                }
            }

            // The color is a base-16 string; "ff0000" gives 16711680. toJson writes white (-1) as
            // "-1", which parses back to -1. Eight digits above 7fffffff, such as "ffffffff",
            // overflow int and throw NumberFormatException, which the outer catch turns into a
            // null link. A missing color becomes Color.WHITE.
            if (jsonObject.has("color")) link.setColor(Integer.parseInt(jsonObject.getString("color"), 16)); else link.setColor(Color.WHITE);

            if (jsonObject.has("type_name") && link.getKind() == Link.Kind.PLACEMARK) link.setTypeName(jsonObject.getString("type_name"));

            // For ASSETBEACON, "mac" is required; getString throws JSONException if it is absent.
            if (link.getKind() == Kind.ASSETBEACON) link.setTagMac(jsonObject.getString("mac"));

            if (jsonObject.has("name")) link.setName(jsonObject.getString("name"));

            if (jsonObject.has("description")) link.setDescription(jsonObject.getString("description"));

            // Falls back to "label". optString returns "" when the key is missing, so name ends up
            // empty rather than null.
            if (Strings.isNullOrEmpty(link.getName())) link.setName(jsonObject.optString("label"));

            if (jsonObject.has("title")) link.setTitle(jsonObject.getString("title"));

            if (jsonObject.has("is_disabled")) link.setDisabled(jsonObject.getBoolean("is_disabled"));

            if (jsonObject.has("url")) link.setUrl(jsonObject.getString("url"));
            // "link" is an alternative key for the URL, used only when "url" is absent.
            if (jsonObject.has("link") && !jsonObject.has("url")) link.setUrl(jsonObject.getString("link"));

            if (jsonObject.has("image")) link.setImageUrl(jsonObject.getString("image"));

            // Only BROWSER or HOSTED are accepted, in any case; any other value throws and the
            // link becomes null.
            if (jsonObject.has("mode")) link.setMode(Link.Mode.valueOf(jsonObject.getString("mode").toUpperCase(Locale.ENGLISH)));

            link.setFacility(jsonObject.optBoolean("is_facility", false));

            // Defaults to null, not an empty string, when the key is absent.
            link.setGroupedBy(jsonObject.optString("grouped_by", null));

            link.setAllDay(jsonObject.optBoolean("allday", false));

            // The raw string is stored before parsing, so it is kept even when parsing fails.
            // Catching Throwable means a bad date only logs and never drops the link.
            if (jsonObject.has("dtstart")) {
                link.setStartDateString(jsonObject.getString("dtstart"));
                try {
                    link.setStartDate(DateUtils.parseDateTime(jsonObject.getString("dtstart")));
                } catch (Throwable t) {
                    LOGGER.error("Error parsing date: " + jsonObject.getString("dtstart"), t);
                }
            }

            if (jsonObject.has("dtend")) {
                link.setEndDateString(jsonObject.getString("dtend"));
                try {
                    link.setEndDate(DateUtils.parseDateTime(jsonObject.getString("dtend")));
                } catch (Throwable t) {
                    LOGGER.error("Error parsing date: " + jsonObject.getString("dtend"), t);
                }
            }

            // optString gives "" for a missing key, so only a non-empty map id builds a key. That
            // key is made under the current editor key and also sets appKey through setMapKey.
            if (!Strings.isNullOrEmpty(jsonObject.optString("map_id"))) {
                link.setMapKey(new EditorKey(jsonObject.getString("map_id"), MeridianApplication.getCurrentEditorKey()));
            }
            if (jsonObject.has("map_info")) link.setMapInfo(jsonObject.getString("map_info"));

            return link;

        } catch (IllegalArgumentException e) {
            LOGGER.error("Error parsing this", e);

            return null;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDestination(DirectionsDestination destination) {
        this.destination = destination;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setPlacemark(Placemark placemark) {
        this.placemark = placemark;
    }

    public void setUrl(String url) {
        // Stored as returned by UrlUtils.upgradeToHttps, so getUrl may differ from the value
        // passed in; the same applies to setImageUrl.
        this.url = UrlUtils.upgradeToHttps(url);
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = UrlUtils.upgradeToHttps(imageUrl);
    }

    public void setFacilityType(Facility.Type facilityType) {
        this.facilityType = facilityType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setInviteKey(String inviteKey) {
        this.inviteKey = inviteKey;
    }

    public void setFriendKey(String friendKey) {
        this.friendKey = friendKey;
    }

    public void setMapInfo(String mapInfo) {
        this.mapInfo = mapInfo;
    }

    /**
     * Also sets appKey to the map key's parent; mapKey must be non-null.
     */
    public void setMapKey(EditorKey mapKey) {
        this.mapKey = mapKey;
        setAppKey(mapKey.getParent());
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTagMac(String tagMac) {
        this.tagMac = tagMac;
    }

    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Private: the raw date strings are only filled from JSON.
     */
    private void setStartDateString(String startDateString) {
        this.startDateString = startDateString;
    }

    private void setEndDateString(String endDateString) {
        this.endDateString = endDateString;
    }

    public void setPageType(Page.Type pageType) {
        this.pageType = pageType;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setRedirectToLink(Link redirectToLink) {
        this.redirectToLink = redirectToLink;
    }

    public void setFacility(boolean facility) {
        isFacility = facility;
    }

    public void setGroupedBy(String groupedBy) {
        this.groupedBy = groupedBy;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Kind getKind() {
        return kind;
    }

    public DirectionsDestination getDestination() {
        return destination;
    }

    public Mode getMode() {
        return mode;
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Page.Type getPageType() {
        return pageType;
    }

    public Facility.Type getFacilityType() {
        return facilityType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getColor() {
        return color;
    }

    public String getInviteKey() {
        return inviteKey;
    }

    public String getFriendKey() {
        return friendKey;
    }

    public String getMapInfo() {
        return mapInfo;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStartDateString() {
        return startDateString;
    }

    public String getEndDateString() {
        return endDateString;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isFacility() {
        return isFacility;
    }

    public Link getRedirectToLink() {
        return redirectToLink;
    }

    public String getTagMac() {
        return tagMac;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getGroupedBy() {
        return groupedBy;
    }

    public String getAmenitiesCategory() {
        return amenitiesCategory;
    }

    public static Link newEvent(String id, String name) {
        Link link = new Link();
        link.setId(id);
        link.setName(name);
        link.setKind(Link.Kind.EVENT);
        return link;
    }

    /**
     * "link" is required and must read "kind/id"; "placemark/abc" gives a PLACEMARK link with id
     * "abc". An unknown kind logs and returns null. A value with no "/" throws
     * ArrayIndexOutOfBoundsException at the index on split. A missing title or image becomes "".
     */
    public static Link fromJson(JSONObject json) throws JSONException {
        LOGGER.debug("Link JSON: %s", json.toString());

        Link link = new Link();
        link.setTitle(json.optString("title"));

        String url = json.getString("link");
        try {
            link.setKind(Kind.valueOf(url.split("/")[0].toUpperCase(Locale.ENGLISH)));
        } catch (IllegalArgumentException e) {
            LOGGER.error("Invalid kind found in %s", url);
            return null;
        }
        link.setId(url.split("/")[1]);
        link.setImageUrl(json.optString("image"));

        return link;
    }

    public static Link newHome() {
        return new Link(Kind.HOME);
    }

    public static Link newBeaconTagList() {
        return new Link(Kind.BEACONTAG_LIST);
    }

    /**
     * The tag MAC is stored as the id here, not in tagMac.
     */
    public static Link newBeaconTag(String name, String tagMac) {
        Link link = new Link(Kind.BEACONTAG);
        link.setName(name);
        link.setId(tagMac);
        return link;
    }

    public static Link newSearch() {
        return new Link(Kind.SEARCH);
    }

    public static Link newAccount() {
        return new Link(Kind.ACCOUNT);
    }

    public static Link newProfile(Link accountLink) {
        Link link = new Link(Kind.PROFILE);
        link.setRedirectToLink(accountLink);
        return link;
    }

    public static Link newMap(String name) {
        // A MAP link with no map key and no destination.
        return newMapLink(name, null, null);
    }

    public static Link newMapLink(String name, EditorKey mapKey, DirectionsDestination destination) {
        Link link = new Link(Kind.MAP);
        link.setTitle(name);
        // A null mapKey is skipped, leaving both mapKey and appKey unset.
        if (mapKey != null) {
            link.setMapKey(mapKey);
        }
        link.setDestination(destination);
        return link;
    }

    public static Link newFriends(String inviteKey) {
        Link link = new Link(Kind.FRIENDS);
        link.setInviteKey(inviteKey);
        return link;
    }

    public static Link newShowOnMap(String friendKey, EditorKey mapKey) {
        Link link = new Link(Kind.SHOW_ON_MAP);
        link.setFriendKey(friendKey);
        // mapKey must be non-null here, because setMapKey calls getParent on it.
        link.setMapKey(mapKey);
        return link;
    }

    /**
     * Used by the factories that only need a kind.
     */
    private Link(Kind kind) {
        this.kind = kind;
    }

    /**
     * kind must be non-null. A PLACEMARK needs facilityType and a PAGE needs pageType, because
     * toString is called on them. With org.json, put with a null value removes the key, so unset
     * fields are left out; fromJsonObject's has checks then treat them as unset.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("kind", kind.toString());
        switch (this.getKind()) {
            case PLACEMARK:
                jsonObject.put("type", facilityType.toString());
                break;
            case PAGE:
                jsonObject.put("type", pageType.toString());
                break;
            default:
                break;
        }

        // Written as signed base 16, for example white (-1) becomes "-1"; fromJsonObject reads it
        // back with the same radix.
        jsonObject.put("color", Integer.toString(color, 16));

        jsonObject.put("type_name", typeName);

        // The MAC is written only for ASSETBEACON, matching where fromJsonObject reads it.
        if (kind == Link.Kind.ASSETBEACON) jsonObject.put("mac", tagMac);

        jsonObject.put("name", name);

        jsonObject.put("description", description);

        jsonObject.put("title", title);

        // Always written under "url"; fromJsonObject also accepts "link" as a fallback.
        jsonObject.put("url", url);

        jsonObject.put("image", imageUrl);


        if (mode != null) jsonObject.put("mode", mode.toString());

        jsonObject.put("is_facility", isFacility);

        jsonObject.put("grouped_by", groupedBy);

        jsonObject.put("allday", allDay);

        // Empty map info and empty map ids are left out, matching the non-empty check
        // fromJsonObject applies to "map_id".
        if (!Strings.isNullOrEmpty(mapInfo)) jsonObject.put("map_info", mapInfo);

        if (mapKey != null && !Strings.isNullOrEmpty(mapKey.getId()))
            jsonObject.put("map_id", mapKey.getId());


        // Only the raw date strings are written, never the parsed Date values.
        if (!Strings.isNullOrEmpty(startDateString)) jsonObject.put("dtstart", startDateString);

        if (!Strings.isNullOrEmpty(endDateString)) jsonObject.put("dtend", endDateString);

        LOGGER.debug("Link JSON: %s", jsonObject.toString());

        return jsonObject;
    }

    @Override
    public String toString() {
        return "Link{" +
                "id='" + id + '\'' +
                ", kind=" + kind +
                ", facilityType=" + facilityType +
                ", pageType=" + pageType +
                ", typeName=" + typeName +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", imageURL='" + imageUrl + '\'' +
                ", mode=" + mode +
                ", amenitiesCategory='" + amenitiesCategory + '\'' +
                ", placemark=" + placemark +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", startDateString='" + startDateString + '\'' +
                ", endDateString='" + endDateString + '\'' +
                ", allDay=" + allDay +
                ", redirectToLink=" + redirectToLink +
                ", inviteKey='" + inviteKey + '\'' +
                ", appKey='" + appKey + '\'' +
                ", mapKey='" + mapKey + '\'' +
                ", destination=" + destination +
                ", isFacility=" + isFacility +
                ", groupedBy='" + groupedBy + '\'' +
                ", tagMac='" + tagMac + '\'' +
                ", friendKey='" + friendKey + '\'' +
                ", mapInfo=" + mapInfo +
                '}';
    }

    /**
     * 0.0 unless the link was built by fromPlacemark.
     */
    public double getDistance() {
        return distance;
    }
}
