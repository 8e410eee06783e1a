/*
 * Covers UserSession without a server. fromJson derives getExpiresAt from expires_in, and
 * loginWithToken answers null at once when the organization gives no login URL. restoreSession
 * without a session drops the LocationSharing user. tearDown resets the session, the current app
 * and the sharing user, which these tests change globally.
 */
package com.valrorio.appviewer.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The login session: its expiry, where it is stored, a refresh that cannot be sent, and a restore without one. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    @After
    public void tearDown() {
        MeridianApplication.setUserSession((UserSession) null);
        MeridianApplication.setCurrentApp(null);
        LocationSharing.shared().setCurrentUser(null);
    }

    @Test
    public void sessionExpiryComesFromExpiresIn() throws Exception {
        long before = System.currentTimeMillis();
        // expires_in is in seconds: 60 adds 60000 ms to the current time, so the expiry lies
        // between the clock before the call plus 60000 and the clock after it plus 60000.
        UserSession session = UserSession.fromJson(new JSONObject().put("access_token", "a").put("expires_in", 60));
        assertTrue(session.getExpiresAt() >= before + 60000 && session.getExpiresAt() <= System.currentTimeMillis() + 60000);
        assertNull(session.getRefreshToken());
        // access_token is required, and without it fromJson returns null.
        assertNull(UserSession.fromJson(new JSONObject().put("expires_in", 60)));
    }

    @Test
    public void refreshWithoutLoginUrlAnswersNoSession() throws Exception {
        // The organization has only an id, so no login URL can be built.
        MeridianApplication.setCurrentApp(App.parse(new JSONObject().put("id", "app-x").put("organization", new JSONObject().put("id", "org-x"))));
        final AtomicReference<String> answer = new AtomicReference<>();
        UserSession.loginWithToken(RuntimeEnvironment.getApplication(), "refresh-1", new MeridianRequest.Listener<UserSession>() {
            @Override
            public void onResponse(UserSession response) {
                answer.set(response == null ? "none" : "session");
            }
        });
        // The listener must already have been called with null when loginWithToken returns.
        // Otherwise a refresh waiting on this answer never finishes.
        assertNotNull("the refresh job would wait for ever", answer.get());
        assertEquals("none", answer.get());
    }

    @Test
    public void restoreWithoutTokenDropsTheSharingUserThatMatchesSeveralAssociations() throws Exception {
        MeridianApplication.setCurrentApp(App.parse(new JSONObject().put("id", "app-x")
                .put("organization", new JSONObject().put("id", "org-x").put("is_location_sharing_enabled", true))));
        // Two associations map to the same user key, so the current sharing user matches more than
        // one.
        WhitelabelPrefsManager.getSharedInstance().putFriendsAssociation("a", "user-1");
        WhitelabelPrefsManager.getSharedInstance().putFriendsAssociation("b", "user-1");
        User user = new User();
        user.setKey("user-1");
        LocationSharing.shared().setCurrentUser(user);

        // A null session means a restore with no token, which must clear the sharing user.
        UserSession.restoreSession(RuntimeEnvironment.getApplication(), null);
        assertNull(LocationSharing.shared().getCurrentUser());
    }
}
