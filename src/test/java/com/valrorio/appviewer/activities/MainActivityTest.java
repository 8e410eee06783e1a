/*
 * Drives the main screen end to end under Robolectric. Each test opens a location through the
 * deep-link event and waits until the application asks for MainActivity. It then builds that
 * activity from the captured intent and feeds it links, deep links, search input, drawer clicks
 * and bottom-sheet events. Results are read from the fragment in the content container, the
 * checked bottom-navigation item, started intents and dialogs, with queued main-looper work
 * drained first because transactions and posted events land asynchronously. Most tests must call
 * open first, since it fills the inherited controller that later steps use.
 */
package com.valrorio.appviewer.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.SearchQueryEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.ThreeStageCompressingBottomSheetBehavior;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.views.RippleView;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen against the stand-in server: the location is opened the way the app opens it
 * (DeepLinkEventTracker → MeridianApplication → MainActivity), then tabs, links, deep links, search,
 * the drawer and the bottom sheet are driven through MainActivity's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends SearchTestSupport.MainScreen {

    /**
     * Collects every SearchQueryEvent delivered to on, in arrival order; tests clear it after
     * opening the screen so queries posted during startup do not count.
     */
    private final List<SearchQueryEvent> queries = new ArrayList<>();

    /**
     * Event-bus handler; the typing tests rely on each posted query appending exactly one entry
     * here.
     */
    @Subscribe
    public void on(SearchQueryEvent event) {
        queries.add(event);
    }

    /** This screen's waits run only what is due (no clock moves), for at most 15 s. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Passes 15000 ms as the limit and a zero Duration, so no looper time is advanced between
        // polls; the condition is polled until it is true or the limit runs out.
        SearchTestSupport.waitFor(what, 15000, Duration.ZERO, 30, condition);
    }

    /**
     * Returns the MainActivity intent the application has started, or null while there is none
     * yet, which makes it usable as a poll condition.
     */
    private Intent startedMainActivity() {
        return SearchTestSupport.startedActivity(app, MainActivity.class);
    }

    /** Opens location app-hq as the app does and starts the main screen it asks for, with the given data. */
    private MainActivity open(Uri data) throws Exception {
        // Posting the tracker event is how the app begins loading a location; the main-screen
        // intent only appears once that load finishes, hence the wait below.
        DeepLinkEventTracker.newInstance(EditorKey.forApp("app-hq")).post();
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        waitFor("the main screen to be asked for", () -> (started[0] = startedMainActivity()) != null);
        // Confirms the load completed before the activity is built, so the screen starts with a
        // current app.
        assertTrue(MeridianApplication.isAppLoaded());
        // Data is set on the captured intent before building, so MainActivity receives it as its
        // launch data rather than through a later intent.
        if (data != null) {
            started[0].setData(data);
        }
        // setup() takes the activity through create, start, resume and visible; the controller is
        // kept so tests can later deliver new intents or destroy the screen.
        controller = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        // Drains posted main-thread work, such as the first fragment transaction, before the
        // activity is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Fragment content(MainActivity activity) {
        // Idling first commits any pending fragment transaction, so the fragment found reflects
        // the last posted event rather than the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Reads the checked state straight from the bottom-navigation menu; an itemId missing from the
     * menu would throw NullPointerException.
     */
    private static boolean checked(MainActivity activity, int itemId) {
        return activity.bottomNavigation.getMenu().findItem(itemId).isChecked();
    }

    @Test
    public void appWithoutComputedSkuIsDisabled() throws Exception {
        // Loads the location and returns its start intent without building the activity, leaving
        // room to change the tier first.
        Intent started = SearchTestSupport.openLocation(app, EditorKey.forApp("app-hq"));
        // loading the location set the tier from its computed_sku: from here the app has none
        Sku.getShared().setComputedSku(null);
        controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        // the dialog shows 200 ms after the screen is created, and no content does
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The cast assumes the latest dialog is the appcompat AlertDialog; any other dialog type
        // would fail here with ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.sku_app_disabled_title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // endsWith rather than equals, because the message may carry text before the standard
        // disabled message.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith(app.getString(R.string.sku_app_disabled_message)));
        // No fragment is in the container at all, so nothing of the location is reachable behind
        // the dialog.
        assertNull(content(controller.get()));
    }

    @Test
    public void bottomNavigationSwitchesTheContent() throws Exception {
        MainActivity activity = open(null);
        // Without data, the screen starts on the home tab's featured content.
        assertTrue(content(activity) instanceof FeaturedFragment);

        // setSelectedItemId runs the same listener a tap does, so the switch goes through
        // MainActivity's own navigation code.
        activity.bottomNavigation.setSelectedItemId(R.id.maps_item);
        assertTrue(content(activity) instanceof MapFragment);
        // after home's translucent toolbar, the map's solid white one tints its icons in the primary colour, not white
        assertEquals(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue(),
                ImageViewCompat.getImageTintList((ImageView) activity.searchView.findViewById(androidx.appcompat.R.id.search_close_btn)).getDefaultColor());
        activity.bottomNavigation.setSelectedItemId(R.id.account_item);
        // no session: the account screen (login) is shown
        assertTrue(content(activity) instanceof AccountFragment);
        activity.bottomNavigation.setSelectedItemId(R.id.home_item);
        assertTrue(content(activity) instanceof FeaturedFragment);
    }

    @Test
    public void linksOpenTheScreenOfTheirKind() throws Exception {
        final MainActivity activity = open(null);

        // Links travel over the event bus, the same path views use; content() idles afterwards so
        // the resulting transaction is visible.
        LinkOpenEvent.newInstance(Link.newEvent("ev-coffee", "")).post();
        assertTrue(content(activity) instanceof EventFragment);

        LinkOpenEvent.newInstance(Link.newMap(null)).post();
        assertTrue(content(activity) instanceof MapFragment);
        // A map link also moves the bottom-navigation check to the maps tab, keeping tab and
        // content in step.
        assertTrue(checked(activity, R.id.maps_item));

        LinkOpenEvent.newInstance(Link.newAccount()).post();
        assertTrue(content(activity) instanceof AccountFragment);
        assertTrue(checked(activity, R.id.account_item));

        // A page link without its type is looked up on the server first, then opened by its type
        LinkOpenEvent.newInstance(Link.newPage("page-services", null, "Services")).post();
        // These page links need a server lookup, so the test polls instead of asserting after a
        // single idle.
        waitFor("the list page", () -> content(activity) instanceof PageListFragment);
        LinkOpenEvent.newInstance(Link.newPage("page-events", null, "What's On")).post();
        waitFor("the event list page", () -> content(activity) instanceof EventListFragment);

        // A home link restores both the featured content and the home tab check after the detour
        // through other screens.
        LinkOpenEvent.newInstance(Link.newHome()).post();
        assertTrue(content(activity) instanceof FeaturedFragment);
        assertTrue(checked(activity, R.id.home_item));
    }

    @Test
    public void otherLinkKindsOpenTheirScreens() throws Exception {
        MainActivity activity = open(null);

        // Search links open the search screen in the content container rather than a separate
        // activity.
        LinkOpenEvent.newInstance(Link.newSearch()).post();
        assertTrue(content(activity) instanceof SearchFragment);
        LinkOpenEvent.newInstance(Link.newProfile(null)).post();
        assertTrue(content(activity) instanceof ProfileFragment);
        // The profile screen shares the account tab.
        assertTrue(checked(activity, R.id.account_item));
        // friends without a sharing user go through the account screen
        LinkOpenEvent.newInstance(Link.newFriends("inv-1")).post();
        assertTrue(content(activity) instanceof AccountFragment);
        LinkOpenEvent.newInstance(Link.newBeaconTagList()).post();
        assertTrue(content(activity) instanceof TagListFragment);
        // A beacon tag link, given a name and an address, opens the list of assets for that tag.
        LinkOpenEvent.newInstance(Link.newBeaconTag("Wheelchair 1", "AA:BB:CC:00:00:01")).post();
        assertTrue(content(activity) instanceof TaggedAssetListFragment);
        // a placemark id carries its map: "<map id>_<placemark id>"
        LinkOpenEvent.newInstance(Link.newPlacemark("", "map-hq-1_cafe")).post();
        assertTrue(content(activity) instanceof MapFragment);
        assertTrue(checked(activity, R.id.maps_item));
        LinkOpenEvent.newInstance(Link.newEvent("ev-coffee", "Coffee Tasting")).post();
        assertTrue(content(activity) instanceof EventFragment);
        // the event's name reaches the screen, which lists the other dates of that name
        assertEquals("Coffee Tasting", content(activity).getArguments().getString("EVENT_NAME"));
        // a home tile's event link carries it as its title
        LinkOpenEvent.newInstance(Link.fromJson(new JSONObject("{\"title\": \"Morning Briefing\", \"link\": \"event/ev-brief\"}"))).post();
        assertEquals("Morning Briefing", content(activity).getArguments().getString("EVENT_NAME"));
    }

    @Test
    public void linkOfAnotherLocationSwitchesToIt() throws Exception {
        final MainActivity activity = open(null);
        // An empty name is enough here; only the app key decides the switch.
        Link other = Link.newEvent("ev-campus", "");
        // A different app key is what makes MainActivity hand the link off instead of opening it.
        other.setAppKey(EditorKey.forApp("app-campus"));
        LinkOpenEvent.newInstance(other).post();
        final Intent[] started = new Intent[1];
        // The switch reloads the other location and asks for a new main screen, just as open does
        // for app-hq.
        waitFor("the other location's main screen", () -> (started[0] = startedMainActivity()) != null);
        assertEquals("app-campus", MeridianApplication.getCurrentEditorKey().getId());
        // the link travels along, for the new screen to open
        Link pending = (Link) started[0].getSerializableExtra("com.valrorio.appviewer.activities.MainActivity.PENDING_LINK");
        assertEquals("ev-campus", pending.getId());
        // this screen did not open it itself
        assertTrue(content(activity) instanceof FeaturedFragment);
    }

    @Test
    public void hostedWebPageOpensInTheWebViewWithTheAppsParameters() throws Exception {
        final MainActivity activity = open(null);
        LinkOpenEvent.newInstance(Link.newPage("page-web", null, "About Us")).post();
        // The page kind is learned from the server, so the test polls for the web view screen.
        waitFor("the web page", () -> content(activity) instanceof WebViewFragment);
        android.webkit.WebView webView = activity.findViewById(R.id.fwv_webview);
        // The shadow records the last URL given to the web view; parsing it lets path and query
        // parameters be checked separately.
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/web/about.html", loaded.getPath());
        assertEquals("app-hq", loaded.getQueryParameter("appid"));
        // Query parameters are compared as strings, exactly as they appear in the loaded URL.
        assertEquals("7", loaded.getQueryParameter("app_level"));
        assertEquals(MeridianApplication.getCurrentApp().getTheme().getPrimaryColor(), loaded.getQueryParameter("primary_color"));

        // a browser-mode web page goes to the browser instead
        Link menu = Link.newWebPage("Menu", server.baseUrl() + "/web/menu.html", Link.Mode.BROWSER);
        LinkOpenEvent.newInstance(menu).post();
        shadowOf(Looper.getMainLooper()).idle();
        // The browser intent is expected as the next started activity recorded on the application.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(menu.getUrl(), browser.getDataString());
        // The web view screen stays in place; a browser link does not replace the content.
        assertTrue(content(activity) instanceof WebViewFragment);

        // a mail link in the page, on a phone with no mail app: an error instead of a crash
        shadowOf(app).checkActivities(true);
        // Returning true means the client handled the URL itself instead of letting the web view
        // load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:hello@example.com"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deepLinkOpensAnEvent() throws Exception {
        // The URL is built from the app's own scheme resource, so the test follows whatever scheme
        // the build declares.
        MainActivity activity = open(Uri.parse(app.getString(R.string.url_scheme) + "://meridian/events/ev-coffee"));
        assertTrue(content(activity) instanceof EventFragment);
        // handled links are not replayed on the next start
        assertNull(activity.getIntent().getData());
    }

    @Test
    public void mapDeepLinkWithoutMapKeyOpensTheDefaultMap() throws Exception {
        // With no map key after "map", the default map opens and the maps tab becomes checked.
        MainActivity activity = open(Uri.parse(app.getString(R.string.url_scheme) + "://meridian/map"));
        assertTrue(content(activity) instanceof MapFragment);
        assertTrue(checked(activity, R.id.maps_item));
    }

    @Test
    public void unknownDeepLinkLeavesHome() throws Exception {
        // An unknown path is ignored without an error, and the home content stays.
        MainActivity activity = open(Uri.parse(app.getString(R.string.url_scheme) + "://meridian/nowhere/else"));
        assertTrue(content(activity) instanceof FeaturedFragment);
    }

    @Test
    public void typingPostsTheLastQueryAfterAQuietPeriod() throws Exception {
        MainActivity activity = open(null);
        // Guards the steps below, which type straight into the screen's search view.
        assertNotNull(activity.searchView);
        // Drops any query posted while the screen opened, so only the typing below is counted.
        queries.clear();

        // false keeps the query unsubmitted, so only the text-change quiet period is exercised.
        activity.searchView.setQuery("ca", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // "ca" at 0 ms, then "caf" at 300 ms restarts the quiet period; at 950 ms only 650 ms of
        // quiet has passed, so nothing is posted yet.
        activity.searchView.setQuery("caf", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertTrue("nothing is posted before 700 ms of quiet", queries.isEmpty());

        // Another 100 ms makes 750 ms after the last change, past 700, so exactly one event goes
        // out, carrying only the last text "caf"; "ca" is never posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, queries.size());
        assertEquals("caf", queries.get(0).getQuery());
    }

    @Test
    public void searchIntentPutsTheQueryInTheSearchField() throws Exception {
        MainActivity activity = open(null);
        queries.clear();
        // The query is padded with spaces to check that it is trimmed on the way in.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "  reception ");
        // newIntent delivers the intent to the running activity, as a second search from the
        // system would.
        controller.newIntent(search);
        shadowOf(Looper.getMainLooper()).idle();
        // Both the posted query and the field text come out trimmed to "reception".
        assertEquals("reception", queries.get(0).getQuery());
        assertEquals("reception", activity.searchText.getText().toString());
    }

    private static List<RippleView> drawerItems(MainActivity activity) {
        // Only RippleView children count as items; any other child views of the list are skipped.
        LinearLayout list = activity.findViewById(R.id.drawer_items_list);
        List<RippleView> items = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof RippleView) {
                items.add((RippleView) child);
            }
        }
        return items;
    }

    @Test
    public void drawerSettingsOpensTheSettingsScreen() throws Exception {
        MainActivity activity = open(null);
        // Rebuilds the drawer so it reflects the current session before items are counted.
        activity.navDrawerFragment.refreshDrawerItems();
        // logged out: only settings/about
        assertEquals(1, drawerItems(activity).size());
        // With a single item, index 0 is settings/about.
        drawerItems(activity).get(0).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void drawerLogoutEndsTheSessionAndOpensTheAccountScreen() throws Exception {
        MainActivity activity = open(null);
        // A session parsed from token JSON marks the user as logged in, so the rebuilt drawer
        // gains a second item.
        MeridianApplication.setUserSession(UserSession.fromJson(new JSONObject()
                .put("access_token", "at-test").put("refresh_token", "rt-test").put("expires_in", 3600)));
        activity.navDrawerFragment.refreshDrawerItems();
        List<RippleView> items = drawerItems(activity);
        assertEquals(2, items.size());

        // Index 1 is logout; it clears both the session and the cached profile, then shows the
        // account screen.
        items.get(1).performClick();
        assertNull(MeridianApplication.getUserSession());
        assertNull(MeridianApplication.getCachedUserProfile());
        assertTrue(content(activity) instanceof AccountFragment);
        assertTrue(checked(activity, R.id.account_item));
        // After logout, a rebuild drops the drawer back to one item.
        activity.navDrawerFragment.refreshDrawerItems();
        assertEquals(1, drawerItems(activity).size());
    }

    @Test
    public void drawerLogoutWhileSharingEndsTheSessionAfterTheScreenHasGone() throws Exception {
        MainActivity activity = open(null);
        // Sets up an active sharing user so logout has sharing to stop before it can finish.
        LocationSharing sharing = LocationSharing.shared();
        sharing.setAppKey(EditorKey.forApp("app-hq"));
        User user = new User();
        user.setFullName("Alice Smith");
        AtomicReference<User> created = new AtomicReference<>();
        // The callback result lands in created; the wait polls until the server has answered.
        sharing.createUser(user, SearchTestSupport.into(created));
        waitFor("the user", () -> created.get() != null);
        // Starts posting updates and waits until the uploading service is running, so sharing is
        // truly on.
        sharing.startPostingLocationUpdates(app);
        waitFor("sharing on", sharing::isUploadingServiceRunning);
        MeridianApplication.setUserSession(UserSession.fromJson(new JSONObject()
                .put("access_token", "at-test").put("refresh_token", "rt-test").put("expires_in", 3600)));
        activity.navDrawerFragment.refreshDrawerItems();

        // logout waits for the stop of sharing; the screen is gone before the stand-in answers
        drawerItems(activity).get(1).performClick();
        // Destroying right after the click means the end of logout must not need the activity; the
        // session is still cleared once sharing stops.
        controller.pause().stop().destroy();
        waitFor("the logout", () -> MeridianApplication.getUserSession() == null);
        // The sharing user is cleared along with the session.
        assertNull(sharing.getCurrentUser());
    }

    @Test
    public void drawerListsTheOtherLocationsAndSwitchesToOne() throws Exception {
        MainActivity activity = open(null);
        // Empties the featured list so only the two locations added below appear, whatever earlier
        // tests left.
        MeridianApplication.clearFeaturedApps();
        // Each location is parsed from the server's JSON, the same way the app loads it.
        MeridianApplication.addFeaturedApp(com.valrorio.appviewer.app.App.parse(new JSONObject(SearchTestSupport.get(server, "/api/locations/app-hq"))));
        MeridianApplication.addFeaturedApp(com.valrorio.appviewer.app.App.parse(new JSONObject(SearchTestSupport.get(server, "/api/locations/app-campus"))));
        activity.navDrawerFragment.refreshDrawerItems();

        // settings, then the recent location (the one open), then the other location
        List<RippleView> items = drawerItems(activity);
        assertEquals(3, items.size());
        // The third item's name view is compared with the name parsed for the second featured
        // location.
        android.widget.TextView name = items.get(2).findViewById(R.id.menu_location_name);
        String campusName = MeridianApplication.getFeaturedApps().get(1).getAppInfo().getName();
        assertEquals(campusName, name.getText().toString());

        // Clicking the other location switches as a cross-location link does, starting a new main
        // screen.
        items.get(2).performClick();
        final Intent[] started = new Intent[1];
        waitFor("the other location's main screen", () -> (started[0] = startedMainActivity()) != null);
        assertEquals("app-campus", MeridianApplication.getCurrentEditorKey().getId());
        // Empties the featured list again, since it is state held by MeridianApplication and would
        // leak into later tests.
        MeridianApplication.clearFeaturedApps();
    }

    @Test
    public void showOnMapOpensTheMapWithThePlacemarkSheet() throws Exception {
        MainActivity activity = open(null);
        // The placemark is parsed from the server response for "map-hq-1_lobby" with the app-hq
        // key, giving the link a real placemark.
        com.valrorio.meridian.editor.Placemark lobby = com.valrorio.meridian.editor.Placemark.fromJSONObjectAndAppKey(
                new JSONObject(SearchTestSupport.get(server, "/api/locations/app-hq/placemarks/map-hq-1_lobby")), EditorKey.forApp("app-hq"));
        // SHOW_ON_MAP links are built by hand, setting their kind, name and placemark.
        Link link = new Link();
        link.setKind(Link.Kind.SHOW_ON_MAP);
        link.setName("Main Lobby");
        link.setPlacemark(lobby);
        LinkOpenEvent.newInstance(link).post();

        assertTrue(content(activity) instanceof MapFragment);
        assertTrue(checked(activity, R.id.maps_item));
        // The sheet fragment is found by the tag MainActivity uses, not by a container id.
        Fragment inSheet = activity.getSupportFragmentManager().findFragmentByTag("SHEET_TAG");
        assertTrue(inSheet instanceof PlacemarkSheetFragment);
        // shown (peek, or content height once the sheet has loaded the placemark)
        int state = ThreeStageCompressingBottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState();
        // Either state passes, since the sheet may or may not have loaded the placemark by the
        // time it is checked.
        assertTrue("sheet state " + state, state == 4 || state == 5);
    }

    @Test
    public void bottomSheetShowsRequestedContentAndBackHidesIt() throws Exception {
        MainActivity activity = open(null);
        View sheet = activity.findViewById(R.id.bottom_sheet);
        // Before any sheet event the state is 6, the value that back returns it to at the end.
        assertEquals(6, ThreeStageCompressingBottomSheetBehavior.from(sheet).getState());

        // A location event fills the sheet with placeholder content and moves it to state 4.
        BottomSheetEvent.forLocation("Main Lobby", "Level 1").post();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ThreeStageCompressingBottomSheetBehavior.from(sheet).getState());
        Fragment inSheet = activity.getSupportFragmentManager().findFragmentByTag("SHEET_TAG");
        assertTrue(inSheet instanceof PlaceholderSheetFragment);
        // The fragment's view parent is the bottom sheet itself, so the content went into the
        // sheet and not the main container.
        assertEquals(R.id.bottom_sheet, ((View) inSheet.getView().getParent()).getId());
        assertEquals(View.VISIBLE, sheet.getVisibility());

        // peek → content height is allowed
        BottomSheetEvent.create(false).post();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ThreeStageCompressingBottomSheetBehavior.from(sheet).getState());

        // Back first closes the sheet instead of leaving the screen; the main content stays
        // featured.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ThreeStageCompressingBottomSheetBehavior.from(sheet).getState());
        assertTrue(content(activity) instanceof FeaturedFragment);
    }
}
