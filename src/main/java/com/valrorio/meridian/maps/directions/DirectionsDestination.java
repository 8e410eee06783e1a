/*
 * Describes where a route should end. Each kind is a serializable subclass created through a
 * checked static factory: a fixed map point, a friend's or tag's position copied into a map key
 * and point, a placemark key, or a placemark type. The factories reject null or invalid input,
 * while the subclass setters check nothing. Search exclusions are kept on the base class, and of
 * the factories only forPlacemarkKey sets them.
 */
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.Location;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DirectionsDestination implements Serializable {

    /**
     * Left null by every factory except forPlacemarkKey.
     */
    private List<EditorKey> searchExclusions;

    public static DirectionsDestination forFriend(Friend friend) {
        if(friend == null) {
            throw new IllegalArgumentException("friend parameter must not be null.");
        }
        // The friend must already have a location with a map key, because setFriend copies that
        // map key and its coordinates into the point.
        if(friend.getLocation() == null || friend.getLocation().getMapKey() == null) {
            throw new IllegalArgumentException("friend must have a valid location.");
        }

        FriendPoint fp = new FriendPoint();
        fp.setFriend(friend);
        return fp;
    }

    public static DirectionsDestination forMapPoint(EditorKey mapKey, PointF point) {
        if(mapKey == null) {
            throw new IllegalArgumentException("mapKey parameter must not be null.");
        }
        // Each coordinate is tested with Float.isNaN, so a point is rejected if either coordinate
        // is NaN.
        if(point == null || Float.isNaN(point.x) || Float.isNaN(point.y)) {
            throw new IllegalArgumentException("point parameter must not be null and must have real numbers.");
        }

        MapPoint mp = new MapPoint();
        mp.setMapKey(mapKey);
        mp.setPointF(point);
        return mp;
    }

    public static DirectionsDestination forPlacemarkKey(EditorKey placemarkKey) {
        if(placemarkKey == null) {
            throw new IllegalArgumentException("placemarkKey parameter must not be null.");
        }

        PlacemarkKey pck = new PlacemarkKey();
        pck.setPlacemarkKey(placemarkKey);
        // Uses an immutable one-element list naming the target placemark itself as excluded.
        pck.setSearchExclusions(Collections.singletonList(placemarkKey));
        return pck;
    }

    /**
     * Produces one destination per key, in iteration order. An empty collection throws, and a null
     * key makes forPlacemarkKey throw, so no partial list is returned.
     */
    public static List<DirectionsDestination> forPlacemarkKeys(Collection<EditorKey> placemarkKeys) {
        if(placemarkKeys == null || placemarkKeys.size() <= 0) {
            throw new IllegalArgumentException("placemarkKeys parameter must not be null or of zero size.");
        }

        List<DirectionsDestination> destinations = new ArrayList<>();
        for(EditorKey key : placemarkKeys) {
            destinations.add(forPlacemarkKey(key));
        }

        return destinations;
    }

    public static DirectionsDestination forPlacemarkType(String placemarkType) {
        if(Strings.isNullOrEmpty(placemarkType)) {
            throw new IllegalArgumentException("placemarkType parameter must not be null or empty.");
        }

        PlacemarkType pt = new PlacemarkType();
        pt.setPlacemarkType(placemarkType);
        return pt;
    }

    public static DirectionsDestination forTag(TagBeacon tag) {
        if(tag == null) {
            throw new IllegalArgumentException("tag parameter must not be null.");
        }
        // Same rule as for a friend: setTag copies the tag's map key and point, so both must be
        // present.
        if(tag.getLocation() == null || tag.getLocation().getMapKey() == null) {
            throw new IllegalArgumentException("tag must have a valid location.");
        }

        TagPoint tp = new TagPoint();
        tp.setTag(tag);
        return tp;
    }

    /**
     * Snapshots the friend's location as map key and point. Later moves are picked up only by
     * updateInitialLocation.
     */
    public static class FriendPoint extends MapPoint {

        private Friend friend;
        private Location initialLocation;

        public Friend getFriend() {
            return friend;
        }

        public Location getInitialLocation() {
            return initialLocation;
        }

        public void setFriend(Friend friend) {
            this.friend = friend;
            // The friend's location is read once, here. If it is null, the map key stays null and
            // the point stays at 0, 0.
            this.initialLocation = friend.getLocation();

            if(initialLocation != null) {
                this.setMapKey(initialLocation.getMapKey());
                this.setPointF(new PointF(initialLocation.getX(), initialLocation.getY()));
            }
        }

        /**
         * Re-reads the friend's location and overwrites the map key and point. A null location
         * clears initialLocation but keeps the previous map key and point.
         */
        public void updateInitialLocation() {
            this.initialLocation = friend.getLocation();
            if(initialLocation != null) {
                this.setMapKey(initialLocation.getMapKey());
                this.setPointF(new PointF(initialLocation.getX(), initialLocation.getY()));
            }
        }

    }

    public static class MapPoint extends DirectionsDestination {
        /**
         * Coordinates are kept as two floats. setPointF copies x and y, and getPointF returns a
         * new PointF each call, so changing either PointF leaves this destination unchanged.
         */
        private float pointX;
        private float pointY;
        private EditorKey mapKey;

        public EditorKey getMapKey() {
            return mapKey;
        }

        public PointF getPointF() {
            return new PointF(pointX, pointY);
        }

        public void setMapKey(EditorKey mapKey) {
            this.mapKey = mapKey;
        }

        public void setPointF(PointF point) {
            this.pointX = point.x;
            this.pointY = point.y;
        }
    }

    public static class PlacemarkKey extends DirectionsDestination {
        private EditorKey placemarkKey;

        public EditorKey getPlacemarkKey() {
            return placemarkKey;
        }

        public void setPlacemarkKey(EditorKey placemarkKey) {
            this.placemarkKey = placemarkKey;
        }
    }

    public static class PlacemarkType extends DirectionsDestination {
        private String placemarkType;

        public String getPlacemarkType() {
            return placemarkType;
        }

        public void setPlacemarkType(String placemarkType) {
            this.placemarkType = placemarkType;
        }
    }

    public static class TagPoint extends MapPoint {
        private TagBeacon tag;
        /**
         * The location the map point was last built from.
         */
        private MeridianLocation initialLocation;
        /**
         * The latest value passed to updateLocation. It changes the map point only when
         * updateInitialLocation runs.
         */
        private MeridianLocation currentLocation;

        public MeridianLocation getCurrentLocation() {
            return currentLocation;
        }

        public MeridianLocation getInitialLocation() {
            return initialLocation;
        }

        public TagBeacon getTag() {
            return tag;
        }

        public void setTag(TagBeacon tag) {
            this.tag = tag;
            this.initialLocation = tag.getLocation();

            if(initialLocation != null) {
                this.setMapKey(initialLocation.getMapKey());
                this.setPointF(initialLocation.getPoint());
            }
        }

        /**
         * Prefers the last updateLocation value over the tag's own location. After
         * updateLocation(loc), this call rebuilds the map key and point from loc.
         */
        public void updateInitialLocation() {
            if(currentLocation != null) {
                this.initialLocation = currentLocation;
            } else {
                this.initialLocation = tag.getLocation();
            }

            if(initialLocation != null) {
                this.setMapKey(initialLocation.getMapKey());
                this.setPointF(initialLocation.getPoint());
            }
        }

        public void updateLocation(MeridianLocation currentLocation) {
            this.currentLocation = currentLocation;
        }
    }

    public List<EditorKey> getSearchExclusions() {
        return searchExclusions;
    }

    public void setSearchExclusions(List<EditorKey> searchExclusions) {
        this.searchExclusions = searchExclusions;
    }

}
