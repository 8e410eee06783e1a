/*
 * Drives the main activity's map screen against a local TagStreamServer fed from a temp copy of
 * the tags data. It checks that tag markers appear, move and disappear as the stream changes, and
 * that following one tag either switches to its map and selects it or ends in an error dialog.
 * setUp writes the data file and sets the system properties before any test calls open(), which
 * switches the tags tier on and then builds the activity. tearDown destroys the activity, stops
 * the server and clears the properties. BottomSheetEvents reaching on are kept in sheets, and the
 * helpers read markers from the MapView through copies of its marker list.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.tags.TagMarker;
import com.valrorio.stubs.TagStreamServer;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valrorio.appviewer.activities.SearchTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tags on the map screen against both stand-ins (content API and tags stream), opened the way the
 * app opens it: with the location's tags tier turned on by the test, the map's tags as markers that
 * move and go; and one tag followed by its MAC.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTagsTest extends SearchTestSupport.MainScreen {

    /**
     * Map keys are built under APP so that equals against view.getMapKey() matches the keys the
     * map screen reports.
     */
    private static final EditorKey APP = EditorKey.forApp("app-hq");
    private static final EditorKey LEVEL1 = EditorKey.forMap("map-hq-1", APP);
    private static final EditorKey LEVEL2 = EditorKey.forMap("map-hq-2", APP);
    /**
     * This tag's name is blanked in setUp, so its marker title falls back to the end of the MAC.
     */
    private static final String WHEELCHAIR = "AA:BB:CC:00:00:01";
    private static final String PUMP = "AA:BB:CC:00:00:02";

    /**
     * Set in setUp and stopped in tearDown, so each test gets a fresh server whose tags can be
     * moved or removed mid-test.
     */
    private TagStreamServer tags;
    /**
     * Every BottomSheetEvent delivered to on, in arrival order; only the follow test reads it.
     */
    private final List<BottomSheetEvent> sheets = new ArrayList<>();

    @Subscribe
    public void on(BottomSheetEvent event) {
        sheets.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // tags stand still unless the test moves them; Wheelchair 1 comes without a name
        File data = File.createTempFile("tags", ".json");
        data.deleteOnExit();
        // Replacing the quoted name with an empty string keeps the rest of the shared data file
        // intact, and the copy leaves the original untouched for other tests.
        Files.writeString(data.toPath(), Files.readString(Path.of("stubs/server/data/tags.json")).replace("\"Wheelchair 1\"", "\"\""));
        tags = TagStreamServer.start(0, data, 0);
        // System properties are process-wide, so tearDown clears both to keep them from leaking
        // into later test classes.
        System.setProperty("meridian.tagsBaseUri", tags.getBaseUri());
        System.setProperty("meridian.editorToken", "stub-editor-token");
    }

    @After
    public void tearDown() {
        // The controller is null when a test failed before open() built the activity; otherwise
        // the calls run pause, stop and destroy in lifecycle order.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        tags.stop();
        System.clearProperty("meridian.tagsBaseUri");
        System.clearProperty("meridian.editorToken");
    }

    /** Opens location app-hq's main screen; loading the location sets its tier, so the tags tier is turned on after. */
    private MainActivity open() throws Exception {
        Intent started = SearchTestSupport.openLocation(app, APP);
        // This is set after openLocation because loading the location replaces the tier; setting
        // it earlier would leave tags off.
        Sku.getShared().setComputedSku(new JSONObject().put("tags", true));
        controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        // Runs the main-thread work queued during setup before the test looks at fragments.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static MapView mapView(MainActivity activity) throws Exception {
        // A one-element array lets the lambda hand the found fragment back out, since captured
        // locals must be effectively final.
        final Fragment[] content = new Fragment[1];
        waitFor("the map screen", () -> {
            content[0] = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // The view must be non-null because the cast and findViewById below dereference it.
            return content[0] instanceof MapFragment && content[0].getView() != null;
        });
        return (MapView) content[0].getView().findViewById(R.id.fm_mapview);
    }

    private static TagMarker tagMarker(MapView view, String mac) {
        // Iterates a copy, so markers added or removed by stream updates during the loop don't
        // disturb it.
        for (Marker marker : new ArrayList<>(view.getAllMarkers())) {
            // canBeSelected skips the enlarged copy of a selected tag, so the normal marker is
            // returned. The result is null once the tag's marker is gone, which the removal wait
            // relies on.
            if (marker instanceof TagMarker && ((TagMarker) marker).getTagBeacon().getMac().equals(mac) && marker.canBeSelected())
                return (TagMarker) marker;
        }
        return null;
    }

    private static TreeSet<String> tagMacs(MapView view) {
        // A TreeSet drops the duplicate MAC of an enlarged copy and sorts, so equality with an
        // expected TreeSet ignores order.
        TreeSet<String> macs = new TreeSet<>();
        for (Marker marker : new ArrayList<>(view.getAllMarkers())) {
            if (marker instanceof TagMarker)
                macs.add(((TagMarker) marker).getTagBeacon().getMac());
        }
        return macs;
    }

    @Test
    public void mapShowsItsTagsWithoutControlTagsAndFollowsMovesAndDeletes() throws Exception {
        MainActivity activity = open();
        activity.bottomNavigation.setSelectedItemId(R.id.maps_item);
        MapView view = mapView(activity);
        // Both conditions are needed: markers from an earlier map could match the count before the
        // level-1 key is in place.
        waitFor("the tags of level 1", () -> LEVEL1.equals(view.getMapKey()) && tagMacs(view).size() == 2);
        // the control tag of level 1 (…:09) stays hidden, the tag on level 2 (…:03) is not on this map
        assertEquals(new TreeSet<>(List.of(WHEELCHAIR, PUMP)), tagMacs(view));
        // a tag's marker is titled by the tag's name, an unnamed one by the end of its MAC
        assertEquals("Infusion pump 7", tagMarker(view, PUMP).getCalloutTitle());
        // The unnamed wheelchair's MAC AA:BB:CC:00:00:01 gives its last four characters, "0:01",
        // as the title.
        assertEquals("0:01", tagMarker(view, WHEELCHAIR).getCalloutTitle());

        tags.moveTag(WHEELCHAIR, 420, 310);
        // The float positions are compared exactly, so the marker must land on the streamed
        // coordinates without interpolation left over.
        waitFor("the wheelchair's move", () -> tagMarker(view, WHEELCHAIR).getPosition()[0] == 420f
                && tagMarker(view, WHEELCHAIR).getPosition()[1] == 310f);

        tags.removeTag(PUMP);
        // tagMarker returning null means no selectable marker with that MAC remains.
        waitFor("the pump's removal", () -> tagMarker(view, PUMP) == null);
        assertEquals(new TreeSet<>(List.of(WHEELCHAIR)), tagMacs(view));
    }

    @Test
    public void followedTagSwitchesToItsMapAndIsSelected() throws Exception {
        MainActivity activity = open();
        // Wheelchair 2 is on level 2; the link names no map, so the default map (level 1) loads first
        LinkOpenEvent.newInstance(Link.newAssetBeacon("Wheelchair 2", "AA:BB:CC:00:00:03")).post();
        MapView view = mapView(activity);
        // Waits on the sheet for this MAC rather than on the map key, because the default map
        // loads first and the switch to level 2 comes later.
        waitFor("the tag's sheet", () -> sheets.stream().anyMatch(e -> "AA:BB:CC:00:00:03".equals(e.getTagMac())));
        assertEquals(LEVEL2, view.getMapKey());
        // the selected tag is drawn through its enlarged copy, which itself can't be selected
        boolean enlarged = false;
        // The flag is OR-ed over all markers, so one unselectable marker with the MAC is enough.
        for (Marker marker : new ArrayList<>(view.getAllMarkers()))
            enlarged |= marker instanceof TagMarker && !marker.canBeSelected()
                    && ((TagMarker) marker).getTagBeacon().getMac().equals("AA:BB:CC:00:00:03");
        assertTrue(enlarged);
    }

    @Test
    public void followedTagTheStreamDoesNotHaveEndsInTagNotFound() throws Exception {
        MainActivity activity = open();
        // This MAC is not in the stream data, so the tag can never be found.
        LinkOpenEvent.newInstance(Link.newAssetBeacon("Lost", "AA:BB:CC:00:00:42")).post();
        mapView(activity);
        // the error timer is a java.util.Timer: it runs on the wall clock
        long end = System.currentTimeMillis() + 40000;
        // Each round advances the looper by 500 ms of virtual time and sleeps 200 ms of real time
        // so the Timer thread can fire. The loop gives up after 40 s of wall time.
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(200);
        }
        // On timeout, the latest dialog is not an AlertDialog, so this cast fails the test.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tag_loading_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
