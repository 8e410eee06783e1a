/*
 * Builds a map marker from a tag beacon. The constructor copies the beacon's point and title into
 * the Marker base. getBitmap draws a density-scaled circle image on the first call and returns the
 * same bitmap afterwards.
 */
package com.valrorio.meridian.tags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.Marker;

/**
 * A map marker for one {@link TagBeacon}, placed at the tag's location. Its callout shows the
 * tag's title. The default image is a plain filled circle.
 */
public class TagMarker extends Marker {

    private static final int DEFAULT_SIZE_DP = 24;

    private final TagBeacon tagBeacon;
    private final float density;
    private Bitmap defaultBitmap;

    public TagMarker(Context context, TagBeacon tagBeacon) {
        // The marker starts at 0,0 and moves only when the beacon has a location with a point;
        // otherwise it stays at the origin.
        super(0f, 0f);
        this.tagBeacon = tagBeacon;
        this.density = context.getResources().getDisplayMetrics().density;
        MeridianLocation location = tagBeacon.getLocation();
        if (location != null && location.getPoint() != null) {
            PointF point = location.getPoint();
            setPosition(point.x, point.y);
        }
        setName(tagBeacon.getTitle());
    }

    public TagBeacon getTagBeacon() {
        return tagBeacon;
    }

    @Override
    public Bitmap getBitmap() {
        // Drawn lazily on the first call and cached for the marker's lifetime.
        if (defaultBitmap == null) {
            // Pixel size from dp: e.g. density 2.0 gives round(24 × 2.0) = 48, a 48 × 48 bitmap.
            int size = Math.round(DEFAULT_SIZE_DP * density);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // A white disc fills the bitmap, then a coloured disc with a radius 2 dp smaller
            // leaves a white ring around it; at density 2.0 the radii are 24 and 20 px.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(0xFF8E24AA);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2 * density, paint);
            defaultBitmap = bitmap;
        }
        return defaultBitmap;
    }
}
