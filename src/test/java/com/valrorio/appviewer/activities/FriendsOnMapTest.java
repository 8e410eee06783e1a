/*
 * Shows a sharing friend on the map screen and checks that tapping the friend's marker posts a
 * BottomSheetEvent for that friend. The class extends SearchTestSupport.MainScreen and uses its
 * app and controller fields; its EventBus subscriber method keeps only sheet events that carry a
 * friend. Setup follows the same order as the friends-list test: users, an invite and its
 * acceptance through LocationSharing, Bob's simulated position posted, and Alice made current
 * before MainActivity opens. A second test only checks that destroying a FriendSheetFragment whose
 * view was never built throws nothing.
 */
package com.valrorio.appviewer.activities;

import static com.valrorio.appviewer.activities.SearchTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import com.transguardgroup.portal.R;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.Invite;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** A friend who shares a position shows on the map (MapFragment polling getFriends); tapping the marker opens the friend's sheet. */
@RunWith(RobolectricTestRunner.class)
public class FriendsOnMapTest extends SearchTestSupport.MainScreen {

    /**
     * The same key serves as the sharing app and as the location the activity opens, so the
     * positions posted and the map shown belong to one app.
     */
    private static final EditorKey APP = EditorKey.forApp("app-hq");

    private final LocationSharing sharing = LocationSharing.shared();
    private BottomSheetEvent friendSheet;

    @Subscribe
    public void on(BottomSheetEvent event) {
        // Sheets without a friend are ignored, so friendSheet becomes non-null only after a
        // friend's sheet is requested.
        if (event.getFriend() != null)
            friendSheet = event;
    }

    @Before
    public void setUp() {
        Meridian.getShared().setForceSimulatedLocation(true);
        sharing.setAppKey(APP);
    }

    @After
    public void tearDown() {
        if (sharing.isUploadingServiceRunning())
            sharing.stopPostingLocationUpdates(app);
        sharing.setCurrentUser(null);
        // Simulated location is also switched back off, so it does not carry into later tests.
        Meridian.getShared().setForceSimulatedLocation(false);
    }

    /**
     * Generic request helper: request receives a callback that fills a fresh reference, and what
     * labels the wait; each call starts from an empty reference, so no reset is needed between
     * polls.
     */
    private <T> T call(String what, java.util.function.Consumer<LocationSharing.Callback<T>> request) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        request.accept(SearchTestSupport.into(result));
        waitFor(what, () -> result.get() != null);
        return result.get();
    }

    private User create(String name) throws Exception {
        User user = new User();
        user.setFullName(name);
        return call("user " + name, callback -> sharing.createUser(user, callback));
    }

    @Test
    public void sharingFriendShowsOnTheMapAndItsMarkerOpensTheFriendSheet() throws Exception {
        User alice = create("Alice Smith");
        Invite invite = call("an invite", sharing::createInvite);
        User bob = create("Bob Jones");
        // The lambda's parameter type is spelled out so that T is inferred as Friend.
        call("accepting", (LocationSharing.Callback<Friend> callback) -> sharing.acceptInvite(invite.getKey(), callback));
        // Bob shares: his simulated position (the default map's centre) is posted
        sharing.startPostingLocationUpdates(app);
        waitFor("sharing on", sharing::isUploadingServiceRunning);
        // the simulated fix comes once the app's maps have loaded; it is posted for the user of that moment
        long posted = System.currentTimeMillis() + 2000;
        waitFor("the fix", () -> System.currentTimeMillis() > posted);
        sharing.setCurrentUser(alice);
        // Each round issues a new getFriends request and succeeds once Alice's first friend, Bob,
        // has a position.
        waitFor("Bob's posted position", () -> {
            List<Friend> friends = call("friends", sharing::getFriends);
            return friends.get(0).getLocation() != null;
        });
        WhitelabelPrefsManager.getSharedInstance().setFriendsUser(alice);

        // openLocation builds the launch intent that opens the APP location, so MainActivity
        // starts on that app's maps.
        controller = Robolectric.buildActivity(MainActivity.class, SearchTestSupport.openLocation(app, APP)).setup();
        // Selecting the maps tab puts MapFragment in R.id.container, where the poll below looks
        // for it.
        controller.get().bottomNavigation.setSelectedItemId(R.id.maps_item);
        final Marker[] bobsMarker = new Marker[1];
        // The fragment's view, the map view and its marker list may each be missing while loading,
        // hence the null checks on every pass; a friend marker is found by its simple class name
        // and clicked in the same pass as soon as one exists.
        waitFor("Bob's marker", () -> {
            MapFragment map = (MapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
            MapView view = map.getView() != null ? (MapView) map.getView().findViewById(R.id.fm_mapview) : null;
            for (Marker marker : view != null && view.getAllMarkers() != null ? view.getAllMarkers() : java.util.Collections.<Marker>emptyList())
                if (marker.getClass().getSimpleName().equals("FriendMarker"))
                    bobsMarker[0] = marker;
            if (bobsMarker[0] != null)
                view.onMarkerClick(bobsMarker[0]);
            return bobsMarker[0] != null;
        });
        waitFor("the friend sheet", () -> friendSheet != null);
        // The sheet is for Bob, matched by his key.
        assertEquals(bob.getKey(), friendSheet.getFriend().getKey());
    }

    @Test
    public void friendSheetDestroyedBeforeItsViewWasBuiltGoesQuietly() {
        // an activity created and finished before it started: its fragments never build their views
        ActivityController<AppCompatActivity> created = Robolectric.buildActivity(AppCompatActivity.class).create();
        // commitNow adds the fragment synchronously while the activity is only created, so its
        // view is never built before destroy runs; the test passes if destroy throws nothing.
        created.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, FriendSheetFragment.newInstance("Bob Jones", "friend-1")).commitNow();
        created.destroy();
    }
}
