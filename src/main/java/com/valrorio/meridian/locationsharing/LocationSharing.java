/*
 * Holds one shared instance with the app key, the signed-in sharing user and the posting state,
 * and runs every server exchange as an anonymous subclass of Call. Each Call parses the answer
 * text, may update that shared state in delivered, and then hands a value to a Callback through
 * Relay. Most calls need currentUser, set by createUser or setCurrentUser, and report "no_user" to
 * the callback without it. Posting has two steps: a PUT turns sharing on, and on success a
 * MeridianLocationManager feeds postLocation, which sends at most one location per
 * POST_INTERVAL_MS. Stopping removes the location manager first and then turns sharing off.
 */
package com.valrorio.meridian.locationsharing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client of the location-sharing server: the user's profile, friends and invites, and the posting of this
 * device's location while sharing is on. Callbacks and listeners run on the main thread.
 */
public class LocationSharing {

	public interface Listener {
		void onFriendsUpdated(List<Friend> friends);

		void onPostingLocationUpdatesStarted();

		void onPostingLocationUpdatesStopped();
	}

	public interface Callback<T> {
		void onSuccess(T response);

		void onError(LocationSharingException e);
	}

	/**
	 * StopReceiver acts only on broadcasts carrying this action, and getStopPendingIntent sets it.
	 */
	public static final String ACTION_STOP_POSTING = "com.valrorio.meridian.locationsharing.STOP_POSTING";
	/**
	 * getUrl puts this before every Call's path, so "/users/abc/friends" is requested as
	 * "/api/locationsharing/v1/users/abc/friends".
	 */
	static final String PATH = "/api/locationsharing/v1";
	/** Shortest time between two posted locations. */
	static final long POST_INTERVAL_MS = 5000;

	/**
	 * Created eagerly. Call's boolean constructor reads currentUser from this instance, so
	 * authenticated calls always sign in as its user.
	 */
	private static final LocationSharing shared = new LocationSharing();

	/**
	 * Copy-on-write, so a listener may add or remove listeners while being notified without
	 * upsetting the loop that notifies it.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private EditorKey appKey;
	private User currentUser;
	private MeridianLocationManager locationManager;
	/**
	 * True from startUploading until stopUploading; postLocation drops every location while it is
	 * false.
	 */
	private boolean uploading;
	/**
	 * Wall-clock millis of the last location sent; 0 lets the first location after a start through
	 * at once.
	 */
	private long lastPostTime;

	public static LocationSharing shared() {
		return shared;
	}

	public static void initWithAppKey(EditorKey appKey) {
		shared.setAppKey(appKey);
	}

	public void addListener(Listener listener) {
		// A listener added twice is kept once, so it hears each event once.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public EditorKey getAppKey() {
		return appKey;
	}

	public void setAppKey(EditorKey appKey) {
		this.appKey = appKey;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User user) {
		this.currentUser = user;
	}

	public boolean isUploadingServiceRunning() {
		return uploading;
	}

	// ---- profile ----

	public void createUser(User user, final Callback<User> callback) {
		JSONObject body = new JSONObject();
		// Only the name is sent; the key and password come back in the server's answer.
		put(body, "full_name", user.getFullName());
		// false means no Authorization header, since no user exists yet to sign in as.
		new Call<User>(Request.Method.POST, "/users", body, false, callback) {
			@Override
			User parse(String text) throws JSONException {
				return User.fromJSON(new JSONObject(text));
			}

			@Override
			void delivered(User created) {
				// The created user becomes current, and its key and password sign every later
				// authenticated call.
				currentUser = created;
			}
		}.sendRequest();
	}

	public void updateUser(final User user, final Callback<User> callback) {
		JSONObject body = new JSONObject();
		put(body, "full_name", user.getFullName());
		// Signs in as the given user rather than currentUser, so a user object that is not current
		// yet can still be updated.
		new Call<User>(Request.Method.PUT, "/users/" + user.getKey(), body, user, callback) {
			@Override
			User parse(String text) throws JSONException {
				return User.fromJSON(new JSONObject(text));
			}

			@Override
			User result(User updated) {
				// The server's name and photo are copied into the caller's object, which keeps its
				// own key and password, becomes current and is what the callback receives.
				user.setFullName(updated.getFullName());
				user.setPhotoURL(updated.getPhotoURL());
				currentUser = user;
				return user;
			}
		}.sendRequest();
	}

	public void deleteProfile(final Context context, final Callback<Void> callback) {
		// Checked here because the path needs the user's key.
		if (currentUser == null) {
			callback.onError(new LocationSharingException("no_user", "No location sharing user", null));
			return;
		}
		new Call<Void>(Request.Method.DELETE, "/users/" + currentUser.getKey(), null, true, callback) {
			@Override
			Void parse(String text) {
				return null;
			}

			@Override
			void delivered(Void value) {
				// Posting stops before the user is dropped, so no location is sent for a deleted
				// profile.
				stopUploading(context);
				currentUser = null;
			}
		}.sendRequest();
	}

	public void uploadUserPhoto(Context context, Uri photo, final Callback<User> callback) {
		JSONObject body = new JSONObject();
		// Try-with-resources closes the stream, and any failure to open or read it ends in the
		// catch below.
		try (InputStream in = context.getContentResolver().openInputStream(photo)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// 8 KB chunks. The whole photo is held in memory and then sent as one Base64 string
			// without line breaks.
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			put(body, "photo", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
		} catch (Exception e) {
			callback.onError(new LocationSharingException("photo_unreadable", "Could not read the photo", e));
			// No request is sent for a photo that could not be read.
			return;
		}
		sendUserCall(Request.Method.POST, "/photo", body, callback);
	}

	public void removeUserPhoto(Callback<User> callback) {
		sendUserCall(Request.Method.DELETE, "/photo", null, callback);
	}

	private void sendUserCall(int method, String path, JSONObject body, Callback<User> callback) {
		// checkUser has already reported "no_user" to the callback.
		if (!checkUser(callback))
			return;
		new Call<User>(method, "/users/" + currentUser.getKey() + path, body, true, callback) {
			@Override
			User parse(String text) throws JSONException {
				return User.fromJSON(new JSONObject(text));
			}

			@Override
			void delivered(User user) {
				// Only the photo URL is copied onto the current user, while the callback still
				// gets the server's whole answer. The null check covers a profile deleted while
				// the call was running.
				if (currentUser != null)
					currentUser.setPhotoURL(user.getPhotoURL());
			}
		}.sendRequest();
	}

	// ---- friends and invites ----

	public void getFriends(final Callback<List<Friend>> callback) {
		if (!checkUser(callback))
			return;
		new Call<List<Friend>>(Request.Method.GET, "/users/" + currentUser.getKey() + "/friends", null, true, callback) {
			@Override
			List<Friend> parse(String text) throws JSONException {
				// The answer has the form {"results":[...]}, and each element is parsed in order.
				JSONArray results = new JSONObject(text).getJSONArray("results");
				List<Friend> friends = new ArrayList<>();
				for (int i = 0; i < results.length(); i++)
					friends.add(Friend.fromJSON(results.getJSONObject(i)));
				return friends;
			}

			@Override
			void delivered(List<Friend> friends) {
				// Listeners get the list before the callback does, because Relay runs delivered
				// first.
				for (LocationSharing.Listener listener : listeners)
					listener.onFriendsUpdated(friends);
			}
		}.sendRequest();
	}

	public void removeFriend(String friendKey, Callback<Void> callback) {
		if (!checkUser(callback))
			return;
		new Call<Void>(Request.Method.DELETE, "/users/" + currentUser.getKey() + "/friends/" + friendKey, null, true, callback) {
			@Override
			Void parse(String text) {
				return null;
			}
		}.sendRequest();
	}

	public void createInvite(Callback<Invite> callback) {
		if (!checkUser(callback))
			return;
		JSONObject body = new JSONObject();
		// With no app key the value is null, and JSONObject.put with null removes the name, so the
		// body is sent as {}.
		put(body, "app_id", appKey != null ? appKey.getId() : null);
		new Call<Invite>(Request.Method.POST, "/users/" + currentUser.getKey() + "/invites", body, true, callback) {
			@Override
			Invite parse(String text) throws JSONException {
				return Invite.fromJSON(new JSONObject(text));
			}
		}.sendRequest();
	}

	public void getInvites(Callback<List<Invite>> callback) {
		if (!checkUser(callback))
			return;
		new Call<List<Invite>>(Request.Method.GET, "/users/" + currentUser.getKey() + "/invites", null, true, callback) {
			@Override
			List<Invite> parse(String text) throws JSONException {
				JSONArray results = new JSONObject(text).getJSONArray("results");
				List<Invite> invites = new ArrayList<>();
				for (int i = 0; i < results.length(); i++)
					invites.add(Invite.fromJSON(results.getJSONObject(i)));
				return invites;
			}
		}.sendRequest();
	}

	public void revokeAllInvites(Callback<Void> callback) {
		if (!checkUser(callback))
			return;
		new Call<Void>(Request.Method.DELETE, "/users/" + currentUser.getKey() + "/invites", null, true, callback) {
			@Override
			Void parse(String text) {
				return null;
			}
		}.sendRequest();
	}

	public void acceptInvite(String inviteKey, Callback<Friend> callback) {
		if (!checkUser(callback))
			return;
		// An empty JSON object as the body, so the POST carries "{}" rather than no body.
		new Call<Friend>(Request.Method.POST, "/users/" + currentUser.getKey() + "/invites/" + inviteKey + "/accept",
				new JSONObject(), true, callback) {
			@Override
			Friend parse(String text) throws JSONException {
				return Friend.fromJSON(new JSONObject(text));
			}
		}.sendRequest();
	}

	// ---- posting this device's location ----

	/**
	 * Turns sharing on at the server, then posts this device's location while it moves. False when there is
	 * no user or app to share for; the listeners hear onPostingLocationUpdatesStarted once sharing is on.
	 */
	public boolean startPostingLocationUpdates(final Context context) {
		// Both are needed: the sharing PUT uses the user's key, and the location manager uses the
		// app key.
		if (currentUser == null || appKey == null)
			return false;
		// The application context is kept because the location manager outlives this call.
		final Context appContext = context.getApplicationContext();
		setSharing(true, new Callback<Void>() {
			@Override
			public void onSuccess(Void response) {
				// Uploading begins only after the server has accepted sharing.
				startUploading(appContext);
				for (Listener listener : listeners)
					listener.onPostingLocationUpdatesStarted();
			}

			@Override
			public void onError(LocationSharingException e) {
				// A failed start reaches listeners as a stop; only the caller-less path exists
				// here, so the error itself is not passed on.
				for (Listener listener : listeners)
					listener.onPostingLocationUpdatesStopped();
			}
		});
		return true;
	}

	/** Stops posting and turns sharing off at the server; the listeners hear onPostingLocationUpdatesStopped. */
	public void stopPostingLocationUpdates(Context context) {
		// Local uploading ends first, so no location is sent after this call, whatever the server
		// answers.
		stopUploading(context);
		Callback<Void> done = new Callback<Void>() {
			@Override
			public void onSuccess(Void response) {
				for (Listener listener : listeners)
					listener.onPostingLocationUpdatesStopped();
			}

			@Override
			public void onError(LocationSharingException e) {
				// An error counts as success, so listeners hear of the stop either way.
				onSuccess(null);
			}
		};
		if (currentUser == null) {
			// With no user there is no server call. Posting to the main looper still tells the
			// listeners later rather than during this call, the same as the server path.
			new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> done.onSuccess(null));
			return;
		}
		setSharing(false, done);
	}

	/** A PendingIntent that stops posting (used by the sharing notification's pause action). */
	public PendingIntent getStopPendingIntent(Context context) {
		Intent intent = new Intent(ACTION_STOP_POSTING).setClass(context, StopReceiver.class);
		// FLAG_IMMUTABLE exists from API 23. With request code 0, every call returns the same
		// PendingIntent, updated in place.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}

	/** Receives the stop PendingIntent. */
	public static class StopReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with any other action are ignored.
			if (ACTION_STOP_POSTING.equals(intent.getAction()))
				shared().stopPostingLocationUpdates(context);
		}
	}

	private void setSharing(boolean sharing, Callback<Void> callback) {
		JSONObject body = new JSONObject();
		// The body is {"sharing":true} or {"sharing":false}.
		put(body, "sharing", sharing);
		new Call<Void>(Request.Method.PUT, "/users/" + currentUser.getKey() + "/sharing", body, true, callback) {
			@Override
			Void parse(String text) {
				return null;
			}
		}.sendRequest();
	}

	private void startUploading(Context context) {
		// Stops a repeated successful start from creating a second location manager.
		if (uploading)
			return;
		uploading = true;
		// Reset so the first location after a start is sent at once.
		lastPostTime = 0;
		locationManager = new MeridianLocationManager(context, appKey, new MeridianLocationManager.LocationUpdateListener() {
			@Override
			public void onLocationUpdate(MeridianLocation location) {
				postLocation(location);
			}

			@Override
			public void onLocationError(Throwable error) {
			}

			@Override
			public void onEnableBluetoothRequest() {
			}

			@Override
			public void onEnableWiFiRequest() {
			}

			@Override
			public void onEnableGPSRequest() {
			}
		});
		locationManager.startListeningForLocation();
	}

	private void stopUploading(Context context) {
		uploading = false;
		// stopUploading can run without an earlier start, for example from deleteProfile or
		// stopPostingLocationUpdates, so the manager may be null.
		if (locationManager != null) {
			locationManager.stopListeningForLocation();
			locationManager = null;
		}
	}

	void postLocation(MeridianLocation location) {
		long now = System.currentTimeMillis();
		// Drops the location unless every condition holds. With posts every 5000 ms at most, a
		// location 3 s after a post is dropped and one 5 s after it is sent.
		if (!uploading || currentUser == null || location == null || location.getMapKey() == null
				|| location.getPoint() == null || now - lastPostTime < POST_INTERVAL_MS)
			return;
		lastPostTime = now;
		EditorKey mapKey = location.getMapKey();
		JSONObject body = new JSONObject();
		put(body, "map_id", mapKey.getId());
		// Uses the app id of the map's parent key when it has one, and otherwise the configured
		// app key.
		put(body, "app_id", mapKey.getParent() != null ? mapKey.getParent().getId() : appKey.getId());
		put(body, "x", location.getPoint().x);
		put(body, "y", location.getPoint().y);
		// A null callback makes Relay skip it, so a failed post is dropped without notice.
		new Call<Void>(Request.Method.POST, "/users/" + currentUser.getKey() + "/location", body, true, null) {
			@Override
			Void parse(String text) {
				return null;
			}
		}.sendRequest();
	}

	// ---- requests ----

	private boolean checkUser(Callback<?> callback) {
		if (currentUser != null)
			return true;
		// The callback may be null, in which case the missing user is reported to no one.
		if (callback != null)
			callback.onError(new LocationSharingException("no_user", "No location sharing user", null));
		return false;
	}

	private static void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			// JSONObject.put rejects numbers that are not finite, such as NaN coordinates; that
			// failure is rethrown unchecked.
			throw new IllegalArgumentException(e);
		}
	}

	/** The server's error answer ({"error_code", "message"}) turned into an exception. */
	static LocationSharingException toException(Throwable error) {
		String code = "unknown";
		// Falls back to toString when the error has no message.
		String message = error.getMessage() != null ? error.getMessage() : error.toString();
		if (error instanceof VolleyError && ((VolleyError) error).networkResponse != null) {
			VolleyError volleyError = (VolleyError) error;
			// The code starts as the HTTP status, for example "http_403". A JSON body with
			// error_code or message overrides the code or message, and a body that is not JSON
			// leaves them as they are.
			code = "http_" + volleyError.networkResponse.statusCode;
			try {
				JSONObject json = new JSONObject(new String(volleyError.networkResponse.data, StandardCharsets.UTF_8));
				code = json.optString("error_code", code);
				message = json.optString("message", message);
			} catch (JSONException ignored) {
			}
		} else if (error instanceof VolleyError) {
			// A VolleyError with no response becomes "network"; any other Throwable stays
			// "unknown".
			code = "network";
		}
		return new LocationSharingException(code, message, error);
	}

	/** Hands a call's answer to its callback: the parsed value (on the main thread) or the error as an exception. */
	private static final class Relay<T> implements MeridianRequest.Listener<T>, MeridianRequest.ErrorListener {
		private final Callback<T> callback;
		/**
		 * Set by Call's constructor right after super, because Relay needs its Call for delivered
		 * and result.
		 */
		Call<T> call;

		Relay(Callback<T> callback) {
			this.callback = callback;
		}

		@Override
		public void onResponse(T response) {
			// delivered runs even when there is no callback, as for postLocation, so the shared
			// state is updated either way.
			call.delivered(response);
			if (callback != null)
				callback.onSuccess(call.result(response));
		}

		@Override
		public void onError(Throwable error) {
			if (callback != null)
				callback.onError(toException(error));
		}
	}

	/** One call to the location-sharing server; authenticated with the given user's key and password. */
	private abstract static class Call<T> extends MeridianRequest<T> {
		private final int method;
		private final String path;
		private final JSONObject body;
		private final User auth;

		Call(int method, String path, JSONObject body, boolean authenticated, final Callback<T> callback) {
			// Reads shared.currentUser when the Call is built, not when it is sent.
			this(method, path, body, authenticated ? shared.currentUser : null, callback);
		}

		Call(int method, String path, JSONObject body, User auth, final Callback<T> callback) {
			this(method, path, body, auth, new Relay<T>(callback));
		}

		private Call(int method, String path, JSONObject body, User auth, Relay<T> relay) {
			// The relay serves as both the response listener and the error listener.
			super(relay, relay);
			relay.call = this;
			this.method = method;
			this.path = path;
			this.body = body;
			this.auth = auth;
		}

		abstract T parse(String text) throws JSONException;

		/** Runs on the main thread with the parsed answer, before the callback. */
		void delivered(T value) {
		}

		/** The value handed to the callback. */
		T result(T value) {
			return value;
		}

		@Override
		protected String getUrl() {
			return PATH + path;
		}

		@Override
		protected T parseResponse(String text) throws Exception {
			return parse(text);
		}

		@Override
		protected int getMethod() {
			return method;
		}

		@Override
		protected String getJSONBody() {
			// A null body sends no JSON body.
			return body != null ? body.toString() : null;
		}

		@Override
		protected Map<String, String> getHeaders() {
			Map<String, String> headers = new HashMap<>();
			if (auth != null) {
				// HTTP Basic credentials: key and password joined by ":", encoded as UTF-8 and
				// then Base64 without line breaks. Calls with no auth user send no header.
				String credentials = auth.getKey() + ":" + auth.getPassword();
				headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			}
			return headers;
		}
	}
}
