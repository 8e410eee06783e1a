/*
 * Walks the app's launch path under Robolectric: StartupActivity choosing between priming, the
 * location list, the login barrier and the main screen, followed by priming pages, list search,
 * login, GDPR terms, notification taps and the manifest's scheme routing. A StubServer serves the
 * organisation and location data, which tests edit through server.data() before launching. Screens
 * are built through start, which records their controllers for tearDown. The next screen is
 * detected as an intent the app started, not by running it; a test starts that intent itself when
 * it needs the next screen. setUp resets the static state (preferences, session, current app,
 * featured apps, FileProvider roots) so that every test begins as a fresh install.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.stubs.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch flow against the stand-in server: first-run priming, the nearby-location search and its
 * outcomes (none, one, several), the location list with its search, deep links and sharing links, the
 * login barrier, the GDPR terms and campaign notification taps.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    private Application app;
    private StubServer server;
    /**
     * Kept so that tearDown can unregister every started activity from the default EventBus; one
     * left registered would keep receiving later tests' events.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs first, so that activities started later register on the fresh bus.
        SearchTestSupport.freshEventBus();
        app = RuntimeEnvironment.getApplication();
        server = SearchTestSupport.startServer();
        // The preferences and the app's state are static: each test starts from a fresh install
        for (String name : new String[] { "instance", "prefs" }) {
            // Both private statics are nulled by reflection so that init builds a new instance
            // over empty preferences; a renamed field would make getDeclaredField throw.
            Field field = WhitelabelPrefsManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WhitelabelPrefsManager.init(app);
        // FileProvider keeps its roots statically, under the files folder of the first test that used it
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The cast picks the setUserSession overload that takes a UserSession.
        MeridianApplication.setUserSession((UserSession) null);
        MeridianApplication.setCurrentApp(null);
        MeridianApplication.clearFeaturedApps();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : controllers) {
            EventBus.getDefault().unregister(controller.get());
        }
        // Runs after every activity has been unregistered, then the server stops.
        SearchTestSupport.resetEventBus(app);
        SearchTestSupport.stopServer(server);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its launch logic has run
        // when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Runs the main looper (requests answer on Volley's threads) until an activity is started. */
    private Intent waitForStartedActivity() throws InterruptedException {
        // Ten seconds of wall time; each pass advances the main looper's clock by 100 ms, so
        // delayed work such as the scan's 3-second fallback comes due within about 30 passes. The
        // sleep gives Volley's threads real time to answer. Returns null on timeout, which one
        // test asserts.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            // the permission dialog is an activity too; only the app's own screens count here
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Unlike waitForStartedActivity, idle() runs only tasks already due and does not advance the
     * clock; ProgressDialogs are skipped so that a loading spinner is not taken for the alert
     * being awaited.
     */
    private Dialog waitForDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
                return dialog;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Not the first run, location permission denied: StartupActivity searches around 0,0. */
    private StartupActivity startWithoutLocation(Intent intent) {
        // Clearing the first-run flag skips priming, so StartupActivity makes its own permission
        // request.
        WhitelabelPrefsManager.getSharedInstance().setFirstTimeUserExperience(false);
        StartupActivity startup = start(StartupActivity.class, intent);
        // The request (code 201, fine location only) is checked before it is answered as denied.
        assertEquals(201, shadowOf(startup).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, shadowOf(startup).getLastRequestedPermission().requestedPermissions);
        startup.onRequestPermissionsResult(201, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_DENIED });
        return startup;
    }

    /** Not the first run, location permission granted: StartupActivity reads the link, then scans (3 s at most). */
    private StartupActivity startWithLocation(Intent intent) {
        WhitelabelPrefsManager.getSharedInstance().setFirstTimeUserExperience(false);
        // With the permission granted beforehand there is no request, and the scan starts at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return start(StartupActivity.class, intent);
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN);
    }

    /**
     * RecyclerView creates its row views only during layout, so without this measure and layout
     * getChildCount would be 0; it is called again after each query so that the rows match the
     * filtered adapter.
     */
    private RecyclerView laidOutList(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.ssl_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Each row is either a location row with ssl_location_name or a header with ssl_header; a row
     * with neither would throw a NullPointerException here.
     */
    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.ssl_location_name);
            TextView header = row.findViewById(R.id.ssl_header);
            names.add(name != null ? name.getText().toString() : header.getText().toString());
        }
        return names;
    }

    @Test
    public void firstRunPrimesLocationThenBluetoothThenListsTheLocations() throws Exception {
        // After setUp the preferences are fresh, so this is a first run and startup hands off to
        // priming.
        StartupActivity startup = start(StartupActivity.class, launcher());
        Intent priming = waitForStartedActivity();
        assertEquals(MobilePrimingActivity.class.getName(), priming.getComponent().getClassName());

        MobilePrimingActivity activity = start(MobilePrimingActivity.class, priming);
        ViewPager pager = activity.findViewById(R.id.pager_introduction);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // Page 0: Continue asks for the location permission (code 201)
        activity.findViewById(R.id.continue_button).performClick();
        assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);
        // alone: from Android 11 the system ignores a request that asks for background location with it
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(201, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_DENIED });
        // A denial still moves the pager on to page 1; the flow does not stop on a refused
        // permission.
        assertEquals(1, pager.getCurrentItem());

        // Page 1 (bluetooth): Continue ends the first run and searches the organization's locations
        activity.findViewById(R.id.continue_button).performClick();
        assertFalse(WhitelabelPrefsManager.getSharedInstance().isFirstTimeUserExperience());
        Intent next = waitForStartedActivity();
        assertEquals(StartupShowLocationsActivity.class.getName(), next.getComponent().getClassName());
        // Both locations the server lists are loaded into the featured apps before the list screen
        // starts.
        assertEquals(2, MeridianApplication.getFeaturedApps().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void severalLocationsAreListedAndTheSearchFiltersThemByName() throws Exception {
        startWithoutLocation(launcher());
        Intent next = waitForStartedActivity();
        assertEquals(StartupShowLocationsActivity.class.getName(), next.getComponent().getClassName());

        StartupShowLocationsActivity list = start(StartupShowLocationsActivity.class, next);
        RecyclerView rows = laidOutList(list);
        // Three rows: the two locations, then the logout row last.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertTrue(rowNames(rows).contains("Headquarters"));
        assertTrue(rowNames(rows).contains("North Campus"));
        assertEquals(list.getString(R.string.logout), rowNames(rows).get(2));

        // typing in the toolbar's search field
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(list.searchView);
        // Matching ignores case, and while a query is active the logout row is gone: "CAMPUS"
        // leaves only North Campus.
        list.searchView.setQuery("CAMPUS", false);
        rows = laidOutList(list);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("North Campus", rowNames(rows).get(0));

        // A query of only spaces counts as empty and brings back all three rows.
        list.searchView.setQuery("  ", false);
        rows = laidOutList(list);
        assertEquals(3, rows.getAdapter().getItemCount());

        // the logout row closes the list and starts the app over
        rows.getChildAt(2).performClick();
        assertTrue(list.isFinishing());
        assertEquals(StartupActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAListedLocationOpensItAndListsItAsRecentNextTime() throws Exception {
        startWithoutLocation(launcher());
        StartupShowLocationsActivity list = start(StartupShowLocationsActivity.class, waitForStartedActivity());
        RecyclerView rows = laidOutList(list);
        // The row is found by name, since the test does not rely on the order of the two
        // locations.
        int index = rowNames(rows).indexOf("Headquarters");
        rows.getChildAt(index).performClick();

        Intent main = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("app-hq", MeridianApplication.getCurrentApp().getAppInfo().getKey().getId());

        // Next time the opened location comes first, under "recent", then the organization's list
        StartupShowLocationsActivity again = start(StartupShowLocationsActivity.class, new Intent());
        rows = laidOutList(again);
        // Six rows, of which the first three are checked: the RECENT header, the opened location
        // and the organisation header.
        assertEquals(6, rows.getAdapter().getItemCount());
        List<String> names = rowNames(rows);
        assertEquals("RECENT", names.get(0));
        assertEquals("Headquarters", names.get(1));
        assertEquals("DEMO ORGANIZATION", names.get(2));
    }

    @Test
    public void aSingleLocationOpensDirectly() throws Exception {
        // locations() gives the server's live array, so removing index 1 changes what it answers
        // and leaves only Headquarters.
        JSONArray locations = server.data().locations();
        locations.remove(1);
        startWithoutLocation(launcher());
        Intent main = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("app-hq", MeridianApplication.getCurrentApp().getAppInfo().getKey().getId());
    }

    @Test
    public void noLocationShowsAnErrorThatClosesStartup() throws Exception {
        JSONArray locations = server.data().locations();
        while (locations.length() > 0) {
            locations.remove(0);
        }
        StartupActivity startup = startWithoutLocation(launcher());
        Dialog dialog = waitForDialog();
        assertNotNull(dialog);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startup.isFinishing());
    }

    @Test
    public void startupLeftDuringTheLocationScanSearchesOnlyOnceBack() throws Exception {
        startWithLocation(launcher());
        // The controller just added by startWithLocation belongs to the startup screen.
        ActivityController<?> startup = controllers.get(controllers.size() - 1);
        // Stopping before the scan ends; waitForStartedActivity then runs well past 3 seconds of
        // looper time, so a pending fallback search would have come due and started a screen.
        startup.pause().stop();
        // the scan's 3-second fallback search does not run for a screen that has gone
        assertNull(waitForStartedActivity());

        // Coming back starts the search again, which now leads to the location list.
        startup.start();
        assertEquals(StartupShowLocationsActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeepLinkOnTheAppSchemeReachesTheMainScreen() throws Exception {
        // The host campus.example.com picks the app-campus location, and the link's Uri reaches
        // MainActivity unchanged as its data.
        Uri link = Uri.parse(app.getString(R.string.url_scheme) + "://campus.example.com/pages/page-welcome");
        startWithLocation(new Intent(Intent.ACTION_VIEW, link));
        Intent main = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(link, main.getData());
        assertEquals("app-campus", MeridianApplication.getCurrentApp().getAppInfo().getKey().getId());
    }

    @Test
    public void theLoginBarrierRejectsAWrongPasswordAndOpensTheLocationWithTheRightOne() throws Exception {
        // A restricted organisation puts the login barrier before the location; with one location
        // left, startup goes there and skips the list.
        server.data().organization().put("is_restricted", true);
        server.data().locations().remove(1);
        startWithoutLocation(launcher());
        Intent barrier = waitForStartedActivity();
        assertEquals(LoginBarrierActivity.class.getName(), barrier.getComponent().getClassName());

        LoginBarrierActivity login = start(LoginBarrierActivity.class, barrier);
        ((TextView) login.findViewById(R.id.lb_email)).setText("dana@example.com");
        ((TextView) login.findViewById(R.id.lb_password)).setText("wrong");
        login.findViewById(R.id.lb_login_button).performClick();
        Dialog error = waitForDialog();
        assertNotNull(error);
        assertNull(MeridianApplication.getUserSession());
        // Nothing is waiting to start, so the wrong password did not move the flow on.
        assertNull(shadowOf(app).getNextStartedActivity());
        error.dismiss();

        ((TextView) login.findViewById(R.id.lb_password)).setText("demo1234");
        login.findViewById(R.id.lb_login_button).performClick();
        Intent main = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(MeridianApplication.getUserSession());
        assertNotNull(MeridianApplication.getUserSession().getAccessToken());
    }

    @Test
    public void theLoginBarrierOpensTheAccountCreationAndPasswordResetPages() throws Exception {
        server.data().organization().put("is_restricted", true);
        server.data().locations().remove(1);
        startWithoutLocation(launcher());
        LoginBarrierActivity login = start(LoginBarrierActivity.class, waitForStartedActivity());
        // Both URLs come from the organisation loaded from the server, and each button opens a
        // VIEW intent with exactly that URL.
        String create = MeridianApplication.getCurrentApp().getOrganization().getCreateAccountUrl();
        String forgot = MeridianApplication.getCurrentApp().getOrganization().getForgotPasswordUrl();

        login.findViewById(R.id.lb_create_account).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(create, browser.getDataString());

        login.findViewById(R.id.lb_forgot_password).performClick();
        assertEquals(forgot, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void newTermsAreShownDownloadedAndAcceptedBeforeTheMainScreen() throws Exception {
        // North Campus has an SSO client, so its organization's terms must be accepted
        server.data().locations().remove(0);
        Uri link = Uri.parse(app.getString(R.string.url_scheme) + "://campus.example.com/featured");
        startWithLocation(new Intent(Intent.ACTION_VIEW, link));
        Intent main = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        start(MainActivity.class, main);
        // MainActivity starts the terms screen itself and passes the original link along, so the
        // screen can hand it back after acceptance.
        Intent gdpr = waitForStartedActivity();
        assertEquals(GDPRTermsOfServiceActivity.class.getName(), gdpr.getComponent().getClassName());
        assertEquals(link, gdpr.getData());

        GDPRTermsOfServiceActivity terms = start(GDPRTermsOfServiceActivity.class, gdpr);
        terms.findViewById(R.id.terms_and_conditions_link).performClick();
        // The download runs off the main thread, so the looper is run until the PDF viewer intent
        // appears, for up to 10 seconds.
        Intent pdf = null;
        long end = System.currentTimeMillis() + 10000;
        while (pdf == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            pdf = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(pdf);
        assertEquals("application/pdf", pdf.getType());
        // The PDF is shared as a content Uri through the app's FileProvider authority, not as a
        // file path.
        assertEquals("com.transguardgroup.portal.provider", pdf.getData().getAuthority());
        java.io.File file = new java.io.File(app.getFilesDir(), "termsOfService/GDPR_Terms_of_Service");
        byte[] head = new byte[4];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            // The downloaded file's first four bytes must be the PDF signature.
            assertEquals(4, in.read(head));
        }
        assertEquals("%PDF", new String(head, "ISO-8859-1"));

        terms.findViewById(R.id.accept_terms_button).performClick();
        // Acceptance is recorded as a time per organisation; any positive value counts.
        assertTrue(WhitelabelPrefsManager.getSharedInstance().getGdprAcceptanceTime(MeridianApplication.getCurrentApp().getOrganization()) > 0);
        // Accepting returns to MainActivity with the same link it started with.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(link, back.getData());
    }

    @Test
    public void termsDownloadEndingAfterTheirScreenIsGoneOpensNothing() throws Exception {
        // The current app is set directly, skipping the launch flow.
        MeridianApplication.setCurrentApp(SearchTestSupport.loadApp(server, "app-campus"));
        // a slow network: the terms arrive once the screen is gone
        CountDownLatch network = new CountDownLatch(1);
        // The handler holds the response until the latch is released, so the download is still
        // pending when the screen is destroyed; an interruption leaves the handler as an
        // IOException.
        server.route("/terms/", ex -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            StubServer.send(ex, 200, "application/pdf", "%PDF-1.4".getBytes("ISO-8859-1"));
        });
        WeakReference<GDPRTermsOfServiceActivity> terms = openTermsAndLeave();
        network.countDown();
        java.io.File file = new java.io.File(app.getFilesDir(), "termsOfService/GDPR_Terms_of_Service");
        // the download ends, its result waits on the main looper, and the system reclaims the screen
        long end = System.currentTimeMillis() + 10000;
        // The loop keeps going while the file is still empty, or the main looper has nothing
        // queued (the result is not yet posted), or the activity is still reachable; calling
        // System.gc lets the weak reference clear. It stops after 10 seconds regardless.
        while ((file.length() == 0 || shadowOf(Looper.getMainLooper()).isIdle() || terms.get() != null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            System.gc();
        }
        // The activity has been collected, so the pending result did not hold it strongly.
        assertNull(terms.get());
        shadowOf(Looper.getMainLooper()).idle();
        // Running the queued result starts no viewer once its screen is gone.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Taps the terms link and leaves the screen; only a weak reference to it is kept. */
    private WeakReference<GDPRTermsOfServiceActivity> openTermsAndLeave() {
        // This controller is not added to controllers, so after return nothing in the test holds
        // the activity strongly.
        ActivityController<GDPRTermsOfServiceActivity> controller = Robolectric.buildActivity(GDPRTermsOfServiceActivity.class).setup();
        controller.get().findViewById(R.id.terms_and_conditions_link).performClick();
        controller.pause().stop().destroy();
        return new WeakReference<>(controller.get());
    }

    @Test
    public void aCampaignNotificationTapOpensItsLocation() throws Exception {
        // NotificationActivity reads the notification flag, the app id and the campaign id from
        // these extras; it finishes at once and opens MainActivity on app-campus.
        Intent tap = new Intent("meridian.app.NOTIFICATION");
        tap.putExtra("notification", true);
        tap.putExtra("appid", "app-campus");
        tap.putExtra("campaignId", "c-1");
        NotificationActivity activity = start(NotificationActivity.class, tap);
        assertTrue(activity.isFinishing());
        Intent main = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("app-campus", MeridianApplication.getCurrentApp().getAppInfo().getKey().getId());
    }

    /** First run with a link: priming's page 1 Continue searches, then opens what the link names. */
    private Intent primeWithLink(Uri link) throws Exception {
        // The denial is answered directly, which moves the pager to page 1, so the single Continue
        // click ends the first run and starts the search.
        MobilePrimingActivity priming = start(MobilePrimingActivity.class, new Intent().setData(link));
        priming.onRequestPermissionsResult(201, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_DENIED });
        priming.findViewById(R.id.continue_button).performClick();
        return waitForStartedActivity();
    }

    @Test
    public void aSharingLinkOpensTheSharedLocationUnlessItIsAlreadyOpen() throws Exception {
        String scheme = app.getString(R.string.url_scheme);
        Intent shared = primeWithLink(Uri.parse(scheme + "://meridian/sharing/locations/app-campus"));
        assertEquals(MainActivity.class.getName(), shared.getComponent().getClassName());
        assertEquals("app-campus", MeridianApplication.getCurrentApp().getAppInfo().getKey().getId());

        // The location shared is the one open: the usual choice applies (two locations: the list)
        Intent again = primeWithLink(Uri.parse(scheme + "://meridian/sharing/locations/app-campus"));
        assertEquals(StartupShowLocationsActivity.class.getName(), again.getComponent().getClassName());

        // A link that ends at "locations" names no location: the usual choice applies too
        Intent none = primeWithLink(Uri.parse(scheme + "://meridian/sharing/locations"));
        assertEquals(StartupShowLocationsActivity.class.getName(), none.getComponent().getClassName());
    }

    @Test
    public void theManifestRoutesTheAppSchemeToStartup() {
        // BROWSABLE and the package restriction make the lookup match only this app's own filters,
        // as a browser link would be matched.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.url_scheme) + "://meridian/sharing"));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.setPackage(app.getPackageName());
        android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull(info);
        assertEquals(StartupActivity.class.getName(), info.activityInfo.name);
    }
}
