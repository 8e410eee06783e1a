/*
 * Drawable that strokes a rounded rectangle around its bounds with one paint. Alpha and colour
 * filter changes go to that paint and trigger a redraw.
 */
package com.valrorio.appviewer.utils.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * An outline with rounded corners in one colour.
 */
public class RoundedBorderDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float cornerRadius;
    private final RectF rect = new RectF();

    public RoundedBorderDrawable(int color, float cornerRadius, float strokeWidth) {
        this.cornerRadius = cornerRadius;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The stroke straddles its path, so the rectangle is inset by half the width to stay
        // inside the bounds; for example, width 4 on 100x50 bounds strokes from 2,2 to 98,48.
        float inset = paint.getStrokeWidth() / 2f;
        rect.set(getBounds());
        rect.inset(inset, inset);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The drawable reports itself as translucent because the inside of the outline is left
        // undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
