/*
 * Shows a PlacemarkSheetFragment for the café placemark through the SearchTestSupport rule and
 * checks the rows it builds and what each row opens. setUp waits until the event rows have
 * arrived, so every test sees the complete list. Row clicks are read back through support.opened,
 * where opened links are recorded, and calling goes through the activity's permission request
 * first.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.editor.EditorKey;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The placemark sheet against the stand-in server: the rows of a placemark with email, phone,
 * website, a page link, a web link and upcoming events, and what its rows open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlacemarkSheetFragmentTest {

    /**
     * The rule supplies show(), the host activity, and the opened list that each test reads.
     */
    @Rule
    public final SearchTestSupport support = new SearchTestSupport();
    private PlacemarkSheetFragment fragment;

    @Before
    public void setUp() throws Exception {
        // The placemark key takes the placemark, map and app ids.
        fragment = support.show(PlacemarkSheetFragment.newInstance("Café",
                EditorKey.forPlacemark("map-hq-1_cafe", "map-hq-1", SearchTestSupport.APP_ID)));
        // rows are complete once the upcoming events are in
        SearchTestSupport.waitFor(() -> rowTitles().contains("Coffee Tasting"));
    }

    private RecyclerView rows() {
        // The sheet's rows live in this RecyclerView; the helpers read only its laid-out children.
        return fragment.getView().findViewById(R.id.fps_links);
    }

    /**
     * getChildCount counts attached child views, so rows that were not laid out would be missing
     * from the titles.
     */
    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView rows = rows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.fps_section_name)).getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        RecyclerView rows = rows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Returns the first row with a matching title, so with two "Coffee Tasting" rows it is
            // the upper one.
            if (title.equals(((TextView) row.findViewById(R.id.fps_section_name)).getText().toString())) {
                return row;
            }
        }
        // Failing with the current titles shows which rows did exist.
        throw new AssertionError("no row " + title + " in " + rowTitles());
    }

    @Test
    public void showsThePlacemarkWithAllItsRowsInOrder() {
        assertEquals("Harbour Café", ((TextView) fragment.getView().findViewById(R.id.fps_title)).getText().toString());
        List<String> titles = rowTitles();
        // Order is checked as a whole; "Coffee Tasting" appears twice, once for each upcoming
        // event.
        assertEquals(titles.toString(), List.of("Send email", "Call", "Visit website", "Welcome", "Menu", "Coffee Tasting", "Coffee Tasting"), titles);
        assertEquals("cafe@example.com", ((TextView) row("Send email").findViewById(R.id.fps_section_details)).getText().toString());
        // only event rows offer adding to the calendar
        assertEquals(View.GONE, row("Menu").findViewById(R.id.fps_upload_icon).getVisibility());
        assertEquals(View.VISIBLE, row("Coffee Tasting").findViewById(R.id.fps_upload_icon).getVisibility());
    }

    @Test
    public void aPageLinkOpensThePageWithItsType() {
        row("Welcome").performClick();

        // The first link opened after the click is the one the row produced.
        Link link = support.opened.get(0).getLink();
        assertEquals(Link.Kind.PAGE, link.getKind());
        assertEquals("page-welcome", link.getId());
        assertEquals(Page.Type.DEFAULT, link.getPageType());
    }

    @Test
    public void aWebLinkOpensInTheBrowser() {
        row("Menu").performClick();

        Link link = support.opened.get(0).getLink();
        assertEquals(Page.Type.WEBPAGE, link.getPageType());
        assertEquals(Link.Mode.BROWSER, link.getMode());
    }

    @Test
    public void anEventRowOpensTheEvent() {
        row("Coffee Tasting").performClick();

        Link link = support.opened.get(0).getLink();
        assertEquals(Link.Kind.EVENT, link.getKind());
        assertTrue(link.getId().startsWith("ev-coffee"));
    }

    @Test
    public void callingAsksForThePermissionThenDials() {
        row("Call").performClick();

        ShadowActivity shadow = shadowOf(support.activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertNotNull(request);
        // Dialing waits for this request code before anything is started.
        assertEquals(202, request.requestCode);

        shadowOf(support.activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result array {0} equals PERMISSION_GRANTED, and the same code 202 is handed back so
        // the fragment goes on to dial.
        fragment.onRequestPermissionsResult(202, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+971 4 000 0002", call.getData().toString());
    }

    @Test
    public void directionsLeadToThePlacemark() {
        fragment.getView().findViewById(R.id.fps_directions_button).performClick();

        Link link = support.opened.get(0).getLink();
        assertEquals(Link.Kind.DIRECTIONS, link.getKind());
        // The directions link targets the sheet's own placemark id and map.
        assertEquals("map-hq-1_cafe", link.getId());
        assertEquals("map-hq-1", link.getMapKey().getId());
    }
}
