package com.valrorio.meridian.requests;

import android.app.Application;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/** The request layer against the stand-in server in stubs/server. */
@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class RequestsTest {

    private static final EditorKey HQ = EditorKey.forApp("app-hq");

    @Rule
    public final SearchTestSupport.StandIn standIn = new SearchTestSupport.StandIn();

    @Test
    public void aCanceledRequestCallsNoListener() throws Exception {
        // Holds whatever the listener receives, because a local variable cannot be reassigned from
        // inside the anonymous class.
        final AtomicReference<Object> called = new AtomicReference<>();
        PlacemarkRequest request = new PlacemarkRequest.Builder().setAppKey(HQ).setPlacemarkID("map-hq-1_cafe")
                .setListener(new MeridianRequest.Listener<Placemark>() {
                    @Override
                    public void onResponse(Placemark response) {
                        called.set(response);
                    }
                }).build();
        request.sendRequest();
        request.cancel();
        // A fixed sleep rather than a poll, since there is no event to wait for when nothing
        // should arrive.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(called.get());
    }
}
