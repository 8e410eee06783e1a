/*
 * Verifies the timing of fixes from MeridianLocationManager when simulated locations are forced
 * and the blue-dot computation interval is 3. The first fix arrives as soon as listening starts,
 * then one fix follows per 3 seconds of main-looper time, and none arrive after stopping. The
 * shared Meridian settings are changed for this test, and the finally block sets them back to
 * unforced simulation and interval 1 for later tests.
 */
package com.valrorio.meridian.location;

import android.app.Application;
import android.os.Looper;

import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class MeridianLocationManagerTest {

    @Rule
    public final SearchTestSupport.StandIn standIn = new SearchTestSupport.StandIn();

    @Test
    public void fixIsReportedAtEachComputationIntervalUntilStopped() throws Exception {
        Meridian.getShared().setForceSimulatedLocation(true);
        // The interval counts seconds, as the idleFor steps below show: 2 s gives no new fix, and
        // the third second gives the second fix.
        Meridian.getShared().setBluedotComputationInterval(3);
        final List<MeridianLocation> fixes = new ArrayList<>();
        MeridianLocationManager manager = new MeridianLocationManager(RuntimeEnvironment.getApplication(), EditorKey.forApp("app-hq"),
                new MeridianLocationManager.LocationUpdateListener() {
                    @Override
                    public void onLocationUpdate(MeridianLocation location) {
                        fixes.add(location);
                    }

                    @Override
                    public void onLocationError(Throwable error) {
                    }

                    @Override
                    public void onEnableBluetoothRequest() {
                    }

                    @Override
                    public void onEnableWiFiRequest() {
                    }

                    @Override
                    public void onEnableGPSRequest() {
                    }
                });
        try {
            manager.startListeningForLocation();
            // The first fix comes without advancing the clock, so the times below are counted from
            // this point.
            SearchTestSupport.waitFor(() -> !fixes.isEmpty());
            assertEquals(1, fixes.size());
            // Trace: at 2 s there is still one fix; at 3 s the second arrives; after 3 s more, 6 s
            // in total, the third arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(1, fixes.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(2, fixes.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(3, fixes.size());

            manager.stopListeningForLocation();
            // Ten seconds would cover three more intervals, yet the count must stay at 3 once
            // stopped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(3, fixes.size());
        } finally {
            // Stopping again here covers an assertion failing before the stop above; on success
            // the stop is called twice.
            manager.stopListeningForLocation();
            Meridian.getShared().setForceSimulatedLocation(false);
            Meridian.getShared().setBluedotComputationInterval(1);
        }
    }
}
