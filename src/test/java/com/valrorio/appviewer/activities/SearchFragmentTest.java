/*
 * Shows a SearchFragment through the SearchTestSupport rule and checks what the list shows for
 * empty, matching and unmatched queries. It also covers opening a result, unlocking debug mode and
 * facility parsing in a Turkish locale. search posts a query event, waits for the progress
 * indicator to go, idles, and returns every text in the view. The last test calls the result
 * callbacks directly to cover site results that arrive before the location's maps are added.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.SearchQueryEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Sku;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The search screen against the stand-in server: facilities and recents for an empty query, site
 * search and nearby search results, no results, opening a result and the debug unlock; facility
 * types and icons in a Turkish locale, and site results that arrive before the maps are added.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchFragmentTest {

    @Rule
    public final SearchTestSupport support = new SearchTestSupport();
    private SearchFragment fragment;

    private RecyclerView list() {
        return fragment.getView().findViewById(R.id.fs_list);
    }

    private TextView noResults() {
        return fragment.getView().findViewById(R.id.fs_no_results_text);
    }

    /**
     * The fragment's whole view is read, not just the list, so the no-results text is included
     * too.
     */
    private List<String> search(final String query) throws Exception {
        SearchQueryEvent.fromQueryText(query).post();
        // Results are in once the progress view is no longer visible.
        SearchTestSupport.waitFor(() -> fragment.getView().findViewById(R.id.fs_progress).getVisibility() != View.VISIBLE);
        SearchTestSupport.idle();
        return SearchTestSupport.texts(fragment.getView());
    }

    @Test
    public void emptyQueryShowsFacilityRowsAndRecents() throws Exception {
        // The recent is stored before the fragment is shown, so the first bind already includes
        // it.
        WhitelabelPrefsManager.getSharedInstance().addSearchRecent(Link.newEvent("ev-brief", "Morning Briefing"));
        // the location's tier doesn't include tags: this test turns them on itself
        Sku.getShared().setComputedSku(new JSONObject().put("tags", true));
        fragment = support.show(new SearchFragment());

        List<String> texts = SearchTestSupport.texts(list());
        // tags + information, cafe, restrooms (merged), elevator, stairs, first aid: two rows
        assertTrue(texts.toString(), texts.contains("Tags"));
        assertTrue(texts.toString(), texts.contains("Information"));
        // Exactly one "Restrooms" cell, because men's and women's restrooms merge into one
        // facility.
        assertEquals(texts.toString(), 1, count(texts, "Restrooms"));
        assertTrue(texts.toString(), texts.contains("Recent"));
        assertTrue(texts.toString(), texts.contains("Morning Briefing"));
        // two facility rows, the "Recent" title and the recents
        int recents = WhitelabelPrefsManager.getSharedInstance().getSearchRecents().size();
        // Two facility rows plus one "Recent" title plus one item per stored recent; for example,
        // one recent gives four items.
        assertEquals(2 + 1 + recents, list().getAdapter().getItemCount());

        // the second row's holder (its last cell hidden) rebound to the full first row shows all four
        RecyclerView.Adapter adapter = list().getAdapter();
        // Binding position 1 and then position 0 on the same holder mimics a recycled view reused
        // for the full row.
        RecyclerView.ViewHolder recycled = adapter.createViewHolder(list(), 2);
        adapter.bindViewHolder(recycled, 1);
        adapter.bindViewHolder(recycled, 0);
        assertEquals(SearchTestSupport.texts(list().getChildAt(0)), SearchTestSupport.texts(recycled.itemView));
    }

    @Test
    public void siteSearchShowsResultsOfEachKind() throws Exception {
        fragment = support.show(new SearchFragment());

        // Searching "wheelchair" is expected to return two tags and a "Wheelchairs" entry.
        List<String> texts = search("wheelchair");
        assertTrue(texts.toString(), texts.contains("Wheelchair 1"));
        assertTrue(texts.toString(), texts.contains("Wheelchair 2"));
        assertTrue(texts.toString(), texts.contains("Wheelchairs"));

        texts = search("coffee");
        assertTrue(texts.toString(), texts.contains("Harbour Café"));
        assertTrue(texts.toString(), texts.contains("Coffee Tasting"));
        // placemark rows carry their map name
        assertTrue(texts.toString(), texts.contains("Headquarters Tower - Level 1"));
    }

    @Test
    public void queryWithoutResultsShowsTheNoResultsText() throws Exception {
        fragment = support.show(new SearchFragment());

        search("zzzz");
        assertEquals(View.VISIBLE, noResults().getVisibility());
        // The message is formatted with the query, so it reads back the searched text.
        assertEquals(fragment.getString(R.string.search_locations_no_results_admin, "zzzz"), noResults().getText().toString());
        assertEquals(View.GONE, list().getVisibility());

        // an empty query goes back to facilities and recents
        search("");
        assertEquals(View.GONE, noResults().getVisibility());
        assertEquals(View.VISIBLE, list().getVisibility());
    }

    @Test
    public void nearbySearchOrdersPlacemarksByDistance() throws Exception {
        // With the simulated location forced, results can be ordered by distance.
        Meridian.getShared().setForceSimulatedLocation(true);
        fragment = support.show(new SearchFragment());
        // the simulated fix (centre of the default map) arrives through a maps request
        Thread.sleep(500);
        SearchTestSupport.idle();

        List<String> texts = search("restroom");
        int men = texts.indexOf("Restroom (Men)");
        int accessible = texts.indexOf("Accessible Restroom");
        // Both rows must be present, with the men's restroom listed above the accessible one.
        assertTrue(texts.toString(), men >= 0 && accessible > men);
        // distances are shown with the rows
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+ (m|ft)")));
    }

    @Test
    public void tappingAResultSavesItToRecentsAndOpensIt() throws Exception {
        fragment = support.show(new SearchFragment());
        search("wheelchair");

        View row = list().getChildAt(0);
        row.performClick();

        assertEquals(1, support.opened.size());
        Link link = support.opened.get(0).getLink();
        assertEquals("Wheelchair 1", link.getName());
        assertEquals(Link.Kind.ASSETBEACON, link.getKind());
        // The opened event carries the tapped row view itself.
        assertEquals(row, support.opened.get(0).getView());
        ArrayList<Link> recents = WhitelabelPrefsManager.getSharedInstance().getSearchRecents();
        // The tapped result becomes the newest recent, at index 0.
        assertEquals("Wheelchair 1", recents.get(0).getName());
    }

    @Test
    public void fiveTapsOnTheNoResultsTextUnlockDebugMode() throws Exception {
        fragment = support.show(new SearchFragment());
        search("zzzz");
        // Four taps leave debug mode locked; the fifth unlocks it and starts SettingsActivity.
        for (int i = 0; i < 4; i++) {
            noResults().performClick();
        }
        assertFalse(WhitelabelPrefsManager.getSharedInstance().isDebugModeUnlocked());

        noResults().performClick();

        assertTrue(WhitelabelPrefsManager.getSharedInstance().isDebugModeUnlocked());
        Intent started = shadowOf(support.activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void facilityTypesAndIconsReadTheSameInATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            WhitelabelPlacemark info = WhitelabelPlacemark.parsePlacemark(
                    support.server.data().placemark(SearchTestSupport.APP_ID, "map-hq-1_info"), EditorKey.forApp(SearchTestSupport.APP_ID));
            // The placemark must still parse to INFORMATION under the Turkish default locale.
            assertEquals(Facility.Type.INFORMATION, info.getFacilityType());
            fragment = support.show(new SearchFragment());
            List<String> texts = SearchTestSupport.texts(list());
            // the glyphs of Information and First aid
            assertTrue(texts.toString(), texts.contains("I") && texts.contains("FA"));
        } finally {
            // Restored in finally so a failure does not leave the Turkish locale for later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void siteResultsThatArriveBeforeTheMapsAreAddedAreListed() throws Exception {
        fragment = support.show(new SearchFragment());
        // Builds the result the way the app does, from the placemark's JSON under the app key.
        Link reception = Link.fromPlacemark(Placemark.fromJSONObjectAndAppKey(
                support.server.data().placemark(SearchTestSupport.APP_ID, "map-hq-1_info"), EditorKey.forApp(SearchTestSupport.APP_ID)), 0);
        // the location is open, its maps not yet added
        MeridianApplication.setCurrentApp(App.parse(support.server.data().appJson(support.server.data().location(SearchTestSupport.APP_ID))));
        List<Link> results = new ArrayList<>();
        // Calls the callback chain directly, without a request, so the single result reaches the
        // list while the maps are still missing.
        new RequestResultCallback(new LocalSearchCallback(fragment, results)).onResponse(Collections.singletonList(reception));
        assertEquals(Collections.singletonList(reception), results);
    }

    /**
     * Counts exact matches of text, so a repeated label can be detected.
     */
    private static int count(List<String> texts, String text) {
        int n = 0;
        for (String t : texts) {
            if (t.equals(text)) {
                n++;
            }
        }
        return n;
    }
}
