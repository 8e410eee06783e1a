/*
 * Exercises the user, invite, friend and posting calls of the LocationSharing singleton. Every
 * call is asynchronous and reports through a Callback: Result records the value or the error, and
 * await spins the main looper until one of them arrives. The shared instance keeps a current user,
 * and createUser makes the new user current, so each create switches who later calls act as.
 * setCurrentUser switches back when needed. setUp fixes the app key before any call, and tearDown
 * clears the current user because the singleton outlives each test.
 */
package com.valrorio.meridian.locationsharing;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.meridian.editor.EditorKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The location-sharing client against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class LocationSharingTest {

    @Rule
    public final SearchTestSupport.StandIn standIn = new SearchTestSupport.StandIn();
    /**
     * shared() gives the same instance to every test, so state left here carries over unless
     * tearDown resets it.
     */
    private final LocationSharing sharing = LocationSharing.shared();

    @Before
    public void setUp() {
        sharing.setAppKey(EditorKey.forApp("app-hq"));
    }

    @After
    public void tearDown() {
        sharing.setCurrentUser(null);
    }

    /** A callback that keeps the value or the error. */
    static class Result<T> implements LocationSharing.Callback<T> {
        /**
         * done stays null until either callback runs, and await polls it; its value only tells
         * which callback ran. value and error are read after await returns.
         */
        final AtomicReference<Object> done = new AtomicReference<>();
        T value;
        LocationSharingException error;

        @Override
        public void onSuccess(T response) {
            value = response;
            done.set("ok");
        }

        @Override
        public void onError(LocationSharingException e) {
            error = e;
            done.set("error");
        }

        /**
         * Polls for up to 10 s, idling the main looper each round so posted callbacks can run,
         * then fails with "no answer" if neither callback came. It returns this so a call can
         * chain straight to value or error.
         */
        Result<T> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (done.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull("no answer", done.get());
            return this;
        }
    }

    /**
     * Creates a user and fails the test on any error. It returns the returned user, which carries
     * a key and password and is now the current user.
     */
    private User create(String name) throws InterruptedException {
        User user = new User();
        user.setFullName(name);
        Result<User> created = new Result<>();
        sharing.createUser(user, created);
        created.await();
        assertNull(created.error);
        return created.value;
    }

    @Test
    public void inviteAcceptedByAnotherUserMakesThemFriendsOfEachOther() throws Exception {
        User alice = create("Alice Smith");
        assertNotNull(alice.getKey());
        assertNotNull(alice.getPassword());
        assertEquals(alice, sharing.getCurrentUser());

        Result<Invite> invite = new Result<>();
        sharing.createInvite(invite);
        String url = invite.await().value.getShareUrl();
        // The regex pins the scheme, the app key set in setUp and a lowercase hex invite key at
        // the end.
        assertTrue(url, url.matches("portal://meridian/sharing/locations/app-hq/invite/[0-9a-f]+"));
        // Everything after the last slash is the key; for example, ".../invite/3fa9" gives "3fa9".
        String inviteKey = url.substring(url.lastIndexOf('/') + 1);

        // Creating Bob makes him current, so the accept below is done as Bob.
        User bob = create("Bob Jones");
        Result<Friend> accepted = new Result<>();
        sharing.acceptInvite(inviteKey, accepted);
        assertEquals("Alice Smith", accepted.await().value.getFullName());

        Result<Friend> again = new Result<>();
        // Accepting the same invite a second time is refused with error code already_friends
        // instead of adding a second friend.
        sharing.acceptInvite(inviteKey, again);
        assertEquals("already_friends", again.await().error.getErrorCode());

        Result<List<Friend>> bobsFriends = new Result<>();
        sharing.getFriends(bobsFriends);
        assertEquals(1, bobsFriends.await().value.size());
        assertEquals(alice.getKey(), bobsFriends.value.get(0).getKey());

        // Switching back to Alice shows that the friendship is listed on both sides.
        sharing.setCurrentUser(alice);
        Result<List<Friend>> alicesFriends = new Result<>();
        sharing.getFriends(alicesFriends);
        assertEquals("Bob Jones", alicesFriends.await().value.get(0).getFullName());

        Result<Void> removed = new Result<>();
        // The removal is done as Alice, and afterwards her friend list is empty.
        sharing.removeFriend(bob.getKey(), removed);
        removed.await();
        Result<List<Friend>> none = new Result<>();
        sharing.getFriends(none);
        assertTrue(none.await().value.isEmpty());
    }

    @Test
    public void ownInviteAndRevokedInviteAreRefused() throws Exception {
        create("Carol");
        Result<Invite> invite = new Result<>();
        sharing.createInvite(invite);
        // The invite's key is read directly here, not parsed from its URL.
        String key = invite.await().value.getKey();

        Result<Friend> own = new Result<>();
        // Carol is still the current user, so she is accepting her own invite.
        sharing.acceptInvite(key, own);
        assertEquals("own_invite", own.await().error.getErrorCode());

        Result<Void> revoked = new Result<>();
        sharing.revokeAllInvites(revoked);
        revoked.await();
        Result<List<Invite>> invites = new Result<>();
        sharing.getInvites(invites);
        assertTrue(invites.await().value.isEmpty());

        // Dave becomes current, so the failure below comes from the revoked invite and not from
        // own_invite.
        create("Dave");
        Result<Friend> gone = new Result<>();
        sharing.acceptInvite(key, gone);
        assertEquals("invite_not_found", gone.await().error.getErrorCode());
    }

    @Test
    public void wrongPasswordGivesInvalidCredentialsMessage() throws Exception {
        User user = create("Eve");
        // The user has Eve's key with a wrong password; the server's message text is checked, not
        // an error code.
        User forged = new User();
        forged.setKey(user.getKey());
        forged.setPassword("wrong");
        sharing.setCurrentUser(forged);
        Result<List<Friend>> friends = new Result<>();
        sharing.getFriends(friends);
        assertTrue(friends.await().error.getErrorMessage().contains("Invalid username/password"));
    }

    @Test
    public void sharingStartsAndStopsAndFriendsSeeIt() throws Exception {
        User frank = create("Frank");
        final AtomicReference<String> state = new AtomicReference<>();
        LocationSharing.Listener listener = new LocationSharing.Listener() {
            @Override
            public void onFriendsUpdated(List<Friend> friends) {
            }

            @Override
            public void onPostingLocationUpdatesStarted() {
                state.set("started");
            }

            @Override
            public void onPostingLocationUpdatesStopped() {
                state.set("stopped");
            }
        };
        sharing.addListener(listener);
        try {
            Result<Invite> invite = new Result<>();
            sharing.createInvite(invite);
            invite.await();
            // With a current user the call returns true at once; the started event arrives later
            // through the listener, so awaitState spins for it.
            assertTrue(sharing.startPostingLocationUpdates(RuntimeEnvironment.getApplication()));
            awaitState(state, "started");
            assertTrue(sharing.isUploadingServiceRunning());

            // Creating Grace makes her current for the accept; the returned Friend is Frank, who
            // reports isSharing while he is posting.
            create("Grace");
            Result<Friend> accepted = new Result<>();
            sharing.acceptInvite(invite.value.getKey(), accepted);
            assertTrue(accepted.await().value.isSharing());

            // Frank is made current again before stopping, because creating Grace replaced him.
            sharing.setCurrentUser(frank);
            sharing.stopPostingLocationUpdates(RuntimeEnvironment.getApplication());
            awaitState(state, "stopped");
            assertFalse(sharing.isUploadingServiceRunning());
        } finally {
            // The listener is removed in finally so the singleton does not keep calling into this
            // test's state.
            sharing.removeListener(listener);
        }
    }

    @Test
    public void noUserMeansNoPosting() {
        sharing.setCurrentUser(null);
        // With no current user the start call returns false synchronously, so no listener event
        // needs waiting for.
        assertFalse(sharing.startPostingLocationUpdates(RuntimeEnvironment.getApplication()));
    }

    /**
     * Works like Result.await but waits for a listener state, since posting start and stop are
     * reported through Listener and not through a Callback.
     */
    private static void awaitState(AtomicReference<String> state, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(state.get()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(expected, state.get());
    }
}
