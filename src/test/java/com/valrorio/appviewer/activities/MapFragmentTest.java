/*
 * Opens location app-hq through MainActivity and drives its map fragment with map links posted on
 * the bus, checking markers, sheets, amenity lookup and routing. Each test calls open() and then
 * reaches the MapFragment and its MapView through the container; sheet requests delivered to on
 * collect in sheets, and lastSheet picks the newest one with content. waitForPlacemarks polls
 * until a map's placemarks and markers are complete, then runs the marker animations to their end.
 * The simulated location is a shared Meridian setting, so tearDown always switches it off.
 */
package com.valrorio.appviewer.activities;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.search.SearchActivity;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valrorio.appviewer.activities.SearchTestSupport.startedActivity;
import static com.valrorio.appviewer.activities.SearchTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen against the stand-in server, opened the way the app opens it (location app-hq, then
 * map links through MainActivity): placemarks as markers, the sheet of a tapped marker, the nearest
 * amenity with one, several and no hits on the shown map, and directions.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest extends SearchTestSupport.MainScreen {

    /**
     * Keys are built under APP so that they equal the keys the view and sheet events report.
     */
    private static final EditorKey APP = EditorKey.forApp("app-hq");
    private static final EditorKey LEVEL1 = EditorKey.forMap("map-hq-1", APP);
    private static final EditorKey LEVEL2 = EditorKey.forMap("map-hq-2", APP);

    /**
     * Every BottomSheetEvent received, oldest first; lastSheet scans it from the end.
     */
    private final List<BottomSheetEvent> sheets = new ArrayList<>();

    @Subscribe
    public void on(BottomSheetEvent event) {
        sheets.add(event);
    }

    @After
    public void tearDown() {
        // Meridian.getShared() outlives the test, so the flag set by the simulated-location test
        // would otherwise carry into later tests.
        Meridian.getShared().setForceSimulatedLocation(false);
    }

    private MainActivity open() throws Exception {
        // Unlike the tags test, no tier is set here, so the location loads with its own tier.
        controller = Robolectric.buildActivity(MainActivity.class, SearchTestSupport.openLocation(app, APP)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private MapFragment mapFragment(MainActivity activity) throws Exception {
        final Fragment[] content = new Fragment[1];
        // Polled because the fragment and its view are created asynchronously after navigation or
        // a link.
        waitFor("the map screen", () -> {
            content[0] = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            return content[0] instanceof MapFragment && content[0].getView() != null;
        });
        return (MapFragment) content[0];
    }

    private static MapView mapView(MapFragment fragment) {
        return (MapView) fragment.getView().findViewById(R.id.fm_mapview);
    }

    /**
     * The count must match exactly, and markers may outnumber placemarks because other marker
     * kinds share the list, hence >=.
     */
    private static void waitForPlacemarks(MapView view, EditorKey map, int count) throws Exception {
        // the placemarks come in pages: wait for all of them
        waitFor("the placemarks of " + map.getId(), () -> map.equals(view.getMapKey()) && view.getPlacemarks().size() == count
                && view.getAllMarkers() != null && view.getAllMarkers().size() >= view.getPlacemarks().size());
        // the markers' transactions end after their animation time; then the map reports the placemarks loaded
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Markers with no associated placemark are skipped; the result is null when no placemark has
     * that id.
     */
    private Marker markerOf(MapView view, String placemarkId) {
        for (Marker marker : view.getAllMarkers()) {
            Placemark p = view.getAssociatedPlacemark(marker);
            if (p != null && p.getKey().getId().equals(placemarkId))
                return marker;
        }
        return null;
    }

    /** The last sheet request that named its content (later requests only move the sheet). */
    private BottomSheetEvent lastSheet() {
        // Scans backward so the newest request with a placemark, amenities or a title wins; it
        // returns null if none has arrived.
        for (int i = sheets.size() - 1; i >= 0; i--) {
            BottomSheetEvent e = sheets.get(i);
            if (e.getPlacemarkKey() != null || e.getAmenities() != null || e.getTitle() != null)
                return e;
        }
        return null;
    }

    @Test
    public void mapsTabShowsTheDefaultMapsPlacemarksAndATappedMarkerOpensItsSheet() throws Exception {
        MainActivity activity = open();
        activity.bottomNavigation.setSelectedItemId(R.id.maps_item);
        MapView view = mapView(mapFragment(activity));
        // Level 1 is expected to carry eight placemarks once all pages are in.
        waitForPlacemarks(view, LEVEL1, 8);
        assertEquals(8, view.getPlacemarks().size());

        // the per-map counts search shows are cached: the men's and women's restrooms share their category's entry
        assertEquals(2, MeridianApplication.getCachedAppUserMap("map-hq-1").get("Restrooms").count);

        Marker cafe = markerOf(view, "map-hq-1_cafe");
        // Calls the click handler directly instead of simulating a touch on the marker.
        view.onMarkerClick(cafe);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EditorKey.forPlacemark("map-hq-1_cafe", LEVEL1), lastSheet().getPlacemarkKey());
    }

    @Test
    public void amenityWithOneHitOnTheMapSelectsIt() throws Exception {
        MainActivity activity = open();
        // The elevator has a single hit on level 1, so the link is expected to select it rather
        // than list it.
        LinkOpenEvent.newInstance(Link.newNearestAmenityType("Elevator", LEVEL1, Facility.Type.ELEVATOR, null)).post();
        MapView view = mapView(mapFragment(activity));
        waitFor("the elevator's sheet", () -> lastSheet() != null && lastSheet().getPlacemarkKey() != null);
        assertEquals(EditorKey.forPlacemark("map-hq-1_elev-1", LEVEL1), lastSheet().getPlacemarkKey());
        assertEquals(LEVEL1, view.getMapKey());
    }

    @Test
    public void amenityWithSeveralHitsHighlightsThemAndNoHitListsOtherMaps() throws Exception {
        MainActivity activity = open();
        // men's and women's restrooms are both on level 1
        LinkOpenEvent.newInstance(Link.newNearestAmenityType("Restrooms", LEVEL1, Facility.Type.RESTROOM, "grouped.restroom")).post();
        final MapView view = mapView(mapFragment(activity));
        Callable<Boolean> bothHighlighted = () -> {
            int highlighted = 0;
            for (Marker m : view.getAllMarkers())
                if (m.getAlpha() == 0f && view.getAssociatedPlacemark(m) != null && view.getAssociatedPlacemark(m).getType().startsWith("restroom"))
                    highlighted++;
            return highlighted == 2;
        };
        waitFor("the highlighted restrooms", bothHighlighted);
        // paused, the map drops the highlight; resumed, it highlights them again
        controller.pause();
        // Checked right after pause with no idling, so the highlight must already be dropped
        // synchronously.
        assertFalse(bothHighlighted.call());
        controller.resume();
        waitFor("the restrooms highlighted again", bothHighlighted);

        // first aid is only on level 2: the sheet lists it with its distance instead
        sheets.clear();
        LinkOpenEvent.newInstance(Link.newNearestAmenityType("First aid", LEVEL1, Facility.Type.FIRST_AID, null)).post();
        waitFor("the amenities sheet", () -> lastSheet() != null && lastSheet().getAmenities() != null && !lastSheet().getAmenities().isEmpty());
        assertEquals("First aid", lastSheet().getTitle());
        // The list's first entry is the level-2 aid station, the only first-aid hit.
        assertEquals("map-hq-2_aid", lastSheet().getAmenities().get(0).getId());
    }

    @Test
    public void directionsFromAPickedPlacemarkShowARouteAcrossLevels() throws Exception {
        MainActivity activity = open();
        // The destination is on level 2, while the route starts on level 1.
        LinkOpenEvent.newInstance(Link.newDirectionsLink("Operations Office", "map-hq-2_ops", LEVEL2)).post();
        MapFragment fragment = mapFragment(activity);
        MapView view = mapView(fragment);

        // no Bluetooth here: the start is picked in the search screen
        final Intent[] search = new Intent[1];
        // Assigns inside the lambda so the started intent is kept once startedActivity stops
        // returning null.
        waitFor("the start picker", () -> (search[0] = startedActivity(app, SearchActivity.class)) != null);
        ActivityController<SearchActivity> picker = Robolectric.buildActivity(SearchActivity.class, search[0]).setup();
        android.widget.ListView list = (android.widget.ListView) picker.get().findViewById(com.valrorio.meridian.R.id.mr_search_results);
        waitFor("the placemarks to pick from", () -> list.getAdapter().getCount() > 0);
        int lobby = -1;
        // The loop keeps the last row whose item equals "Main Lobby".
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("Main Lobby".equals(list.getAdapter().getItem(i)))
                lobby = i;
        shadowOf(list).performItemClick(lobby);
        // the picker's result, as the activity hands it to the fragment that asked (its request code)
        fragment.onActivityResult("meridian.source_request".hashCode() & 0xff,
                shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());

        waitFor("the route", () -> view.getRoute() != null);
        List<RouteStep> steps = view.getRoute().getSteps();
        assertEquals(LEVEL1, steps.get(0).getMapKey());
        assertEquals(LEVEL2, steps.get(steps.size() - 1).getMapKey());
        // The view stays on the route's first map until the user pages through the steps.
        assertEquals(LEVEL1, view.getMapKey());

        // paging to the last step follows it to level 2
        android.view.View next = view.findViewById(com.valrorio.meridian.R.id.mr_next_step);
        // Takes size minus one clicks to go from the first step to the last; for example, four
        // steps need three clicks.
        for (int i = 0; i < steps.size() - 1; i++)
            next.performClick();
        // getMapInfo() must also be non-null, so level 2 has finished loading and not just been
        // requested.
        waitFor("level 2", () -> LEVEL2.equals(view.getMapKey()) && view.getMapInfo() != null);
    }

    @Test
    public void directionsStartFromTheSimulatedLocation() throws Exception {
        Meridian.getShared().setForceSimulatedLocation(true);
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Bluetooth and location are both switched on so the fragment starts from the simulated
        // fix instead of asking for a start.
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);

        MainActivity activity = open();
        LinkOpenEvent.newInstance(Link.newDirectionsLink("Operations Office", "map-hq-2_ops", LEVEL2)).post();
        MapView view = mapView(mapFragment(activity));
        waitFor("the route", () -> view.getRoute() != null);
        // the simulated fix is the centre of the default map (level 1), where the route starts
        RouteStep first = view.getRoute().getSteps().get(0);
        assertEquals(LEVEL1, first.getMapKey());
        float[] start = first.getPathPoints();
        // The route's first point must lie within 50 units of (500, 300), measured by hypot.
        assertTrue(Math.hypot(start[0] - 500, start[1] - 300) < 50);
        Intent next = shadowOf(app).getNextStartedActivity();
        // A null next activity is accepted; any activity started must not be the search picker.
        assertTrue(next == null || !next.getComponent().getClassName().equals(SearchActivity.class.getName()));
    }
}
