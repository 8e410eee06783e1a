/*
 * Renders one string glyph as a Drawable. The constructor copies the paint, applies the icon
 * typeface when it can, centres the text alignment and measures the glyph once. Both the intrinsic
 * size and draw() use those measurements. TypeHandler turns a placemark type into the glyph string
 * to pass in.
 */
package com.valrorio.meridian.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import androidx.annotation.NonNull;

import java.util.Locale;

import font.icon.TypefaceHolder;

/**
 * Draws one icon-font glyph, centred in its bounds, with the given paint.
 */
public class MeridianIconDrawable extends Drawable {

	private final TextPaint paint;
	private final String glyph;
	private final Rect textBounds = new Rect();

	public MeridianIconDrawable(Context context, TextPaint paint, String glyph) {
		// The paint is copied, so setAlpha and setColorFilter change only this drawable's copy and
		// never the caller's paint.
		this.paint = new TextPaint(paint);
		this.glyph = glyph;
		try {
			this.paint.setTypeface(TypefaceHolder.getTypeface());
		} catch (IllegalStateException e) {
			// the icon font is not loaded: the glyph draws in the paint's face
		}
		this.paint.setTextAlign(Paint.Align.CENTER);
		// Bounds are measured once, after the typeface and alignment are set, so they match what
		// draw() renders.
		this.paint.getTextBounds(glyph, 0, glyph.length(), textBounds);
	}

	@Override
	public int getIntrinsicWidth() {
		// At least 1, so draw() never divides by zero for an empty glyph.
		return Math.max(1, Math.round(paint.measureText(glyph)));
	}

	@Override
	public int getIntrinsicHeight() {
		return Math.max(1, textBounds.height());
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		Rect bounds = getBounds();
		// A uniform scale that fits the glyph inside the bounds; e.g. intrinsic 20 × 16 in 40 × 40
		// bounds gives min(2, 2.5) = 2.
		float scale = Math.min(bounds.width() / (float) getIntrinsicWidth(), bounds.height() / (float) getIntrinsicHeight());
		canvas.save();
		canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
		canvas.scale(scale, scale);
		// With CENTER alignment, x 0 is the glyph's horizontal middle. Shifting the baseline by
		// minus the bounds' centre puts its vertical middle at the origin, which the translate
		// placed at the centre of the bounds.
		canvas.drawText(glyph, 0, -textBounds.exactCenterY(), paint);
		canvas.restore();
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
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Glyph for a placemark type: the initials of the type's words ("restroom_men" -> "RM"),
	 * as the icon font's glyph strings are; null for a type with no icon.
	 */
	public static class TypeHandler {

		public static String getStringForType(String type) {
			if (type == null || type.trim().isEmpty()) {
				return null;
			}
			StringBuilder glyph = new StringBuilder();
			// After trimming, the type is split on runs of underscores or whitespace; e.g. " men
			// room " gives "MR", and a type of only separators gives null.
			for (String word : type.trim().split("[_\\s]+")) {
				if (!word.isEmpty()) {
					glyph.append(word.charAt(0));
				}
			}
			return glyph.length() == 0 ? null : glyph.toString().toUpperCase(Locale.US);
		}
	}
}
