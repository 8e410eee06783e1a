/*
 * Runs the app's splash screen and decides where a launch goes next. Each start either handles an
 * authorization redirect or checks location permission and network, then posts a StartupTask
 * event. The activity receives that event itself on the main thread while registered between
 * onStart and onStop. onDoItEvent keeps the deep link only if its scheme matches, then routes: to
 * the priming screen on first use, straight to the configured location, or into a nearby-app
 * search. The search runs with a location fix or the 0,0 placeholder and ends by opening one
 * location, a list, or an error dialog. The authorization path swaps the code for tokens, stores
 * the auth state, loads the user profile and posts StartupTask again.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.appviewer.search.AppSearchRequest;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.ConnectivityUtils;
import com.valrorio.appviewer.utils.HtmlHelper;
import com.valrorio.appviewer.utils.LocationProvider;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;
import com.google.android.gms.location.LocationResult;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthorizationException;

import org.greenrobot.eventbus.ThreadMode;

public class StartupActivity extends Activity implements LocationProvider.LocationListener
{
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("StartupActivity");

    private static final Location zeroLocation = new Location(LocationManager.GPS_PROVIDER);

    static
    {
        zeroLocation.setLongitude(0);
        zeroLocation.setLatitude(0);
    }

    /**
     * Created on the thread that builds the activity, normally the main thread. It holds only the
     * 3-second search fallback, which onStop and loadNearbyApps cancel.
     */
    private Handler handler = new Handler();

    /**
     * Stays null until the first scan; each scan replaces it with a new provider.
     */
    private LocationProvider locationFinder;
    private CircleProgressBar progressBar;
    /**
     * Set from the launching intent on every StartupTask and set to null when its scheme is
     * rejected. The search callbacks and openLocation read it later.
     */
    private Uri linkUri;
    /**
     * Created on the first authorization redirect and released in onDestroy.
     */
    private net.openid.appauth.AuthorizationService authService;
    /**
     * Loaded from preferences the first time a redirect is handled, then reused.
     */
    private SsoConfig clientConfig;

    /**
     * Used when several locations were found and none was chosen. It forwards the launching
     * intent's data, not linkUri.
     */
    private void openShowLocations()
    {
        Intent intent = new Intent(this, StartupShowLocationsActivity.class);
        intent.setData(getIntent().getData());
        startActivity(intent);
    }

    /**
     * Skips the dialog during the first-time experience or when fine location is already granted,
     * and goes on to the network check. Otherwise the flow resumes in onRequestPermissionsResult.
     * A grant there calls this method again, which then takes the early path.
     */
    private void requestLocationPermission()
    {
        if (WhitelabelPrefsManager.getSharedInstance().isFirstTimeUserExperience() || androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            startAfterLocationCheck();
            return;
        }

        String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };

        // On Android Q, background location is requested in the same dialog; later levels ignore
        // a request for both. Request code 201 must match the case in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
        {
            permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION };
        }

        androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 201);
    }

    /**
     * Tolerates a scan that never started; the provider object is kept after stopping.
     */
    private void stopLocationScan()
    {
        if(locationFinder != null)
        {
            locationFinder.stop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        // also set the background color to a custom color
        int backgroundColor = HtmlHelper.parseColor("#ffffff");
        View startupBackground = findViewById(R.id.startup_background);
        startupBackground.setBackgroundColor(backgroundColor);
        // The spinner is tinted with the same parsed color as the background.
        progressBar = (CircleProgressBar) findViewById(R.id.startup_progress);
        progressBar.setColorSchemeColors(backgroundColor);

        ImageView startupImage = (ImageView)findViewById(R.id.startup_splash);

        Drawable imageToShow = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.splash);

        startupImage.setImageDrawable(imageToShow);

        // Draw behind the system bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // A transparent status bar lets the splash show through under it.
        ViewUtils.setStatusBarColor(this, androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.transparent));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (authService != null)
        {
            // Releases the AppAuth service's resources; it exists only if a redirect was handled.
            authService.dispose();
        }

        MeridianApplication.runApplicationHooks(this);
    }

    /**
     * Called for each StartupTask posted while this activity is registered, that is, between
     * onStart and onStop. A task posted while stopped doesn't reach it.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoItEvent(StartupTask task)
    {
        linkUri = getIntent().getData();
        logger.verbose("Trying to open link: %s", linkUri != null ? linkUri.toString() : "null");

        // A link whose scheme differs from the app's url_scheme string is dropped, so routing
        // proceeds as if there were no link. A link with no scheme is kept.
        if (linkUri != null && !Strings.isNullOrEmpty(linkUri.getScheme()) && !linkUri.getScheme().equals(getString(R.string.url_scheme)))
        {
            logger.verbose("Trying to open a link with a wrong scheme (%s)", linkUri.getScheme());
            linkUri = null;
        }

        if (WhitelabelPrefsManager.getSharedInstance().isFirstTimeUserExperience())
        {
            if (getIntent() != null)
            {
                // Clearing the action stops a later onStart from treating this intent as an
                // authorization redirect. Clearing the data keeps the raw link from being read
                // again; the filtered linkUri still goes to the priming screen.
                getIntent().setAction(null);
                getIntent().setData(null);
            }

            // open mobile priming activity
            Intent intent = new Intent(this, MobilePrimingActivity.class);
            intent.setData(linkUri);
            startActivity(intent);
        }
        else if(MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION)
        {
            // A single-location app opens its configured key without searching.
            openLocation(MeridianApplication.getAppEditorKey());
        }
        else if(MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION)
        {
            if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // without location permission, search around the placeholder location at 0, 0
                loadNearbyApps(zeroLocation);
            }
            else
            {
                // start a location scan - after 3 seconds search without a location
                startLocationScan();
            }
        }
        else
        {
            logger.error("Configuration error, neither ORG_ID nor APP_ID were found");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 201 is handled here. An empty result array, as when the request is
        // interrupted, counts as a denial. Only the first entry, fine location, is checked, so on
        // Android Q the background grant isn't required.
        switch (requestCode)
        {
            // waiting for a result from the request permissions dialog
            case 201:
                // if the permission was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // run the permission check again
                    requestLocationPermission();
                }
                else
                {
                    // On denial, a single-location app opens its configured location and any other
                    // app type searches at the placeholder.
                    if(MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION)
                    {
                        // permission denied, open the configured location
                        openLocation(MeridianApplication.getAppEditorKey());
                    }
                    else
                    {
                        // permission denied, search without a real location
                        loadNearbyApps(zeroLocation);
                    }
                }
                break;
        }

        // request code 3 also restarts the permission check
        if (requestCode == 3)
            requestLocationPermission();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The guard matters because onStart runs on every return to the screen, and EventBus
        // throws if the same subscriber registers twice.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
        {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }

        Intent intent = getIntent();

        if(intent != null)
        {
            String action = intent.getAction();

            if (action != null)
            {
                switch (action)
                {
                    // The USED_INTENT extra marks this intent object, so returning to the activity
                    // doesn't repeat the token exchange. The method returns without the permission
                    // flow; routing resumes only when login posts StartupTask.
                    case "com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE":
                        // handle each authorization response only once
                        if (!intent.hasExtra("USED_INTENT"))
                        {
                            handleAuthResponse(intent);
                            intent.putExtra("USED_INTENT", true);
                        }

                        return;

                    case "com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE":
                        // A failed authorization hides the spinner and closes the screen.
                        progressBar.setVisibility(View.GONE);
                        finish();
                        return;
                }
            }

            getIntent().getData();
        }

        // A normal launch, or any action other than the two above, goes through the permission
        // check.
        requestLocationPermission();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
        {
            // After this, a StartupTask posted while stopped is lost, so onStart begins the
            // permission and network checks again.
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }

        // The listener registered for a missing network is dropped here too, so it can't fire
        // while stopped.
        ConnectivityUtils.unregisterConnectivityListener(this);
        stopLocationScan();
        // The scan's 3-second fallback goes with it; onStart starts both again.
        handler.removeCallbacksAndMessages(null);
    }

    // only called after permission check
    private void startAfterLocationCheck()
    {
        // make sure we have network
        if (!ConnectivityUtils.isNetworkConnected((Context) this))
        {
            // Without a network, the spinner is hidden and the flow waits for connectivity. The
            // first connected callback shows the spinner again, removes the listener so it fires
            // only once, and posts the task.
            progressBar.setVisibility(View.GONE);

            ConnectivityUtils.registerConnectivityListener(this, new ConnectivityUtils.ConnectivityListener()
            {
                @Override
                public void onConnectivityChanged(boolean connected)
                {
                    if (connected)
                    {
                        progressBar.setVisibility(View.VISIBLE);
                        ConnectivityUtils.unregisterConnectivityListener(StartupActivity.this);
                        StartupTask.create(false).post();
                    }
                }
            });

            return;
        }

        // onStart registers the activity before it reaches here, so this event arrives at
        // onDoItEvent.
        StartupTask.create(false).post();
    }

    private void startLocationScan()
    {
        try
        {
            // Fixes arrive through onLocationResult on this activity.
            locationFinder = new LocationProvider();
            locationFinder.start(getApplicationContext(), this);

            // The fallback searches with null after 3000 ms, which the search turns into the
            // placeholder. It runs only if fine location is still granted; otherwise nothing is
            // searched.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(StartupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        searchAtLocation(null);
                }
            }, 3000);
        }
        catch(SecurityException ex)
        {
            // Only logged: no search starts, and the spinner keeps showing.
            logger.error("Got unexpected security exception", ex);
        }
    }

    private void loadNearbyApps(Location location)
    {
        // Stopping the scan and cancelling the fallback first means a good fix that arrives before
        // 3 seconds prevents the placeholder search.
        stopLocationScan();
        handler.removeCallbacksAndMessages(null);

        AppSearchRequest.AppSearchRequestBuilder builder = new AppSearchRequest.AppSearchRequestBuilder();
        builder.setLaunchOrg(MeridianApplication.getLaunchOrg());
        builder.setContext(this);
        builder.setLocation(location != null ? location : zeroLocation);

        builder.setListener(new MeridianRequest.PageListener<List<App>>()
        {
            // Collects every page: onResponse runs once per page and onComplete after the last.
            List<App> apps = new ArrayList<>();

            @Override
            public void onResponse(List<App> response)
            {
                apps.addAll(response);
            }

            @Override
            public void onComplete()
            {
                // The featured list is replaced with this result, in response order.
                MeridianApplication.clearFeaturedApps();
                EditorKey activeKey = null;

                for (App app : apps)
                {
                    MeridianApplication.addFeaturedApp(app);

                    if (linkUri != null)
                    {
                        // An app matches when its domain or key id equals the link's host. A later
                        // match overwrites an earlier one, so the last match wins.
                        if (app.getAppInfo().getDomain().equals(linkUri.getHost()) || app.getAppInfo().getKey().getId().equals(linkUri.getHost()))
                        {
                            activeKey = app.getAppInfo().getKey();
                        }
                    }
                }

                // The host and path are joined, so host "meridian" with path "/sharing/..." gives
                // "meridian/sharing/...". The segment after "locations" is opened directly when no
                // app id is configured or it differs from the configured one. That return skips
                // the analytics call and the choice below.
                if (linkUri != null && (linkUri.getHost() + linkUri.getPath()).startsWith("meridian/sharing"))
                {
                    String locationId = UrlUtils.extractSegmentAfter(linkUri.toString(), "locations");

                    if (locationId != null && (MeridianApplication.getAppId(false) == null || !MeridianApplication.getAppId(false).equals(locationId)))
                    {
                        openLocation(EditorKey.forApp(locationId));
                        return;
                    }
                }

                if (linkUri != null)
                {
                    MeridianAnalytics.setUrl(linkUri.getPath());
                }

                // Order of choice: the linked app; then the first result when the search used a
                // real fix; then an error if nothing came back; then the only result; otherwise
                // the list. For example, three results from a placeholder search with no link show
                // the list, but three from a real fix open the first.
                if (activeKey != null)
                {
                    openLocation(activeKey);
                }
                else if (location != null && location != zeroLocation && apps.size() > 0)
                {
                    openLocation(apps.get(0).getAppInfo().getKey());
                }
                else if (apps.size() == 0)
                {
                    showErrorDialog(getString(R.string.whitelabel_error_loading_locations));
                }
                else if (apps.size() == 1)
                {
                    openLocation(apps.get(0).getAppInfo().getKey());
                }
                else
                {
                    openShowLocations();
                }
            }
        });

        builder.setErrorListener(new MeridianRequest.ErrorListener()
        {
            @Override
            public void onError(Throwable error) {
                logger.debug("Error searching nearby apps", error);

                // No dialog is shown once the activity is finishing, so none is built over a
                // closing screen.
                if (!isFinishing())
                {
                    showErrorDialog(getString(R.string.whitelabel_error_loading_locations));
                }
            }
        });

        builder.build().sendRequest();
    }

    private void searchAtLocation(Location location)
    {
        stopLocationScan();
        loadNearbyApps(location);
    }

    private void openLocation(EditorKey key)
    {
        // Both callbacks are empty, so the outcome of opening the location isn't acted on here.
        // The event carries the filtered linkUri.
        OpenLocationEvent event = OpenLocationEvent.create(key, new OpenLocationEvent.Callback() {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure() {}
        });

        event.setUri(linkUri);
        event.post();
    }

    @Override
    public void onLocationResult(LocationResult locationResult)
    {
        if(locationResult != null && locationResult.getLastLocation() != null)
        {
            Location location = locationResult.getLastLocation();
            // Accepts only fixes with accuracy strictly between 0 and 10000 metres. Location
            // reports 0 when it has no accuracy, so such a fix and, say, a 15000 m fix are
            // ignored, and the scan continues until the fallback.
            if (location.getAccuracy() > 0 && location.getAccuracy() < 10000)
            {
                loadNearbyApps(locationResult.getLastLocation());
            }
        }
    }

    private void showErrorDialog(String message)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        // Not cancelable, so OK is the only way out, and it closes the activity.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.wl_error));
        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                dialog.dismiss();
                finish();
            }
        });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void handleAuthResponse(Intent intent)
    {
        // The redirect intent carries either an authorization response or an exception. The
        // AuthState below is built from both.
        final net.openid.appauth.AuthorizationResponse response = net.openid.appauth.AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);

        final net.openid.appauth.AuthState authState = new net.openid.appauth.AuthState(response, ex);

        if (response != null)
        {
            // authorization succeeded - exchange authorization code
            // for tokens
            if (authService == null)
            {
                authService = new net.openid.appauth.AuthorizationService(this);
            }

            if (clientConfig == null)
            {
                clientConfig = WhitelabelPrefsManager.getSharedInstance().getSsoConfig();
            }

            final net.openid.appauth.AuthorizationService service = authService;

            net.openid.appauth.AuthorizationService.TokenResponseCallback callback = new net.openid.appauth.AuthorizationService.TokenResponseCallback()
            {
                @Override
                public void onTokenRequestCompleted(net.openid.appauth.TokenResponse tokenResponse, AuthorizationException ex)
                {
                    // Merges the token result into the state built from the redirect, so the
                    // stored state reflects the exchange whether it failed or succeeded.
                    authState.update(tokenResponse, ex);

                    // Always save it
                    WhitelabelPrefsManager.getSharedInstance().setAuthState(authState);

                    if (ex != null)
                    {
                        logger.warn("Token Exchange failed", ex);
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(StartupActivity.this);
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.account_error));
                        // The exception's own message is appended in parentheses to the localized
                        // login error.
                        builder.setMessage(getString(R.string.account_error_logging_in) +  "(" + ex.getLocalizedMessage() + ")" );
                        // setup the button
                        builder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                finish();
                            }
                        });

                        androidx.appcompat.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    else if (tokenResponse != null)
                    {
                        logger.info("Token response: refresh token %s", Strings.isNullOrEmpty(tokenResponse.refreshToken) ? "missing" : "received");
                        // Create user session
                        MeridianApplication.setUserSession(UserSession.fromAuthState(tokenResponse));

                        // Set up a scheduled task to refresh this token
                        long refreshDelay = 0l;

                        // Only schedule a refresh when a refresh token was issued
                        if (!Strings.isNullOrEmpty(tokenResponse.refreshToken))
                        {
                            if (authState.getAccessTokenExpirationTime() != null)
                            {
                                refreshDelay = authState.getAccessTokenExpirationTime() - System.currentTimeMillis();
                            }
                            else if (tokenResponse.accessTokenExpirationTime != null)
                            {
                                refreshDelay = tokenResponse.accessTokenExpirationTime - System.currentTimeMillis();
                            }

                            SsoHelper.scheduleTokenRefresh(getApplicationContext(), refreshDelay);
                        }

                        SsoHelper.SsoCallback ssoCallback = new SsoHelper.SsoCallback()
                        {
                            @Override
                            public void onSuccess(UserInfo userProfile) {
                                // A null profile does nothing, leaving the spinner showing. A
                                // profile sets the request headers and the user info, clears the
                                // pending login, and posts StartupTask so onDoItEvent routes as on
                                // a normal launch.
                                if (userProfile != null)
                                {
                                    SsoConfig config = WhitelabelPrefsManager.getSharedInstance().getSsoConfig();
                                    SsoHelper.setAuthHeaders(authState.getAccessToken(), userProfile.getUserId(), config == null ? null : config.getClientId());
                                    MeridianApplication.setUserInfo(userProfile);
                                    WhitelabelPrefsManager.getSharedInstance().setPendingLogin(null);
                                    StartupTask.create(true).post();
                                    MeridianAnalytics.logLifeCycleEvent("application_login", "Application Login");
                                }
                            }

                            @Override
                            public void onFailure() {
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(StartupActivity.this);
                                builder.setCancelable(false);
                                builder.setTitle(getString(R.string.account_error));
                                builder.setMessage(getString(R.string.account_error_logging_in));
                                // setup the button
                                builder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                                androidx.appcompat.app.AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        };

                        // Everything OK so far, fetch the user's profile
                        if (!Strings.isNullOrEmpty(clientConfig.getUserInfoEndpoint()))
                        {
                            SsoHelper.fetchUserInfo(authState, service, clientConfig, ssoCallback);
                        }
                        else if (tokenResponse.idToken != null)
                        {
                            SsoHelper.verifyIdToken(tokenResponse.idToken, clientConfig, ssoCallback);
                        }
                        else
                        {
                            if (!isFinishing()) {
                                showErrorDialog(getString(R.string.account_error_logging_in));
                            }
                        }
                    }
                }
            };

            if (!Strings.isNullOrEmpty(""))
            {
                net.openid.appauth.ClientSecretBasic request = new net.openid.appauth.ClientSecretBasic("");
                service.performTokenRequest(response.createTokenExchangeRequest(), request, callback);
            }
            else
            {
                service.performTokenRequest(response.createTokenExchangeRequest(), callback);
            }
        }
        else
        {
            // No authorization response means the login failed; the dialog closes the screen.
            logger.info("Login failed", ex);
            showErrorDialog(getString(R.string.account_error_logging_in));
        }
    }

    /**
     * Carries no fields; its type alone routes it to onDoItEvent. It is posted after the network
     * check and after a login.
     */
    private static class StartupTask extends BaseEvent
    {
        private StartupTask(boolean temp)
        {

        }

        static StartupTask create(boolean temp)
        {
            return new StartupTask(temp);
        }
    }
}
