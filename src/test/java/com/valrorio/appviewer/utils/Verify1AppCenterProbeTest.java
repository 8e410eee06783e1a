package com.valrorio.appviewer.utils;

import android.os.Looper;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Throwaway probe of verify1 (to be deleted): does App Center start with Crashes under Robolectric? */
@RunWith(RobolectricTestRunner.class)
public class Verify1AppCenterProbeTest {
    @Test
    public void probe() throws Exception {
        AppCenter.start(RuntimeEnvironment.getApplication(), Crashes.class);
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        System.out.println("PROBE configured=" + AppCenter.isConfigured() + " crashesEnabled=" + Crashes.isEnabled().get());
    }
}
