/*
 * Tests Route parsing and auto-advance, using the three-step route from RouteTestData and a 100 by
 * 100 map m1. map1() supplies the MapInfo that getAutoAdvanceInfo needs, and at() builds a
 * location on m1. The tests check how steps and points are grouped per map, snapping onto the
 * second step, a route with no steps, and the reroute flag for a location far from the route. The
 * reroute test first places the location at the route's start and only then moves it away.
 */
package com.valrorio.meridian.maps.directions;

import android.app.Application;
import android.graphics.PointF;

import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class RouteTest {

    /**
     * The id m1 matches RouteTestData.MAP1, so locations built by at() fall on this map;
     * units_per_meter 1 makes a map unit one meter.
     */
    private static MapInfo map1() throws Exception {
        return MapInfo.fromJSONObject(new JSONObject("{\"id\": \"m1\", \"name\": \"L1\", \"width\": 100, \"height\": 100, \"units_per_meter\": 1}"), RouteTestData.APP);
    }

    private static MeridianLocation at(float x, float y) {
        MeridianLocation location = new MeridianLocation();
        location.setMap(RouteTestData.MAP1);
        location.setPoint(new PointF(x, y));
        return location;
    }

    @Test
    public void stepsAndPointsPerMap() throws Exception {
        Route route = RouteTestData.route();
        assertEquals(3, route.getSteps().size());
        assertEquals(RouteTestData.MAP1, route.getSourceMap());
        assertEquals(RouteTestData.MAP2, route.getDestinationMap());
        assertEquals("Use the side door", route.getSteps().get(1).getNotice());
        // the second step on m1 drops its first point, which repeats the first step's last one
        assertArrayEquals(new float[] { 0, 0, 10, 0, 10, 20 }, route.getPointsFor(RouteTestData.MAP1), 0f);
        // Indexed by step, where entries for steps on other maps are null: steps 0 and 1 lie on
        // m1, so only index 2 holds m2's points.
        float[][] segments = route.getSegmentedPointsFor(RouteTestData.MAP2);
        assertEquals(null, segments[0]);
        assertArrayEquals(new float[] { 5, 5, 5, 10 }, segments[2], 0f);
    }

    @Test
    public void locationOnTheSecondStepAdvancesAndUpdatesItsRemainingDistance() throws Exception {
        Route route = RouteTestData.route();
        // (11,12) lies 1 unit from the second step's segment at x=10, y 0..20, but about 12 units
        // from the first step's segment, so step index 1 is chosen.
        Route.AutoAdvanceInfo info = route.getAutoAdvanceInfo(at(11, 12), map1());
        assertEquals(1, info.getAutoAdvanceIndex());
        // snapped onto (10,12): 8 of the step's 20 units remain
        assertEquals(10f, info.getPoint().x, 0.01f);
        assertEquals(8.0, info.getDistanceToStepTransition(1), 0.01);
        assertFalse(info.getShouldReroute());
    }

    @Test
    public void locationOnARouteWithoutStepsStaysWhereItIs() throws Exception {
        // With zero steps there is nothing to snap to, so the index stays 0 and the point is
        // returned unchanged.
        Route route = Route.fromJSONObject(new JSONObject("{\"distance\": 0, \"time\": 0, \"type\": \"walking\", \"steps\": []}"), RouteTestData.APP, null, null);
        Route.AutoAdvanceInfo info = route.getAutoAdvanceInfo(at(90, 90), map1());
        assertEquals(0, info.getAutoAdvanceIndex());
        assertEquals(90f, info.getPoint().x, 0f);
    }

    @Test
    public void locationFarFromTheRouteAsksForAReroute() throws Exception {
        Route route = RouteTestData.route();
        // The first call starts the location on the route's first point; (90,90) then lies about
        // 106 units from the nearest route point, (10,20).
        route.getAutoAdvanceInfo(at(0, 0), map1());
        Route.AutoAdvanceInfo info = route.getAutoAdvanceInfo(at(90, 90), map1());
        assertTrue(info.getShouldReroute());
    }
}
