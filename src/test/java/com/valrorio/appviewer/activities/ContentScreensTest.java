/*
 * Tests each content fragment on its own, added to a plain AppCompatActivity, against the server's
 * app-hq record. setUp loads that record as the current app and registers the test on the
 * EventBus. LinkOpenEvents and ProgressEvents are both appended to posted in arrival order, and
 * tearDown unregisters the test. The screens fill from requests answered off the main thread, so
 * each test first waits on a condition: a row count, a text, or a hidden progress event. Only then
 * does it tap a row and read the last LinkOpenEvent from posted, or the next started activity.
 */
package com.valrorio.appviewer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.AppRunner;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppFeatured;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.ProgressEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.stubs.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The content screens against the stand-in server, hosted in a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
// a tall screen, so that every row of these short lists is laid out
@Config(qualifiers = "h1600dp")
public class ContentScreensTest {

    @Rule
    public final SearchTestSupport.StandIn standIn = new SearchTestSupport.StandIn();
    /**
     * One list for both event types, so a test can look for a hidden progress event and for the
     * latest link opened.
     */
    private final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void on(LinkOpenEvent event) {
        posted.add(event);
    }

    @Subscribe
    public void on(ProgressEvent event) {
        posted.add(event);
    }

    @Before
    public void setUp() throws Exception {
        MeridianApplication.setCurrentApp(SearchTestSupport.loadApp(standIn.server, "app-hq"));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds and fully sets up a blank activity, then adds the fragment to its content view with
     * commitNow, so the fragment's view exists when host returns.
     */
    private AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** Runs only what is due on the main looper (no clock moves) until the condition holds, for at most 15 s. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Every wait shares the 15000 ms limit, so a screen that never fills fails with its what
        // text instead of hanging.
        SearchTestSupport.waitFor(what, 15000, Duration.ZERO, 50, condition);
    }

    /**
     * True once any ProgressEvent with isVisible false has been posted; that counts as the end of
     * the screen's request, whatever order the events came in.
     */
    private boolean progressHidden() {
        for (Object o : posted) {
            if (o instanceof ProgressEvent && !((ProgressEvent) o).isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the adapter's items, including rows not laid out; it gives 0 while no adapter is set,
     * so waits can poll before the data arrives.
     */
    private static int count(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void defaultPageShowsDirectionsContactAndOtherLinks() throws Exception {
        final AppCompatActivity activity = host(PageDefaultFragment.newInstance("page-welcome"));
        // two placemarks resolved into map links, phone, email, and the three other links
        waitFor("the page's rows", () -> count(activity, R.id.fpd_links) == 7);
        // The item count alone is not enough: texts come from laid-out rows, so this waits until
        // the directions row is drawn.
        waitFor("the rows' texts", () -> AppRunner.texts(activity).contains(activity.getString(R.string.fplk_get_directions)));
        List<String> texts = AppRunner.texts(activity);
        assertTrue(texts.toString(), texts.contains("Harbour Café"));
        assertTrue(texts.toString(), texts.contains("+971 4 000 0000"));
        // page links were resolved to the pages' names
        assertTrue(texts.toString(), texts.contains("Services"));
    }

    @Test
    public void unknownPageShowsNoRows() throws Exception {
        final AppCompatActivity activity = host(PageDefaultFragment.newInstance("page-nowhere"));
        // An unknown page gives no rows to wait for, so the test waits for the request's end
        // instead.
        waitFor("the request's end", this::progressHidden);
        // 0 both when the adapter stays unset and when it is empty.
        assertEquals(0, count(activity, R.id.fpd_links));
    }

    @Test
    public void listPageShowsSectionHeadersAndItems() throws Exception {
        final AppCompatActivity activity = host(PageListFragment.newInstance("page-services"));
        // two sections: a header each, three items each
        waitFor("the sections", () -> count(activity, R.id.fpl_sections) == 8);
        waitFor("the rows' texts", () -> AppRunner.texts(activity).contains("On site"));
        assertTrue(AppRunner.texts(activity).contains("More"));
        RecyclerView list = activity.findViewById(R.id.fpl_sections);
        // Position 0 is the first section's header, so position 1 is its first item;
        // findViewByPosition gives null if that row isn't laid out.
        View firstItem = list.getLayoutManager().findViewByPosition(1);
        assertNotNull(firstItem);
        firstItem.performClick();
        // Runs what the tap queued on the main looper, so its LinkOpenEvent reaches posted before
        // posted is read.
        shadowOf(Looper.getMainLooper()).idle();
        LinkOpenEvent opened = null;
        // Keeps the last LinkOpenEvent in posted, which is the one the tap just posted.
        for (Object o : posted) {
            if (o instanceof LinkOpenEvent) opened = (LinkOpenEvent) o;
        }
        assertNotNull("tapping an item opens its link", opened);
        assertEquals(Link.Kind.PLACEMARK, opened.getLink().getKind());
    }

    @Test
    public void eventListGroupsUpcomingEventsByDayAndOpensTheEvent() throws Exception {
        final AppCompatActivity activity = host(EventListFragment.newInstance("page-events"));
        waitFor("the events", () -> count(activity, R.id.fel_list) > 0);
        waitFor("the rows' texts", () -> AppRunner.texts(activity).contains("Coffee Tasting"));
        List<String> texts = AppRunner.texts(activity);
        // An all-day event shows the all-day label in place of a time.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.event_allday)));
        // the past event is not listed
        assertFalse(texts.toString(), texts.contains("Quarterly Review"));

        RecyclerView list = activity.findViewById(R.id.fel_list);
        View row = null;
        // Takes the first laid-out row whose name view reads Coffee Tasting; rows without a name
        // view are passed over by the null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.fel_event_name);
            if (row == null && name != null && "Coffee Tasting".contentEquals(name.getText())) row = list.getChildAt(i);
        }
        assertNotNull(row);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinkOpenEvent opened = null;
        for (Object o : posted) {
            if (o instanceof LinkOpenEvent) opened = (LinkOpenEvent) o;
        }
        assertNotNull(opened);
        assertEquals(Link.Kind.EVENT, opened.getLink().getKind());
        assertEquals("ev-coffee", opened.getLink().getId());
    }

    @Test
    public void eventScreenShowsDateTimeAndWebsiteRow() throws Exception {
        final AppCompatActivity activity = host(EventFragment.newInstance("ev-coffee", "Coffee Tasting"));
        // The time text contains " - " only once a start and an end are shown, as in 03:00PM -
        // 04:00PM.
        waitFor("the event", () -> {
            TextView time = activity.findViewById(R.id.fe_event_time);
            return time.getText().toString().contains(" - ");
        });
        waitFor("the links", () -> AppRunner.texts(activity).contains(activity.getString(R.string.fe_visit_website)));
        // the map row names the venue's placemark
        assertTrue(AppRunner.texts(activity).toString(), count(activity, R.id.fe_links) >= 2);
    }

    @Test
    public void eventScreenShowsTheEventWhenTheVenueListFails() throws Exception {
        final JSONObject event = standIn.server.data().event("app-hq", "ev-coffee");
        // Replaces the events route for this test. The request ending in /ev-coffee gets the
        // stored event, and every other events request gets a 500, so only the venue list fails.
        standIn.server.route("/api/locations/app-hq/events", ex -> {
            if (ex.getRequestURI().getPath().endsWith("/ev-coffee")) StubServer.send(ex, 200, event);
            else StubServer.error(ex, 500, "Server error");
        });
        final AppCompatActivity activity = host(EventFragment.newInstance("ev-coffee", "Coffee Tasting"));
        // The progress is hidden even though one request failed, and the event's time must still
        // show afterwards.
        waitFor("the request's end", this::progressHidden);
        waitFor("the event", () -> ((TextView) activity.findViewById(R.id.fe_event_time)).getText().toString().contains(" - "));
    }

    @Test
    public void unknownEventLeavesTheScreenEmpty() throws Exception {
        final AppCompatActivity activity = host(EventFragment.newInstance("ev-nowhere"));
        waitFor("the request's end", this::progressHidden);
        // With no event found, the time view keeps an empty text.
        assertEquals("", ((TextView) activity.findViewById(R.id.fe_event_time)).getText().toString());
    }

    @Test
    public void featuredHomeListsTheAppsLinksAndOpensThem() throws Exception {
        final AppCompatActivity activity = host(new FeaturedFragment());
        // The app-hq record has five featured links.
        waitFor("the featured links", () -> count(activity, R.id.fm_links) == 5);
        waitFor("the link titles", () -> AppRunner.texts(activity).contains("What's On"));
        RecyclerView list = activity.findViewById(R.id.fm_links);
        View welcome = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches a row by its title view; rows without one are passed over.
            TextView title = list.getChildAt(i).findViewById(R.id.am_li_link_title);
            if (title != null && "Welcome".contentEquals(title.getText())) welcome = list.getChildAt(i);
        }
        assertNotNull(welcome);
        welcome.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinkOpenEvent opened = null;
        for (Object o : posted) {
            if (o instanceof LinkOpenEvent) opened = (LinkOpenEvent) o;
        }
        assertNotNull(opened);
        assertEquals(Link.Kind.PAGE, opened.getLink().getKind());
        assertEquals("page-welcome", opened.getLink().getId());
    }

    @Test
    @Config(qualifiers = "+xxhdpi")
    public void featuredButtonsBackdropTakesTheScreensHeight() throws Exception {
        // Changes the style on the current app before the fragment is created, so the fragment
        // lays out in the buttons style.
        MeridianApplication.getCurrentApp().getFeatured().setStyle(AppFeatured.Style.BUTTONS);
        final AppCompatActivity activity = host(new FeaturedFragment());
        // The display size at xxhdpi, in pixels; the backdrop's layout height must equal its
        // height.
        android.graphics.Point size = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        assertEquals(size.y, activity.findViewById(R.id.fm_backdrop_image).getLayoutParams().height);
    }

    @Test
    public void featuredImageGridShowsTilesAndOpensThem() throws Exception {
        // app-campus replaces the record setUp loaded, and its featured links are two tiles.
        MeridianApplication.setCurrentApp(SearchTestSupport.loadApp(standIn.server, "app-campus"));
        final AppCompatActivity activity = host(new FeaturedFragment());
        waitFor("the tiles", () -> count(activity, R.id.fm_links) == 2);
        waitFor("the tiles' titles", () -> AppRunner.texts(activity).contains("Campus News"));
        RecyclerView list = activity.findViewById(R.id.fm_links);
        // The tap goes to the card inside the first row, not to the row itself.
        list.getChildAt(0).findViewById(R.id.am_li_links_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinkOpenEvent opened = null;
        for (Object o : posted) {
            if (o instanceof LinkOpenEvent) opened = (LinkOpenEvent) o;
        }
        assertNotNull(opened);
        assertEquals("page-c-home", opened.getLink().getId());
    }

    @Test
    public void slideshowGridOpensTheFullScreenSlideshowAtTheTappedSlide() throws Exception {
        final AppCompatActivity activity = host(SlideshowFragment.newInstance("page-slides"));
        // First two slides in the adapter, then two laid-out cells, before a cell can be tapped.
        waitFor("the slides", () -> count(activity, R.id.fs_list) == 2);
        waitFor("the grid's cells", () -> ((RecyclerView) activity.findViewById(R.id.fs_list)).getChildCount() == 2);
        ((RecyclerView) activity.findViewById(R.id.fs_list)).getChildAt(1).performClick();
        // The activity starts the slideshow, so the intent is read from the activity's shadow.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SlideshowActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("page-slides", started.getStringExtra("PAGE_ID"));
        // The tapped index, 1, travels as CURRENT_IMAGE; the default -1 would mean the extra was
        // absent.
        assertEquals(1, started.getIntExtra("CURRENT_IMAGE", -1));
    }

    @Test
    public void slideshowTabsShownTogetherEachKeepTheirOwnPage() throws Exception {
        // Two slideshow fragments in tab mode, the true argument, share one activity, and each
        // must load its own page.
        final SlideshowFragment slides = SlideshowFragment.newInstance("page-slides", true);
        final SlideshowFragment welcome = SlideshowFragment.newInstance("page-welcome", true);
        host(slides).getSupportFragmentManager().beginTransaction().add(android.R.id.content, welcome).commitNow();
        // page and adapter are read straight from the fragments, which this test in the same
        // package can do.
        waitFor("each its own page", () -> slides.page != null && welcome.page != null && !slides.page.getId().equals(welcome.page.getId()));
        assertEquals("page-slides", slides.page.getId());
        assertEquals(2, slides.adapter.getItemCount());
    }

    @Test
    public void slideshowShowsCountOfSlides() throws Exception {
        // CURRENT_IMAGE 1 selects the second of two slides, which the title formats with 2 and 2.
        Intent intent = new Intent().putExtra("PAGE_ID", "page-slides").putExtra("CURRENT_IMAGE", 1);
        ActivityController<SlideshowActivity> controller = Robolectric.buildActivity(SlideshowActivity.class, intent).setup();
        final SlideshowActivity activity = controller.get();
        waitFor("the slides", () -> activity.getString(R.string.slideshow_showing, 2, 2).contentEquals(activity.getTitle()));
    }

    @Test
    public void slideshowWithoutPageIdShowsItsErrorAndEnds() throws Exception {
        // An intent without PAGE_ID.
        ActivityController<SlideshowActivity> controller = Robolectric.buildActivity(SlideshowActivity.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Pressing the dialog's positive button ends the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // only the one dialog: no request was sent for a missing id
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }
}
