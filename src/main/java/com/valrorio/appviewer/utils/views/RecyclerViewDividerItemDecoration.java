/*
 * Item decoration that paints a thin bar of a fixed colour for every attached child, either just
 * below its bottom edge or just above its top edge. Each bar spans the list width inside the
 * list's padding.
 */
package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One-pixel divider lines between list rows: below each row (BOTTOM) or above it (TOP).
 */
public class RecyclerViewDividerItemDecoration extends RecyclerView.ItemDecoration {

    public enum Style {
        TOP,
        BOTTOM
    }

    private final Paint paint = new Paint();
    private final Style style;
    private final int height;

    public RecyclerViewDividerItemDecoration(Context context, Style style) {
        this.style = style;
        // Thickness is the display density rounded, with a minimum of one pixel; for example,
        // density 2.625 gives 3 pixels and 0.75 gives 1.
        this.height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        paint.setColor(0x1F000000);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Only currently attached children are visited, so the bars follow the rows as they
        // scroll.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = style == Style.BOTTOM ? child.getBottom() : child.getTop() - height;
            canvas.drawRect(left, top, right, top + height, paint);
        }
    }
}
