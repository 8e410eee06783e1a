/*
 * Holds an access token, a refresh token and their expiry, and drives password login, token
 * refresh and session restore. Sessions come from a token JSON response, an AppAuth TokenResponse
 * or the builder. loginWithPassword and loginWithToken send a request to the organization's login
 * URL and report any failure to the listener as a null session. restoreSession reads the stored
 * session from WhitelabelPrefsManager. It refreshes that session while it is unexpired and
 * otherwise clears it, which can also reset the location-sharing user and post a RestartEvent.
 * getDeviceUuid derives a UUID from the Android ID.
 */
package com.valrorio.appviewer.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.RestartEvent;
import com.valrorio.appviewer.requests.LoginRequest;
import com.valrorio.appviewer.requests.RefreshTokenRequest;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
    private static final WhitelabelLogger log = WhitelabelLogger.getLogger("UserSession");
    private String accessToken;
    private String refreshToken;
    /**
     * expiresAt is an absolute time in epoch milliseconds. expiresIn is the lifetime in seconds as
     * it was when the session was created.
     */
    private long expiresAt;
    private int expiresIn;

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String toString() {
        return "UserSession{" +
                "accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expiresAt=" + expiresAt +
                '}';
    }

    private UserSession() {
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public static UserSession fromJson(JSONObject jsonObject) {
        try {
            UserSession user = new UserSession();
            user.setAccessToken(jsonObject.getString("access_token"));
            user.setRefreshToken(jsonObject.optString("refresh_token", null));

            // A response without expires_in is given 7200 seconds. For expires_in 3600 at time T,
            // expiresAt becomes T + 3,600,000 ms; the product is computed in long because
            // expiresIn is a long.
            long expiresIn = jsonObject.optLong("expires_in", 7200L);

            user.setExpiresAt(System.currentTimeMillis() + 1000 * expiresIn);
            // The cast to int keeps the original seconds, and values beyond the int range wrap.
            user.setExpiresIn((int) expiresIn);

            return user;
        } catch (JSONException e) {
            // no access token in the response
            return null;
        }
    }

    public static UserSession fromAuthState(TokenResponse authState) {
        UserSession user = new UserSession();
        user.setAccessToken(authState.accessToken);
        user.setRefreshToken(authState.refreshToken);

        // Without an expiration time, expiresAt and expiresIn stay 0. A session stored that way
        // fails restoreSession's expiresAt > now check and is cleared rather than refreshed.
        if (authState.accessTokenExpirationTime != null) {
            user.setExpiresAt(authState.accessTokenExpirationTime);
            // Seconds left, truncated by integer division: an expiry 90,500 ms ahead gives 90.
            user.setExpiresIn((int) ((authState.accessTokenExpirationTime - System.currentTimeMillis()) / 1000));
        }

        return user;
    }

    public static void loginWithPassword(Context context, String username,
                                         String password, final MeridianRequest.Listener<UserSession> listener) {
        // With no listener, no request is sent at all, since its result would have nowhere to go.
        if (listener == null) {
            return;
        }

        // The URL is validated before any request is built, so nothing is sent when it is invalid.
        if (!ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getOrganization().getLoginUrl())) {
            log.error("Invalid login URL");
            listener.onResponse(null);
            return;
        }

        LoginRequest.Builder builder = new LoginRequest.Builder();
        builder.setContext(context);
        builder.setUrl(MeridianApplication.getCurrentApp().getOrganization().getLoginUrl());
        builder.setUsername(username);
        builder.setPassword(password);
        // Successes are forwarded unchanged, and errors below are logged and turned into null, so
        // the caller has only one callback to handle.
        builder.setListener(new MeridianRequest.Listener<UserSession>() {
            @Override
            public void onResponse(UserSession response) {
                listener.onResponse(response);
            }
        });
        builder.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                log.error("Error logging user in", error);
                listener.onResponse(null);
            }
        });

        builder.build().sendRequest();
    }

    public static void loginWithToken(Context context, String refreshToken,
                                      final MeridianRequest.Listener<UserSession> listener) {
        if (listener == null) {
            return;
        }

        // As in loginWithPassword, an invalid login URL reaches the listener as a null response.
        // A process started for the refresh job has no current app: the last opened one is read.
        App app = MeridianApplication.getCurrentApp() != null ? MeridianApplication.getCurrentApp() : MeridianApplication.loadCachedApp();
        // A missing app is treated the same as an invalid URL: the listener gets null and no
        // request is sent.
        if (app == null || !ValidationUtils.isValidUrl(app.getOrganization().getLoginUrl())) {
            listener.onResponse(null);
            return;
        }

        // The refresh goes to the same login URL as password login, carrying only the refresh
        // token.
        RefreshTokenRequest.Builder builder = new RefreshTokenRequest.Builder();
        builder.setContext(context);
        builder.setUrl(app.getOrganization().getLoginUrl());
        builder.setRefreshToken(refreshToken);
        builder.setListener(new MeridianRequest.Listener<UserSession>() {
            @Override
            public void onResponse(UserSession response) {
                listener.onResponse(response);
            }
        });
        builder.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                log.error("Error logging user in", error);
                listener.onResponse(null);
            }
        });

        builder.build().sendRequest();
    }


    public static void restoreSession(final Context context, final SessionListener listener) {

        // A refresh is tried only when a refresh token is stored and the stored expiresAt is still
        // in the future. The stored session is read from the shared prefs again on each access.
        if (!Strings.isNullOrEmpty(WhitelabelPrefsManager
                .getSharedInstance().getUserSession().getRefreshToken())
                && WhitelabelPrefsManager
                .getSharedInstance().getUserSession().getExpiresAt() > System.currentTimeMillis()) {
            loginWithToken(context, WhitelabelPrefsManager
                    .getSharedInstance().getUserSession().getRefreshToken(), new MeridianRequest.Listener<UserSession>() {
                @Override
                public void onResponse(UserSession response) {
                    // A null response means the refresh failed. The stored session is cleared, and
                    // so is the location-sharing user when getCurrentEditorKey() is true. Then the
                    // listener and RestartEvent are notified.
                    if (response == null) {
                        WhitelabelPrefsManager.getSharedInstance().clearUserSession();
                        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
                            WhitelabelPrefsManager.getSharedInstance().setFriendsUser((User) null);
                            LocationSharing.shared().setCurrentUser(null);
                        }
                        if (listener != null) {
                            listener.onLoggedOut();
                        }
                        RestartEvent.newInstance().post();
                    } else {
                        // The response may carry no refresh token. The stored one is copied in
                        // before setUserSession, so the response keeps it.
                        if (Strings.isNullOrEmpty(response.getRefreshToken())) {
                            response.setRefreshToken(WhitelabelPrefsManager
                                    .getSharedInstance().getUserSession().getRefreshToken());
                        }
                        // The refresh-token copy above has to happen before this call, so the
                        // session saved here keeps the token.
                        MeridianApplication.setUserSession(response);
                        if (listener != null) {
                            listener.onLoggedIn();
                        }
                    }
                }
            });
        } else {

            // Expired session with a refresh token: it is cleared and a RestartEvent is posted,
            // but unlike a failed refresh the listener is not called. No callback is made on
            // either branch below.
            if (!Strings.isNullOrEmpty(WhitelabelPrefsManager
                    .getSharedInstance().getUserSession().getRefreshToken())) {
                WhitelabelPrefsManager.getSharedInstance().clearUserSession();
                if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
                    WhitelabelPrefsManager.getSharedInstance().setFriendsUser((User) null);
                    LocationSharing.shared().setCurrentUser(null);
                }
                RestartEvent.newInstance().post();
            } else {
                // With no stored refresh token, a current location-sharing user whose key matches
                // any stored friends association value is cleared. break stops the loop after the
                // first match.
                if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && LocationSharing.shared().getCurrentUser() != null) {
                    for (String key : WhitelabelPrefsManager.getSharedInstance().getFriendsAssociations().values()) {
                        if (LocationSharing.shared().getCurrentUser().getKey().equals(key)) {
                            WhitelabelPrefsManager.getSharedInstance().setFriendsUser((User) null);
                            LocationSharing.shared().setCurrentUser(null);
                            break;
                        }

                    }

                }
            }

        }
    }

    /**
     * nameUUIDFromBytes is deterministic, so the same Android ID always yields the same UUID. A
     * null context hashes the literal "null", giving one shared UUID for all such calls. When the
     * Android ID equals the one fixed value tested below, a new random UUID is returned on each
     * call instead.
     */
    @SuppressLint("HardwareIds")
    public static UUID getDeviceUuid(Context context) {

        String androidId;
        if (context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            androidId = "null";
        }

        return !"9774d56d682e549c".equals(androidId) ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)) : UUID.randomUUID();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * Private, so expiresIn is set only by the factory methods and the builder.
     */
    private void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    /**
     * restoreSession calls onLoggedIn after a successful refresh and onLoggedOut after a failed
     * one; its other branches call neither.
     */
    public interface SessionListener {
        void onLoggedOut();

        void onLoggedIn();
    }


    /**
     * Writes fields directly, with no derivation between expiresAt and expiresIn, so the caller
     * must keep the two consistent. build returns the same instance each time.
     */
    public static class UserSessionBuilder {
        UserSession session = new UserSession();

        public UserSessionBuilder withAccessToken(String token) {
            session.accessToken = token;
            return this;
        }

        public UserSessionBuilder withRefreshToken(String token) {
            session.refreshToken = token;
            return this;
        }

        public UserSessionBuilder withExpiresAt(long time) {
            session.expiresAt = time;
            return this;
        }

        public UserSessionBuilder withExpiresIn(int i) {
            session.expiresIn = i;
            return this;
        }

        public UserSession build() {
            return session;
        }
    }


}
