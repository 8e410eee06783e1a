/*
 * Shows the steps of a Route as swipeable slides, one per step, with previous and next buttons and
 * a callback when the shown step changes. The layout inflated in the constructor supplies the
 * DirectionsStepPager and both buttons; onFinishInflate looks them up and wires them to an inner
 * adapter that builds one slide per step. Page selection and button updates read the route's steps
 * without a null check, so setRoute must come before either. In right-to-left layouts
 * toLayoutIndex mirrors page positions, so page 0 then shows the last step. Distances are
 * formatted as feet or meters according to the default UnitLocale.
 */
package com.valrorio.meridian.maps.directions;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrorio.meridian.R;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.UnitLocale;

public class DirectionsControl extends FrameLayout implements ViewPager.OnPageChangeListener {

    public interface DirectionsControlListener {
        void onDirectionsStepChanged(int stepIndex);
    }

    private DirectionsStepPager stepPager;
    private ImageButton previousButton;
    private ImageButton nextButton;

    /**
     * When this is null the adapter reports zero pages.
     */
    private Route route;
    private DirectionsControlListener listener;

    public DirectionsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The views looked up in onFinishInflate come from this layout, attached directly under
        // this control.
        LayoutInflater.from(context).inflate(R.layout.mr_directions_control, this);
    }

    /**
     * Values below one are shown as 1.0 with the quantity for one. Otherwise the quantity is the
     * truncated value while the full double is the format argument: 2.7 selects the plural form
     * for 2 but prints 2.7.
     */
    public String getDisplayDistanceInFeet(double distance)
    {
        if (Double.compare(distance, 1) < 0)
            return this.getResources().getQuantityString(R.plurals.mr_distance_display_feet, 1, 1.0);
        return this.getResources().getQuantityString(R.plurals.mr_distance_display_feet, (int)distance, distance);
    }

    /**
     * Works like the feet version but takes a float: 0.4 is shown as 1.0 with the singular form,
     * and 12.5 uses the quantity 12.
     */
    public String getDisplayDistanceInMeters(float distance)
    {
        if (Float.compare(distance, 1) < 0)
            return this.getResources().getQuantityString(R.plurals.mr_distance_display_meter, 1, 1.0);
        return this.getResources().getQuantityString(R.plurals.mr_distance_display_meter, (int)distance, distance);
    }

    /**
     * Any default other than Metric passes the step's updating distance through
     * UnitLocale.metersToDefaultDistanceMeasure and formats it with the feet plural. Metric passes
     * the value unchanged to the meter formatter.
     */
    public String getDistanceText(RouteStep step)
    {
        String distance;
        if (UnitLocale.getDefault() != UnitLocale.Metric) {
            distance = getDisplayDistanceInFeet(UnitLocale.metersToDefaultDistanceMeasure(step.getUpdatingDistance()));
        } else {
            distance = getDisplayDistanceInMeters(step.getUpdatingDistance());
        }
        return distance;
    }

    public DirectionsControlListener getListener() {
        return listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The adapter must be attached here, because setRoute and refresh call
        // notifyDataSetChanged on it.
        stepPager = (DirectionsStepPager) findViewById(R.id.mr_view_pager);
        stepPager.setAdapter(new DirectionsPagerAdapter());
        stepPager.addOnPageChangeListener(this);

        previousButton = (ImageButton) findViewById(R.id.mr_previous_step);
        nextButton = (ImageButton) findViewById(R.id.mr_next_step);
        // Moves by one pager position, not by one step index. In a right-to-left layout, previous
        // lowers the position and so shows a higher step index.
        OnClickListener buttonClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = stepPager.getCurrentItem();
                if(v.equals(previousButton)) {
                    stepPager.setCurrentItem(currentItem - 1);
                } else if(v.equals(nextButton)) {
                    stepPager.setCurrentItem(currentItem + 1);
                }
            }
        };

        // The buttons are tinted only in dark theme; otherwise they keep the colors set in the
        // layout.
        if (Dev.isDarkThemeOn(getContext())) {
            previousButton.setColorFilter(ContextCompat.getColor(getContext(),R.color.mr_white_directions_dark_theme));
            nextButton.setColorFilter(ContextCompat.getColor(getContext(),R.color.mr_white_directions_dark_theme));
        }

        previousButton.setOnClickListener(buttonClickListener);
        nextButton.setOnClickListener(buttonClickListener);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //Ignore
    }

    @Override
    public void onPageSelected(int position) {
        if(listener != null) {
            // The listener gets a step index, not a page position. With five steps in
            // right-to-left, selecting page 0 reports step 4.
            listener.onDirectionsStepChanged(toLayoutIndex(position));
        }
        updateNavigationButtons();

        // Uses the same mirrored index as the slide, so the spoken text is the shown step's
        // distance text, then a space, then its instructions.
        RouteStep routeStep = route.getSteps().get(toLayoutIndex(position));
        String directionText = getDistanceText(routeStep) + " " + routeStep.getInstructions();
        stepPager.announceForAccessibility(directionText);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //Ignore
    }

    /**
     * Refreshes the directions view list.
     */
    public void refresh() {
        // Because getItemPosition returns POSITION_NONE, every slide is rebuilt. This is how
        // changed step distances and instructions reach the slides already on screen.
        stepPager.getAdapter().notifyDataSetChanged();
    }

    public void setListener(DirectionsControlListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the route to display.
     *
     * @param route the route to display.
     */
    public void setRoute(Route route) {
        // Passing the same Route instance again does nothing, even if its steps changed in place;
        // refresh is needed for that.
        if(route == this.route) {
            return;
        }

        this.route = route;
        stepPager.getAdapter().notifyDataSetChanged();
        updateNavigationButtons();
    }

    public void setStepIndex(int index) {
        // The argument is a step index and is mapped to a page position. The mapping is its own
        // inverse: with n steps, n - (n - i - 1) - 1 = i.
        stepPager.setCurrentItem(toLayoutIndex(index));
    }

    private void updateNavigationButtons() {
        int currentItem = stepPager.getCurrentItem();
        // INVISIBLE keeps each button's space in the layout. Previous hides on the first page and
        // next hides on the last, judged by pager position.
        previousButton.setVisibility(currentItem == 0 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(currentItem == route.getSteps().size() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Mirrors an index when the route is set and the layout is right-to-left: with four steps, 0
     * and 3 swap, and so do 1 and 2. With no route the index is returned as is.
     */
    private int toLayoutIndex(int index) {
        if(route != null && getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return route.getSteps().size() - index - 1;
        }

        return index;
    }

    /**
     * Builds a fresh slide for each page and reuses no views. Each page object is the slide view
     * itself.
     */
    private class DirectionsPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return route != null ? route.getSteps().size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container at the end of this method.
            ViewGroup slideView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.mr_directions_slide, null);
            // The tag uses the page position, not the step index. DirectionsStepPager.onMeasure
            // looks up this tag to size itself to the current page.
            slideView.setTag("step" + position);
            RouteStep routeStep = route.getSteps().get(toLayoutIndex(position));

            TextView distanceView = (TextView) slideView.findViewById(R.id.mr_step_distance);
            distanceView.setText(getDistanceText(routeStep));
            TextView instructionsView = (TextView) slideView.findViewById(R.id.mr_step_instructions);
            instructionsView.setText(routeStep.getInstructions());

            RelativeLayout slide = (RelativeLayout) slideView.findViewById(R.id.mr_directions_slide_layout);
            if (Dev.isDarkThemeOn(getContext())) {
                slide.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.mr_directions_header_dark_theme));
                distanceView.setTextColor(ContextCompat.getColor(getContext(),R.color.mr_white_directions_dark_theme));
                instructionsView.setTextColor(ContextCompat.getColor(getContext(),R.color.mr_white_directions_dark_theme));
            }

            //Update the icon based on the step's icon property, if present...
            int iconRes;
            // A non-null icon name chooses the drawable, and unknown names fall back to the
            // straight arrow. When the icon is null the instructions are matched exactly instead,
            // so "Slight Left" gives the soft-left arrow, and any other text, including a
            // different case, gives straight.
            String icon = routeStep.getIcon();
            if(icon != null) {
                switch (icon) {
                    case "DirectionArrowStraight":
                        iconRes = R.drawable.mr_ic_directions_straight;
                        break;
                    case "DirectionsArrived":
                        iconRes = R.drawable.mr_ic_directions_arrived;
                        break;
                    case "DirectionArrowRightSoft":
                        iconRes = R.drawable.mr_ic_directions_right_soft;
                        break;
                    case "DirectionArrowRight":
                        iconRes = R.drawable.mr_ic_directions_right;
                        break;
                    case "DirectionArrowRightHard":
                        iconRes = R.drawable.mr_ic_directions_right_hard;
                        break;
                    case "DirectionArrowLeftHard":
                        iconRes = R.drawable.mr_ic_directions_left_hard;
                        break;
                    case "DirectionArrowLeftSoft":
                        iconRes = R.drawable.mr_ic_directions_left_soft;
                        break;
                    case "DirectionArrowLeft":
                        iconRes = R.drawable.mr_ic_directions_left;
                        break;
                    default:
                        iconRes = R.drawable.mr_ic_directions_straight;
                        break;
                }
            } else {
                // Try using the instruction text...
                switch (routeStep.getInstructions()) {
                    case "Turn Left":
                        iconRes = R.drawable.mr_ic_directions_left;
                        break;
                    case "Slight Left":
                        iconRes = R.drawable.mr_ic_directions_left_soft;
                        break;
                    case "Sharp Left":
                        iconRes = R.drawable.mr_ic_directions_left_hard;
                        break;
                    case "Turn Right":
                        iconRes = R.drawable.mr_ic_directions_right;
                        break;
                    case "Slight Right":
                        iconRes = R.drawable.mr_ic_directions_right_soft;
                        break;
                    case "Sharp Right":
                        iconRes = R.drawable.mr_ic_directions_right_hard;
                        break;
                    case "Arrive at Your Destination":
                        iconRes = R.drawable.mr_ic_directions_arrived;
                        break;
                    default:
                        iconRes = R.drawable.mr_ic_directions_straight;
                        break;
                }
            }
            ImageView stepIcon = (ImageView) slideView.findViewById(R.id.mr_step_icon);
            stepIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), iconRes));

            // In dark theme the icon gets the dark-theme tint; otherwise it is tinted plain white.
            if (Dev.isDarkThemeOn(getContext())){
                stepIcon.setColorFilter(ContextCompat.getColor(getContext(),R.color.mr_white_directions_dark_theme));
            } else {
                stepIcon.setColorFilter(Color.WHITE);
            }

            //Finally add the slide view to the container and return it as the object.
            container.addView(slideView);
            return slideView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and rebuild every slide on
            // notifyDataSetChanged instead of keeping the existing ones.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the slide view itself, so an identity comparison is enough.
            return view == object;
        }

    }

}
