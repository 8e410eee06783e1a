/*
 * Draws a marker that stands for a group of other markers: a tinted backing drawable with a white
 * count label centred on it. The Builder collects the group, an optional HighlightedMarkers owner,
 * a position and a tint, and uses a resource colour when no tint is given. The constructor copies
 * the group, sizes the marker to the drawable's intrinsic size and applies the tint before
 * anything is drawn. getBitmap renders on first use and keeps the result until it is recycled.
 * getMarkers maps each grouped marker back to its original marker through the owner.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.valrorio.meridian.R;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.log.MeridianLogger;

import java.util.ArrayList;

public class ClusteredMarker extends Marker
{
    private static final MeridianLogger sLog = MeridianLogger.forTag("ClusteredMarkers").andFeature(MeridianLogger.Feature.MAPS);

    /**
     * Shared by every instance and loaded from assets by the first constructor call, so later
     * instances skip the asset read.
     */
    private static Typeface labelTypeface = null;

    /**
     * The tint filter is applied to this drawable itself, and the drawable is painted as the
     * background of every rendered bitmap.
     */
    private final Drawable backingDrawable;


    /**
     * Null until the first getBitmap call; a null or recycled value makes the next call render
     * again.
     */
    private Bitmap bitmap;
    private HighlightedMarkers highlightedMarkers;
    /**
     * Filled from the caller's list by addAll in the constructor, so later edits to that list do
     * not change the count shown.
     */
    private ArrayList<Marker> clusteredMarkers;
    private int tintColor;

    public static class Builder
    {
        private float x = 0;
        private float y = 0;
        private Integer tintColor = null;
        private ArrayList<Marker> markers;
        private HighlightedMarkers highlightedMarkers;

        private final Context context;

        /**
         * A null group throws at once. A null highlightedMarkers is accepted, but then getMarkers
         * always returns an empty list.
         */
        public Builder(@NonNull Context context, HighlightedMarkers highlightedMarkers, @NonNull ArrayList<Marker> markersToCluster)
        {
            if(markersToCluster == null)
            {
                throw new UnsupportedOperationException("Must pass a non-null markersToCluster object to ClusteredMarkersBuilder()");
            }
            this.markers = markersToCluster;
            this.highlightedMarkers = highlightedMarkers;
            this.context = context;
        }

        public ClusteredMarker build()
        {
            // Only a tint never set falls back to the resource colour, because the field is a
            // boxed Integer that starts as null.
            if (tintColor == null)
            {
                tintColor = ContextCompat.getColor(context, R.color.mr_placemark_tint);
            }
            return new ClusteredMarker(context, highlightedMarkers, markers, x, y, tintColor);
        }

        public Builder setPosition(float x, float y)
        {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setTintColor(int tintColor)
        {
            this.tintColor = tintColor;
            return this;
        }

        public Builder setClusteredMarkers(@NonNull ArrayList<Marker> markers)
        {
            this.markers = markers;
            return this;
        }
    }


    private ClusteredMarker(@NonNull Context context, HighlightedMarkers highlightedMarkers, @NonNull ArrayList<Marker> markers, float x, float y, int tintColor)
    {
        super(x, y, 0.5f, 0.05f);
        setCollision(false);
        setWeight(Float.MAX_VALUE);
        setShowsCallout(false);

        if(labelTypeface == null)
        {
            labelTypeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-SemiBold.ttf");
        }

        //Determine size, presentation and tint
        backingDrawable = ContextCompat.getDrawable(context, R.drawable.mr_pin_marker_backing);
        // If the drawable cannot be loaded, bounds stays null and setSize is never called, so the
        // marker keeps the size given by the superclass.
        Rect bounds = null;
        if(backingDrawable != null)
        {
            bounds = new Rect(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());
            backingDrawable.setBounds(bounds);
            setSize(bounds.width(), bounds.height());
        }
        setTintColor(tintColor);

        clusteredMarkers = new ArrayList<>();
        clusteredMarkers.addAll(markers);
        this.highlightedMarkers = highlightedMarkers;
    }

    /**
     * Counts above 99 are shown as "99" so the label never grows past two digits: 150 markers give
     * "99", while 7 give "7".
     */
    private String countLabel()
    {
        if(clusteredMarkers.size() > 99 )
        {
            return "99";
        }
        else
        {
            return clusteredMarkers.size() + "";
        }
    }

    @Override
    public Bitmap getBitmap()
    {
        if(bitmap == null || bitmap.isRecycled())
        {
            int[] size = getSize();
            // When createBitmap throws, null is returned and nothing is cached, so the next call
            // tries again.
            if(size[0] > 0 || size[1] > 0)
            {
                Bitmap bitmap;
                try
                {
                    bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                }
                catch(Exception e)
                {
                    return null;
                }
                Canvas canvas = new Canvas(bitmap);
                backingDrawable.draw(canvas);

                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.WHITE);
                textPaint.setTypeface(labelTypeface);
                // The 24 dp text size is converted to pixels so the label keeps the same physical
                // size at any screen density.
                textPaint.setTextSize(Dev.get().dpToPix(24));

                //get the size of the text
                Rect textRect = new Rect();
                textPaint.getTextBounds(countLabel(), 0, countLabel().length(), textRect);

                int textX, textY;
                // Centres the label horizontally: a 96 px wide bitmap with 30 px of text gives
                // textX 33.
                textX = (bitmap.getWidth() - textRect.width())/2;
                // Vertically centres the text, then lifts the baseline by 9.375% of the height:
                // height 120 and text height 20 give 70 - 11 = 59.
                textY = (bitmap.getHeight() + textRect.height())/2 - (int)(bitmap.getHeight() * 0.1875f/2f);
                canvas.drawText(countLabel(), textX, textY, textPaint);
                // The local variable shadows the field, so the cache is stored only after drawing
                // has finished.
                this.bitmap = bitmap;
            }
        }
        return this.bitmap;
    }

    /**
     * Returns the internal list, not a copy, so a caller's changes alter the group and the count
     * drawn on the next render.
     */
    public ArrayList<Marker> getClusteredMarkers()
    {
        return this.clusteredMarkers;
    }

    /**
     * Any grouped marker with no entry in the owner is skipped, so the result can be shorter than
     * the group.
     */
    public ArrayList<Marker> getMarkers()
    {
        ArrayList<Marker> markers = new ArrayList<>();
        for(Marker marker : clusteredMarkers)
        {
            if(highlightedMarkers != null)
            {
                Marker m = highlightedMarkers.markerForHighlightedMarker(marker);
                if(m != null)
                {
                    markers.add(m);
                }
            }
        }
        return markers;
    }

    public int getTintColor()
    {
        return this.tintColor;
    }
    /**
     * SRC_IN keeps the drawable's alpha but replaces its colour with the tint. API 29 and later
     * take a BlendModeColorFilter; older versions use the deprecated PorterDuff overload.
     */
    public void setTintColor(int color)
    {
        this.tintColor = color;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            backingDrawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
        }
        else
        {
            //noinspection deprecation
            backingDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        // invalidate runs only once a bitmap has been rendered, so the call made from the
        // constructor never reaches it.
        if(bitmap != null)
        {
            invalidate(true);
        }
    }

    @Override
    public String toString()
    {
        return "ClusteredMarker: X:" + getPosition()[0] + " Y:" + getPosition()[1];
    }
}
