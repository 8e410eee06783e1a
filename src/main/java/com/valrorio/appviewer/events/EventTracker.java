package com.valrorio.appviewer.events;

import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.locationsharing.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet request: the state the sheet should move to (1 dragging, 2 settling, 3 full
 * height, 4 peek, 5 content height, 6 hidden) and the content to show in it (placemark, tag,
 * friend, amenities, or a plain title/subtitle). Without content the current sheet stays.
 */
public class EventTracker extends BaseEvent {

    private static final int STATE_PEEK = 4;
    private static final int STATE_CONTENT = 5;
    private static final int STATE_HIDDEN = 6;

    private final int state;
    private boolean fullScreen;
    private EditorKey placemarkKey;
    private String title;
    private String subtitle;
    private String tagMac;
    private Friend friend;
    private ArrayList<Link> amenities;
    private boolean grouped;

    private EventTracker(int state) {
        this.state = state;
    }

    public static EventTracker create(boolean fullScreen) {
        EventTracker event = new EventTracker(STATE_CONTENT);
        event.fullScreen = fullScreen;
        return event;
    }

    public static EventTracker hideSheet() {
        return new EventTracker(STATE_HIDDEN);
    }

    public static EventTracker showPlacemark(String title, Placemark placemark) {
        EventTracker event = new EventTracker(STATE_PEEK);
        event.title = title;
        event.placemarkKey = placemark != null ? placemark.getKey() : null;
        return event;
    }

    public static EventTracker forTag(String title, String mac) {
        EventTracker event = new EventTracker(STATE_PEEK);
        event.title = title;
        event.tagMac = mac;
        return event;
    }

    public static EventTracker forFriend(Friend friend) {
        EventTracker event = new EventTracker(STATE_PEEK);
        event.friend = friend;
        event.title = friend != null ? friend.getFullName() : null;
        return event;
    }

    public static EventTracker forLocation(String title, String details) {
        EventTracker event = new EventTracker(STATE_PEEK);
        event.title = title;
        event.subtitle = details;
        return event;
    }

    public static EventTracker forLinks(String title, List<Link> links, boolean grouped, String subtitle) {
        EventTracker event = new EventTracker(STATE_PEEK);
        event.title = title;
        event.amenities = links != null ? new ArrayList<>(links) : new ArrayList<Link>();
        event.grouped = grouped;
        event.subtitle = subtitle;
        return event;
    }

    /**
     * Content height when the sheet has details to show, else the peek height.
     */
    public static EventTracker detailsVisible(boolean visible) {
        return new EventTracker(visible ? STATE_CONTENT : STATE_PEEK);
    }

    /**
     * While loading the sheet stays at peek height; once loaded it opens to content height.
     */
    public static EventTracker forLoading(boolean loading) {
        return new EventTracker(loading ? STATE_PEEK : STATE_CONTENT);
    }

    /**
     * Directions were asked for: the sheet drops to peek height so the route can be seen.
     */
    public static EventTracker directionsRequested() {
        return new EventTracker(STATE_PEEK);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public int getState() {
        return state;
    }

    public EditorKey getPlacemarkKey() {
        return placemarkKey;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTagMac() {
        return tagMac;
    }

    public Friend getFriend() {
        return friend;
    }

    public ArrayList<Link> getAmenities() {
        return amenities;
    }

    public boolean isGrouped() {
        return grouped;
    }
}
