/*
 * Shows the tag sheet, label list and tagged-asset list fragments through the SearchTestSupport
 * rule, waits on the main looper for their server answers, and then checks the visible texts and
 * the LinkOpenEvents their clicks post. The plain Application class is used, so setup comes only
 * from the rule, and the expected names, ids and MACs are those in the stub data for the app it
 * loads.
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The tag sheet and the label/asset lists against the stand-in server, and where their rows lead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagScreensTest {

    /**
     * A new rule per test: before() runs ahead of each test and after() after it, so opened starts
     * empty every time.
     */
    @Rule
    public final SearchTestSupport support = new SearchTestSupport();

    @Test
    public void tagSheetShowsTheTagAndItsLabelOpensTheLabelList() throws Exception {
        final TagSheetFragment sheet = support.show(TagSheetFragment.newInstance("E:01", "AA:BB:CC:00:00:02",
                EditorKey.forApp(SearchTestSupport.APP_ID)));
        // The title comes from the server answer, so its text shows the sheet is loaded; the idle
        // after it lets the remaining posted work finish.
        SearchTestSupport.waitFor(() -> "Infusion pump 7".equals(((TextView) sheet.getView().findViewById(R.id.fts_title)).getText().toString()));
        SearchTestSupport.idle();

        List<String> texts = SearchTestSupport.texts(sheet.getView().findViewById(R.id.fts_data));
        assertTrue(texts.toString(), texts.containsAll(List.of("Labels", "Infusion pumps", "Wheelchairs", "Last heard", "External ID", "IP-007")));
        // The label chips follow the "Labels" heading directly.
        assertEquals(texts.indexOf("Labels") + 1, texts.indexOf("Infusion pumps"));
        // The value after "Last heard" is a relative time.
        assertTrue(texts.toString(), texts.get(texts.indexOf("Last heard") + 1).endsWith("ago"));

        RecyclerView chips = sheet.getView().findViewById(R.id.fts_section_label_list);
        // Child 1 is the second chip; the texts above put "Infusion pumps" first, so this one is
        // Wheelchairs.
        chips.getChildAt(1).performClick();
        // opened fills in click order, so index 0 is this click and index 1 is the directions
        // click below.
        Link label = support.opened.get(0).getLink();
        assertEquals(Link.Kind.BEACONTAG, label.getKind());
        assertEquals("label-wheelchairs", label.getId());
        assertEquals("Wheelchairs", label.getName());

        sheet.getView().findViewById(R.id.fts_directions_button).performClick();
        Link directions = support.opened.get(1).getLink();
        assertEquals(Link.Kind.DIRECTIONS, directions.getKind());
        assertEquals("AA:BB:CC:00:00:02", directions.getTagMac());
    }

    @Test
    public void labelListOpensTheAssetsOfALabel() throws Exception {
        final TagListFragment labels = support.show(new TagListFragment());
        RecyclerView list = labels.getView().findViewById(R.id.ftl_list);
        // Waits for both rows to be laid out, not just for the list to show.
        SearchTestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);

        assertEquals(List.of("Wheelchairs", "Infusion pumps"), SearchTestSupport.texts(list));
        list.getChildAt(0).performClick();
        Link label = support.opened.get(0).getLink();
        assertEquals(Link.Kind.BEACONTAG, label.getKind());
        assertEquals("label-wheelchairs", label.getId());
    }

    @Test
    public void assetListShowsTheTagsCarryingTheLabelWithoutControlTags() throws Exception {
        final TaggedAssetListFragment assets = support.show(TaggedAssetListFragment.newInstance("Wheelchairs", "label-wheelchairs"));
        RecyclerView list = assets.getView().findViewById(R.id.ftl_list);
        SearchTestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);

        assertEquals(List.of("Wheelchair 1", "Infusion pump 7", "Wheelchair 2"), SearchTestSupport.texts(list));
        // Row 2 is "Wheelchair 2".
        list.getChildAt(2).performClick();
        Link asset = support.opened.get(0).getLink();
        assertEquals(Link.Kind.ASSETBEACON, asset.getKind());
        assertEquals("AA:BB:CC:00:00:03", asset.getTagMac());
    }

    @Test
    public void assetListOfAnUnknownLabelShowsNoResults() throws Exception {
        final TaggedAssetListFragment assets = support.show(TaggedAssetListFragment.newInstance("Trolleys", "label-none"));
        TextView noResults = assets.getView().findViewById(R.id.ftl_no_results_text);
        // An unknown label id gives no rows, and the no-results text appears instead.
        SearchTestSupport.waitFor(() -> noResults.getVisibility() == View.VISIBLE);

        // The message is formatted with the label name passed to newInstance.
        assertEquals(assets.getString(R.string.search_locations_no_results_admin, "Trolleys"), noResults.getText().toString());
    }
}
