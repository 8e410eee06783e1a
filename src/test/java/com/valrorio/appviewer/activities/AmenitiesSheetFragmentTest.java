/*
 * Shows the amenities sheet and the placeholder sheet through SearchTestSupport and checks what
 * they display. restrooms builds two placemark links from the server's data for the same app. The
 * boolean passed to newInstance picks between two forms of the sheet. With false, the no-results
 * line is shown and names the given floor. With true, that line is hidden, and tapping a row posts
 * the placemark's link, which support.opened records.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The amenities sheet: its title, the "none on this floor" line and the rows, which open their
 * placemark.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AmenitiesSheetFragmentTest {

    @Rule
    public final SearchTestSupport support = new SearchTestSupport();

    /**
     * Two restroom placemarks from the server's data, turned into links with 12 and 30 as
     * fromPlacemark's second argument; their order here fixes their row positions.
     */
    private ArrayList<Link> restrooms() throws Exception {
        EditorKey app = EditorKey.forApp(SearchTestSupport.APP_ID);
        ArrayList<Link> links = new ArrayList<>();
        links.add(Link.fromPlacemark(Placemark.fromJSONObjectAndAppKey(support.server.data().placemark(SearchTestSupport.APP_ID, "map-hq-1_wc-m"), app), 12));
        links.add(Link.fromPlacemark(Placemark.fromJSONObjectAndAppKey(support.server.data().placemark(SearchTestSupport.APP_ID, "map-hq-1_wc-w"), app), 30));
        return links;
    }

    @Test
    public void listsTheAmenitiesOfAnotherFloor() throws Exception {
        // With false, the no-results line shows and names the floor passed in, Level 2 here.
        AmenitiesSheetFragment sheet = support.show(AmenitiesSheetFragment.newInstance("Restrooms", restrooms(), false, "Level 2"));

        assertEquals("Restrooms", ((TextView) sheet.getView().findViewById(R.id.fas_title_text)).getText().toString());
        TextView noResults = sheet.getView().findViewById(R.id.fas_no_results_text);
        assertEquals(View.VISIBLE, noResults.getVisibility());
        assertEquals(sheet.getString(R.string.amenities_no_results_on_floor, "Level 2"), noResults.getText().toString());
        List<String> texts = SearchTestSupport.texts(sheet.getView().findViewById(R.id.fas_list));
        // Both rows are listed even while the no-results line is visible.
        assertTrue(texts.toString(), texts.contains("Restroom (Men)") && texts.contains("Restroom (Women)"));
    }

    @Test
    public void placeholderSheetShowsItsTitle() {
        PlaceholderSheetFragment sheet = support.show(PlaceholderSheetFragment.newInstance("You are here", "Level 1"));

        assertEquals("You are here", ((TextView) sheet.getView().findViewById(R.id.fph_title)).getText().toString());
    }

    @Test
    public void onTheMapItHidesTheNoResultsLineAndRowsOpenThePlacemark() throws Exception {
        AmenitiesSheetFragment sheet = support.show(AmenitiesSheetFragment.newInstance("Restrooms", restrooms(), true, "Level 1"));

        assertEquals(View.GONE, sheet.getView().findViewById(R.id.fas_no_results_text).getVisibility());
        RecyclerView list = sheet.getView().findViewById(R.id.fas_list);
        // Row 1 is the second link restrooms built, the women's restroom.
        list.getChildAt(1).performClick();
        // support.opened keeps posted open events in order, so the tap's event is the first one
        // recorded.
        assertEquals("Restroom (Women)", support.opened.get(0).getLink().getName());
        assertEquals(Link.Kind.PLACEMARK, support.opened.get(0).getLink().getKind());
    }
}
