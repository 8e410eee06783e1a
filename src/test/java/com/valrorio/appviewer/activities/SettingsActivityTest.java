/*
 * Drives SettingsActivity under Robolectric to check the hidden debug unlock, the validation of
 * number fields and the environment switch. setUp starts from a fresh bus and the stub server,
 * adds a shadow accelerometer whose listeners shake() feeds, and forces the shared preferences to
 * locked production. tearDown puts the preferences, the SDK's base URIs and its editor token back,
 * then stops the server. Each test builds its own activity and reads the SettingsFragment held in
 * android.R.id.content.
 */
package com.valrorio.appviewer.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings: the debug unlock (seven taps on the version and two shakes) and the environment switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private StubServer server;
    private SensorManager sensors;
    private Sensor accelerometer;
    private String editorToken;
    /**
     * Sensor timestamps in nanoseconds, starting at 1 s; shake() moves it forward, so samples
     * never share a time.
     */
    private long sensorTime = 1_000_000_000L;

    @Before
    public void setUp() throws Exception {
        SearchTestSupport.freshEventBus();
        app = RuntimeEnvironment.getApplication();
        server = SearchTestSupport.startServer();
        // Saved because the SDK is shared across tests, and tearDown hands this token back.
        editorToken = com.valrorio.meridian.Meridian.getShared().getEditorToken();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Added to the shadow sensor manager so the screen finds an accelerometer to listen to.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // the preferences manager outlives each test's application: start locked, in production
        WhitelabelPrefsManager.getSharedInstance().setDebugModeUnlocked(false);
        WhitelabelPrefsManager.getSharedInstance().setEnvironment(WhitelabelPrefsManager.Environment.PRODUCTION);
    }

    @After
    public void tearDown() throws Exception {
        WhitelabelPrefsManager.getSharedInstance().setDebugModeUnlocked(false);
        WhitelabelPrefsManager.getSharedInstance().setEnvironment(WhitelabelPrefsManager.Environment.PRODUCTION);
        // the SDK is static too: back to the production base URIs and the editor token it had
        com.valrorio.meridian.Meridian.getShared().setAPIBaseUri(WhitelabelPrefsManager.getSharedInstance().getEditUrl());
        com.valrorio.meridian.Meridian.getShared().setTagsBaseUri(WhitelabelPrefsManager.getSharedInstance().getTagsUrl());
        com.valrorio.meridian.Meridian.getShared().setEditorToken(editorToken);
        // The application may have registered itself in onCreate; resetEventBus unregisters it and
        // drops the bus.
        SearchTestSupport.resetEventBus(app);
        SearchTestSupport.stopServer(server);
    }

    private static SettingsFragment fragment(ActivityController<SettingsActivity> controller) {
        // Runs pending main looper work so the fragment transaction has finished before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** One shake: strong acceleration samples over 300 ms. */
    private void shake() {
        // Six samples 60 ms apart (at 0, 60 … 300 ms), each 20 m/s² on the x axis, about twice
        // standard gravity.
        for (int i = 0; i < 6; i++) {
            SensorEvent event = SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer)
                    .setValues(new float[]{20f, 0f, 0f})
                    .setTimestamp(sensorTime)
                    .build();
            sensorTime += 60_000_000L;
            shadowOf(sensors).sendSensorEventToListeners(event);
        }
        // A 1 s gap after the last sample, so the next call counts as a separate shake.
        sensorTime += 1_000_000_000L;
    }

    @Test
    public void sevenTapsOnTheVersionAndTwoShakesUnlockDebug() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsFragment settings = fragment(controller);
        // Still locked from setUp, so the environment preference is not listed.
        assertNull(settings.findPreference("pref_environment"));
        Preference version = settings.findPreference("pref_version");
        assertNotNull(version);
        assertTrue(String.valueOf(version.getSummary()).startsWith(app.getString(com.transguardgroup.portal.R.string.app_name)));

        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        shake();
        assertFalse("one shake is not enough", WhitelabelPrefsManager.getSharedInstance().isDebugModeUnlocked());
        shake();
        assertTrue(WhitelabelPrefsManager.getSharedInstance().isDebugModeUnlocked());

        // the recreated screen lists the debug preferences
        ActivityController<SettingsActivity> again = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNotNull(fragment(again).findPreference("pref_environment"));
        assertNotNull(fragment(again).findPreference("pref_key_debug_campaign_clear"));
    }

    @Test
    public void numberFieldsRefuseAnEmptyOrTooLongEntry() {
        // Unlocked up front so the debug number fields are on the screen.
        WhitelabelPrefsManager.getSharedInstance().setDebugModeUnlocked(true);
        SettingsFragment settings = fragment(Robolectric.buildActivity(SettingsActivity.class).setup());
        EditTextPreference snap = settings.findPreference("pref_route_snap_distance");
        EditTextPreference interval = settings.findPreference("pref_bluedot_computation_interval");
        com.valrorio.meridian.Meridian meridian = com.valrorio.meridian.Meridian.getShared();
        int distance = meridian.getRouteSnapDistance();
        int seconds = meridian.getBluedotComputationInterval();

        // callChangeListener only returns the listener's verdict and stores nothing; "99999999999"
        // has 11 digits, above the int limit of 2 147 483 647.
        assertFalse(snap.callChangeListener(""));
        assertFalse(interval.callChangeListener("99999999999"));
        // The refused entries leave the SDK values read before them unchanged.
        assertEquals(distance, meridian.getRouteSnapDistance());
        assertEquals(seconds, meridian.getBluedotComputationInterval());
        // The summary still shows the unchanged distance, so 30 would read "30 meters".
        assertEquals(distance + " meters", String.valueOf(snap.getSummary()));
    }

    @Test
    public void switchingTheEnvironmentStoresItAndRestartsTheApp() {
        WhitelabelPrefsManager.getSharedInstance().setDebugModeUnlocked(true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ListPreference environment = fragment(controller).findPreference("pref_environment");
        assertNotNull(environment);
        // Reflects the production setting forced in setUp.
        assertEquals("production", environment.getValue());

        assertTrue(environment.callChangeListener("staging"));
        assertEquals(WhitelabelPrefsManager.Environment.STAGING, WhitelabelPrefsManager.getSharedInstance().getEnvironment());
        // the restart comes two seconds later, through the launcher
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertNotNull(restart);
        // The restart goes to StartupActivity, not back to the settings screen.
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
    }
}
