/*
 * Supports OpenID sign-in. It sets the auth headers the Meridian SDK sends, schedules and cancels
 * the periodic UpdateTokensJob under a fixed job id, and builds UserInfo either from an ID token
 * payload or from the provider's userinfo endpoint. Results come back through SsoCallback, which
 * every method allows to be null. fetchUserInfo makes its network call in an AsyncTask and calls
 * back on the main thread. verifyIdToken calls back synchronously on the caller's thread.
 */
package com.valrorio.appviewer.utils;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.appviewer.services.UpdateTokensJob;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.util.Strings;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoHelper {

    public interface SsoCallback {
        void onSuccess(UserInfo userInfo);
        void onFailure();
    }

    private final static WhitelabelLogger logger = WhitelabelLogger.getLogger("Sso");
    static {
        // Turns on the REQUESTS feature for this logger once, when the class loads.
        logger.enableFeature(WhitelabelLogger.Feature.REQUESTS);
    }

    /**
     * One hour in milliseconds: 1 × 60 × 60 × 1000 = 3,600,000.
     */
    private static int refreshIntervalMs = 1 * 60 * 60 * 1000;

    /**
     * Builds a new header map on each call and hands it to the SDK. User-Domain is omitted when
     * domain is null or empty, and User-Type is always "openid".
     */
    public static void setAuthHeaders(String accessToken, String userId, String domain) {
        //create headers for the api call
        Map<String, String> authHeaders = new HashMap<>();
        authHeaders.put("Authorization", "Bearer " + accessToken);
        authHeaders.put("User-Email", userId);
        if (!Strings.isNullOrEmpty(domain)) {
            authHeaders.put("User-Domain", domain);
        }
        authHeaders.put("User-Type", "openid");
        Meridian.getShared().setCustomHttpHeaders(authHeaders);
    }

    /**
     * A non-positive time falls back to the one-hour default. The period is 90% of the time, so
     * 3,600,000 ms gives 3,240,000 ms (54 minutes). Scheduling again under id 1009 replaces the
     * existing job, and the job needs only some network connection.
     */
    public static void scheduleTokenRefresh(Context context, long timeMs) {
        logger.debug("startRefreshTokenJob");

        if (timeMs <= 0) {
            timeMs = refreshIntervalMs;
        }

        JobInfo.Builder b = new JobInfo.Builder(1009, new ComponentName(context, UpdateTokensJob.class))
                .setPeriodic((long)(0.9 * timeMs))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        JobScheduler s = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (s != null) {
            s.schedule(b.build());
        }
    }

    /**
     * Cancels by the same id 1009 that scheduleTokenRefresh uses, so the two ids must stay in
     * step.
     */
    public static void cancelTokenRefresh(Context context) {
        logger.debug("stopRefreshTokenJob");

        JobScheduler s = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (s != null) {
            s.cancel(1009);
        }
    }

    /**
     * The token must split on dots into exactly three parts. Only the middle part is decoded, as
     * URL-safe unpadded Base64, and parsed into UserInfo. The public key endpoint is only checked
     * to be a valid URL here.
     */
    public static void verifyIdToken(String idToken, SsoConfig ssoConfig, SsoCallback callback) {

        // split takes a regex, and a bare dot would match any character, hence the escape. "a.b.c"
        // gives three parts; split drops trailing empty strings, so "a.b." gives two.
        String[] parts = idToken.split("\\.");

        if (parts.length != 3) {
            logger.info("The token was expected to have 3 parts, but got %s.", parts.length);
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        if (ssoConfig.getPublicKeyEndpoint() == null || !ValidationUtils.isValidUrl(ssoConfig.getPublicKeyEndpoint())) {
            logger.error("Invalid public key endpoint");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        try {
            String encodedPayload = parts[1];
            final byte[] decodedPayload = Base64.decode(encodedPayload, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
            String payloadString = new String(decodedPayload, StandardCharsets.UTF_8);

            if (callback != null) {
                callback.onSuccess(UserInfo.parse(new JSONObject(payloadString)));
            }
        } catch (IllegalArgumentException ex) {
            logger.error("Received bytes didn't correspond to a valid Base64 encoded string.", ex);
            if (callback != null) {
                callback.onFailure();
            }
        } catch (JSONException ex) {
            logger.error("Error creating JSON from decoded id token", ex);
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * performActionWithFreshTokens first refreshes tokens when needed, then runs authCallback with
     * the current access token or an error.
     */
    public static void fetchUserInfo(final AuthState authState, final AuthorizationService authService, final SsoConfig ssoConfig, final SsoCallback callback) {

        AuthState.AuthStateAction authCallback = new AuthState.AuthStateAction() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null) {
                    logger.error("Token refresh failed", ex);
                    if (callback != null) {
                        callback.onFailure();
                    }
                } else {
                    // The request runs off the main thread and onPostExecute runs on the main
                    // thread. The access token arrives as tokens[0].
                    new AsyncTask<String, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(String... tokens) {
                            OkHttpClient client = new OkHttpClient();

                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.url(ssoConfig.getUserInfoEndpoint());
                            requestBuilder.header("Authorization", String.format("Bearer %s", tokens[0]));

                            Request request = requestBuilder.build();

                            // Any failure, such as a network error or a non-JSON body, is logged
                            // and returns null. onPostExecute turns that null into onFailure.
                            try {
                                Response response = client.newCall(request).execute();

                                String responseBody = null;
                                if (response.body() != null) {
                                    responseBody = response.body().string();
                                }
                                if (!Strings.isNullOrEmpty(responseBody)) {
                                    return new JSONObject(responseBody);
                                }
                            } catch (Exception exception) {
                                logger.warn("Error getting User Info", exception);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(JSONObject userInfo) {
                            logger.debug("Got user info: %s", userInfo);
                            if (userInfo != null) {
                                // The auth state is saved as soon as a user info object arrives,
                                // before parsing. A parse failure still leaves the refreshed state
                                // saved.
                                WhitelabelPrefsManager.getSharedInstance().setAuthState(authState);
                                try {
                                    if (callback != null) {
                                        callback.onSuccess(UserInfo.parse(userInfo));
                                    }
                                } catch (JSONException e) {
                                    logger.warn("Error parsing user info JSON", e);
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            } else if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }.execute(accessToken);
                }
            }
        };

        if (!Strings.isNullOrEmpty("")) {
            authState.performActionWithFreshTokens(authService, new net.openid.appauth.ClientSecretBasic(""), authCallback);
        } else {
            authState.performActionWithFreshTokens(authService, authCallback);
        }
    }
}
