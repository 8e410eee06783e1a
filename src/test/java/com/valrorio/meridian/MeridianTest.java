package com.valrorio.meridian;

import android.app.Application;
import android.net.Uri;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class MeridianTest {

    @After
    public void clearSettings() {
        // The application of this test leaves the shared bus.
        if (EventBus.getDefault().isRegistered(RuntimeEnvironment.getApplication())) {
            EventBus.getDefault().unregister(RuntimeEnvironment.getApplication());
        }
        System.clearProperty("meridian.apiBaseUri");
        System.clearProperty("meridian.tagsBaseUri");
    }

    @Test
    public void baseUrisComeFromTheSettingWhenSet() {
        Meridian.getShared().setAPIBaseUri(Uri.parse("https://edit.example.com"));
        Meridian.getShared().setTagsBaseUri(Uri.parse("https://tags.example.com"));
        assertEquals("https://edit.example.com", Meridian.getShared().getAPIBaseUri().toString());

        System.setProperty("meridian.apiBaseUri", "http://127.0.0.1:8123");
        System.setProperty("meridian.tagsBaseUri", "http://127.0.0.1:8124");
        assertEquals("http://127.0.0.1:8123", Meridian.getShared().getAPIBaseUri().toString());
        assertEquals("http://127.0.0.1:8124", Meridian.getShared().getTagsBaseUri().toString());
    }
}
