/*
 * Sets up Robolectric tests of the appviewer screens against a stub server and the SDK's shared
 * singletons. As a JUnit rule, before() resets the event bus, starts the server, builds the
 * current App from the server's data and registers the rule so LinkOpenEvents land in opened.
 * show() then hosts a fragment, and the waitFor loops drive the main looper until the fragment's
 * answers arrive. after() undoes the bus, server and SDK state. The static helpers give other test
 * classes the same steps one at a time, and MainScreen does them from @Before/@After methods
 * instead of a rule; since EventBus and the SDK are process-wide, every setup starts from
 * freshEventBus.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.stubs.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hosts one of the search/sheet/tag screens against the stand-in server, as a rule of the test: the
 * stub data's "app-hq" as the current app (with its maps and one facility per type), a plain
 * AppCompat activity, and a main looper run until a condition holds. Its static helpers and nested
 * classes hold the setup the other tests share: the stand-in alone as a rule (StandIn), the base of the
 * tests that open a location's MainActivity as the app does (MainScreen), the stand-in's answers, bus
 * resets and waits.
 */
public class SearchTestSupport extends ExternalResource {

    /**
     * Location id of the stub data that before() loads as the current app and that TagScreensTest
     * passes to the screens.
     */
    static final String APP_ID = "app-hq";

    /**
     * Started in before() and stopped in after(); null until before() runs.
     */
    StubServer server;
    /**
     * Replaced by each show() call, so it holds the activity of the latest fragment shown.
     */
    AppCompatActivity activity;
    /** The links the screens open, in order. */
    final List<LinkOpenEvent> opened = new ArrayList<>();

    /**
     * Called only while the rule is registered, from the end of before() to after(); in
     * greenrobot's default posting mode it runs on the thread that posted the event.
     */
    @Subscribe
    public void onLinkOpen(LinkOpenEvent event) {
        opened.add(event);
    }

    @Override
    protected void before() throws Exception {
        // Clears subscribers left by earlier tests first, so opened collects only this test's
        // links.
        freshEventBus();
        WhitelabelPrefsManager.init(RuntimeEnvironment.getApplication());
        server = startServer();
        // The SDK is a shared singleton, so simulated location is switched off here and again in
        // after(), whatever an earlier test left.
        Meridian.getShared().setForceSimulatedLocation(false);

        // Parsed as the app's own code sees it: the location JSON turned into app JSON, then the
        // maps keyed by the app's EditorKey.
        JSONObject location = server.data().location(APP_ID);
        App app = App.parse(server.data().appJson(location));
        EditorKey appKey = app.getAppInfo().getKey();
        List<MapInfo> maps = new ArrayList<>();
        JSONArray mapsJson = server.data().maps(APP_ID);
        for (int i = 0; i < mapsJson.length(); i++) {
            maps.add(MapInfo.fromJSONObject(mapsJson.getJSONObject(i), appKey));
        }
        app.addMaps(maps);
        List<Facility> facilities = new ArrayList<>();
        Set<String> types = new HashSet<>();
        JSONArray placemarks = server.data().placemarks(APP_ID);
        for (int i = 0; i < placemarks.length(); i++) {
            JSONObject pm = placemarks.getJSONObject(i);
            // types.add is false for a type already seen, so only the first facility placemark of
            // each type is kept; for example, two facilities of type "x" give one Facility.
            // Because && short-circuits, a non-facility placemark never claims a type.
            if (pm.optBoolean("is_facility") && types.add(pm.getString("type"))) {
                facilities.add(Facility.fromPlacemark(WhitelabelPlacemark.parsePlacemark(pm, appKey)));
            }
        }
        app.setFacilities(facilities);
        // Set only once its maps and facilities are attached.
        MeridianApplication.setCurrentApp(app);
        // Registered last, so only events posted after setup are recorded; after() unregisters it.
        EventBus.getDefault().register(this);
    }

    <F extends Fragment> F show(F fragment) {
        // setup() takes the activity through create, start, resume and visible, so the fragment is
        // added to a live activity.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its view exists on return; the idle then
        // runs the work it posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    static void idle() {
        // Runs the tasks due within the next 50 ms of the paused looper clock and moves the clock
        // forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (where request answers are delivered, and the network and background threads work) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s of wall-clock time, while each turn also moves the looper clock 50
        // ms so delayed posts fall due quickly. The condition is checked before any idling, so one
        // that already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            // A real pause, so work on other threads can progress between turns.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper (moving its clock 50 ms a turn) until the condition holds; fails after 20 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 20000, Duration.ofMillis(50), 20, condition);
    }

    /** Runs the main looper until the condition holds; a zero step runs only what is due, without moving the clock. */
    public static void waitFor(String what, long timeoutMillis, Duration step, long pauseMillis, Callable<Boolean> condition) throws Exception {
        // Unlike the one-argument form, this one idles before each check, so the looper always
        // runs at least once. With a timeout of zero or less the loop never runs and it fails at
        // once, even if the condition already holds.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (step.isZero()) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(step);
            }
            if (condition.call()) {
                return;
            }
            Thread.sleep(pauseMillis);
        }
        fail("Timed out waiting for " + what);
    }

    /** The application's next started activity if it is of the given type, else null (the one taken is dropped). */
    static Intent startedActivity(Application app, Class<?> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call looks
        // at the one after it.
        Intent next = shadowOf(app).getNextStartedActivity();
        // An intent with no component, such as an implicit one, never matches.
        if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
            return next;
        }
        return null;
    }

    /** Opens a location as the app does (its deep link event) and returns the MainActivity start it asks for. */
    static Intent openLocation(Application app, EditorKey location) throws Exception {
        DeepLinkEventTracker.newInstance(location).post();
        // A one-slot array, because the lambda cannot assign a local variable.
        final Intent[] started = new Intent[1];
        // Each check takes one started intent, so starts of other activities queued before
        // MainActivity are used up on the way.
        waitFor("the main screen", () -> (started[0] = startedActivity(app, MainActivity.class)) != null);
        return started[0];
    }

    /** Starts the stand-in server and points the SDK at it. */
    static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("meridian.apiBaseUri", server.baseUrl());
        return server;
    }

    static void stopServer(StubServer server) {
        server.stop();
        // Cleared so that a later test does not point the SDK at this stopped server.
        System.clearProperty("meridian.apiBaseUri");
    }

    /** The stand-in server alone, as a rule of the test: started (on a fresh bus), with the SDK pointed at it, before each test and stopped after. */
    public static class StandIn extends ExternalResource {
        public StubServer server;

        @Override
        protected void before() throws Exception {
            freshEventBus();
            server = startServer();
        }

        @Override
        protected void after() {
            stopServer(server);
        }
    }

    /** The stand-in's answer at a path, as text. */
    public static String get(StubServer server, String path) throws Exception {
        // getInputStream throws an IOException for an error status, so a failing path fails the
        // test instead of returning an error body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A location as the stand-in serves it, parsed as the app does, with its maps. */
    public static App loadApp(StubServer server, String appId) throws Exception {
        // Unlike before(), the maps here come from the location answer's own "maps" array.
        JSONObject json = new JSONObject(get(server, "/api/locations/" + appId));
        App app = App.parse(json);
        List<MapInfo> maps = new ArrayList<>();
        JSONArray array = json.getJSONArray("maps");
        for (int i = 0; i < array.length(); i++) {
            maps.add(MapInfo.fromJSONObject(array.getJSONObject(i), app.getAppInfo().getKey()));
        }
        app.addMaps(maps);
        return app;
    }

    /** A device has an ANDROID_ID (the web page's device_id comes from it); the host has none. */
    static void setAndroidId(Application app) {
        // A fixed value, so anything derived from the device id is the same on every run.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f2c9a1e7b3d4c60");
    }

    /** Unregisters the given subscribers (nulls skipped); the bus is static, so the next test's application starts on a fresh one. */
    static void resetEventBus(Object... subscribers) throws Exception {
        for (Object subscriber : subscribers) {
            if (subscriber != null) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
        // EventBus.getDefault() builds a new bus when defaultInstance is null, so clearing the
        // private field by reflection drops every subscriber and sticky event left on the old bus.
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Starts a test on a fresh bus, with this test's application on it if its onCreate put it there: the
     * bus is static, and the applications of earlier tests (each test has its own) are still on it.
     */
    public static void freshEventBus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Checked before the reset, because the reset would otherwise lose the application's
        // subscriptions for the whole test.
        boolean registered = EventBus.getDefault().isRegistered(app);
        resetEventBus();
        if (registered) {
            EventBus.getDefault().register(app);
        }
    }

    /**
     * The base of the tests that open a location's MainActivity as the app does: before each test a fresh
     * bus, the stand-in server, a device id, no session and the test (its subscribers) on the bus; after it, a
     * fresh bus (the activity, the test and the application leave it), the server stopped and the
     * app's own tier back.
     */
    public abstract static class MainScreen {
        Application app;
        StubServer server;
        /**
         * Set by the subclass when it starts MainActivity and possibly left null; stopMainScreen
         * takes its activity off the bus.
         */
        ActivityController<MainActivity> controller;

        @Before
        public void startMainScreen() throws Exception {
            freshEventBus();
            app = RuntimeEnvironment.getApplication();
            server = startServer();
            setAndroidId(app);
            // The cast picks the setUserSession overload that takes a UserSession for the null.
            MeridianApplication.setUserSession((UserSession) null);
            // Registered after the fresh bus, so the subclass's @Subscribe methods see only this
            // test's events.
            EventBus.getDefault().register(this);
        }

        @After
        public void stopMainScreen() throws Exception {
            // controller is null when a test never built the activity; resetEventBus skips nulls.
            resetEventBus(controller != null ? controller.get() : null, this, app);
            stopServer(server);
            restoreTier();
        }
    }

    /** Gives the SDK the current app's own purchase tier back, after a test set the tier itself (the next test may reuse the loaded app). */
    public static void restoreTier() {
        App app = MeridianApplication.getCurrentApp();
        // With no current app, the computed tier is set to null.
        Sku.getShared().setComputedSku(app != null ? app.getSku() : null);
    }

    /** A location-sharing callback that keeps the answer and fails on an error. */
    static <T> LocationSharing.Callback<T> into(final AtomicReference<T> result) {
        return new LocationSharing.Callback<T>() {
            @Override
            public void onSuccess(T response) {
                result.set(response);
            }

            @Override
            public void onError(LocationSharingException e) {
                // The result stays unset, and the AssertionError is thrown on whatever thread the
                // SDK calls back on.
                throw new AssertionError(e.getErrorMessage());
            }
        };
    }

    /** The visible texts under a view, in view order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank views do not shift the indexes the tests compare.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child index order, so the texts of one row stay together.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Override
    protected void after() {
        // Unlike StandIn, this does not reset the bus; the next test's freshEventBus does that.
        EventBus.getDefault().unregister(this);
        stopServer(server);
        Meridian.getShared().setForceSimulatedLocation(false);
    }
}
