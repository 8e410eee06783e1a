package com.valrorio.appviewer.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.content.Context;

import com.valrorio.appviewer.app.App;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.stubs.StubServer;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Password login and token refresh against the organization's login endpoint of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    /** The stand-in's headquarters app (with its organization's login URL) is the current app. */
    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        System.setProperty("meridian.apiBaseUri", server.baseUrl());
        final AtomicReference<JSONObject> app = new AtomicReference<>();
        new MeridianJSONRequest<JSONObject>(new MeridianRequest.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.set(response);
            }
        }, null) {
            @Override
            protected String getUrl() {
                return "/api/locations/app-hq";
            }

            @Override
            protected JSONObject parseJSON(JSONObject json) {
                return json;
            }
        }.sendRequest();
        long end = System.currentTimeMillis() + 10000;
        while (app.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        MeridianApplication.setCurrentApp(App.parse(app.get()));
    }

    @After
    public void tearDown() {
        MeridianApplication.setCurrentApp(null);
        server.stop();
        System.clearProperty("meridian.apiBaseUri");
    }

    /** A listener that records its answer (a null session counts as an answer). */
    static class Answer implements MeridianRequest.Listener<UserSession> {
        final AtomicReference<Object> done = new AtomicReference<>();
        UserSession session;

        @Override
        public void onResponse(UserSession response) {
            session = response;
            done.set("done");
        }

        UserSession await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (done.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull("no answer", done.get());
            return session;
        }
    }

    @Test
    public void passwordLoginIsStoredAndRefreshedWithItsToken() throws Exception {
        Answer login = new Answer();
        UserSession.loginWithPassword(context, "dana@example.com", "demo1234", login);
        UserSession session = login.await();
        assertNotNull(session);
        assertTrue(session.getExpiresAt() > System.currentTimeMillis());

        MeridianApplication.setSession(session);
        assertEquals(session.getAccessToken(), WhitelabelPrefsManager.getSharedInstance().getUserSession().getAccessToken());

        Answer refresh = new Answer();
        UserSession.loginWithToken(context, session.getRefreshToken(), refresh);
        UserSession refreshed = refresh.await();
        assertNotNull(refreshed);
        assertNotEquals(session.getAccessToken(), refreshed.getAccessToken());

        MeridianApplication.setSession(null);
        assertNull(MeridianApplication.getSession());
    }

    @Test
    public void wrongPasswordAndUnknownRefreshTokenGiveNoSession() throws Exception {
        Answer login = new Answer();
        UserSession.loginWithPassword(context, "dana@example.com", "wrong", login);
        assertNull(login.await());

        Answer refresh = new Answer();
        UserSession.loginWithToken(context, "no-such-token", refresh);
        assertNull(refresh.await());
    }

    @Test
    public void sessionExpiryComesFromExpiresIn() throws Exception {
        long before = System.currentTimeMillis();
        UserSession session = UserSession.fromJson(new JSONObject().put("access_token", "a").put("expires_in", 60));
        assertTrue(session.getExpiresAt() >= before + 60000 && session.getExpiresAt() <= System.currentTimeMillis() + 60000);
        assertNull(session.getRefreshToken());
        assertNull(UserSession.fromJson(new JSONObject().put("expires_in", 60)));
    }
}
