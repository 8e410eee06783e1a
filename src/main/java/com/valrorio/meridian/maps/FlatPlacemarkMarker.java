/*
 * Renders a placemark as a marker in one of two forms. The first is a type icon inside a tinted
 * backing with optional semi-bold outlined text below it. The second, used when there is no icon,
 * is a bold outlined text label. The Builder gathers values, either one by one or from a
 * Placemark. The constructor resolves colours, dimensions and typefaces, applies the tint, builds
 * the text layouts and the icon, and only then runs updateLayout once. updateLayout fixes the text
 * placement, the icon bounds, the anchor and the size, and getBitmap draws into a cached bitmap
 * using those values. setText, setIconType and setTintColor change the state after construction
 * and call invalidate if a bitmap already exists.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.util.Strings;
import com.valrorio.meridian.views.MeridianIconDrawable;

public class FlatPlacemarkMarker extends Marker
{
    /**
     * Both typefaces are static and shared by every instance; each is loaded from assets once, on
     * the first construction.
     */
    private static Typeface semiBoldTypeface = null;
    private static Typeface boldTypeface = null;

    private final Drawable backingDrawable;
    private final int outlineColor;
    private final int textColor;
    private final int labelTextColor;
    /**
     * fontSize and borderSize come from getDimensionPixelSize, so both are whole pixel counts.
     */
    private final float fontSize;
    private final int borderSize;
    /**
     * Upper bound for the wrapping width of the text layouts; the lower bound is the backing
     * drawable's intrinsic width.
     */
    private final float maxTextWidth;

    private String iconType;
    private String text;

    /**
     * The semi-bold pair is drawn under an icon. In each pair the outline is drawn first and the
     * fill on top at the same origin, which leaves a stroked border around the glyphs.
     */
    private StaticLayout fillLayout;
    private StaticLayout outlineLayout;

    /**
     * Where the text sits in content coordinates, directly below the icon, or at the top when
     * there is no icon; null when there is no text.
     */
    private Rect textBounds;

    /**
     * The bold pair is used only when there is no icon, which gives a text-only placemark the
     * label style.
     */
    private StaticLayout boldFillLayout;
    private StaticLayout boldOutlineLayout;

    private Bitmap cachedBitmap;
    private MeridianIconDrawable iconDrawable;
    private int tintColor;
    /**
     * False while the constructor's setText and setIconType calls run, so their updateLayout calls
     * return early. The layout is then computed once, after both are in place.
     */
    private boolean layoutReady;

    public static class Builder
    {
        private float x = 0;
        private float y = 0;
        private Integer tintColor = null;
        private String iconType = null;
        private String text = null;
        private String name = null;
        private boolean disabled;

        @SuppressWarnings("FieldCanBeLocal")
        private final Context context;

        public Builder(@NonNull Context context)
        {
            this.context = context;
        }

        public FlatPlacemarkMarker build()
        {
            if (tintColor == null)
            {
                tintColor = ContextCompat.getColor(context, R.color.mr_placemark_tint);
            }
            return new FlatPlacemarkMarker(context, x, y, tintColor, iconType, text, name, disabled);
        }

        public Builder setDisabled(boolean val)
        {
            disabled = val;
            return this;
        }

        public Builder setIconType(String iconType)
        {
            this.iconType = iconType;
            return this;
        }

        public Builder setName(String name)
        {
            this.name = name;
            return this;
        }

        /**
         * A null placemark leaves the Builder unchanged. Otherwise this overwrites the position,
         * tint, type, disabled flag, text and name set earlier, and later setters can still
         * override them.
         */
        public Builder setPlacemark(Placemark placemark)
        {
            if(placemark == null)
            {
                return this;
            }

            this.x = placemark.getX();
            this.y = placemark.getY();
            this.tintColor = placemark.getColor();
            this.iconType = placemark.getType();
            this.disabled = placemark.isDisabled();

            this.text = placemark.getName();
            // The display name falls back to the type name when the placemark has no name of its
            // own.
            if(Strings.isNullOrEmpty(this.text))
            {
                this.name = placemark.getTypeName();
            }
            else
            {
                this.name = this.text;
            }

            // Types starting with "label_" show their text in upper case, so a type "label_room"
            // with the name "Lobby" draws "LOBBY". The name set above keeps the original casing.
            if( !Strings.isNullOrEmpty(placemark.getType())
             && placemark.getType().startsWith("label_") )
            {
                if(this.text != null)
                {
                    this.text = this.text.toUpperCase();
                }
            }
            return this;
        }

        public Builder setPosition(float x, float y)
        {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setText(String text)
        {
            this.text = text;
            return this;
        }

        public Builder setTintColor(int tintColor)
        {
            this.tintColor = tintColor;
            return this;
        }
    }

    private FlatPlacemarkMarker(@NonNull Context context, float x, float y, int tintColor, String iconType, String text, String name, boolean disabled)
    {
        super(x, y, 0.5f, 0.5f);
        setCollision(true);

        setName(name);
        setDisabled(disabled);
        // A disabled marker carries the disabled text as its details.
        if(disabled)
        {
            setDetails(context.getString(R.string.mr_disabled_text));
        }

        if(semiBoldTypeface == null)
        {
            semiBoldTypeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-SemiBold.ttf");
        }

        if(boldTypeface == null)
        {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-Bold.ttf");
        }

        // Disabled markers use the disabled tint for their text. The bold fill used for labels
        // also falls back to this colour when disabled.
        if(disabled)
        {
            textColor = ContextCompat.getColor(context, R.color.mr_disabled_tint);
        }
        else
        {
            textColor = ContextCompat.getColor(context, R.color.mr_placemark_text_tint);
        }
        labelTextColor = ContextCompat.getColor(context, R.color.mr_placemark_label_text_tint);
        outlineColor = ContextCompat.getColor(context, R.color.mr_placemark_outline_tint);
        fontSize = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_font_size);
        borderSize = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_border_size);

        //Determine size and presentation
        maxTextWidth = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_text_max_width);
        // The backing drawable must exist before setTintColor and setText run, because the tint
        // filter is applied to it and the text width is clamped by its intrinsic width.
        backingDrawable = ContextCompat.getDrawable(context, R.drawable.mr_marker_backing);
        // When disabled, the tint passed in is ignored and the disabled colour is used instead.
        if(disabled)
        {
            setTintColor(ContextCompat.getColor(context, R.color.mr_disabled_tint));
        }
        else
        {
            setTintColor(tintColor);
        }
        // setText and setIconType both read isDisabled(), which setDisabled set earlier in this
        // constructor, so the disabled colours are picked correctly.
        setText(text);
        setIconType(context, iconType);
        layoutReady = true;
        updateLayout();
    }

    private void updateLayout()
    {
        if(!layoutReady)
        {
            return;
        }

        // An empty Rect unions to exactly the first rectangle added to it, so sizeRect becomes the
        // backing size when there is an icon and starts empty when there is not.
        Rect sizeRect = new Rect();
        if(iconDrawable != null)
        {
            sizeRect.union(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());
        }
        textBounds = null;

        int textHeight = 0;
        int textWidth = 0;
        // The semi-bold layouts are measured whenever they will be drawn, that is with an icon or
        // when there is no bold layout; otherwise the bold layouts are measured. This matches the
        // choice made in getBitmap.
        if(iconDrawable != null || boldFillLayout == null)
        {
            if(fillLayout != null && outlineLayout != null)
            {
                textWidth = outlineLayout.getWidth();
                textHeight = outlineLayout.getHeight();
            }
        }
        else
        {
            textWidth = boldOutlineLayout.getWidth();
            textHeight = boldOutlineLayout.getHeight();
        }
        if(textHeight > 0 && textWidth > 0)
        {
            // The text is stacked directly under the icon, or at the top edge when there is no
            // icon, and sizeRect grows to cover it.
            textBounds = new Rect(0, sizeRect.bottom, textWidth, sizeRect.bottom + textHeight);
            sizeRect.union(textBounds);
        }

        // offset the placement of the backingDrawable based on if it
        // is bigger or smaller than the text
        if(iconDrawable != null)
        {
            Rect iconDrawableInnerRect = new Rect(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());
            // When the text is wider than the backing, the backing is moved right to centre it:
            // content 200 px wide with a 64 px backing gives an offset of 68.
            if(sizeRect.width() > iconDrawableInnerRect.width())
            {
                iconDrawableInnerRect.offset((int)((sizeRect.width() - iconDrawableInnerRect.width()) / 2f), 0);
            }

            Rect imageBounds = new Rect();
            // The icon area is a square built from the backing's width, inset by 18.75% on each
            // side: 64 px gives a 40 px square from 12 to 52, then shifted with the backing.
            RectF backingDRect = new RectF(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicWidth());
            backingDRect.inset(backingDRect.width()*0.1875f, backingDRect.width()*0.1875f);
            backingDRect.offset(iconDrawableInnerRect.left, iconDrawableInnerRect.top);

            RectF iconDrawableRect = new RectF(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            Matrix matrix = new Matrix();
            // Scales the icon to fit the inset square, centred and keeping its aspect ratio;
            // roundOut rounds the result outward to whole pixels for setBounds.
            matrix.setRectToRect(iconDrawableRect, backingDRect, Matrix.ScaleToFit.CENTER);
            matrix.mapRect(iconDrawableRect);
            iconDrawableRect.roundOut(imageBounds);

            this.backingDrawable.setBounds(iconDrawableInnerRect);
            this.iconDrawable.setBounds(imageBounds);
        }

        // The anchor should be set to put the bottom of the icon
        // in the right place taking into account if there is text
        if(iconDrawable != null && textBounds != null)
        {
            // With text below the icon, the vertical anchor is placed half a backing height above
            // the bottom: a backing 64 px high plus 40 px of text gives 1 - 32/104, about 0.69.
            setAnchor(0.5f, 1f - ((backingDrawable.getIntrinsicHeight()/2f)/sizeRect.height()));
        }
        else
        {
            setAnchor(0.5f, 0.5f);
        }
        // Adds a margin of 2 × borderSize on every side, which matches the translate in getBitmap
        // and leaves room for the outline stroke. For example, content of 200 × 104 with a border
        // of 3 gives 212 × 116.
        setSize(sizeRect.width() + borderSize * 4, sizeRect.height() + borderSize * 4 );


    }
    @Override
    public Bitmap getBitmap()
    {
        if(cachedBitmap == null || cachedBitmap.isRecycled())
        {
            int[] size = getSize();
            if(size[0] > 0 || size[1] > 0)
            {
                Bitmap bitmap;
                try
                {
                    // OutOfMemoryError is caught as well as exceptions. In either case null is
                    // returned without caching, so a later call retries.
                    bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                }
                catch(Exception | OutOfMemoryError e)
                {

                    return null;
                }
                Canvas canvas = new Canvas(bitmap);

                canvas.save();
                // Shifts all drawing by the same margin that updateLayout added to the size.
                canvas.translate(borderSize*2, borderSize*2);
                if(iconDrawable != null)
                {
                    backingDrawable.draw(canvas);
                    iconDrawable.draw(canvas);
                    // Text under an icon is optional. Outline and fill are drawn at the same
                    // origin so the fill sits inside the stroke.
                    if(fillLayout != null)
                    {
                        canvas.save();
                        canvas.translate(textBounds.left, textBounds.top);
                        outlineLayout.draw(canvas);
                        fillLayout.draw(canvas);
                        canvas.restore();
                    }
                }
                else if(boldFillLayout != null)
                {
                    canvas.save();
                    canvas.translate(textBounds.left, textBounds.top);
                    boldOutlineLayout.draw(canvas);
                    boldFillLayout.draw(canvas);
                    canvas.restore();
                }
                canvas.restore();

                cachedBitmap = bitmap;
            }
        }
        return cachedBitmap;
    }

    public String getIconType()
    {
        return this.iconType;
    }

    public String getText()
    {
        return this.text;
    }

    public int getTintColor()
    {
        return this.tintColor;
    }


    /**
     * Builds the type glyph from the paint and the string looked up for type. A type with no
     * string leaves iconDrawable null, and the marker then renders as a text-only label.
     */
    public void setIconType(@NonNull Context context, String type)
    {
        this.iconType = type;

        TextPaint iconTypePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        iconTypePaint.setColor(Color.WHITE);
        iconTypePaint.setTextSize(1200f);

        // Disabled markers draw the glyph in white at alpha 0x66, about 40%, and report "generic"
        // as their icon type. The glyph itself is still looked up from the type that was passed
        // in.
        if(isDisabled())
        {
            iconTypePaint.setColor(0x66FFFFFF);
            this.iconType = "generic";
        }

        String iconTypeString = MeridianIconDrawable.TypeHandler.getStringForType(type);
        iconDrawable = iconTypeString == null ? null : new MeridianIconDrawable(context, iconTypePaint,
                iconTypeString);

        // The layout is recomputed because adding or removing an icon changes the size, the text
        // position and the anchor.
        updateLayout();
        if(cachedBitmap != null)
        {
            invalidate(true);
        }
    }

    /**
     * Null or empty text leaves the semi-bold layouts null. updateLayout and getBitmap then place
     * and draw no text under an icon.
     */
    public void setText(String text)
    {
        this.text = text;
        fillLayout = null;
        outlineLayout = null;
        boldFillLayout = null;
        if(!Strings.isNullOrEmpty(text))
        {
            //normal stroked layout
            TextPaint outlineTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
            outlineTextPaint.setTextSize(fontSize);
            outlineTextPaint.setTypeface(semiBoldTypeface);
            outlineTextPaint.setStyle(Paint.Style.STROKE);
            // The stroke is centred on the glyph edges, so a width of 2 × borderSize reaches
            // borderSize pixels outside each glyph.
            outlineTextPaint.setStrokeWidth(borderSize*2);
            outlineTextPaint.setStrokeJoin(Paint.Join.ROUND);
            outlineTextPaint.setColor(outlineColor);


            // Clamps the measured width between the backing width and maxTextWidth. With a 64 px
            // backing and a 200 px maximum, 30 px of text gets width 64 and 350 px gets 200, and
            // StaticLayout wraps it into centred lines.
            final int width = (int) MathUtils.clamp((int)Math.ceil(outlineTextPaint.measureText(text)), backingDrawable.getIntrinsicWidth(), maxTextWidth);

            outlineLayout = StaticLayout.Builder.obtain(text, 0, text.length(), outlineTextPaint, width)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0.0f, 1.0f)
                    .setIncludePad(true)
                    .build();

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
            textPaint.setTextSize(fontSize);
            textPaint.setTypeface(semiBoldTypeface);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(textColor);

            // The fill layout uses the same text, width and settings as the outline layout, so
            // both break lines in the same places and overlay exactly.
            fillLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0.0f, 1.0f)
                    .setIncludePad(true)
                    .build();

            //bold stroked layout
            TextPaint boldOutlineTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
            boldOutlineTextPaint.setTextSize(fontSize);
            boldOutlineTextPaint.setTypeface(boldTypeface);
            boldOutlineTextPaint.setStyle(Paint.Style.STROKE);
            boldOutlineTextPaint.setStrokeWidth(borderSize*2);
            boldOutlineTextPaint.setStrokeJoin(Paint.Join.ROUND);
            boldOutlineTextPaint.setColor(outlineColor);


            // The bold width is measured separately because the bold typeface is wider, so the
            // same text can wrap differently from the semi-bold layouts.
            final int boldWidth = (int) MathUtils.clamp((int)Math.ceil(boldOutlineTextPaint.measureText(text)), backingDrawable.getIntrinsicWidth(), maxTextWidth);
            boldOutlineLayout = StaticLayout.Builder.obtain(text, 0, text.length(), boldOutlineTextPaint, boldWidth)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0.0f, 1.0f)
                    .setIncludePad(true)
                    .build();

            TextPaint boldFillTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
            boldFillTextPaint.setTextSize(fontSize);
            boldFillTextPaint.setTypeface(boldTypeface);
            boldFillTextPaint.setStyle(Paint.Style.FILL);
            boldFillTextPaint.setColor(isDisabled() ? textColor : labelTextColor);
            boldFillLayout = StaticLayout.Builder.obtain(text, 0, text.length(), boldFillTextPaint, boldWidth)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0.0f, 1.0f)
                    .setIncludePad(true)
                    .build();
        }
        // Text changes alter the marker's size, so the layout is recomputed before the cached
        // bitmap is invalidated.
        updateLayout();
        if(cachedBitmap != null)
        {
            invalidate(true);
        }
    }

    /**
     * SRC_IN recolours the backing while keeping its alpha; the two branches cover API 29 and
     * later versus earlier versions.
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
        if(cachedBitmap != null)
        {
            invalidate(true);
        }
    }
}
