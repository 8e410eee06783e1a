package com.valrorio.meridian.search;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.directions.DirectionsDestination;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class SearchActivityTest {

    private static final EditorKey APP = EditorKey.forApp("app-hq");
    private static final EditorKey DESTINATION = EditorKey.forPlacemark("map-hq-2_ops", EditorKey.forMap("map-hq-2", APP));

    @Rule
    public final SearchTestSupport.StandIn standIn = new SearchTestSupport.StandIn();

    private ActivityController<SearchActivity> open() throws Exception {
        // Passing DESTINATION in the singleton list keeps it out of the results, which is why the
        // count checked below is one short of the app's placemarks.
        Intent intent = SearchActivity.createIntent(RuntimeEnvironment.getApplication(), APP, Collections.singletonList(DESTINATION));
        intent.putExtra("meridian.PendingDestinationKey", DirectionsDestination.forPlacemarkKey(DESTINATION));
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.mr_search_results);
        // The results load in the background, so the loop alternates a 50 ms idle of the main
        // looper with a real 20 ms sleep. After 15 s it returns with whatever has loaded.
        long end = System.currentTimeMillis() + 15000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return controller;
    }

    @Test
    public void pickingAPlacemarkReturnsItWithThePendingDestination() throws Exception {
        SearchActivity activity = open().get();
        ListView list = (ListView) activity.findViewById(R.id.mr_search_results);
        // the destination itself is excluded from the 14 placemarks of the app
        assertEquals(13, list.getAdapter().getCount());
        // Only the id prefix of the picked placemark is checked below, so the test does not depend
        // on the order of the results.
        shadowOf(list).performItemClick(0);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(SearchActivity.getSearchResult(result).getPlacemark().getKey().getId().startsWith("map-hq-"));
        // Read back as the PlacemarkKey subtype that open() put in, so its placemark key can be
        // compared with DESTINATION.
        DirectionsDestination.PlacemarkKey destination = (DirectionsDestination.PlacemarkKey) result.getSerializableExtra("meridian.PendingDestinationKey");
        assertEquals(DESTINATION, destination.getPlacemarkKey());
    }

    @Test
    public void leavingWithoutAPickIsAbandoned() throws Exception {
        SearchActivity activity = open().get();
        activity.onBackPressed();
        assertEquals(SearchActivity.RESULT_ABANDONED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("meridian.PendingDestinationKey"));
    }
}
