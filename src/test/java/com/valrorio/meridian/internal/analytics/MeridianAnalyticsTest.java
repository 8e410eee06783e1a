/*
 * Checks MeridianAnalytics end to end. Log calls queue events in the Keen client's file store
 * under "fake_project_id". Once setAccessTokenAndSendEvent gets a token, the queue is uploaded to
 * a StubServer endpoint that received() reads back as JSON keyed by collection. A refused token
 * clears both the queue and the token, and a process ON_STOP followed by ON_START also uploads.
 * The location and org ids set beforehand appear in each event's context.
 */
package com.valrorio.meridian.internal.analytics;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.valrorio.appviewer.activities.SearchTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.keen.client.java.KeenClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Events queue in Keen's file store (the Application starts the client) and go to the stand-in's
 * analytics endpoint once a token is had.
 */
@RunWith(RobolectricTestRunner.class)
public class MeridianAnalyticsTest {

    @Rule
    public final SearchTestSupport.StandIn standIn = new SearchTestSupport.StandIn();

    @Before
    public void setUp() {
        // With no token, events queue instead of being uploaded.
        MeridianAnalytics.setAccessToken(null);
    }

    @After
    public void tearDown() {
        // Clearing the ids means the next test's events carry only what that test sets.
        MeridianAnalytics.setLocationId(null);
        MeridianAnalytics.setOrgId(null);
    }

    /** Runs only what is due on the main looper (no clock moves) until the condition holds, for at most 15 s. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        SearchTestSupport.waitFor(what, 15000, Duration.ZERO, 50, condition);
    }

    private static int queued() throws Exception {
        int n = 0;
        // Adds up the handles of every collection in the project, giving the number of queued
        // events.
        for (Map.Entry<String, List<Object>> e : KeenClient.client().getEventStore().getHandles("fake_project_id").entrySet()) {
            n += e.getValue().size();
        }
        return n;
    }

    private JSONObject received() throws Exception {
        // A GET on the events URL returns what the server has received so far.
        HttpURLConnection c = (HttpURLConnection) new URL(standIn.server.baseUrl() + "/api/analytics/3.0/projects/fake_project_id/events").openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString(StandardCharsets.UTF_8));
        }
    }

    private JSONObject screenView(String name) throws Exception {
        JSONArray views = received().optJSONArray("screenviews");
        // A missing screenviews array yields null, so waitFor keeps polling.
        for (int i = 0; views != null && i < views.length(); i++) {
            if (name.equals(views.getJSONObject(i).optString("name"))) return views.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void screenEventsAreQueuedThenUploadedWithTheirContext() throws Exception {
        assertTrue("the Application starts the Keen client", KeenClient.isInitialized());
        MeridianAnalytics.setLocationId("app-hq");
        MeridianAnalytics.setOrgId("org-demo");
        MeridianAnalytics.logScreenEvent("page/page-welcome/Welcome");
        // session_start and the screen view
        waitFor("the queued events", () -> queued() >= 2);
        MeridianAnalytics.logUserEngagementEvent("tile_pressed", "Welcome");
        // The engagement event makes the third queued item, after session_start and the screen
        // view.
        waitFor("the tile event", () -> queued() >= 3);

        // A token is requested, and on success the queued events are sent.
        MeridianAnalytics.setAccessTokenAndSendEvent(true);
        waitFor("the upload", () -> screenView("page/page-welcome/Welcome") != null);

        JSONObject event = screenView("page/page-welcome/Welcome");
        assertEquals("screenviews", event.getString("collection"));
        // Each uploaded event names its collection and schema.
        assertEquals("com.valrorio.meridian/collections/screenviews/v1.collection.schema.json", event.getString("schema"));
        JSONObject meridian = event.getJSONObject("context").getJSONObject("meridian");
        assertEquals("app-hq", meridian.getString("locationId"));
        assertEquals("org-demo", meridian.getString("orgId"));
        // The OS name is filled in by the client's context without any setup from the test.
        assertEquals("android", event.getJSONObject("context").getJSONObject("os").getString("name"));
        JSONArray engagement = received().getJSONArray("user_engagement");
        assertEquals("tile_pressed", engagement.getJSONObject(0).getString("action"));
    }

    @Test
    public void aRefusedTokenClearsTheQueue() throws Exception {
        MeridianAnalytics.setLocationId("app-hq");
        // The server refuses the token for this org id, so nothing is uploaded.
        MeridianAnalytics.setOrgId("org-elsewhere");
        MeridianAnalytics.logScreenEvent("search");
        waitFor("the queued events", () -> queued() >= 2);

        MeridianAnalytics.setAccessTokenAndSendEvent(true);
        // The queue is emptied without an upload, the token stays null and received() holds no
        // collections.
        waitFor("the queue to be cleared", () -> queued() == 0);
        assertEquals(null, MeridianAnalytics.getAccessToken());
        assertEquals(0, received().length());
    }

    @Test
    public void comingToTheForegroundUploadsTheQueue() throws Exception {
        MeridianAnalytics.setLocationId("app-hq");
        MeridianAnalytics.setOrgId("org-demo");
        MeridianAnalytics.logSearchEvent("cafe - search");
        waitFor("the queued events", () -> queued() >= 2);

        // the process goes to the background and comes back
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        waitFor("the upload", () -> received().has("search"));
        // The search event keeps the logged query string exactly.
        assertEquals("cafe - search", received().getJSONArray("search").getJSONObject(0).getString("query"));
    }
}
