/*
 * Checks how the application reacts to events posted on the bus. Opening a location by link loads
 * it, caches it and starts the main screen with that link. An unknown location reports an error
 * and starts nothing. A logout restart returns to the startup screen with the session and current
 * app cleared. Where the answer comes back on request threads, a callback writes into an
 * AtomicReference, and waitFor pumps the main looper until it is set. tearDown takes the
 * application off the shared EventBus so its registration does not carry into the next test.
 */
package com.valrorio.appviewer;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.events.RestartEvent;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.editor.EditorKey;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeridianApplicationTest {

    /**
     * Fetched in setUp before each test, since each test gets its own application instance.
     */
    private Application app;
    /**
     * Rule from SearchTestSupport that holds the local server the requests in these tests are
     * answered by.
     */
    @Rule
    public final SearchTestSupport.StandIn standIn = new SearchTestSupport.StandIn();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Each test has its own application; the bus is shared, so this one leaves it.
        if (EventBus.getDefault().isRegistered(app)) {
            EventBus.getDefault().unregister(app);
        }
    }

    /** Runs the main looper until the answer arrived (requests answer on Volley's threads). */
    private void waitFor(AtomicReference<String> result) throws InterruptedException {
        // The deadline is 10 s; if no answer arrives, the loop just ends and the caller's
        // assertEquals fails on null instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Runs the tasks due on the main looper, where answers from the request threads are
            // delivered; the 20 ms sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void openLocationLoadsItAndShowsTheMainScreenAtTheLink() throws Exception {
        // Stays null until one of the two callbacks writes it, which is what waitFor polls on.
        final AtomicReference<String> result = new AtomicReference<>();
        Uri link = Uri.parse("meridian://app-hq/pages/page-welcome");
        // The link names location app-hq and a page; the same Uri must come back as the data of
        // the started intent.
        OpenLocationEvent.create(EditorKey.forApp("app-hq"), new OpenLocationEvent.Callback() {
            @Override
            public void onSuccess() {
                result.set("success");
            }

            @Override
            public void onFailure() {
                result.set("failure");
            }
        }).setUri(link).post();
        waitFor(result);

        assertEquals("success", result.get());
        assertTrue(MeridianApplication.isAppLoaded());
        assertEquals(EditorKey.forApp("app-hq"), MeridianApplication.getCurrentEditorKey());
        assertTrue(MeridianApplication.getCurrentApp().getMaps().size() > 0);
        assertEquals("app-hq", MeridianApplication.loadCachedApp().getAppInfo().getKey().getId());

        // getNextStartedActivity returns the first intent started and not yet taken, so the main
        // screen must be the first activity the load starts.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getData());
        // The flag is tested as a bit, since the intent may carry other flags too.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void unknownLocationReportsAnErrorToTheListener() throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        // Posted with no link set, so only the lookup of this location runs, and it fails.
        DeepLinkEventTracker.newInstance(EditorKey.forApp("no-such-location"), new DeepLinkEventTracker.DeepLinkListener() {
            @Override
            public void onSuccess() {
                result.set("success");
            }

            @Override
            public void onError() {
                result.set("error");
            }
        }).post();
        waitFor(result);

        assertEquals("error", result.get());
        // A failed lookup starts no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void restartGoesBackToTheLauncherAndLogoutEndsTheSession() {
        // A session with a token is put in place first, so the logout has something to clear.
        MeridianApplication.setUserSession(new UserSession.UserSessionBuilder().withAccessToken("token-1").build());
        assertNotNull(MeridianApplication.getUserSession());

        // No looper is run between this post and the assertions, so everything the restart does is
        // done within post.
        RestartEvent.logout().post();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(MeridianApplication.getUserSession());
        // The logout also clears the token kept in the whitelabel preferences, not only the
        // in-memory session.
        assertNull(WhitelabelPrefsManager.getSharedInstance().getUserSession().getAccessToken());
        assertNull(MeridianApplication.getCurrentApp());
    }
}
