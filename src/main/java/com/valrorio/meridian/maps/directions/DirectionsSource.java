/*
 * Describes where a route starts: a point on a map or a placemark key, each built through a
 * factory that rejects null input. The map-point factory also rejects NaN coordinates. The
 * subclass setters check nothing. MapPoint keeps its coordinates as two floats, copies them in
 * from a PointF and returns a new PointF on each read.
 */
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

public class DirectionsSource implements Serializable {

    public static DirectionsSource forMapPoint(EditorKey mapKey, PointF point) {
        if(mapKey == null) {
            throw new IllegalArgumentException("mapKey parameter must not be null.");
        }
        // A point is rejected if either coordinate is NaN, as tested by Float.isNaN.
        if(point == null || Float.isNaN(point.x) || Float.isNaN(point.y)) {
            throw new IllegalArgumentException("point parameter must not be null and must have real numbers.");
        }

        MapPoint mp = new MapPoint();
        mp.setPoint(point);
        mp.setMapKey(mapKey);
        return mp;
    }

    public static DirectionsSource forPlacemarkKey(EditorKey placemarkKey) {
        if(placemarkKey == null) {
            throw new IllegalArgumentException("placemarkKey parameter must not be null.");
        }

        PlacemarkKey pm = new PlacemarkKey();
        pm.setPlacemarkKey(placemarkKey);
        return pm;
    }

    /**
     * The point is written before the map key, but both are set before the object is returned, so
     * the order has no effect.
     */
    public static class MapPoint extends DirectionsSource {
        private EditorKey mapKey;
        private float pointX;
        private float pointY;

        public EditorKey getMapKey() {
            return mapKey;
        }

        public PointF getPoint() {
            return new PointF(pointX, pointY);
        }

        public void setMapKey(EditorKey mapKey) {
            this.mapKey = mapKey;
        }

        public void setPoint(PointF point) {
            this.pointX = point.x;
            this.pointY = point.y;
        }
    }

    public static class PlacemarkKey extends DirectionsSource {
        private EditorKey placemarkKey;

        public EditorKey getPlacemarkKey() {
            return placemarkKey;
        }

        public void setPlacemarkKey(EditorKey placemarkKey) {
            this.placemarkKey = placemarkKey;
        }
    }
}
