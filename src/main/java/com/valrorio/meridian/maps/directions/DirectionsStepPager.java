/*
 * Makes a ViewPager take the height of the slide currently shown instead of its usual measured
 * height.
 */
package com.valrorio.meridian.maps.directions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DirectionsStepPager extends ViewPager {

    public DirectionsStepPager(Context context) {
        super(context);
    }

    public DirectionsStepPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Finds the current slide by the tag "step" plus the page position, which
        // DirectionsControl's adapter sets.
        View view = findViewWithTag("step" + getCurrentItem());

        if(view != null) {
            // An unspecified height gives the slide's natural height, which then becomes an exact
            // height for the pager. With no matching view, normal measuring applies.
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = view.getMeasuredHeight();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
