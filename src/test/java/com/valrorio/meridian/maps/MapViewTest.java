/*
 * Tests MapView hosted in a bare activity: level switching, a failing map load, drag panning with
 * fit-to-view scaling, and tap selection and deselection. It also tests two units directly: the
 * animated zoom of TransformGestureDetector and MapView.collisionSets. Recorder is registered as
 * every listener kind and turns callbacks into fields that tests poll or assert. load sets a map
 * key and waits for placemarks, which serves as the readiness signal most tests use. Touches are
 * fed straight into onTouchEvent with hand-built MotionEvents, and the main looper is idled so
 * delayed gesture handling runs.
 */
package com.valrorio.meridian.maps;

import android.app.Activity;
import android.app.Application;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.maprender.TransformGestureDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valrorio.appviewer.activities.SearchTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class MapViewTest {

    /**
     * The two level keys have APP as parent, and the level test checks each placemark's parent
     * against LEVEL2.
     */
    static final EditorKey APP = EditorKey.forApp("app-hq");
    static final EditorKey LEVEL1 = EditorKey.forMap("map-hq-1", APP);
    static final EditorKey LEVEL2 = EditorKey.forMap("map-hq-2", APP);

    @Rule
    public final SearchTestSupport.StandIn standIn = new SearchTestSupport.StandIn();
    private MapView view;
    private final Recorder events = new Recorder();

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MapView(activity);
        activity.setContentView(view);
        // owner lets onMapRenderFinish read the view's current map key.
        events.owner = view;
        view.setMapEventListener(events);
        view.setMarkerEventListener(events);
        view.setMapClickEventListener(events);
        view.setAppKey(APP);
        view.setOptions(MapOptions.getDefaultOptions(), null);
    }

    @After
    public void tearDown() {
        view.onDestroy();
    }

    /**
     * Clears the flag before setting the key, so a load finished earlier cannot satisfy the wait.
     */
    private void load(EditorKey map) throws Exception {
        events.placemarksLoaded = false;
        view.setMapKey(map);
        waitFor(() -> events.placemarksLoaded);
    }

    @Test
    public void pickingAnotherLevelLoadsThatMap() throws Exception {
        load(LEVEL1);
        // Reset before the picker click so that the wait below sees only the Level 2 load.
        events.placemarksLoaded = false;
        view.expandPicker();
        ListView levels = find(view, ListView.class);
        View level2 = null;
        for (int i = 0; i < levels.getAdapter().getCount(); i++) {
            // Each row is requested from the adapter and read as a TextView. If no row reads
            // "Level 2", level2 stays null and the click below throws.
            View row = levels.getAdapter().getView(i, null, levels);
            if ("Level 2".contentEquals(((TextView) row).getText()))
                level2 = row;
        }
        level2.performClick();
        waitFor(() -> events.placemarksLoaded);
        assertEquals(LEVEL2, view.getMapKey());
        assertEquals("Level 2", view.getMapInfo().getName());
        // Level 2 yields six markers, each tied to a placemark whose key has the level's map key
        // as parent.
        assertEquals(6, view.getAllMarkers().size());
        for (Marker marker : view.getAllMarkers())
            assertEquals(LEVEL2, view.getAssociatedPlacemark(marker).getKey().getParent());
    }

    @Test
    public void unknownMapReportsALoadFailure() throws Exception {
        view.setMapKey(EditorKey.forMap("no-such-map", APP));
        waitFor(() -> events.failure != null);
        assertNull(view.getMapInfo());
    }

    @Test
    public void draggingMovesTheMapAndTheMapFillsTheView() throws Exception {
        load(LEVEL1);
        // The expected scale is the smaller of width / 1000 and height / 600. For example, a 480
        // by 800 view gives min(0.48, 1.333) = 0.48.
        float fit = Math.min(view.getWidth() / 1000f, view.getHeight() / 600f);
        float[] values = new float[9];
        view.getCurrentScreenToMapTransform().getValues(values);
        assertEquals(fit, values[Matrix.MSCALE_X], 0.001f);
        // Translation 0 means that, after fitting, the left edge of the screen maps to x 0.
        assertEquals(0f, values[Matrix.MTRANS_X], 0f);

        // A copy is needed because Recorder replaces transform on each change; it keeps the state
        // from before the drag.
        Matrix before = new Matrix(events.transform);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, 100, 100);
        // Moves of (20, 10) and then (150, 130) from the down point at (100, 100) make a total
        // drag of (50, 30). The mapped origin must shift by that amount, within 1 pixel.
        touch(MotionEvent.ACTION_MOVE, t, t + 30, 120, 110);
        touch(MotionEvent.ACTION_MOVE, t, t + 60, 150, 130);
        float[] a = { 0, 0 };
        float[] b = { 0, 0 };
        before.mapPoints(a);
        events.transform.mapPoints(b);
        assertEquals(50f, b[0] - a[0], 1f);
        assertEquals(30f, b[1] - a[1], 1f);
        touch(MotionEvent.ACTION_UP, t, t + 90, 150, 130);
    }

    @Test
    public void animatedZoomEndsWhenItsTimeIsUp() throws Exception {
        // Built with a null argument and fixed 100 by 100 rects, so it runs without a view.
        TransformGestureDetector gestures = new TransformGestureDetector(null);
        gestures.setScreenRect(new RectF(0, 0, 100, 100));
        gestures.setViewRect(new RectF(0, 0, 100, 100));
        // Targets scale 2 over a duration of 10, shorter than the 20 ms sleep. One
        // dampenAndApplyMotion step then finds the time up, lands exactly on 2 and stops
        // animating.
        gestures.adjustScale(2f, 10);
        assertTrue(gestures.isAnimating());
        Thread.sleep(20);
        gestures.dampenAndApplyMotion();
        assertEquals(2f, gestures.getCurrentScale(), 0.001f);
        assertFalse(gestures.isAnimating());
    }

    @Test
    public void tappingAMarkerSelectsItAndTappingAwayDeselects() throws Exception {
        load(LEVEL1);
        Marker target = null;
        for (Marker marker : view.getAllMarkers())
            if (view.getAssociatedPlacemark(marker).getKey().getId().equals("map-hq-1_wc-m"))
                target = marker;
        assertNotNull(target);
        float[] p = target.getPosition();
        // Scrolls without animation so the marker is on screen, then idles the looper so the new
        // transform reaches Recorder.
        view.scrollToRect(new RectF(p[0] - 40, p[1] - 40, p[0] + 40, p[1] + 40), false);
        shadowOf(Looper.getMainLooper()).idle();
        float[] screen = { p[0], p[1] };
        // The marker position is in map coordinates; the recorded transform turns it into the
        // screen point to tap.
        events.transform.mapPoints(screen);
        tap(screen[0], screen[1]);
        assertEquals(target, events.selected);

        // A tap near the bottom-left corner, off the marker, both deselects the marker and counts
        // as exactly one map click.
        tap(2, view.getHeight() - 2);
        assertEquals(target, events.deselected);
        assertEquals(1, events.mapClicks);
    }

    @Test
    public void collidingMarkersFormOneSet() {
        List<Marker> markers = new ArrayList<>();
        markers.add(new Dot(10, 10));
        markers.add(new Dot(15, 10));
        markers.add(new Dot(200, 200));
        markers.add(new Dot(23, 12));
        // With the identity matrix, map and screen positions coincide. Dots at (10, 10) and (15,
        // 10) are 5 apart and (15, 10) and (23, 12) are 8 apart, so all three overlap in a chain
        // even though the outer two are 13 apart. (200, 200) touches none and forms no set, so
        // there is one set of three.
        List<List<Marker>> sets = MapView.collisionSets(markers, new Matrix());
        assertEquals(1, sets.size());
        assertEquals(3, sets.get(0).size());
        assertTrue(!sets.get(0).contains(markers.get(2)));
    }

    /**
     * Depth-first search that returns the first view of the given type, root included, or null if
     * there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * A down and an up 50 ms apart form a tap; idling 400 ms afterwards lets delayed tap handling
     * run before the asserts.
     */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(MotionEvent.ACTION_UP, t, t + 50, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void touch(int action, long downTime, long time, float x, float y) {
        // The down time stays fixed across a gesture while the event time advances. Each event is
        // recycled straight after the view handles it.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** A 10x10 marker for the collision test. */
    static class Dot extends Marker {
        Dot(float x, float y) {
            super(x, y);
            // The size of 10 by 10 is what makes dots 5 or 8 apart collide in the collision test.
            setSize(10, 10);
        }

        @Override
        public android.graphics.Bitmap getBitmap() {
            return null;
        }
    }

    /**
     * Keeps the latest value from each callback for the tests to read. Every boolean handler
     * returns false, and the marker factories return null.
     */
    static class Recorder implements MapView.MapEventListener, MapView.MarkerEventListener, MapView.MapClickEventListener {
        volatile boolean placemarksLoaded;
        EditorKey renderedMap;
        Throwable failure;
        Matrix transform = new Matrix();
        Marker selected;
        Marker deselected;
        int mapClicks;
        MapView owner;

        @Override public void onMapLoadStart() { }
        @Override public void onMapLoadFinish() { }
        @Override public void onMapLoadFail(Throwable throwable) { failure = throwable; }
        @Override public void onMapRenderFinish() { renderedMap = owner.getMapKey(); }
        @Override public void onPlacemarksLoadFinish() { placemarksLoaded = true; }
        /**
         * A copy is stored, so the drag test can compare two separate snapshots.
         */
        @Override public void onMapTransformChange(Matrix matrix) { transform = new Matrix(matrix); }
        @Override public void onLocationUpdated(MeridianLocation location) { }
        @Override public void onOrientationUpdated(MeridianOrientation orientation) { }
        @Override public boolean onMarkerSelect(Marker marker) { selected = marker; return false; }
        @Override public boolean onMarkerDeselect(Marker marker) { deselected = marker; return false; }
        @Override public boolean onCalloutClick(Marker marker) { return false; }
        @Override public Marker markerForPlacemark(Placemark placemark) { return null; }
        @Override public Marker markerForSelectedMarker(Marker marker) { return null; }
        @Override public boolean onMapClick() { mapClicks++; return false; }
        @Override public boolean onLongPress() { return false; }
        @Override public boolean onLocationButtonClick() { return false; }
        @Override public boolean onOverviewButtonClick() { return false; }
    }
}
