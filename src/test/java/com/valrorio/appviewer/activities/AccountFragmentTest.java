/*
 * Drives the account fragment against the organization served by the local server. It covers
 * password login, an invite-link screen after its host is stopped and restarted, and the error
 * shown when the SSO config request gets no answer. setUp parses the app record from the server
 * into MeridianApplication, starts logged out and registers this test on the EventBus, so every
 * LinkOpenEvent lands in opened; tearDown undoes the registration and the session. Results come
 * back from request threads, so each check goes through SearchTestSupport.waitFor, polling a
 * condition.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.user.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The account screen against the stand-in organization: password login, then the account's info. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountFragmentTest {

    @Rule
    public final SearchTestSupport support = new SearchTestSupport();
    /**
     * Links from every LinkOpenEvent posted while the test is registered, in posting order; the
     * last one is what a login opened.
     */
    private final List<Link> opened = new ArrayList<>();

    @Subscribe
    public void onLinkOpen(LinkOpenEvent event) {
        opened.add(event.getLink());
    }

    @Before
    public void setUp() throws Exception {
        // The app as the stand-in serves it: its organization's login and user-info URLs point at the stand-in.
        MeridianApplication.setCurrentApp(App.parse(new JSONObject(SearchTestSupport.get(support.server, "/api/locations/" + SearchTestSupport.APP_ID))));
        // Each test starts logged out; the cast picks the UserSession overload of setUserSession
        // for the null.
        MeridianApplication.setUserSession((UserSession) null);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        MeridianApplication.setUserSession((UserSession) null);
    }

    /**
     * Fills the email and password fields of the fragment's own view and taps login, so the
     * fragment must already be shown.
     */
    private void login(AccountFragment fragment, String password) {
        ((TextView) fragment.getView().findViewById(R.id.facc_email)).setText("dana@example.com");
        ((TextView) fragment.getView().findViewById(R.id.facc_password)).setText(password);
        fragment.getView().findViewById(R.id.facc_login_button).performClick();
    }

    @Test
    public void wrongPasswordShowsTheErrorAndRightOneOpensHomeThenTheAccountInfo() throws Exception {
        AccountFragment fragment = support.show(new AccountFragment());
        login(fragment, "wrong");
        // The error dialog is told apart by type from the progress dialog shown during the
        // request, and it must also be showing.
        SearchTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        // A rejected password sets no session.
        assertNull(MeridianApplication.getUserSession());

        // Dismissed so that the second attempt starts with no error dialog up.
        ShadowDialog.getLatestDialog().dismiss();
        login(fragment, "demo1234");
        SearchTestSupport.waitFor(() -> MeridianApplication.getUserSession() != null);
        // A successful login opens the home link; only the latest link posted is checked.
        assertEquals(Link.Kind.HOME, opened.get(opened.size() - 1).getKind());

        // A second fragment shown after login; its view fills with the account's info once the
        // request answers, which the wait polls for.
        AccountFragment account = support.show(new AccountFragment());
        SearchTestSupport.waitFor(() -> SearchTestSupport.texts(account.getView()).contains("Dana Demo"));
        List<String> texts = SearchTestSupport.texts(account.getView());
        assertTrue(texts.toString(), texts.contains("Facilities Staff"));
        assertNotNull(account.getView().findViewById(R.id.facc_links));
    }

    @Test
    public void inviteLinkScreenShowsTheAccountAfterLeavingTheAppAndComingBack() throws Exception {
        // Logs in directly, outside any fragment, with setUserSession as the callback that stores
        // the session.
        UserSession.loginWithPassword(RuntimeEnvironment.getApplication(), "dana@example.com", "demo1234", MeridianApplication::setUserSession);
        SearchTestSupport.waitFor(() -> MeridianApplication.getUserSession() != null);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AccountFragment fragment = AccountFragment.newInstance(Link.newFriends("invite-1"));
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Creating the fragment with an invite link puts a dialog up straight away.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // home, then back to the app: the invite dialog is gone and the account info is loaded into the skipped views
        controller.pause().stop().restart().start().resume();
        // The account's name appearing after resume shows the info reached the views that were
        // skipped while the dialog was up.
        SearchTestSupport.waitFor(() -> SearchTestSupport.texts(fragment.getView()).contains("Dana Demo"));
    }

    @Test
    public void failedSsoConfigRequestShowsAnError() throws Exception {
        // This test replaces the record from setUp with app-campus before the fragment is shown,
        // so the fragment reads app-campus.
        MeridianApplication.setCurrentApp(App.parse(new JSONObject(SearchTestSupport.get(support.server, "/api/locations/app-campus"))));
        AccountFragment fragment = support.show(new AccountFragment());
        // The server stops only after the fragment is shown, so the record was loaded but the
        // request the login tap sends gets no answer.
        support.server.stop();
        fragment.getView().findViewById(R.id.facc_login_button).performClick();
        SearchTestSupport.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        // The message must be the generic error string, read from the dialog's standard message
        // view.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wl_error_generic),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
