/*
 * Shows the user's location-sharing friends in a sectioned list, refreshes them on a 10-second
 * timer while visible, and handles creating, accepting and removing invites and friends. Friend
 * lists come from the getFriends callback and from the onFriendsUpdated listener method, and both
 * go through updateFriends. It regroups them into friendsByGroup, which FriendsAdapter reads
 * directly to build its rows. Each FriendsRefreshEvent (from a swipe, the timer, onStart, or after
 * accepting or removing) fetches friends at most once per 10 seconds and then invites, and
 * loadInvites decides whether the list or a message is shown. InvitesChangedEvent starts location
 * posting, and the posting started or stopped callbacks switch the screen between list and
 * message. The LocationSharing listener is registered only between onStart and onStop, and the
 * timer is stopped in onPause.
 */
package com.valrorio.appviewer.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.LoginEvent;
import com.valrorio.appviewer.events.ProgressEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.LocationSharingNotifier;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.glide.GrayscaleTransformation;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.Invite;
import com.valrorio.meridian.locationsharing.Location;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.util.Strings;
import com.google.android.material.snackbar.Snackbar;
import com.transguardgroup.portal.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The Friends Fragment for the Location Sharing feature
 */
public class FriendsFragment extends EventBusFragment implements LocationSharing.Listener {

  /**
   * Also used by FriendOptionsDialogListener. The LOCATION_SHARING feature is enabled before the
   * field is assigned.
   */
  static final WhitelabelLogger logger;

  static {
    WhitelabelLogger log = WhitelabelLogger.getLogger("FriendsFragment");
    log.enableFeature(WhitelabelLogger.Feature.LOCATION_SHARING);
    logger = log;
  }

  private FriendsAdapter adapter;
  /**
   * startRefreshing cancels the previous timer and task before creating new ones, so only one runs
   * at a time. Both fields are null while not refreshing, which onLoggedInEvent checks.
   */
  private Timer refreshTimer;
  private TimerTask refreshTask;
  /**
   * Time the last friends list was applied in updateFriends; null until the first list arrives.
   * onRetrieveInvitesEvent skips fetching friends while it is at most 10 seconds old.
   */
  private Date lastFetchTime;
  private SwipeRefreshLayout refreshLayout;
  private RecyclerView friendsList;
  /**
   * Maps group name to friends sorted by name. groupFriends only produces the keys available and
   * no_location, and a key exists only when its list has at least one friend. The adapter reads
   * this map directly, so every replacement is followed by notifyDataSetChanged.
   */
  private Map<String, List<Friend>> friendsByGroup;
  private TextView errorMessage;
  /**
   * Kept in a field so the onPostingLocationUpdatesStarted callback can close the dialog opened in
   * onStartSharingEvent.
   */
  private Dialog progressDialog;
  /**
   * Set once the share-to-see snackbar appears, so loadInvites does not show it again on later
   * refreshes.
   */
  private boolean snackbarShown;

  public FriendsFragment() {
    friendsByGroup = new HashMap<>();
  }

  /**
   * Dismisses only while the fragment is attached, but always clears the field, so a second call
   * does nothing.
   */
  private void dismissDialog() {

    if (progressDialog != null) {

      if (this.isAdded()) {
        progressDialog.dismiss();
      }

      progressDialog = null;
    }
  }

  @Override
  protected ChangeToolbarEvent getToolbarEvent() {
    return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.friends, menu);
    // The invite icon is tinted with the theme's secondary colour. Search is always hidden, and
    // invite appears only once a location-sharing user exists.
    ViewUtils.tintDrawable(menu.findItem(R.id.action_invite).getIcon(),
        MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
    menu.findItem(R.id.action_search).setVisible(false);
    if (MeridianApplication.getLocationSharingUser() == null) {
      menu.findItem(R.id.action_invite).setVisible(false);
    } else {
      menu.findItem(R.id.action_invite).setVisible(true);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

    View view = inflater.inflate(R.layout.fragment_friends, container, false);
    setToolbarTitle(getString(R.string.section_friends_title));
    setHasOptionsMenu(true);

    refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.friends_refresh);
    // A swipe posts a refresh event instead of fetching directly, so it passes through the same
    // 10-second friends throttle as the timer.
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        new FriendsRefreshEvent().post();
      }
    });

    friendsList = (RecyclerView) view.findViewById(R.id.friends_list);
    friendsList.setLayoutManager(new LinearLayoutManager(friendsList.getContext()));
    friendsList.setHasFixedSize(true);
    friendsList.setItemAnimator(null);

    adapter = new FriendsAdapter();
    // Stable IDs come from getItemId: a section row's position, or the hash of a friend's key.
    adapter.setHasStableIds(true);
    friendsList.setAdapter(adapter);

    errorMessage = (TextView) view.findViewById(R.id.friends_error_message);
    return view;
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    MeridianApplication.runApplicationHooks(getActivity());
  }

  @Override
  public void onFriendsUpdated(List<Friend> friends) {
    // Friends pushed by LocationSharing take the same path as fetched ones. They also restart the
    // 10-second window before the next fetch.
    updateFriends(friends);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLoggedInEvent(LoginEvent event) {

    // A null timer means refreshing is stopped. When a timer already runs, the login needs no new
    // one.
    if (refreshTimer == null) {
      startRefreshing();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_invite) {

      // With Bluetooth off and location features present, the user is asked to turn Bluetooth on
      // and no invite is created.
      if (getActivity() != null &&
          !Dev.isBluetoothEnabled(getActivity()) &&
          MeridianApplication.hasLocationFeatures()) {
        DialogUtils
            .createMessageDialog(
                getActivity(),
                getString(R.string.friends_location_sharing_share_your_location),
                getString(R.string.friends_location_sharing_turn_ble_on)).show();
      } else {
        final Dialog dialog = DialogUtils.createProgressDialog(getActivity(),
            getString(R.string.friends_location_sharing_creating_invite));
        dialog.show();
        // Both callbacks dismiss the progress dialog only while attached. On success, the invite
        // URL is shared first, which also restarts refreshing and posts InvitesChangedEvent.
        LocationSharing.shared().createInvite(new LocationSharing.Callback<Invite>() {
          @Override
          public void onSuccess(Invite value) {
            shareInvite(value);
            if (isAdded()) {
              dialog.dismiss();
            }
          }

          @Override
          public void onError(LocationSharingException error) {
            if (error.getThrowable() != null) {
              error.getThrowable().printStackTrace();
            }
            if (isAdded()) {
              dialog.dismiss();
            }
          }
        });
      }

      return true;
    }
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Polling stops whenever the fragment leaves the foreground. onResume starts it again only
    // when a user exists and uploading runs.
    stopRefreshing();
  }

  @Override
  public void onPostingLocationUpdatesStarted() {
    // scheduleNotification waits until the fragment is attached before showing the notification.
    // Rows are redrawn because their avatar style and click actions depend on whether uploading
    // runs.
    scheduleNotification();
    dismissDialog();
    adapter.notifyDataSetChanged();
    WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(true);
  }

  @Override
  public void onPostingLocationUpdatesStopped() {
    // Swaps the list for the sharing-off message and stores the off state in preferences.
    errorMessage.setText(getString(R.string.friends_location_sharing_message_sharing_off));
    errorMessage.setVisibility(View.VISIBLE);
    friendsList.setVisibility(View.GONE);
    WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(false);
  }

  @Override
  public void onResume() {
    super.onResume();

    // There are three states: no location-sharing user, uploading service off, or sharing on. Only
    // the last shows the loading text and starts the timer.
    if (MeridianApplication.getLocationSharingUser() == null) {

      // hasLocationFeatures() only picks which "no user" message is shown.
      if (MeridianApplication.getCurrentApp().hasLocationFeatures()) {
        errorMessage.setText(getString(R.string.friends_location_sharing_message_no_friend_user));
      } else {
        errorMessage
            .setText(getString(R.string.friends_location_sharing_message_no_friend_user_no_accounts));
      }

      errorMessage.setVisibility(View.VISIBLE);
      friendsList.setVisibility(View.GONE);

    } else if (!LocationSharing.shared().isUploadingServiceRunning()) {

      errorMessage.setText(getString(R.string.friends_location_sharing_message_sharing_off));
      errorMessage.setVisibility(View.VISIBLE);
      friendsList.setVisibility(View.GONE);

    } else {
      showLoading();
      startRefreshing();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onRetrieveInvitesEvent(FriendsRefreshEvent event) {

    // Without a current user, polling stops and the sharing-off text is set. The visibility of the
    // message and list is left as it was.
    User user = LocationSharing.shared().getCurrentUser();

    if (user == null) {
      errorMessage.setText(getString(R.string.friends_location_sharing_message_sharing_off));
      stopRefreshing();

      return;
    }

    // Friends are fetched only when no list was applied yet or the last one is more than 10,000 ms
    // old. For example, a swipe 4 s after a fetch only reloads invites, while one at 11 s fetches
    // both. The age counts from when updateFriends ran, not from when the request was sent.
    if (lastFetchTime == null || new Date().getTime() - lastFetchTime.getTime() > 10 * 1000) {

      LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>() {
        @Override
        public void onSuccess(List<Friend> friends) {
          // Friends are applied first, so loadInvites decides from the new groups which message or
          // list to show.
          ProgressEvent.hide().post();

          updateFriends(friends);
          loadInvites();
        }

        @Override
        public void onError(LocationSharingException error) {

          refreshLayout.setRefreshing(false);
          ProgressEvent.hide().post();

          logger.error("Error retrieving friends", error);

          // A credentials error also stops polling and signs out. Every error leaves the generic
          // text in errorMessage without changing its visibility.
          if (!Strings.isNullOrEmpty(error.getErrorMessage()) &&
              error.getErrorMessage().contains("Invalid username/password")) {
            stopRefreshing();
            signOut();
          }

          errorMessage.setText(R.string.wl_error_generic);
        }
      });

    } else {

      // Within the window only invites are reloaded. That call still hides the progress indicator
      // and the swipe spinner.
      loadInvites();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The listener is removed in onStop, so friend and posting callbacks arrive only while the
    // fragment is started.
    LocationSharing.shared().addListener(this);
    LocationSharing.shared().setAppKey(MeridianApplication.getCurrentEditorKey());

    // Accept a pending invite passed in the arguments
    if (getArguments() != null && !Strings.isNullOrEmpty(getArguments().getString("INVITE_KEY"))) {
      final String inviteKey = getArguments().getString("INVITE_KEY");
      // Clearing the arguments means the invite is accepted only once. A later onStart of the same
      // fragment takes the plain refresh branch.
      getArguments().clear();

      final Dialog dialog =
          DialogUtils.createProgressDialog(getActivity(),
              getString(R.string.friends_location_sharing_accepting_invite));
      dialog.show();

      LocationSharing.shared().acceptInvite(inviteKey, new LocationSharing.Callback<Friend>() {
        @Override
        public void onSuccess(final Friend friend) {
          if (isAdded()) {
            dialog.dismiss();
          }

          if (friend != null && getView() != null) {
            Snackbar snack =
                Snackbar.make(
                    getView(),
                    getString(R.string.friends_location_sharing_is_now_friend,
                        friend.getFullName()), Snackbar.LENGTH_LONG);
            // UNDO removes the new friend with a null callback, so its result is neither reported
            // nor followed by a refresh.
            snack.setAction("UNDO", new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                LocationSharing.shared().removeFriend(friend.getKey(), null);
              }
            });
            snack.show();
          }

          // InvitesChangedEvent starts location posting if it is off, and the refresh event
          // fetches the list that now includes the new friend.
          new InvitesChangedEvent().post();
          new FriendsRefreshEvent().post();
        }

        @Override
        public void onError(LocationSharingException e) {
          if (isAdded()) {
            dialog.dismiss();
            String errorText = getString(R.string.wl_error_generic);
            if (getActivity() != null && !Strings.isNullOrEmpty(e.getErrorCode())) {
              // The error code selects a string resource by name; for example, code ABC looks up
              // friends_location_sharing_error_abc. An id of 0 means there is no such resource,
              // and the generic message stays.
              int resId = getResources()
                  .getIdentifier("friends_location_sharing_error_" + e.getErrorCode().toLowerCase(),
                      "string", refreshLayout.getContext().getPackageName());
              if (resId != 0) {
                errorText = getString(resId);
              }
            }
            DialogUtils.createMessageDialog(getActivity(), getString(R.string.wl_error), errorText).show();
          }
        }
      });
    } else {
      // Without an invite, starting the fragment triggers one refresh; the repeating timer starts
      // in onResume.
      new FriendsRefreshEvent().post();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onStartSharingEvent(InvitesChangedEvent event) {

    // Runs only when uploading is off. The list is shown before posting starts. If
    // startPostingLocationUpdates returns false, the dialog closes and the share preference turns
    // off. Otherwise the dialog stays until onPostingLocationUpdatesStarted.
    if (!LocationSharing.shared().isUploadingServiceRunning()) {

      progressDialog = DialogUtils.createProgressDialog(
          getActivity(),
          getString(R.string.friends_location_sharing_starting_location_sharing_service)
      );

      progressDialog.show();

      errorMessage.setVisibility(View.GONE);
      friendsList.setVisibility(View.VISIBLE);

      adapter.notifyDataSetChanged();

      if (getActivity() != null && !LocationSharing.shared().startPostingLocationUpdates(getActivity())) {
        dismissDialog();
        WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(false);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    LocationSharing.shared().removeListener(this);
    // Hides the progress indicator that showLoading posts; the fetch callbacks also hide it.
    ProgressEvent.hide().post();
  }

  /**
   * Posts a progress event and replaces the list with the loading text. The fetch callbacks hide
   * the indicator, and loadInvites picks the final view.
   */
  private void showLoading() {
    ProgressEvent.show().post();
    errorMessage.setVisibility(View.VISIBLE);
    errorMessage.setText(R.string.friends_loading_message);
    friendsList.setVisibility(View.GONE);
  }

  /**
   * Polls every 500 ms, starting after 500 ms, until the fragment is attached. Then it shows the
   * notification once and cancels itself. While removed but still held by its activity (on the
   * back stack) it keeps ticking; once it has left the activity for good it cancels.
   */
  private void scheduleNotification() {
    final Timer timer = new Timer();
    // The first delay and the period are both 500 ms. If the fragment attaches 1.2 s later, the
    // notification shows on the third tick, at about 1.5 s.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (isAdded()) {
          timer.cancel();
          LocationSharingNotifier.showLocationSharingNotification(
              getResources(),
              getActivity(),
              R.drawable.ic_friends_pausesharing,
              getString(R.string.friends_location_sharing_title),
              getString(R.string.friends_location_sharing_notification_sharing_location),
              getString(R.string.friends_location_sharing_notification_sharing_location_explain),
              getString(R.string.friends_location_sharing_pause_sharing));
        } else if (getActivity() == null) {
          timer.cancel();
        }
      }
    }, 500, 500);
  }

  private void loadInvites() {
    // Get the current user's invites
    LocationSharing.shared().getInvites(new LocationSharing.Callback<List<Invite>>() {
      @Override
      public void onSuccess(List<Invite> invites) {

        // The indicator and the swipe spinner are cleared before the attach check, so they stop
        // even if the fragment was detached in the meantime.
        ProgressEvent.hide().post();
        refreshLayout.setRefreshing(false);

        // Fragment may have been detached. If so, don't do anything.
        if (!isAdded()) {
          return;
        }

        // There are four outcomes. Uploading off shows the sharing-off message, plus a one-time
        // snackbar if there are friends. Friends present show the list. No friends but pending
        // invites show the waiting text and keep polling. No friends and no invites show the
        // no-friends text and stop polling.
        if (!LocationSharing.shared().isUploadingServiceRunning()) {

          // Show the snackbar message once (at most once per start of fragment)
          if (friendsByGroup != null && !friendsByGroup.isEmpty()) {

            if (!snackbarShown && getActivity() != null) {
              Snackbar snack =
                  Snackbar.make(getActivity().findViewById(android.R.id.content),
                      getString(R.string.friends_location_sharing_share_to_see),
                      Snackbar.LENGTH_LONG);
              snack.show();
              snackbarShown = true;
            }
          }

          errorMessage.setText(getString(R.string.friends_location_sharing_message_sharing_off));
          errorMessage.setVisibility(View.VISIBLE);
          friendsList.setVisibility(View.GONE);
        } else if (friendsByGroup != null && !friendsByGroup.isEmpty()) {
          errorMessage.setVisibility(View.GONE);
          friendsList.setVisibility(View.VISIBLE);
        } else {
          if (invites != null && invites.size() > 0) {
            errorMessage.setText(getString(R.string.friends_location_sharing_message_waiting));
          } else {
            String message = getString(R.string.friends_location_sharing_message_no_friends);
            Spannable styledMessage = null;
            // Only the first + in the message gets the accent colour. For text like Tap + to
            // invite, the span covers index 4 to 5. A + at index 0, or no + at all, leaves the
            // text plain.
            int plusIndex = message.indexOf("+");
            if (plusIndex > 0 && getContext() != null) {
              styledMessage = new SpannableString(message);
              styledMessage.setSpan(
                  new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.wl_color_accent)),
                  plusIndex,
                  plusIndex + 1,
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              errorMessage.setText(styledMessage);
            } else {
              errorMessage.setText(message);
            }
            stopRefreshing();
          }

          errorMessage.setVisibility(View.VISIBLE);
          friendsList.setVisibility(View.GONE);
        }
      }

      @Override
      public void onError(LocationSharingException error) {
        ProgressEvent.hide().post();
        refreshLayout.setRefreshing(false);

        logger.error("Error retrieving invites", error);

        // Only a credentials error goes further and signs the user out; other errors are just
        // logged.
        if (error.getErrorMessage() != null &&
            error.getErrorMessage().contains("Invalid username/password")) {
          signOut();
        }
      }
    });
  }

  /**
   * Clears the location sharing user in the SDK and in preferences, resets the share preference to
   * true, and opens the account or profile screen depending on hasLocationFeatures().
   */
  private void signOut() {
    // Location posting stops only while an activity is available. Then the SDK user and the saved
    // user are cleared before navigating away.
    if (getActivity() != null) {
      LocationSharing.shared().stopPostingLocationUpdates(getActivity());
    }
    if (getContext() != null) {
      Toast.makeText(getContext(), getString(R.string.profile_invalid_credentials), Toast.LENGTH_SHORT).show();
    }
    LocationSharing.shared().setCurrentUser(null);
    WhitelabelPrefsManager.getSharedInstance().setFriendsUser(null);
    WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(true);
    if (MeridianApplication.getCurrentApp().hasLocationFeatures()) {
      MeridianApplication.setUserSession((UserSession)null);
      LinkOpenEvent.newInstance(Link.newAccountFrom(null)).post();
    } else {
      LinkOpenEvent.newInstance(Link.newProfile(null)).post();
    }
  }

  /**
   * A cancelled Timer cannot schedule again, so a new one is made each time after stopping the
   * old. The first tick runs at once, because the start date is now, and then every 10,000 ms.
   * Each tick posts a refresh event that onRetrieveInvitesEvent handles on the main thread.
   */
  private void startRefreshing() {
    stopRefreshing();
    refreshTimer = new Timer();
    refreshTask = new TimerTask() {
      @Override
      public void run() {
        new FriendsRefreshEvent().post();
      }
    };
    // Refresh every 10 seconds
    refreshTimer.schedule(refreshTask, new Date(), 10 * 1000);
  }

  /**
   * Each field is checked for null, so calling this while already stopped changes nothing.
   */
  private void stopRefreshing() {
    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;
    }
    if (refreshTask != null) {
      refreshTask.cancel();
      refreshTask = null;
    }
  }

  /**
   * Called from both the getFriends callback and onFriendsUpdated. It stamps lastFetchTime,
   * replaces the grouped map and redraws every row.
   */
  private synchronized void updateFriends(List<Friend> friends) {

    lastFetchTime = new Date();

    friendsByGroup.clear();
    friendsByGroup = groupFriends(friends);

    adapter.notifyDataSetChanged();
  }

  /**
   * Static creator
   * @param key invite key
   * @return New {@link FriendsFragment}
   */
  public static FriendsFragment newInstance(final String key) {
    // A null or empty key is stored as given, and onStart ignores it, so the fragment then just
    // refreshes.
    FriendsFragment fragment = new FriendsFragment();
    Bundle args = new Bundle();
    args.putString("INVITE_KEY", key);
    fragment.setArguments(args);
    return fragment;
  }

  // Lets the friend item click listeners open the remove dialog
  static void showRemoveFriendDialog(FriendsFragment fragment, Context context, Friend friend) {
    fragment.confirmRemoveFriend(context, friend);
  }

  private void shareInvite(Invite invite) {
    if (getActivity() != null) {
      ShareCompat.IntentBuilder intent = ShareCompat.IntentBuilder.from(getActivity());
      intent.setText(getString(R.string.friends_location_sharing_want_to_share, getString(R.string.app_name)) + " " + invite.getShareUrl());
      intent.setType("text/plain");
      startActivity(intent.getIntent());
      startRefreshing();
      new InvitesChangedEvent().post();
    }
  }

  /**
   * A friend counts as available only if sharing with a location that has a map key; all others go
   * to no_location. Lists are created on first use, so an empty group has no key. Each list is
   * sorted by full name, null names first, in case-sensitive String order: [Bo, null, Al] becomes
   * [null, Al, Bo].
   */
  private static Map<String, List<Friend>> groupFriends(List<Friend> friends) {

    Map<String, List<Friend>> friendsByGroup = new HashMap<>();

    for (Friend friend : friends) {

      if (friend.isSharing() && friend.getLocation() != null &&
          friend.getLocation().getMapKey() != null) {
        if (friendsByGroup.get("available") == null) {
          friendsByGroup.put("available", new ArrayList<Friend>());
        }
        List<Friend> f = friendsByGroup.get("available");
        f.add(friend);
      } else {
        if (friendsByGroup.get("no_location") == null) {
          friendsByGroup.put("no_location", new ArrayList<Friend>());
        }
        List<Friend> f = friendsByGroup.get("no_location");
        f.add(friend);
      }
    }

    for (String key : friendsByGroup.keySet()) {
      Collections.sort(friendsByGroup.get(key), new Comparator<Friend>() {
        @Override
        public int compare(Friend o1, Friend o2) {

          if (o1.getFullName() == null) {
            return o2.getFullName() == null ? 0 : -1;
          }

          if (o2.getFullName() == null) {
            return 1;
          }

          return o1.getFullName().compareTo(o2.getFullName());
        }
      });
    }

    return friendsByGroup;
  }

  /**
   * After the user confirms, the friend is removed by key. Success shows a snackbar and posts a
   * refresh, so the row disappears. Failure shows the generic error and logs it. Both snackbars
   * are skipped when the view is gone.
   */
  private void confirmRemoveFriend(Context context, final Friend friend) {

    DialogUtils.showConfirm(
        context,
        getString(R.string.friends_location_sharing_remove_friend),
        getString(R.string.friends_location_sharing_remove_sure),
        getString(R.string.friends_location_sharing_remove),
        new DialogUtils.DialogClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            LocationSharing.shared().removeFriend(
                friend.getKey(),
                new LocationSharing.Callback<Void>() {
                  @Override
                  public void onSuccess(Void value) {

                    if (getView() != null) {
                      Snackbar snack =
                          Snackbar.make(
                              getView(),
                              getString(R.string.friends_location_sharing_remove_success),
                              Snackbar.LENGTH_LONG);
                      snack.show();
                    }

                    new FriendsRefreshEvent().post();
                  }

                  @Override
                  public void onError(LocationSharingException error) {

                    if (getView() != null) {
                      Snackbar snack =
                          Snackbar
                              .make(getView(), getString(R.string.wl_error_generic), Snackbar.LENGTH_LONG);
                      snack.show();
                    }

                    logger.error("Error removing friend", error);
                  }
                }
            );
          }
        }
    ).show();
  }

  /**
   * Timestamps more than 60,000 ms old and not in the future get a relative phrase with minute
   * resolution. Anything newer or in the future shows the now string. For example, a fix from 30 s
   * ago shows now, and one from 5 minutes ago shows a minutes phrase. The caller checks the
   * timestamp for null first.
   */
  private String formatLastSeen(Location location) {
    StringBuilder builder = new StringBuilder();
    if (System.currentTimeMillis() - location.getTimestamp().getTime() > 60000 &&
        location.getTimestamp().getTime() <= System.currentTimeMillis()) {
      builder.append(DateUtils.getRelativeTimeSpanString(
          location.getTimestamp().getTime(),
          System.currentTimeMillis(),
          60 * 1000).toString());
    } else {
      builder.append(getString(R.string.friends_location_sharing_now));
    }

    return builder.toString();
  }

  /**
   * Flattens friendsByGroup into rows: for each group in getGroupKeys order, one header (view type
   * 0) and then its friends (view type 1). For example, 2 available and 3 no_location friends give
   * 7 rows: a header at 0, friends at 1 and 2, a header at 3, friends at 4 to 6.
   */
  class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Lets the listener classes reach getString and the removal dialog through the owning
     * fragment.
     */
    final FriendsFragment fragment = FriendsFragment.this;

    private FriendsAdapter() {
    }

    /**
     * seen counts the headers and friends of earlier groups. With the groups above, position 4
     * passes available (seen becomes 3) and then no_location (seen 4), returning its friend at
     * index 0. Returns null past the last group; call it only for friend rows.
     */
    Friend getFriendAt(int position) {
      int seen = 0;
      for (String key : getGroupKeys()) {
        List<Friend> friends = friendsByGroup.get(key);
        if (friends != null) {
          seen += 1;
          if (position - seen < friends.size()) {
            return friends.get(position - seen);
          } else {
            seen += friends.size();
          }
        }
      }
      return null;
    }

    /**
     * Only a header at position 0 while available exists gets the friends title. Every other
     * header, including the first one when nobody is available, gets the offline title.
     */
    String getSectionTitle(int position) {

      if (position == 0 && friendsByGroup.get("available") != null) {
        return getString(R.string.section_friends_title);
      }

      return getString(R.string.friends_location_sharing_offline);
    }

    @Override
    public int getItemCount() {
      // One row for each non-null group's header plus one for each friend; 0 before anything
      // loads.
      int count = 0;
      if (friendsByGroup != null) {
        for (String key : friendsByGroup.keySet()) {
          if (friendsByGroup.get(key) != null) {
            count += 1;
            count += friendsByGroup.get(key).size();
          }
        }
      }
      return count;
    }

    @Override
    public long getItemId(int position) {
      // Headers use their position as ID and friends use the hash of their key, so a friend keeps
      // the same ID when moving between groups.
      if (getItemViewType(position) == 0) {
        return position;
      }
      return getFriendAt(position).getKey().hashCode();
    }

    @Override
    public int getItemViewType(int position) {

      // Walks the groups, subtracting each header and friend count; a position that reaches 0 at a
      // group boundary is a header. For example, position 3 with 2 available friends gives 3 - 1 -
      // 2 = 0 at no_location, so the row is type 0.
      for (String key : getGroupKeys()) {

        if (position == 0) {
          return 0;
        }

        if (friendsByGroup.get(key) != null) {
          position--;

          if (position < friendsByGroup.get(key).size()) {
            return 1;
          }

          position -= friendsByGroup.get(key).size();
        }
      }
      return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if (getItemViewType(position) == 0) {
        SectionViewHolder s = (SectionViewHolder)holder;
        s.titleView.setText(getSectionTitle(position));
        s.titleView
            .setTextColor(MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
        // The separator is hidden only on the header at position 0.
        if (position == 0) {
          s.separatorView.setVisibility(View.INVISIBLE);
        } else {
          s.separatorView.setVisibility(View.VISIBLE);
        }
      } else {
        final FriendViewHolder h = (FriendViewHolder)holder;
        final Friend friend = getFriendAt(position);

        // The avatar reloads only when the row shows a different friend or the upload state
        // changed since the last bind. Name, location text and click handling are set on every
        // bind.
        if (h.boundKey == null || !h.boundKey.equals(friend.getKey()) ||
            h.boundSharing != LocationSharing.shared().isUploadingServiceRunning()) {

          h.boundKey = friend.getKey();
          h.boundSharing = LocationSharing.shared().isUploadingServiceRunning();

          // Photo URLs go through the https upgrade. The avatar is circle-cropped while uploading
          // runs and grayscale otherwise.
          if (ValidationUtils.isValidUrl(friend.getPhotoUrl())) {
            com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> requestBuilder;
            if (LocationSharing.shared().isUploadingServiceRunning()) {
              requestBuilder = com.bumptech.glide.Glide
                  .with(h.avatarView.getContext().getApplicationContext())
                  .load(UrlUtils.upgradeToHttps(friend.getPhotoUrl()));
              requestBuilder = requestBuilder.transform(new CropCircleTransformation(com.bumptech.glide.Glide.get(h.avatarView.getContext()).getBitmapPool()));
              requestBuilder.into(h.avatarView);
            }
            else {
              requestBuilder = com.bumptech.glide.Glide
                  .with(h.avatarView.getContext().getApplicationContext())
                  .load(UrlUtils.upgradeToHttps(friend.getPhotoUrl()));
              requestBuilder = requestBuilder.transform(new GrayscaleTransformation(com.bumptech.glide.Glide.get(h.avatarView.getContext()).getBitmapPool()));
              requestBuilder.into(h.avatarView);
            }
          } else {
              // Without a valid photo URL, an initials bitmap in the theme's secondary colour is
              // PNG-encoded at quality 100. It is then loaded from bytes, so it gets the same
              // circle or grayscale treatment.
              Bitmap initialsBitmap = friend.getInitialsBitmap(
                  Dev.get().dpToPix(48f),
                  Dev.get().dpToPix(48f),
                  Dev.get().dpToPix(24f),
                  MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
              ByteArrayOutputStream stream = new ByteArrayOutputStream();
              initialsBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            if (getActivity() != null) {
              com.bumptech.glide.RequestBuilder<Bitmap> builder;
              if (LocationSharing.shared().isUploadingServiceRunning()) {
                builder =  com.bumptech.glide.Glide
                    .with(getActivity().getApplicationContext())
                    .asBitmap();
                builder = builder.load(stream.toByteArray());
                builder = builder.transform(new CropCircleTransformation(com.bumptech.glide.Glide.get(h.avatarView.getContext()).getBitmapPool(), Dev.get().dpToPix(2f)));
                builder = builder.dontAnimate();
                // The CustomTarget sets the bitmap on the captured holder's view by hand. Its
                // onLoadCleared does nothing.
                builder.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                  @Override
                  public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    h.avatarView.setImageBitmap(resource);
                  }

                  @Override
                  public void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
                  }
                });
              }
              else {
                builder = com.bumptech.glide.Glide
                    .with(getActivity().getApplicationContext())
                    .asBitmap();
                builder = builder.load(stream.toByteArray());
                builder = builder.transform(new GrayscaleTransformation(com.bumptech.glide.Glide.get(h.avatarView.getContext()).getBitmapPool()));
                builder = builder.dontAnimate();
                builder.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                  @Override
                  public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    h.avatarView.setImageBitmap(resource);
                  }

                  @Override
                  public void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
                  }
                });
              }
            }
          }
        }
        h.nameView.setText(friend.getFullName());

        // While uploading runs, names show in black with last-seen text. A sharing friend opens
        // the options dialog and any other friend the remove-only dialog. When uploading is off,
        // names turn grey, location text is hidden and each row offers only removal.
        if (LocationSharing.shared().isUploadingServiceRunning()) {
          if (getContext() != null) {
            h.nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
          }

          String location = getString(R.string.friends_location_sharing_offline);

          // Last-seen text needs a location with a timestamp and an active share; otherwise the
          // offline label stays.
          if (friend.getLocation() != null && friend.getLocation().getTimestamp() != null && friend.isSharing()) {
            location = formatLastSeen(friend.getLocation());
          }

          h.locationView.setText(location);

          if (Strings.isNullOrEmpty(location)) {
            h.locationView.setVisibility(View.GONE);
          } else {
            h.locationView.setVisibility(View.VISIBLE);
          }

          if (friend.isSharing()) {
            h.itemView.setOnClickListener(new FriendOptionsClickListener(this, h, friend));
          }
          else {
            h.itemView.setOnClickListener(new RemoveFriendClickListener(this, h, friend));
          }
        } else {
            if (getContext() != null) {
                h.nameView.setTextColor(ContextCompat.getColor(getContext(),
                    com.valrorio.meridian.R.color.material_grey_600));
            }

          h.locationView.setVisibility(View.GONE);

          h.itemView.setOnClickListener(new RemoveFriendFallbackClickListener(this, h, friend));
        }
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
      // Type 0 inflates the section title layout; any other type inflates a friend row.
      if (type == 0) {
        return new SectionViewHolder(
            (RelativeLayout)LayoutInflater.from(parent.getContext()).inflate(
                R.layout.fragment_event_list_section_title, parent, false));
      }
      return new FriendViewHolder(
          LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_friends_item, parent, false));
    }

    /**
     * Always returns available first and no_location last, with any other keys sorted between
     * them, even when those two are missing from the map. Callers therefore skip null lists.
     */
    List<String> getGroupKeys() {
      Set<String> keys = new HashSet<>(friendsByGroup.keySet());
      keys.remove("available");
      keys.remove("no_location");
      List<String> groupKeys = new ArrayList<>(keys);
      Collections.sort(groupKeys);
      groupKeys.add(0, "available");
      groupKeys.add("no_location");
      return groupKeys;
    }

    class FriendViewHolder extends RecyclerView.ViewHolder {
      /**
       * The friend key and upload state the avatar was last loaded for; onBindViewHolder compares
       * them to skip reloading.
       */
      String boundKey;
      boolean boundSharing;
      View itemView;
      ImageView avatarView;
      TextView nameView;
      TextView locationView;

      FriendViewHolder(View view) {
        super(view);
        itemView = view;
        avatarView = (ImageView)view.findViewById(R.id.friends_list_item_avatar);
        nameView = (TextView)view.findViewById(R.id.friends_list_item_name);
        locationView = (TextView)view.findViewById(R.id.friends_list_item_location);
      }
    }

    class SectionViewHolder extends RecyclerView.ViewHolder {
      View separatorView;
      TextView titleView;

      SectionViewHolder(RelativeLayout layout) {
        super(layout);
        separatorView = layout.findViewById(R.id.fel_section_separator);
        titleView = (TextView)layout.findViewById(R.id.fel_section_name);
      }
    }

  }

  /**
   * Posted after an invite is accepted or shared. onStartSharingEvent then starts location posting
   * when it is off.
   */
  private static class InvitesChangedEvent extends BaseEvent {
  }

  /**
   * Posted by the swipe, the timer, onStart, and after accepting or removing a friend;
   * onRetrieveInvitesEvent handles each one.
   */
  private static class FriendsRefreshEvent extends BaseEvent {
  }

}
