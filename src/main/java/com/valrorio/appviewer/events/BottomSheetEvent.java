/*
 * Static factories build bottom sheet requests: each picks a target state and fills only the
 * content fields its kind of sheet needs, leaving the others null or false. A receiver reads the
 * target with getState() and tells which content came by which getter is non-null. Each content
 * factory sets one kind of content and uses the peek state. The state-only factories (create,
 * hideSheet, detailsVisible, forLoading, directionsRequested) carry no content at all.
 */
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
public class BottomSheetEvent extends BaseEvent {

    /**
     * Only three of the listed states are ever requested here; dragging, settling and full height
     * are never produced by these factories.
     */
    private static final int STATE_PEEK = 4;
    private static final int STATE_CONTENT = 5;
    private static final int STATE_HIDDEN = 6;

    /**
     * Final and set in the private constructor, so the factory that made the event fixes its
     * state; only the content fields stay mutable, for the factories to fill.
     */
    private final int state;
    /**
     * Only create() sets this, so it is false for every event built by any other factory.
     */
    private boolean fullScreen;
    private EditorKey placemarkKey;
    private String title;
    private String subtitle;
    private String tagMac;
    private Friend friend;
    private ArrayList<Link> amenities;
    private boolean grouped;

    private BottomSheetEvent(int state) {
        this.state = state;
    }

    public static BottomSheetEvent create(boolean fullScreen) {
        BottomSheetEvent event = new BottomSheetEvent(STATE_CONTENT);
        event.fullScreen = fullScreen;
        return event;
    }

    public static BottomSheetEvent hideSheet() {
        return new BottomSheetEvent(STATE_HIDDEN);
    }

    public static BottomSheetEvent showPlacemark(String title, Placemark placemark) {
        BottomSheetEvent event = new BottomSheetEvent(STATE_PEEK);
        event.title = title;
        // The key is kept rather than the Placemark; a null placemark gives a null key, leaving a
        // title-only sheet instead of a NullPointerException.
        event.placemarkKey = placemark != null ? placemark.getKey() : null;
        return event;
    }

    public static BottomSheetEvent forTag(String title, String mac) {
        BottomSheetEvent event = new BottomSheetEvent(STATE_PEEK);
        event.title = title;
        event.tagMac = mac;
        return event;
    }

    public static BottomSheetEvent forFriend(Friend friend) {
        BottomSheetEvent event = new BottomSheetEvent(STATE_PEEK);
        event.friend = friend;
        // The title is the friend's full name; a null friend gives a null title rather than
        // throwing.
        event.title = friend != null ? friend.getFullName() : null;
        return event;
    }

    public static BottomSheetEvent forLocation(String title, String details) {
        BottomSheetEvent event = new BottomSheetEvent(STATE_PEEK);
        event.title = title;
        event.subtitle = details;
        return event;
    }

    public static BottomSheetEvent forLinks(String title, List<Link> links, boolean grouped, String subtitle) {
        BottomSheetEvent event = new BottomSheetEvent(STATE_PEEK);
        event.title = title;
        // The links are copied into a fresh ArrayList, so later changes to the caller's list don't
        // reach the event. A null list becomes an empty one, so getAmenities() is non-null for
        // this factory but null for every other.
        event.amenities = links != null ? new ArrayList<>(links) : new ArrayList<Link>();
        event.grouped = grouped;
        event.subtitle = subtitle;
        return event;
    }

    /**
     * Content height when the sheet has details to show, else the peek height.
     */
    public static BottomSheetEvent detailsVisible(boolean visible) {
        return new BottomSheetEvent(visible ? STATE_CONTENT : STATE_PEEK);
    }

    /**
     * While loading the sheet stays at peek height; once loaded it opens to content height.
     */
    public static BottomSheetEvent forLoading(boolean loading) {
        // The flag works the other way round from detailsVisible: forLoading(true) gives state 4
        // (peek) and forLoading(false) gives 5 (content height).
        return new BottomSheetEvent(loading ? STATE_PEEK : STATE_CONTENT);
    }

    /**
     * Directions were asked for: the sheet drops to peek height so the route can be seen.
     */
    public static BottomSheetEvent directionsRequested() {
        return new BottomSheetEvent(STATE_PEEK);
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
        // Returns the event's own list, not a copy, so a receiver that changes it changes the
        // event.
        return amenities;
    }

    public boolean isGrouped() {
        return grouped;
    }
}
