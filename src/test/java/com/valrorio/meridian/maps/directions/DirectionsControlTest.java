/*
 * Tests DirectionsControl as inflated inside the map view layout. Its previous and next buttons
 * step through a route and report each new index to the listener, and its distance text switches
 * units with the default locale. The default Locale is saved in setUp and restored in tearDown,
 * because the distance test changes it for the whole JVM.
 */
package com.valrorio.meridian.maps.directions;

import android.app.Application;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.valrorio.meridian.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class DirectionsControlTest {

    private Locale saved;
    private DirectionsControl control;
    /**
     * Every index passed to onDirectionsStepChanged, in order.
     */
    private final List<Integer> changes = new ArrayList<>();

    @Before
    public void setUp() {
        saved = Locale.getDefault();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // The control is built from XML (its views are looked up when inflation finishes), as the map view hosts it.
        LayoutInflater.from(activity).inflate(R.layout.mr_map_view, parent, true);
        control = (DirectionsControl) parent.findViewById(R.id.mr_directions_control);
        control.setListener(new DirectionsControl.DirectionsControlListener() {
            @Override
            public void onDirectionsStepChanged(int stepIndex) {
                changes.add(stepIndex);
            }
        });
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    @Test
    public void buttonsPageThroughTheSteps() throws Exception {
        control.setRoute(RouteTestData.route());
        ImageButton previous = (ImageButton) control.findViewById(R.id.mr_previous_step);
        ImageButton next = (ImageButton) control.findViewById(R.id.mr_next_step);
        // At step 0 there is no earlier step, so previous is hidden.
        assertEquals(View.INVISIBLE, previous.getVisibility());

        // Two clicks reach index 2; next then hides, which marks index 2 as the route's last step,
        // and previous shows.
        next.performClick();
        next.performClick();
        assertEquals(Arrays.asList(1, 2), changes);
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, previous.getVisibility());

        // Going back reports 1 again, so the listener is called on every move and not only for
        // indexes not seen before.
        previous.performClick();
        assertEquals(Arrays.asList(1, 2, 1), changes);
    }

    @Test
    public void distancesShowInFeetOrMetersByLocale() throws Exception {
        RouteStep step = RouteTestData.route().getSteps().get(1);
        Locale.setDefault(Locale.US);
        // The same step reads 66 feet in the US and 20 meters in the UK, which fits a distance of
        // about 20 m (about 65.6 ft) rounded after conversion.
        assertEquals("66 feet", control.getDistanceText(step));
        Locale.setDefault(Locale.UK);
        assertEquals("20 meters", control.getDistanceText(step));
        // Once an updating distance is set, it takes the place of the step's distance. With the UK
        // locale still set, 0.4 shows as "1 meter", a value of at least 1 in the singular form.
        step.setUpdatingDistance(0.4f);
        assertEquals("1 meter", control.getDistanceText(step));
    }
}
