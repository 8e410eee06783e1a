/*
 * Drives UpdateTokensJob against a StubServer. setUp loads the served app so that its
 * organization's login URL points at that server, login() obtains a session by password, and
 * runJob starts the job and pumps the main looper until Robolectric reports it finished. A
 * successful refresh stores new tokens in WhitelabelPrefsManager. A refused refresh clears the
 * access token and posts a RestartEvent, which onRestart counts through EventBus.
 */
package com.valrorio.appviewer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.os.Looper;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.RestartEvent;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.stubs.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** The scheduled token refresh against the stand-in's login endpoint: new tokens kept, a refused refresh signs out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateTokensJobTest {

    private StubServer server;
    /**
     * Counts RestartEvents and starts at 0 in each test, since JUnit makes a new instance for
     * every test method.
     */
    private int restarts;

    @Subscribe
    public void onRestart(RestartEvent event) {
        restarts++;
    }

    @Before
    public void setUp() throws Exception {
        SearchTestSupport.freshEventBus();
        WhitelabelPrefsManager.init(RuntimeEnvironment.getApplication());
        server = StubServer.start(0);
        // the app as the stand-in serves it: its organization's login URL points at the stand-in
        MeridianApplication.setCurrentApp(App.parse(new org.json.JSONObject(SearchTestSupport.get(server, "/api/locations/app-hq"))));
        // Registering last means onRestart counts only events posted by the job runs.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Clearing the session means the next test starts signed out.
        MeridianApplication.setUserSession((UserSession) null);
        server.stop();
    }

    /** Dana signs in at the stand-in; her session is stored as after a login. */
    private AtomicReference<UserSession> login() throws Exception {
        // The listener is called asynchronously, so the reference is polled rather than read once.
        AtomicReference<UserSession> login = new AtomicReference<>();
        UserSession.loginWithPassword(RuntimeEnvironment.getApplication(), "dana@example.com", "demo1234", login::set);
        // Polls for up to 10 s. Each pass idles the main looper 50 ms so posted callbacks run,
        // then sleeps 20 ms so background work proceeds. If time runs out, login.get() is still
        // null and a null session is set below.
        long end = System.currentTimeMillis() + 10000;
        while (login.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        MeridianApplication.setUserSession(login.get());
        return login;
    }

    private void runJob() throws Exception {
        UpdateTokensJob job = Robolectric.buildService(UpdateTokensJob.class).create().get();
        // onStartJob is called directly. The job finishes asynchronously, so completion is polled
        // through the shadow's finished flag with the same 10 s budget.
        job.onStartJob(new JobParameters(null, null, 1009, null, null, null, 0, false, false, false, null, null, null));
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("job finished", shadowOf(job).getIsJobFinished());
    }

    @Test
    public void refreshKeepsNewTokensAndARefusedRefreshSignsOut() throws Exception {
        AtomicReference<UserSession> login = login();

        runJob();
        UserSession refreshed = WhitelabelPrefsManager.getSharedInstance().getUserSession();
        // Both tokens must differ from the login ones, showing the job stored the server's answer
        // rather than keeping the old session.
        assertNotEquals(login.get().getRefreshToken(), refreshed.getRefreshToken());
        assertNotEquals(login.get().getAccessToken(), refreshed.getAccessToken());
        // the stand-in hands out each refresh token once: a second run works only with the stored new one
        runJob();
        assertEquals(0, restarts);

        // The server refuses an unknown refresh token, so the job clears the stored access token
        // and posts exactly one RestartEvent.
        MeridianApplication.setUserSession(new UserSession.UserSessionBuilder().withAccessToken("at-old").withRefreshToken("rt-unknown").build());
        runJob();
        assertNull(WhitelabelPrefsManager.getSharedInstance().getUserSession().getAccessToken());
        assertEquals(1, restarts);
    }

    @Test
    public void inAProcessWithoutAnOpenLocationTheLastOpenedOneServes() throws Exception {
        AtomicReference<UserSession> login = login();
        // the process was started for the job: no location is open, the last opened one is stored
        WhitelabelPrefsManager.getSharedInstance().setCachedApp(MeridianApplication.getCurrentApp().getJson());
        MeridianApplication.setCurrentApp(null);

        runJob();
        // A new access token shows that the cached app supplied the login URL.
        assertNotEquals(login.get().getAccessToken(), WhitelabelPrefsManager.getSharedInstance().getUserSession().getAccessToken());
        assertEquals(0, restarts);

        MeridianApplication.setUserSession(new UserSession.UserSessionBuilder().withAccessToken("at-old").withRefreshToken("rt-unknown").build());
        runJob();
        assertNull(WhitelabelPrefsManager.getSharedInstance().getUserSession().getAccessToken());
        assertEquals(1, restarts);
    }
}
