/*
 * Builds the navigation drawer's contents by hand from inflated views: a settings entry, a logout
 * entry when a cached user profile exists, and, when more than one featured app exists, a recent
 * location plus the other featured locations. onCreateView inflates the layout and chooses how the
 * logo is shown from the app type, and onResume rebuilds the item list every time, so
 * refreshDrawerItems relies on drawerItemsList having been set in onCreateView. Menu clicks go
 * through onDrawerItemSelected, where position 0 opens settings and any other position logs out,
 * first waiting for location posting to stop when it is running. Location clicks clear the
 * session, show a progress dialog held in a field, and post a deep-link event carrying the app
 * key.
 */
package com.valrorio.appviewer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.SessionClearEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.LogoutRequest;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.DistanceUtils;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.UnitLocale;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.RippleView;
import com.transguardgroup.portal.R;

import java.util.List;

/**
 * Navigation Drawer menu built using views.
 */
public class NavDrawerFragment extends Fragment {

    /**
     * Shows the organization drawable only for multiple-location apps; otherwise it is shrunk and
     * made invisible.
     */
    private ImageView logoImage;
    private View logoSeparator;
    /**
     * Container for all drawer rows; assigned in onCreateView and emptied and refilled by
     * refreshDrawerItems.
     */
    private LinearLayout drawerItemsList;
    /**
     * At most one dialog is kept: a new location click dismisses the previous one before replacing
     * it, and onDestroy dismisses whatever remains.
     */
    private ProgressDialog progressDialog;

    protected final WhitelabelLogger logger;

    /**
     * Logger is named after this class and has its UI feature enabled.
     */
    public NavDrawerFragment() {
        WhitelabelLogger logger = WhitelabelLogger.getLogger(NavDrawerFragment.class.getSimpleName());
        logger.enableFeature(WhitelabelLogger.Feature.UI);
        this.logger = logger;
    }

    /**
     * Handle the behavior of drawer items on click.
     * @param position Position of selected item in the drawer list.
     */
    private void onDrawerItemSelected(int position) {
        // Positions come from the addMenuItem calls in refreshDrawerItems, 0 for settings and 1
        // for logout; any nonzero value takes the logout path.
        if (position == 0) {
            startActivity(new Intent(getContext(), SettingsActivity.class));
        } else {
            // When blue dot is enabled and the upload service is running, logout is deferred until
            // the listener reports that posting stopped, so location updates end before the user
            // is cleared.
            if (MeridianApplication.getCurrentApp().isBlueDotEnabled() && LocationSharing.shared().isUploadingServiceRunning()) {
                LocationSharing.Listener listener = new LocationSharing.Listener() {
                    @Override
                    public void onPostingLocationUpdatesStarted() {

                    }

                    @Override
                    public void onPostingLocationUpdatesStopped() {
                        // The listener removes itself before logging out so that a later stop
                        // event does not run logout a second time.
                        LocationSharing.shared().removeListener(this);
                        logout();
                    }

                    @Override
                    public void onFriendsUpdated(List<Friend> friends) {

                    }
                };
                // Without a context the service cannot be stopped through this call, so logout
                // runs at once instead.
                if (getContext() != null) {
                    LocationSharing.shared().addListener(listener);
                    LocationSharing.shared().stopPostingLocationUpdates(getContext().getApplicationContext());
                } else {
                    logout();
                }
            } else {
                logout();
            }

        }
    }

    /**
     * Sends a server logout request only when the organization's logout URL is valid and a context
     * exists; the request is fire-and-forget, with errors only logged, and the local cleanup below
     * runs without waiting for it.
     */
    private void logout() {
        if (ValidationUtils.isValidUrl(MeridianApplication.getCurrentApp().getOrganization().getLogoutUrl()) && getContext() != null) {
            LogoutRequest.Builder builder = new LogoutRequest.Builder();
            builder.setContext(getContext().getApplicationContext());
            builder.setUrl(MeridianApplication.getCurrentApp().getOrganization().getLogoutUrl());
            builder.setErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable e) {
                    logger.error("Error logging out the user", e);
                }
            });
            builder.build().sendRequest();
        }
        MeridianAnalytics.logLifeCycleEvent("application_logout", "Application Logout");
        // Local session state is cleared regardless of whether a server request was sent.
        MeridianApplication.setUserSession((UserSession) null);
        // Location-sharing user and stored friends user only exist when blue dot is enabled, so
        // they are cleared only then.
        if (MeridianApplication.getCurrentApp().isBlueDotEnabled()) {
            LocationSharing.shared().setCurrentUser(null);
            WhitelabelPrefsManager.getSharedInstance().setFriendsUser(null);
        }

        // Campaign monitoring and token refresh are stopped only while an activity is attached,
        // since both calls need it.
        if (getActivity() != null) {
            CampaignsService.stopMonitoring(getActivity().getApplicationContext(), true);
            SsoHelper.cancelTokenRefresh(getActivity());
        }
        WhitelabelPrefsManager.getSharedInstance().setAuthState(null);
        if (getActivity() != null) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Posted last, after all local state is cleared, to open the account link.
        LinkOpenEvent.newInstance(Link.newAccount()).post();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nav_drawer, container, false);

        RelativeLayout drawer = (RelativeLayout) rootView.findViewById(R.id.left_drawer);
        drawerItemsList = (LinearLayout) rootView.findViewById(R.id.drawer_items_list);
        // LinearLayout skips its own drawing by default; this turns drawing back on for the list
        // container.
        drawerItemsList.setWillNotDraw(false);

        logoSeparator = rootView.findViewById(R.id.drawer_logo_separator);
        logoImage = (ImageView) rootView.findViewById(R.id.drawer_logo);

        // getIdentifier returns 0 when the drawable named "organization" is missing, and id also
        // stays 0 without a context, in which case the layout's image is left unchanged.
        if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            int id = 0;
            if (getContext() != null) {
                id = getResources().getIdentifier("organization", "drawable", getContext().getPackageName());
            }
            if (id != 0) {
                logoImage.setImageDrawable(ContextCompat.getDrawable(getContext().getApplicationContext(), id));
            }
        } else {
            // Reduce height of the logo image view and hide it.
            logoImage.getLayoutParams().height = Dev.get().dpToPix(24.0f);
            // INVISIBLE keeps the 24dp space reserved, while the separator uses GONE and takes no
            // space.
            logoImage.setVisibility(View.INVISIBLE);
            logoSeparator.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The dialog may still be showing from a location click, so it is dismissed before the
        // fragment goes away.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (drawerItemsList != null) {
            drawerItemsList.removeAllViews();
        }
        FragmentActivity fa = getActivity();
        // Application hooks run only while the fragment still has an activity.
        if (fa != null) {
            MeridianApplication.runApplicationHooks(fa);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume so the logout entry and location list match the current profile
        // and cached apps.
        refreshDrawerItems();
    }


    /**
     * Refreshes the items that are to be shown in the drawer list.
     */
    public void refreshDrawerItems() {
        // Clears existing rows first so repeated calls do not duplicate items.
        drawerItemsList.removeAllViews();

        addMenuItem(getString(R.string.settings_about), getString(R.string.settings_icon), 0);

        if (MeridianApplication.getCachedUserProfile() != null) {
            addMenuItem(getString(R.string.logout), getString(R.string.logout_icon), 1);
        }

        // The location section appears only with two or more featured apps; the recent header and
        // row are added only when a cached app loads.
        if (MeridianApplication.getFeaturedApps().size() > 1) {
            App recent = MeridianApplication.loadCachedApp();
            if (recent != null) {
                TextView recentText = (TextView) getLayoutInflater().inflate(R.layout.drawer_locations_textview, drawerItemsList, false);
                recentText.setText(getString(R.string.recent));
                drawerItemsList.addView(recentText);
                addLocationItem(recent);
            }
            // Second header from the same layout; its text here comes from the layout itself.
            TextView locationText = (TextView) getLayoutInflater().inflate(R.layout.drawer_locations_textview, drawerItemsList, false);
            drawerItemsList.addView(locationText);
            for (App app : MeridianApplication.getFeaturedApps()) {
                // Skips the app whose key matches the current editor key, so the location now in
                // use is not listed.
                if (app.getAppInfo().getKey().equals(MeridianApplication.getCurrentEditorKey())) {
                    continue;
                }
                addLocationItem(app);
            }
        }
    }

    private void addMenuItem(String drawerText, String iconName, int position) {
        // Copied into a final local so the click listener can capture it.
        final int action = position;
        RippleView menuItem = (RippleView) getLayoutInflater().inflate(R.layout.drawer_list_item, drawerItemsList, false);
        ImageView imageView = (ImageView) menuItem.findViewById(R.id.menu_icon);
        TextView textView = (TextView) menuItem.findViewById(R.id.menu_text);

        Bitmap bmImg;
        if (getContext() != null) {
            // The icon is found by drawable name, for example the name held in the settings_icon
            // string resource, and decoded into a bitmap.
            bmImg = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier(iconName, "drawable", getContext().getPackageName()));

            imageView.setImageBitmap(bmImg);
        }
        textView.setText(drawerText);

        menuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onDrawerItemSelected(action);
            }
        });
        drawerItemsList.addView(menuItem);
    }


    private void addLocationItem(final App app) {
        RippleView locationItem = (RippleView) getLayoutInflater().inflate(R.layout.drawer_list_location_item, drawerItemsList, false);
        ImageView imageView = (ImageView) locationItem.findViewById(R.id.menu_location_icon);
        TextView locationName = (TextView) locationItem.findViewById(R.id.menu_location_name);
        TextView distance = (TextView) locationItem.findViewById(R.id.menu_location_distance);
        // The icon's background is tinted with the theme's primary color, and the theme logo is
        // loaded through Glide, cropped to a circle without animation; with no theme the row keeps
        // the layout's default icon.
        if (app.getTheme() != null && getContext() != null) {
            ((GradientDrawable) imageView.getBackground()).setColor(app.getTheme().getPrimaryColorValue());
            com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> request = com.bumptech.glide.Glide.with(getContext().getApplicationContext()).load(app.getTheme().getLogoUrl());
            request = request.transform(new CropCircleTransformation(com.bumptech.glide.Glide.get(getContext()).getBitmapPool()));
            request = request.dontAnimate();
            request.into(imageView);
        }
        locationName.setText(app.getAppInfo().getName());

        // Distance is shown only when location is enabled and the stored distance is zero or more,
        // so a negative distance hides it; metric locales get kilometers and all others miles.
        if (getContext() != null && Dev.isLocationEnabled(getContext()) && app.getAppInfo().getDistance() >= 0) {
            if (UnitLocale.getDefault() == UnitLocale.Metric) {
                distance.setText(getString(R.string.distance_kms, DistanceUtils.toKilometers(app.getAppInfo().getDistance())));
            } else {
                distance.setText(getString(R.string.distance_miles, DistanceUtils.toMiles(app.getAppInfo().getDistance())));
            }
        } else {
            distance.setVisibility(View.GONE);
        }
        locationItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clears the current session first, then swaps in a fresh progress dialog before
                // posting the deep-link event for this app's key.
                SessionClearEvent.newInstance(null).post();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = DialogUtils.createProgressDialog(getContext(),
                        getString(R.string.loading_location));
                progressDialog.show();

                DeepLinkEventTracker.newInstance(app.getAppInfo().getKey()).post();
            }
        });
        drawerItemsList.addView(locationItem);
    }
}
