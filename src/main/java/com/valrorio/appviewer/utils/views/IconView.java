/*
 * Text view for icon-font glyphs, where the constructor switches to the typeface from
 * TypefaceHolder and onDraw can redraw each laid-out line as a stroked outline over the normal
 * fill. The stroke colour and width setters invalidate, so a change shows on the next frame.
 */
package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import font.icon.TypefaceHolder;

/**
 * Shows an icon-font glyph (the text), optionally outlined with a stroke.
 */
public class IconView extends AppCompatTextView {

    private int strokeColor;
    private int strokeWidth;

    public IconView(Context context) {
        this(context, null);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode is true in the layout editor preview, which then keeps the default
        // typeface.
        if (!isInEditMode()) {
            try {
                setTypeface(TypefaceHolder.getTypeface());
            } catch (IllegalStateException e) {
                // the icon font is not loaded: the glyph text shows in the default face
            }
        }
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (strokeWidth > 0 && layout != null) {
            // Copying the view's paint keeps its typeface, size and alignment, so the outline
            // lines up with the fill.
            TextPaint stroke = new TextPaint(getPaint());
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(strokeWidth);
            stroke.setColor(strokeColor);
            CharSequence text = getText();
            canvas.save();
            // Layout coordinates start at the text area, so the canvas is shifted by the compound
            // left padding and extended top padding before the lines are drawn.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            for (int i = 0; i < layout.getLineCount(); i++) {
                canvas.drawText(text, layout.getLineStart(i), layout.getLineEnd(i),
                        layout.getLineLeft(i), layout.getLineBaseline(i), stroke);
            }
            canvas.restore();
        }
    }
}
