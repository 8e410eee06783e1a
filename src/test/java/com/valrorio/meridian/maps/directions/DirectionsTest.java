package com.valrorio.meridian.maps.directions;

import android.app.Application;
import android.app.Activity;
import android.graphics.PointF;

import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.R;
import com.valrorio.meridian.maps.MapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.valrorio.appviewer.activities.SearchTestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class DirectionsTest {

    /**
     * The source placemark is always keyed under LEVEL1 and the destination under LEVEL2, so every
     * route asked for here crosses levels.
     */
    private static final EditorKey APP = EditorKey.forApp("app-hq");
    private static final EditorKey LEVEL1 = EditorKey.forMap("map-hq-1", APP);
    private static final EditorKey LEVEL2 = EditorKey.forMap("map-hq-2", APP);

    @Rule
    public final SearchTestSupport.StandIn standIn = new SearchTestSupport.StandIn();
    /**
     * Set only by the listener's error and complete callbacks; the polls in calculate() and the
     * tests watch them to tell when a request has ended.
     */
    private DirectionsResponse response;
    private Throwable error;

    private Directions directions(String from, String to, TransportType type) {
        // Clears the outcome of any earlier request, so a poll cannot return at once on a stale
        // value.
        response = null;
        error = null;
        return new Directions.Builder()
                .setAppKey(APP)
                .setSource(DirectionsSource.forPlacemarkKey(EditorKey.forPlacemark(from, LEVEL1)))
                .setDestination(DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark(to, LEVEL2)))
                .setTransportType(type)
                .setListener(new Directions.DirectionsRequestListener() {
                    // Start and cancel are ignored, because only the two final callbacks feed the
                    // fields the polls watch.
                    @Override public void onDirectionsRequestStart() { }
                    @Override public void onDirectionsRequestCanceled() { }
                    @Override public void onDirectionsRequestError(Throwable throwable) { error = throwable; }
                    @Override public void onDirectionsRequestComplete(DirectionsResponse r) { response = r; }
                })
                .build();
    }

    private Route calculate(String from, String to, TransportType type) throws Exception {
        Directions d = directions(from, to, type);
        d.calculate();
        waitFor(() -> response != null || error != null);
        // The error, if any, becomes the failure message, so a failed request shows its cause
        // instead of a bare null.
        assertNotNull(String.valueOf(error), response);
        // a finished request no longer counts as running
        assertFalse(d.isCalculating());
        // Only the first route is used; a response with no routes fails here with an index error.
        return response.getRoutes().get(0);
    }

    @Test
    public void routeBetweenLevelsHasStepsOnBothMaps() throws Exception {
        Route route = calculate("map-hq-1_lobby", "map-hq-2_ops", TransportType.WALKING);
        assertEquals(LEVEL1, route.getSourceMap());
        assertEquals(LEVEL2, route.getDestinationMap());
        float onLevel1 = 0;
        float onLevel2 = 0;
        // Sums step distances per map; a step on any other map counts toward neither total.
        for (RouteStep step : route.getSteps()) {
            // Each step must carry at least one x,y pair of path points.
            assertTrue(step.getPathPoints().length >= 2);
            if (LEVEL1.equals(step.getMapKey()))
                onLevel1 += step.getDistance();
            else if (LEVEL2.equals(step.getMapKey()))
                onLevel2 += step.getDistance();
        }
        assertTrue(onLevel1 > 0 && onLevel2 > 0);
        // walking steps never add up to more than the route
        assertTrue(onLevel1 + onLevel2 <= route.getDistance() + 1f);
    }

    @Test
    public void unreachableDestinationReportsAnError() throws Exception {
        // The destination key names no placemark, so the request has to end through the error
        // callback; a response arriving instead fails assertNotNull(error).
        Directions d = directions("map-hq-1_lobby", "no-such-placemark", TransportType.WALKING);
        d.calculate();
        waitFor(() -> response != null || error != null);
        assertNotNull(error);
        assertFalse(d.isCalculating());
    }

    @Test
    public void calculatesWithoutAListener() throws Exception {
        // Copies an already built request through the Builder and clears its listener. With no
        // callbacks left, isCalculating() turning false is the only sign that the request has
        // finished.
        Directions d = new Directions.Builder(directions("map-hq-1_lobby", "map-hq-2_ops", TransportType.WALKING))
                .setListener(null)
                .build();
        d.calculate();
        waitFor(() -> !d.isCalculating());
    }

    @Test
    public void locationMovesTheStepOnlyWhenItReachesAnotherStep() throws Exception {
        Route route = calculate("map-hq-1_lobby", "map-hq-2_ops", TransportType.WALKING);
        // A real activity hosts the MapView so that its step buttons, found by id below, exist;
        // the route is set only once map info for LEVEL1 has loaded.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView view = new MapView(activity);
        activity.setContentView(view);
        view.setAppKey(APP);
        view.setMapKey(LEVEL1);
        waitFor(() -> view.getMapInfo() != null);
        view.setRoute(route, 0);
        // Go Straight, Turn Right and the stairs are the first three steps, all on Level 1
        view.onLocationUpdate(along(route.getSteps().get(0)));
        // Paging with the next-step button moves the index to 1 even though the location still
        // lies on step 0.
        view.findViewById(R.id.mr_next_step).performClick();
        assertEquals(1, view.getRouteStepIndex());
        // the location held on its step leaves the step paged to
        view.onLocationUpdate(along(route.getSteps().get(0)));
        assertEquals(1, view.getRouteStepIndex());

        // After a second click, a location halfway along step 1 leaves the index at 1 and lowers
        // that step's updating distance below its full distance.
        view.findViewById(R.id.mr_next_step).performClick();
        RouteStep step = route.getSteps().get(1);
        view.onLocationUpdate(along(step));
        assertEquals(1, view.getRouteStepIndex());
        assertTrue(step.getUpdatingDistance() < step.getDistance());
        view.onDestroy();
    }

    /** A location halfway along the step's first segment. */
    private static MeridianLocation along(RouteStep step) {
        // Averages the first two x,y pairs; for example, points 0,0,10,0 give (5,0). A step with
        // fewer than four path floats throws ArrayIndexOutOfBoundsException.
        float[] p = step.getPathPoints();
        MeridianLocation location = new MeridianLocation();
        location.setMap(step.getMapKey());
        location.setPoint(new PointF((p[0] + p[2]) / 2f, (p[1] + p[3]) / 2f));
        return location;
    }
}
