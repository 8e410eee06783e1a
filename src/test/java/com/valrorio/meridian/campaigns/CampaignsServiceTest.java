/*
 * Runs CampaignsService with the heard beacons given by the meridian.beacons system property, as
 * comma-separated "mac:rssi" pairs, and checks what NotificationManager posts. runFor pumps the
 * main looper for a fixed time, and awaitNotifications pumps it until a count is reached. Each
 * notification's content intent carries the campaign id. tearDown stops monitoring and clears the
 * property, so no beacons carry into the next test.
 */
package com.valrorio.meridian.campaigns;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Beacons heard by the stand-in scanner fire campaigns, which the app's receiver shows as notifications. */
@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class CampaignsServiceTest {

    /**
     * Campaigns are fetched for app "app-hq", and the two MACs are the beacons its campaigns react
     * to.
     */
    private static final EditorKey HQ = EditorKey.forApp("app-hq");
    private static final String WELCOME_BEACON = "00:11:22:33:44:55";
    private static final String CAFE_BEACON = "00:11:22:33:44:66";

    @Rule
    public final SearchTestSupport.StandIn standIn = new SearchTestSupport.StandIn();
    private Context context;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The app's campaign receiver reads the stored session (the plain Application does not set prefs up).
        WhitelabelPrefsManager.init(context);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Monitoring is stopped and the property cleared, so no scan from this test reaches the
        // next one.
        CampaignsService.stopMonitoring(context, true);
        System.clearProperty("meridian.beacons");
    }

    private void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Idles the main looper in 100 ms steps so delayed callbacks run, with short real
            // sleeps letting background threads work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private List<Notification> awaitNotifications(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(notifications).getAllNotifications().size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs 500 ms more after the count is reached so an extra notification would also appear,
        // letting the caller's exact size check catch duplicates.
        runFor(500);
        return shadowOf(notifications).getAllNotifications();
    }

    private static String campaignOf(Notification n) {
        // The PendingIntent's saved intent holds the campaignId extra.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        return intent.getStringExtra("campaignId");
    }

    @Test
    public void nearBeaconFiresPassiveCampaignButWeakBeaconNotTheActiveOne() throws Exception {
        // Welcome is heard at -85 and fires its passive campaign. The café beacon at -80 is too
        // weak for its active campaign.
        System.setProperty("meridian.beacons", WELCOME_BEACON + ":-85," + CAFE_BEACON + ":-80");
        CampaignsService.startMonitoring(context, HQ);
        List<Notification> shown = awaitNotifications(1);
        assertEquals(1, shown.size());
        assertEquals("cmp-welcome", campaignOf(shown.get(0)));
        Intent opened = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The intent's data is a deep link to the welcome page of app-hq.
        assertEquals("portal://app-hq/page/page-welcome", opened.getDataString());

        // The café beacon comes within its RSSI threshold: the active campaign fires too, with its own extras.
        System.setProperty("meridian.beacons", WELCOME_BEACON + ":-85," + CAFE_BEACON + ":-60");
        // Notification order is not fixed, so the café id is taken from whichever one is not the
        // welcome campaign.
        shown = awaitNotifications(2);
        assertEquals(2, shown.size());
        String second = campaignOf(shown.get(0)).equals("cmp-welcome") ? campaignOf(shown.get(1)) : campaignOf(shown.get(0));
        assertEquals("cmp-cafe", second);
    }

    @Test
    public void campaignFiresOnceUntilReset() throws Exception {
        System.setProperty("meridian.beacons", CAFE_BEACON + ":-50");
        CampaignsService.startMonitoring(context, HQ);
        assertEquals(1, awaitNotifications(1).size());
        // Cancelling all notifications lets the later count of 0 show that nothing new fired.
        notifications.cancelAll();

        // Leaving and coming back does not fire it again...
        System.setProperty("meridian.beacons", "");
        // An empty property means no beacon is heard, and 1.5 s gives the service time to notice
        // the beacon has gone.
        runFor(1500);
        System.setProperty("meridian.beacons", CAFE_BEACON + ":-50");
        runFor(2500);
        // Leaving and re-entering range for 2.5 s brings no notification, because the campaign has
        // already fired once.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // ...until the campaign is reset for this device.
        final AtomicReference<String> reset = new AtomicReference<>();
        // Only the success listener is checked, and runFor gives the request time to answer.
        CampaignsService.resetCampaign(context, HQ, "cmp-cafe", new MeridianRequest.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                reset.set("ok");
            }
        }, null);
        runFor(1000);
        assertNotNull(reset.get());
        System.setProperty("meridian.beacons", "");
        runFor(1500);
        System.setProperty("meridian.beacons", CAFE_BEACON + ":-50");
        // After the reset and a fresh leave and return, the campaign fires again.
        assertEquals(1, awaitNotifications(1).size());
    }
}
