/*
 * Checks that DefaultOrientationDetector calls its listener only when the user's facing flips
 * between matching and opposing a route step's heading. One step pointing along +x and one
 * location on that step's map are reused, while orientations are fed in order: aligned, reversed,
 * nearly reversed, slightly off aligned, and reversed with no location. The expected list of
 * exactly one "wrong" and one "right" shows that repeated states and a null location produce no
 * callback.
 */
package com.valrorio.meridian.location;

import android.app.Application;
import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.directions.RouteStep;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class DefaultOrientationDetectorTest {

    @Test
    public void reportsWrongThenRightOnlyWhenTheStateChanges() throws Exception {
        EditorKey app = EditorKey.forApp("app");
        // a step heading along +x
        RouteStep step = RouteStep.fromJSONObject(new JSONObject("{\"map_id\": \"m1\", \"text\": \"Go\", \"points\": \"0,0,10,0\", \"distance\": 10}"), app);
        MeridianLocation location = new MeridianLocation();
        location.setMap(EditorKey.forMap("m1", app));
        location.setPoint(new PointF(1, 0));

        final List<String> events = new ArrayList<>();
        DefaultOrientationDetector detector = new DefaultOrientationDetector();
        detector.setListener(new OrientationDetector.Listener() {
            @Override
            public void onOrientationWrong() {
                events.add("wrong");
            }

            @Override
            public void onOrientationRight() {
                events.add("right");
            }
        });
        // Headings are in radians here: adding Math.PI turns the user around. The third call, at
        // PI - 0.1, is still mostly reversed, so it repeats the wrong state without a new event.
        float along = step.getHeading();
        // This first aligned reading fires nothing, so the detector starts out treating
        // orientation as right.
        detector.checkOrientation(location, new MeridianOrientation(along), step);
        detector.checkOrientation(location, new MeridianOrientation((float) (along + Math.PI)), step);
        detector.checkOrientation(location, new MeridianOrientation((float) (along + Math.PI - 0.1)), step);
        // Being 0.2 off the heading still counts as facing the step, which gives the single
        // "right" event.
        detector.checkOrientation(location, new MeridianOrientation(along + 0.2f), step);
        // With a null location the reversed reading raises no event, even though the state before
        // it was right.
        detector.checkOrientation(null, new MeridianOrientation((float) (along + Math.PI)), step);
        assertEquals(Arrays.asList("wrong", "right"), events);
    }
}
