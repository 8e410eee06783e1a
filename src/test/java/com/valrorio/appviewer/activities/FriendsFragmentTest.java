/*
 * Drives FriendsFragment against a location-sharing server through the SDK's LocationSharing
 * singleton, making users, invites and friendships with real asynchronous calls. Each call gets a
 * callback from SearchTestSupport.into that stores its result in an AtomicReference, and await
 * polls until that reference is set. The singleton's app key, current user and upload service
 * outlive a test, so setUp points it at the test app and tearDown stops uploading and clears the
 * user. The fragment lists the friends of whichever user WhitelabelPrefsManager names, so that
 * user is set before the fragment is shown through the rule.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valrorio.appviewer.activities.SearchTestSupport.into;

import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.Invite;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The friends screen against the stand-in location-sharing server, with two users made through the SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FriendsFragmentTest {

    @Rule
    public final SearchTestSupport support = new SearchTestSupport();
    /**
     * One instance serves the whole process, so anything set on it carries into later tests unless
     * tearDown resets it.
     */
    private final LocationSharing sharing = LocationSharing.shared();

    @Before
    public void setUp() throws Exception {
        // Simulated location lets posting updates produce a position with no real positioning
        // hardware.
        Meridian.getShared().setForceSimulatedLocation(true);
        sharing.setAppKey(EditorKey.forApp(SearchTestSupport.APP_ID));
    }

    @After
    public void tearDown() throws Exception {
        // Stopping is asynchronous; waiting until the service reports it has stopped keeps it from
        // posting for the next test's user.
        if (sharing.isUploadingServiceRunning()) {
            sharing.stopPostingLocationUpdates(RuntimeEnvironment.getApplication());
            SearchTestSupport.waitFor(() -> !sharing.isUploadingServiceRunning());
        }
        sharing.setCurrentUser(null);
    }

    /**
     * Returns the stored value only once it is non-null, so it relies on the callback delivering a
     * non-null result.
     */
    private static <T> T await(final AtomicReference<T> result) throws Exception {
        SearchTestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * The steps below rely on the user just created becoming the current one: an invite is made
     * by, and accepted as, whoever was created last.
     */
    private User create(String name) throws Exception {
        User user = new User();
        user.setFullName(name);
        AtomicReference<User> created = new AtomicReference<>();
        sharing.createUser(user, into(created));
        return await(created);
    }

    /**
     * Creates the invite as the current user and returns only its key, which a second user hands
     * to acceptInvite.
     */
    private String invite() throws Exception {
        AtomicReference<Invite> invite = new AtomicReference<>();
        sharing.createInvite(into(invite));
        return await(invite).getKey();
    }

    @Test
    public void sharingFriendIsListedWithLastSeen() throws Exception {
        User alice = create("Alice Smith");
        // Alice is current here, so the invite is hers; creating Bob next makes him the one who
        // accepts it.
        String key = invite();
        create("Bob Jones");
        AtomicReference<Friend> accepted = new AtomicReference<>();
        sharing.acceptInvite(key, into(accepted));
        await(accepted);
        // Bob shares: his (simulated) location is posted.
        sharing.startPostingLocationUpdates(RuntimeEnvironment.getApplication());
        SearchTestSupport.waitFor(() -> sharing.isUploadingServiceRunning());
        // The simulated fix comes once the app's maps have loaded; it is posted for the user of that moment.
        long posted = System.currentTimeMillis() + 2000;
        SearchTestSupport.waitFor(() -> System.currentTimeMillis() > posted);
        // Alice is made current only after the wait, so the position posted during it belongs to
        // Bob.
        sharing.setCurrentUser(alice);
        AtomicReference<List<Friend>> friends = new AtomicReference<>();
        // Polls getFriends until Alice's first friend has a location; the reference is cleared
        // each round so the next await waits for a fresh answer and does not return the previous
        // list at once.
        SearchTestSupport.waitFor(() -> {
            sharing.getFriends(into(friends));
            await(friends);
            boolean located = friends.get().get(0).getLocation() != null;
            friends.set(null);
            return located;
        });

        WhitelabelPrefsManager.getSharedInstance().setFriendsUser(alice);
        FriendsFragment fragment = support.show(FriendsFragment.newInstance(null));
        SearchTestSupport.waitFor(() -> SearchTestSupport.texts(fragment.getView()).contains("Bob Jones"));
        List<String> texts = SearchTestSupport.texts(fragment.getView());
        // "now" is the last-seen text expected for a position posted moments ago.
        assertTrue(texts.toString(), texts.contains("now"));
    }

    @Test
    public void withoutSharingTheListAsksToShare() throws Exception {
        WhitelabelPrefsManager.getSharedInstance().setFriendsUser(create("Carol"));
        FriendsFragment fragment = support.show(FriendsFragment.newInstance(null));
        List<String> texts = SearchTestSupport.texts(fragment.getView());
        // With no friend sharing, the whole screen shows a single text: the sharing-off message.
        assertEquals(texts.toString(), 1, texts.size());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.transguardgroup.portal.R.string.friends_location_sharing_message_sharing_off), texts.get(0));
    }

    @Test
    public void inviteFromDeepLinkIsAccepted() throws Exception {
        create("Dave Miller");
        String key = invite();
        User erin = create("Erin");
        WhitelabelPrefsManager.getSharedInstance().setFriendsUser(erin);
        // Given the invite key, the fragment accepts it for Erin on its own; the test sees the
        // result only through getFriends.
        support.show(FriendsFragment.newInstance(key));
        AtomicReference<List<Friend>> friends = new AtomicReference<>();
        SearchTestSupport.waitFor(() -> {
            sharing.getFriends(into(friends));
            await(friends);
            boolean befriended = !friends.get().isEmpty();
            friends.set(null);
            return befriended;
        });
        // A fresh request is needed because the polling loop left the reference cleared.
        sharing.getFriends(into(friends));
        assertEquals("Dave Miller", await(friends).get(0).getFullName());
    }
}
