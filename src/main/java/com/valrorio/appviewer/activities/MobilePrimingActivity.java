/*
 * Runs a two-page onboarding pager, with a location page and then a Bluetooth page, before the app
 * opens. The continue button drives the flow: on page 0 it asks for location permission and the
 * result moves the pager to page 1. On page 1 it marks first-time onboarding done, keeps any
 * incoming link whose scheme matches, and starts finding an app. A single-location build opens its
 * configured app at once. A multi-location build searches for nearby apps at a device fix or at a
 * fallback point, then opens a linked, first or only app, lists several, or shows an error.
 */
package com.valrorio.appviewer.activities;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.appviewer.search.AppSearchRequest;
import com.valrorio.appviewer.utils.LocationProvider;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.CustomViewPager;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;
import com.google.android.gms.location.LocationResult;
import com.transguardgroup.portal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements LocationProvider.LocationListener so that the provider started in
 * requestLocationUpdates delivers its fixes to onLocationResult.
 */
@SuppressWarnings("StringConcatenationMissingWhitespace")
public class MobilePrimingActivity extends AppCompatActivity implements LocationProvider.LocationListener {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("MobilePrimingActivity");
    /**
     * Shared by every instance, and used both as a search point and as a marker: onComplete
     * compares against it by reference to tell a real fix from the substitute.
     */
    private static final Location fallbackLocation = new Location(LocationManager.GPS_PROVIDER);

    static {
        fallbackLocation.setLongitude(0);
        fallbackLocation.setLatitude(0);
    }

    /**
     * Set only when the page-1 button is pressed, and nulled if its scheme differs from the app's
     * URL scheme. It is read by the search completion and passed to every deep-link event.
     */
    private Uri linkUri;
    private ProgressDialog progressDialog;
    /**
     * A new provider is created on each requestLocationUpdates call. It is stopped in onStop and
     * before every search, so a search is never followed by more fixes.
     */
    private LocationProvider locationHelper;
    private PrimingPagerAdapter mCustomPagerAdapter;
    private Button continueButton;
    // pages of the UX
    private List<PrimingItem> mPages = new ArrayList<>();

    private CustomViewPager mPager;

    // viewpager indicator for model dialog pages
    private LinearLayout dotsContainer;
    /**
     * One dot per adapter page, built by setupDots once the adapter exists, and recoloured in
     * onPageSelected.
     */
    private ImageView[] dots;
    private int dotCount;

    /**
     * Holds the 3000 ms search timeout. searchNearbyApps clears all its callbacks, so once a fix
     * starts a search the timeout cannot start a second one.
     */
    private Handler handler = new Handler();


    /**
     * Requires the adapter to be set and to hold at least one page, because dots[0] is marked
     * selected unconditionally. With the two pages from loadIntroPages this builds two dots.
     */
    private void setupDots() {
        dotCount = mCustomPagerAdapter.getCount();
        dots = new ImageView[dotCount];

        for (int i = 0; i < dotCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.non_selected_item_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, 6 on each side, not density-scaled.
            params.setMargins(6, 0, 6, 0);
            dotsContainer.addView(dots[i], params);
        }
        dots[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_item_dot));
    }

    /**
     * Not cancelable, so the only way out is OK, which also finishes the activity and so ends
     * onboarding.
     */
    private void showLoadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.wl_error));
        builder.setMessage(getString(R.string.whitelabel_error_loading_locations));
        builder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void stopLocationHelper() {
        if (locationHelper != null) locationHelper.stop();
    }

    @Override
    public void onBackPressed() {
        // Back on page 0 sends the whole task to the background. On page 1 it returns the pager to
        // page 0 instead of leaving.
        int item = mPager.getCurrentItem();

        // On the first page
        if (item == 0) {
            // Move the task containing this activity to the back
            moveTaskToBack(true);
        }

        mPager.setCurrentItem(0, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: loadIntroPages fills mPages before the adapter takes that list, and
        // setupDots runs after the adapter so it can read the page count.
        super.onCreate(savedInstanceState);

        // Sets the content view for the intro dialog pager
        setContentView(R.layout.activity_mobile_priming);

        // sets the button
        continueButton = (Button) findViewById(R.id.continue_button);
        //Initializes the ViewPager instance belong to the dialog
        mPager = (CustomViewPager) findViewById(R.id.pager_introduction);
        dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);

        progressDialog = DialogUtils.createProgressDialog(this, getString(R.string.loading));

        // Loads all pages into the pages list
        loadIntroPages();

        // Set button background color
        ViewUtils.setBackgroundTint(continueButton, getResources().getColor(R.color.wl_color_primary));
        // Binds the page-0 action now, because onPageSelected does not fire for the initial page.
        // Later pages rebind the button in onPageSelected.
        updateButtonForPage(0);

        // Instantiates a new  pager adapter
        mCustomPagerAdapter = new PrimingPagerAdapter(mPages);
        // Sets the view to the pager
        mPager.setAdapter(mCustomPagerAdapter);
        // Set the current item the first one
        mPager.setCurrentItem(0);
        // Set paging false so the user is not able to manually navigate between screens
        mPager.setPagingEnabled(false);
        // With swiping off, only code changes pages: the permission result, or the already-granted
        // branch in requestLocationPermission.
        mPager.setScrollContainer(false);

        // Changes dot's color
        mPager
                .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {

                        updateButtonForPage(position);

                        // Every dot is reset before the selected one is highlighted, so exactly
                        // one dot shows as selected.
                        for (int i = 0; i < dotCount; i++) {
                            dots[i].setImageDrawable(ContextCompat.getDrawable(MobilePrimingActivity.this, R.drawable.non_selected_item_dot));
                        }

                        dots[position].setImageDrawable(ContextCompat.getDrawable(MobilePrimingActivity.this, R.drawable.selected_item_dot));

                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

        // Sets the page indicator
        setupDots();
        applyBrandColor();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog does not outlive the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        MeridianApplication.runApplicationHooks(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 201 is the one requestLocationPermission sends. Only the first result is checked,
        // which is fine location because it is always first in the array. Whether granted or not,
        // the pager moves to page 1, so refusing does not block onboarding.
        switch (requestCode) {
            case 201: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MeridianAnalytics.logLifeCycleEvent("location_permissions_granted", "Location Permissions Granted");
                } else {
                    MeridianAnalytics.logLifeCycleEvent("location_permissions_disabled", "Location Permissions Disabled");
                }
                mPager.setCurrentItem(1, true);
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLocationHelper();
    }

    /**
     * Determines how to find what location to use as a starting point.
     */
    private void startLocationLookup() {
        // A single-location app skips the search entirely. A multi-location app without fine
        // location searches at once at the fallback point, and with the permission it waits for a
        // fix or the timeout.
        if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
            openApp(MeridianApplication.getAppEditorKey());
        } else if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                // We do not have the ACCESS_FINE_LOCATION permission, search around the fallback location
                searchNearbyApps(fallbackLocation);
            } else {
                requestLocationUpdates();
            }
        } else {
            LOG.error("Configuration error, neither ORG_ID nor APP_ID were found");
        }
    }

    /**
     * A fix accepted by onLocationResult starts the search. Otherwise, after 3000 ms the Runnable
     * searches with null, which searchNearbyApps turns into the fallback point. If start throws
     * SecurityException, the error is only logged and no timeout is posted.
     */
    private void requestLocationUpdates() {
        try {
            locationHelper = new LocationProvider();
            locationHelper.start(getApplicationContext(), this);
            // search without a location fix if none arrives in time
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Permission is checked again when the timeout fires, and the search is
                    // skipped if it is no longer granted.
                    if (ContextCompat.checkSelfPermission(MobilePrimingActivity.this, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
                        searchAtLocation(null);
                    }
                }
            }, 3000);

        } catch (SecurityException e) {
            LOG.error("Got unexpected security exception", e);
        }
    }

    private void openStartupLocations() {
        // Hidden first, since the list screen replaces this one.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            // The target class is loaded by name. If it is not found, only the stack trace is
            // printed and the activity stays open with the dialog dismissed.
            Intent i = new Intent(MobilePrimingActivity.this, Class.forName("com.valrorio.appviewer.activities.StartupShowLocationsActivity"));
            if (getIntent() != null) {
                // Forwards the incoming link so that the list screen can act on it.
                i.setData(getIntent().getData());
            }
            startActivity(i);
            // Finished so that Back from the list does not return to onboarding.
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the location permissions, or moves on to the next page if they are already granted.
     */
    private void requestLocationPermission() {
        // On API level Q, background location is requested together with fine location. Later
        // levels ignore a request that asks for both, so they ask for fine location alone.
        // The answer arrives in onRequestPermissionsResult with code 201. If fine location is
        // already granted, the flow moves straight to page 1 and nothing is requested.
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            String[] permissions = {ACCESS_FINE_LOCATION};
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                permissions = new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION};
            }
            ActivityCompat.requestPermissions(MobilePrimingActivity.this,
                    permissions,
                    201);
        } else {
            mPager.setCurrentItem(1, true);
        }
    }

    private void applyBrandColor() {
        ViewUtils.setStatusBarColor(
                this,
                ContextCompat.getColor(this, MeridianApplication.getStatusBarColorRes()));
    }

    /**
     * Stops the provider and clears the pending timeout first, so only one search runs per lookup.
     * A null location is searched at the fallback point, but the original argument is still used
     * below to pick the outcome.
     */
    private void searchNearbyApps(Location location) {
        stopLocationHelper();
        handler.removeCallbacksAndMessages(null);
        AppSearchRequest.AppSearchRequestBuilder builder = new AppSearchRequest.AppSearchRequestBuilder();
        builder.setLaunchOrg(MeridianApplication.getLaunchOrg());
        builder.setContext(this);
        builder.setLocation(location == null ? fallbackLocation : location);
        builder.setListener(new MeridianRequest.PageListener<List<App>>() {
            // Results may arrive over several pages. They are gathered here and acted on only in
            // onComplete.
            List<App> apps = new ArrayList<>();

            @Override
            public void onResponse(List<App> response) {
                apps.addAll(response);
            }

            @Override
            public void onComplete() {
                EditorKey key = null;
                // The featured-app list is rebuilt from this search alone.
                MeridianApplication.clearFeaturedApps();
                for (App app : apps) {
                    MeridianApplication.addFeaturedApp(app);
                    // A link matches an app when its host equals the app's domain or its id. If
                    // several apps match, the last one wins.
                    if (linkUri != null) {
                        if (app.getAppInfo().getDomain().equals(linkUri.getHost())
                                || app.getAppInfo().getKey().getId().equals(linkUri.getHost())) {
                            key = app.getAppInfo().getKey();
                        }
                    }
                }
                String path = null;
                if (linkUri != null) {
                    // The host and path are joined without a separator. For example, host meridian
                    // with path /sharing/x gives meridian/sharing/x, which the next check accepts.
                    path = linkUri.getHost() + linkUri.getPath();
                }
                if (linkUri != null && path.startsWith("meridian/sharing")) {
                    // A sharing link names its app in the segment after "locations". That app is
                    // opened unless it is already the current editor key, and the return skips
                    // every other choice.
                    String appId = UrlUtils.extractSegmentAfter(linkUri.toString(), "locations");
                    if (appId != null &&
                            (MeridianApplication.getEditorKey(false) == null || !MeridianApplication.getEditorKey(false).getId().equals(appId))) {
                        openApp(EditorKey.forApp(appId));
                        return;
                    }
                }
                // Order of choices: the linked app, then the first result when a real fix was
                // used, then an error if nothing was found, then the only result, else the list.
                // For example, a search at the fallback point with three results and no link opens
                // the startup list.
                if (key != null) {
                    openApp(key);
                } else if (location != null && location != fallbackLocation && apps.size() > 0) {
                    openApp(apps.get(0).getAppInfo().getKey());
                } else if (apps.size() == 0) {
                    // Nothing nearby
                    showLoadError();
                } else if (apps.size() == 1) {
                    openApp(apps.get(0).getAppInfo().getKey());
                } else {
                    openStartupLocations();
                }
            }
        });
        builder.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable t) {
                LOG.logError("Error searching nearby apps", t);
                // No dialog is shown on an activity that is already finishing.
                if (!isFinishing())
                    showLoadError();
            }
        });

        MeridianRequest<List<App>> request;
        request = builder.build();
        request.sendRequest();
    }

    /**
     * Positions other than 0 and 1 leave the previous listener in place.
     */
    private void updateButtonForPage(int position) {
        if (position == 0) {
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestLocationPermission();
                }
            });
        } else if (position == 1) {
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WhitelabelPrefsManager.getSharedInstance().setFirstTimeUserExperience(false);
                    // The dialog stays up until the search outcome dismisses it, either through
                    // openStartupLocations or through the deep-link listener in openApp.
                    progressDialog.show();
                    linkUri = MobilePrimingActivity.this.getIntent().getData();
                    // A link with no scheme is kept. Only a scheme that differs from
                    // R.string.url_scheme causes it to be dropped.
                    if (linkUri != null && linkUri.getScheme() != null && !linkUri.getScheme().equals( MobilePrimingActivity.this.getString(R.string.url_scheme))) {
                        LOG.debug("Trying to open a link with a wrong scheme (%s)", linkUri.getScheme());
                        linkUri = null;
                    }
                    startLocationLookup();
                }
            });
        }
    }

    /**
     * Builds one PrimingItem per drawable from three parallel arrays, so index 0 is the location
     * page and index 1 the Bluetooth page. Each call appends to mPages, so it is meant to run
     * once, before the adapter is created.
     */
    public void loadIntroPages() {
        int[] titleArrays = new int[]{R.string.location, R.string.bluetooth};
        String locationDescription = getResources().getString(R.string.location_permission_description);

        // On Q and above the text also covers background location, which Q requests with fine
        // location and later levels leave to the system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            locationDescription += " " + getResources().getString(R.string.location_permission_description_always);
        }

        String[] description = new String[]{
                locationDescription,
                getResources().getString(R.string.bluetooth_permission_description)
        };

        final int[] drawableId = new int[]{
                R.drawable.priming_location,
                R.drawable.priming_bluetooth
        };

        PrimingItem temp_item;

        for (int i = 0; i < drawableId.length; i++) {
            temp_item = new PrimingItem();
            temp_item.setImageResId(drawableId[i]);
            temp_item.setTitle(getResources().getString(titleArrays[i]));
            temp_item.setDescription(description[i]);

            mPages.add(temp_item);
        }
    }

    private void searchAtLocation(Location location) {
        // searchNearbyApps also stops the provider, so this extra stop has no further effect.
        stopLocationHelper();
        searchNearbyApps(location);
    }

    /**
     * Opening is delegated to a posted deep-link event that carries linkUri. This activity only
     * hides its progress dialog when the tracker reports a dismissal.
     */
    private void openApp(EditorKey appEditorKey) {
        DeepLinkEventTracker deepLinkEventTracker = DeepLinkEventTracker.newInstance(appEditorKey, new DeepLinkEventTracker.DeepLinkListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDismiss() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        deepLinkEventTracker.setData(linkUri);
        deepLinkEventTracker.post();
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (locationResult != null && locationResult.getLastLocation() != null) {
            // Only a fix whose accuracy is strictly between 0 and 10000 metres starts the search.
            // A fix reporting 0, meaning no accuracy, or a very coarse fix is ignored, and the
            // lookup then waits for a later fix or the timeout.
            if (locationResult.getLastLocation().getAccuracy() > 0 && locationResult.getLastLocation().getAccuracy() < 10000) {
                searchNearbyApps(locationResult.getLastLocation());
            }
        }
    }
}
