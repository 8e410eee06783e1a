/*
 * Drives the campaign debug activity end to end in Robolectric. It opens the list for app "app-hq"
 * with notifications marked active and waits for campaign names to appear. It then clicks one
 * campaign to open its detail page, scrolls the detail rows to reach its beacon data, and finally
 * clicks the first row, expecting the reset success toast. The texts helper flattens a view tree
 * into the non-empty strings it shows, and every wait and assertion searches that list. setUp runs
 * before the activity is built, and tearDown stops campaign monitoring after each test.
 */
package com.valrorio.meridian.internal.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valrorio.appviewer.activities.SearchTestSupport.waitFor;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.R;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The campaign debug screens against the stand-in: the list, one campaign's details and its reset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CampaignDebugActivityTest {

    @Rule
    public final SearchTestSupport.StandIn standIn = new SearchTestSupport.StandIn();

    @Before
    public void setUp() {
        // Monitoring restarts after a reset and asks the app's campaign receiver, which reads the prefs.
        WhitelabelPrefsManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The reset at the end of the test can restart monitoring, so monitoring is stopped after
        // every test whatever the outcome.
        CampaignsService.stopMonitoring(RuntimeEnvironment.getApplication(), true);
    }

    /**
     * Collects, depth first and in child order, the text of every TextView with non-empty text
     * under view, including view itself. Empty labels are skipped, so positions in the result
     * count only labels that show something.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    @Test
    public void listsCampaignsShowsOneAndResetsIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CampaignDebugActivity.class)
                .putExtra(CampaignDebugActivity.EDITOR_KEY_EXTRA, EditorKey.forApp("app-hq"))
                .putExtra(CampaignDebugActivity.NOTIFICATIONS_ACTIVE_EXTRA, true);
        final CampaignDebugActivity activity = Robolectric.buildActivity(CampaignDebugActivity.class, intent).setup().get();
        final View content = activity.findViewById(R.id.container);
        waitFor(() -> texts(content).contains("Café Happy Hour"));
        assertTrue(texts(content).contains("Welcome"));

        final RecyclerView list = activity.findViewById(R.id.mr_dlf_sections);
        // The division by 2 relies on each list row showing exactly two texts, and on no other
        // texts coming before the list in content. For example, if "Café Happy Hour" is at index
        // 3, 3 / 2 gives child 1; with a different number of labels per row this picks the wrong
        // row.
        View cafe = list.getChildAt(texts(content).indexOf("Café Happy Hour") / 2);
        cafe.performClick();
        // Both the toolbar title and a text equal to the campaign id must appear, which shows that
        // the detail page, not the list, now fills the container.
        waitFor(() -> "Café Happy Hour".equals(String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()))
                && texts(activity.findViewById(R.id.container)).contains("cmp-cafe"));
        // The trigger beacon's rows (header, RSSI threshold, live RSSI) follow the info and broadcast rows.
        final RecyclerView rows = activity.findViewById(R.id.container).findViewById(R.id.mr_dlf_sections);
        // Only rows the RecyclerView has laid out are its children, so scrolling to position 13 is
        // what puts the beacon rows within reach of texts.
        rows.scrollToPosition(13);
        waitFor(() -> texts(rows).contains("-65"));
        // The message argument prints every visible row text if the expected row is missing.
        assertTrue(texts(rows).toString(), texts(rows).contains("00:11:22:33:44:66 ON ENTER"));

        rows.scrollToPosition(0);
        waitFor(() -> texts(rows).contains(activity.getString(R.string.mr_debug_mode_reset_campaign)));
        // After scrolling back, child 0 is the row carrying the reset label; clicking it starts
        // the reset, whose outcome is reported only by toast.
        rows.getChildAt(0).performClick();
        // Waits for any toast, not a specific one, so a failure toast ends the wait and then fails
        // the assert below instead of timing out.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.mr_debug_mode_reset_succeeded), ShadowToast.getTextOfLatestToast());
    }
}
