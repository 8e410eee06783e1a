/*
 * Static helpers that null-check a view and then tint or colour it, set the status bar colour with
 * matching icon contrast, or read bar heights and screen size. applyColor chooses between text
 * colour and background, and setBackgroundColor in turn keeps a GradientDrawable shape while
 * recolouring it.
 */
package com.valrorio.appviewer.utils.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

/**
 * Colour and size helpers for views.
 */
public class ViewUtils {

    /** The colour with its alpha replaced (0..255). */
    public static int applyAlpha(int color, int alpha) {
        // The alpha is replaced, not multiplied: 0x80FF0000 with alpha 255 becomes 0xFFFF0000.
        return ColorUtils.setAlphaComponent(color, alpha);
    }

    // Image tint: the image of an ImageView in one colour.

    public static void tintImageView(ImageView imageView, int color) {
        if (imageView != null) {
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
        }
    }

    // Drawable tint, in place.

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's transparency and replaces every visible pixel with the
            // colour.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Background tint: buttons, inputs and other views.

    public static void setBackgroundTint(View view, int color) {
        if (view != null) {
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
        }
    }

    // Icon colours: a glyph (text) in the colour, or a background shape filled with it.

    public static void applyColor(View view, int color) {
        if (view == null) {
            return;
        }
        // A TextView without a background is treated as a glyph icon and gets the text colour.
        // Anything else, including a TextView with a background shape, gets its background
        // coloured.
        if (view instanceof TextView && view.getBackground() == null) {
            ((TextView) view).setTextColor(color);
        } else {
            setBackgroundColor(view, color);
        }
    }

    public static void setBackgroundColor(View view, int color) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        // mutate gives the drawable its own state before setColor, so other views built from the
        // same resource keep their colour. The shape's corners also survive, unlike with
        // View.setBackgroundColor, which can replace the background.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else {
            view.setBackgroundColor(color);
        }
    }

    public static void setBackgroundColorWithAlpha(View view, int color, int alpha) {
        setBackgroundColor(view, applyAlpha(color, alpha));
    }

    /** Status bar colour; a light colour gets dark status bar icons. */
    public static void setStatusBarColor(Activity activity, int color) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Alpha is forced to opaque before measuring, so a translucent colour is judged by its RGB
        // alone. A luminance above 0.5, as with white at 1.0, sets dark icons through the
        // light-status-bar flag, and darker colours clear that flag.
        if (ColorUtils.calculateLuminance(color | 0xFF000000) > 0.5) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static int getStatusBarHeight(Activity activity) {
        // Looks up the platform's dimension by name, and a missing resource gives id 0 and a
        // height of 0.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getActionBarHeight(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        try {
            // Resolves the theme's actionBarSize, returning 0 if it is unset, and the recycle in
            // finally releases the array even if reading fails.
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** {width, height} of the screen in pixels. */
    public static Integer[] getLogoDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Integer[] { metrics.widthPixels, metrics.heightPixels };
    }
}
