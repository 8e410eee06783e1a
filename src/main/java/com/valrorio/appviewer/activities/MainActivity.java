/*
 * Main screen of the viewer app, holding a tab bar, a fragment container, a navigation drawer, a
 * toolbar with a search view, a reveal-animation layer and a three-stage bottom sheet. Most of its
 * behaviour runs through event-bus subscribers. Tabs, deep links, search and SSO redirects all
 * become a LinkOpenEvent, which onOpenLinkEvent turns into a fragment that is shown directly or
 * after the reveal animation. Other screens post events to change the toolbar style, title, menu,
 * progress bar and sheet contents. onStart resumes location sharing and routes deep links, and
 * onNewIntent finishes SSO login with an AppAuth token exchange.
 */
package com.valrorio.appviewer.activities;

import static com.valrorio.appviewer.utils.ThreeStageCompressingBottomSheetBehavior.STATE_COLLAPSED;
import static com.valrorio.appviewer.utils.ThreeStageCompressingBottomSheetBehavior.STATE_CONTENT;
import static com.valrorio.appviewer.utils.ThreeStageCompressingBottomSheetBehavior.STATE_DRAGGING;
import static com.valrorio.appviewer.utils.ThreeStageCompressingBottomSheetBehavior.STATE_EXPANDED;
import static com.valrorio.appviewer.utils.ThreeStageCompressingBottomSheetBehavior.STATE_HIDDEN;
import static com.valrorio.appviewer.utils.ThreeStageCompressingBottomSheetBehavior.STATE_SETTLING;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeMenuEvent;
import com.valrorio.appviewer.events.ChangeTitleEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.CollapseSearchViewEvent;
import com.valrorio.appviewer.events.BottomSheetStateEvent;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.appviewer.events.EmptyBackStackEvent;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.LoginEvent;
import com.valrorio.appviewer.events.LogoutEvent;
import com.valrorio.appviewer.events.PermissionResultEvent;
import com.valrorio.appviewer.events.ProgressEvent;
import com.valrorio.appviewer.events.RestartEvent;
import com.valrorio.appviewer.events.SearchQueryEvent;
import com.valrorio.appviewer.events.SessionClearEvent;
import com.valrorio.appviewer.events.SpacingEvent;
import com.valrorio.appviewer.events.ToolbarClickEvent;
import com.valrorio.appviewer.events.ToolbarDropdownEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.appviewer.requests.PageInfoRequest;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.ConnectivityUtils;
import com.valrorio.appviewer.utils.LocationSharingNotifier;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.ThreeStageCompressingBottomSheetBehavior;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.RevealBackgroundView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.transguardgroup.portal.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.openid.appauth.AuthorizationException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements the reveal-animation state callback (onStateChanged), the LocationSharing listener
 * callbacks and the connectivity callback, besides the event subscribers declared below.
 */
public class MainActivity extends EventBusActivity implements RevealBackgroundView.OnStateChangeListener, LocationSharing.Listener, ConnectivityUtils.ConnectivityListener {

    ProgressBar progressBar;

    BottomNavigationView bottomNavigation;
    View bottomSheetView;

    DrawerLayout drawerLayout;
    NavDrawerFragment navDrawerFragment;
    androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    CharSequence savedTitle;
    CharSequence defaultTitle;
    /**
     * Fragment waiting for the reveal animation to finish. showFragmentFromView sets it, and
     * onStateChanged shows it and then clears it.
     */
    private Fragment pendingFragment;

    /**
     * Last toolbar style that was applied. It starts null, so the first ChangeToolbarEvent always
     * restyles, while later events carrying the same style skip the restyle.
     */
    private ChangeToolbarEvent.ToolbarStyle toolbarStyle;

    Dialog dialog;
    ProgressDialog progressDialog;

    RevealBackgroundView revealBackground;
    /**
     * Screen point the reveal animation grows from, filled by showFragmentFromView: x is moved to
     * the tapped view's horizontal center and y stays at the view's top edge.
     */
    private int revealCenter[] = new int[2];

    private ThreeStageCompressingBottomSheetBehavior<View> bottomSheetBehavior;
    /**
     * Set when a BottomSheetEvent asks for a full-screen sheet. While it is set, reaching the
     * content state does not shrink the sheet back to WRAP_CONTENT.
     */
    private boolean fullScreenSheet;

    /**
     * Set when onStart registers this activity as a LocationSharing listener, so onStop removes
     * the listener only when it was added.
     */
    private boolean sharingListenerAdded;

    /**
     * Map key taken from the last SessionClearEvent. When it is set, the maps tab and search links
     * from a map screen reuse this map.
     */
    private EditorKey currentMapKey;

    /**
     * Counts the delayed StartSharingEvent retries made while LocationSharing has no current user.
     * It is reset once sharing starts or is given up.
     */
    private int retryCount = 0;

    /**
     * Friend list updates are not used on this screen.
     */
    @Override
    public void onFriendsUpdated(List<Friend> list) { }

    /**
     * Registered in onResume; the screen only logs the change.
     */
    @Override
    public void onConnectivityChanged(boolean connected) {
        logger.debug("Connectivity changed, connected: %s", connected);
    }

    /**
     * Posted only from this activity, by onStart and by the retry loop in
     * onLocationStartSharingEvent, and handled on the main thread by that subscriber.
     */
    private static class StartSharingEvent extends BaseEvent {}

    /**
     * Posted when the sharing retries run out, and handled by onLocationStopSharingEvent.
     */
    private static class StopSharingEvent extends BaseEvent {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Check if app is still loading. If it is, do not continue.
        if(!MeridianApplication.isAppLoaded()) {
            // Returning here leaves every view field unset. onStart repeats the same loaded check
            // before it touches the current app.
            RestartEvent.newInstance().post();
            return;
        }

        setContentView(R.layout.activity_main);

        // A loaded app with no current app or theme also restarts. The theme is read further down
        // for the progress tint and the tab colors.
        if(MeridianApplication.getCurrentApp() == null || MeridianApplication.getCurrentApp().getTheme() == null) {
            RestartEvent.newInstance().post();
            return;
        }

        // When app-maker is disabled, the screen only shows a blocking dialog. The dialog is
        // posted 200 ms later through a Handler, and onCreate returns without wiring any views.
        if(!Meridian.getShared().appMakerEnabled()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String owner = getString(R.string.sku_app_default_owner);

                    if(MeridianApplication.getCurrentApp() != null
                            && MeridianApplication.getCurrentApp().getOrganization() != null
                            && MeridianApplication.getCurrentApp().getOrganization().getName() != null) {
                        owner = MeridianApplication.getCurrentApp().getOrganization().getName();
                    }

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
                    // Not cancelable, so the OK button is the only way out of the dialog.
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.sku_app_disabled_title));
                    String message = owner + " " + getString(R.string.sku_app_disabled_message);
                    builder.setMessage(message);
                    builder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                // Multi-location apps start the location picker by class name and
                                // leave this activity running. Other apps finish it, and so does
                                // any exception thrown while starting the picker, for example when
                                // the class cannot be loaded.
                                if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
                                    startActivity(new Intent(MainActivity.this, Class.forName("com.valrorio.appviewer.activities.StartupShowLocationsActivity")));
                                } else {
                                    finish();
                                }
                            } catch (Exception e1) {
                                finish();
                            }
                        }
                    });
                    builder.create().show();
                }
            }, 200);
            return;
        }

        getWindow().setBackgroundDrawable(null);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_drawer_fragment_container);
        // Every drawer item is reported as handled without any action here. The drawer's content
        // comes from the NavDrawerFragment added into this container just below.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                return true;
            }
        });

        // setup to handle navigation drawer stuff via fragment
        navDrawerFragment = new NavDrawerFragment();

        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.nav_drawer_fragment_container, navDrawerFragment);
        ft.commit();

        revealBackground = (RevealBackgroundView) findViewById(R.id.revealBackgroundView);

        toolbar = (Toolbar) findViewById(R.id.am_toolbar);
        toolbarIcon = (ImageView) findViewById(R.id.am_toolbar_click);
        progressBar = (ProgressBar) findViewById(R.id.am_loading_progressbar);
        bottomNavigation = findViewById(R.id.navigation);
        bottomSheetView = findViewById(R.id.bottom_sheet);

        // Tabs are removed before the listener is set and before home is selected, so disabled
        // features never show. Friends needs blue dot, and maps needs showMaps plus at least one
        // map.
        if(!MeridianApplication.getCurrentApp().isBlueDotEnabled()) {
            bottomNavigation.getMenu().removeItem(R.id.friends_item);
        }

        if(!Meridian.getShared().showMaps() || MeridianApplication.getCurrentApp().getMaps() == null || MeridianApplication.getCurrentApp().getMaps().isEmpty()) {
            bottomNavigation.getMenu().removeItem(R.id.maps_item);
        }

        // Without location features, the account tab survives only when blue dot is enabled, and
        // it then carries the profile title.
        if(!MeridianApplication.getCurrentApp().hasLocationFeatures()) {
            if (!MeridianApplication.getCurrentApp().isBlueDotEnabled()) {
                bottomNavigation.getMenu().removeItem(R.id.account_item);
            } else {
                MenuItem mi = bottomNavigation.getMenu().findItem(R.id.account_item);
                if (mi != null) {
                    mi.setTitle(getString(R.string.section_profile_title));
                }
            }
        }

        // Builds the fragment for the tapped tab. It returns false only when the maps tab cannot
        // produce a map fragment, which leaves that tab unselected; every other path returns true.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                BaseFragment newFragment = null;
                // The item's text is the label logged for analytics. The account branch may
                // replace it with the profile title.
                String section = item.toString();
                MenuItem mi = null;

                switch (item.getItemId()) {
                    case R.id.home_item:
                        newFragment = new FeaturedFragment();
                        break;
                    case R.id.maps_item:
                        // The maps tab first tries the map last announced through
                        // SessionClearEvent, then falls back to the app's default map through
                        // getMapFragment(null, null).
                        if(currentMapKey != null) {
                            newFragment = getMapFragmentForKey(currentMapKey);
                        }

                        if(newFragment == null) {
                            newFragment = getMapFragment(null, null);
                        }

                        if(newFragment == null) {
                            return false;
                        }

                        break;
                    case R.id.friends_item:
                        newFragment = new FriendsFragment();
                        break;
                    case R.id.account_item:
                        mi = bottomNavigation.getMenu().findItem(R.id.account_item);

                        // The account screen is used when the app has location features and either
                        // a session exists or getLocationSharingUser is null. Otherwise the profile
                        // screen is used, and the profile title is also what gets logged.
                        if(MeridianApplication.getCurrentApp().hasLocationFeatures() && (MeridianApplication.getUserSession() != null || MeridianApplication.getLocationSharingUser() == null)) {
                            newFragment = new AccountFragment();
                            if (mi != null) {
                                mi.setTitle(getString(R.string.account_account));
                            }
                        } else {
                            newFragment = new ProfileFragment();
                            if (mi != null) {
                                mi.setTitle(getString(R.string.section_profile_title));
                                section = getString(R.string.section_profile_title);
                            }
                        }
                        break;
                }

                if(newFragment != null) {
                    BaseFragment currentFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.container);

                    //If newFragment is currently visible, do nothing.
                    if(currentFragment != null && newFragment.getScreenName().equals(currentFragment.getScreenName())) {
                        return true;
                    }

                    MeridianAnalytics.logUserEngagementEvent("tabbar_pressed", section);
                    showFragment(newFragment);
                    return true;
                }

                return true;
            }
        });

        // The loading spinner takes the theme's secondary color; the theme was null-checked above.
        ViewUtils.tintDrawable(progressBar.getIndeterminateDrawable(), MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());

        setSupportActionBar(toolbar);
        initToolbarStyle();

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Both titles start as the activity title. savedTitle then follows setToolbarTitle, so
        // closing the drawer restores the last screen's title while opening it shows defaultTitle.
        savedTitle = defaultTitle = getTitle();
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                if(getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(defaultTitle);
                }

                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Without a session, the drawer items are rebuilt on every close. With a session,
                // onLoggedInEvent refreshes them instead.
                if (MeridianApplication.getUserSession() == null) {
                    navDrawerFragment.refreshDrawerItems();
                }

                if(getSupportActionBar() != null)
                {
                    getSupportActionBar().setTitle(savedTitle);
                }

                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the drawer indicator with the drawer's current open or closed state.
        drawerToggle.syncState();

        // Only a fresh start selects home. That selection runs the tab listener above, which shows
        // FeaturedFragment. On recreation the FragmentManager restores the container fragment
        // instead.
        if(savedInstanceState == null) {
            bottomNavigation.setSelectedItemId(R.id.home_item);
        }

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the toolbar icon are only broadcast. onToolbarDropdownEvent decides when
                // the icon is visible.
                new ToolbarClickEvent().post();
            }
        });

        bottomSheetBehavior = ThreeStageCompressingBottomSheetBehavior.from(bottomSheetView);

        if(bottomSheetBehavior != null) {
            // The peek height is 2 × edge_padding + 18 sp + 6 dp, rounded up. Example: with
            // edge_padding at 32 px on a 2× screen and font scale 1, this gives 64 + 36 + 12 = 112
            // px.
            bottomSheetBehavior.setPeekHeight((int) (Math.ceil(getResources().getDimensionPixelSize(R.dimen.edge_padding) * 2.0F + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()))));
            // The sheet starts hidden; only BottomSheetEvent brings it up.
            bottomSheetBehavior.setState(STATE_HIDDEN);
            bottomSheetBehavior.setBottomSheetCallback(new ThreeStageCompressingBottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Every state change is rebroadcast so that fragments can follow the sheet.
                    BottomSheetStateEvent.create(newState).post();

                    // State 3 stretches the sheet to its parent. State 5 shrinks it back to
                    // content height, unless BottomSheetEvent asked for a full-screen sheet.
                    if (newState == STATE_EXPANDED) {
                        bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (!fullScreenSheet && newState == STATE_CONTENT) {
                        bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            });
        }

        // A top margin of status bar height plus action bar height keeps the sheet's top edge
        // below both bars, even when the sheet is stretched to MATCH_PARENT.
        ViewGroup.MarginLayoutParams bt_params =  (CoordinatorLayout.LayoutParams) bottomSheetView.getLayoutParams();
        bt_params.topMargin = ViewUtils.getStatusBarHeight(MainActivity.this) + ViewUtils.getActionBarHeight(this);
        bottomSheetView.setLayoutParams(bt_params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Makes the toolbar opaque white with a black title. The 255 alpha is what updateToolbarIcons
     * reads to choose primary-colored icons.
     */
    private void styleSolidToolbar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if(actionBar == null) {
            return;
        }

        actionBar.show();

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getBackground().setAlpha(255);
        toolbar.setTitleTextColor(Color.argb(255, 0, 0, 0));
        actionBar.setDisplayShowTitleEnabled(true);
    }

    private void initToolbarStyle() {
        // The first style is translucent without a title. toolbarStyle stays null, so the first
        // ChangeToolbarEvent is still applied.
        this.setToolbarTranslucent(false);
    }

    private void startRevealAnimation()
    {
        // Shows the reveal layer and registers this activity for its state callbacks, so
        // onStateChanged can show pendingFragment when the reveal ends.
        revealBackground.setVisibility(View.VISIBLE);
        revealBackground.setOnStateChangeListener(this);
        revealBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the reveal starts only once. Returning false
                // cancels this draw pass, so the layer starts animating only after it has been
                // laid out.
                revealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                revealBackground.startFromLocation(revealCenter);
                return false;
            }
        });
    }

    /**
     * Update any view that needs to change the colors based off of the
     * toolbar color
     */
    private void updateToolbarIcons() {
        // searchIcon is set only in onCreateOptionsMenu, so this returns early until the menu
        // exists. onCreateOptionsMenu calls this method again once the search views are found.
        if(searchIcon == null) {
            return;
        }

        int toolbarIconColor;
        int textColor;

        // A background alpha of zero, set by setToolbarTranslucent, counts as translucent and
        // turns icons and title white. Any other alpha gives primary-colored icons and dark grey
        // text.
        boolean translucent = (androidx.core.graphics.drawable.DrawableCompat.getAlpha(toolbar.getBackground()) == 0);
        if(!translucent) {
            toolbarIconColor = MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue();
            textColor = ContextCompat.getColor(getApplicationContext(), R.color.appviewer_text_grey_dark);
        } else {
            toolbarIconColor = ContextCompat.getColor(getApplicationContext(), R.color.white);
            textColor = toolbarIconColor;
        }

        int count = toolbar.getChildCount();

        // Tints ImageButton children of the toolbar, such as the navigation button. Android 10 (Q)
        // and later use a BlendModeColorFilter, and earlier versions use the PorterDuff overload.
        for(int x = 0; x < count; x++) {
            View v = toolbar.getChildAt(x);
            if(v instanceof ImageButton) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    ((ImageButton)v).getDrawable().setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                } else {
                    ((ImageButton)v).getDrawable().setColorFilter(new BlendModeColorFilter(toolbarIconColor, BlendMode.SRC_IN));
                }
            }
        }

        AppCompatImageView toolbarBtn = (AppCompatImageView)toolbar.findViewById(R.id.am_toolbar_click);

        if(toolbarBtn != null) {
            toolbarBtn.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ViewUtils.tintDrawable(searchIcon.getDrawable(), toolbarIconColor);
        ViewUtils.tintImageView((ImageView)searchView.findViewById(androidx.appcompat.R.id.search_close_btn), toolbarIconColor);
        ViewUtils.tintImageView((ImageView)searchView.findViewById(androidx.appcompat.R.id.search_voice_btn), toolbarIconColor);

        // The search text and hint stay dark grey in both toolbar styles.
        searchText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.appviewer_text_grey_dark));
        searchText.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.appviewer_text_grey_dark));

        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);

        // The tab bar is recolored on every toolbar update.
        applyBottomNavColors();
    }

    private void updateSystemUiForTheme() {
        View decor = getWindow().getDecorView();
        // A dark theme clears the light-status-bar flag so status icons are drawn light. A light
        // theme sets it so the icons are dark. This runs on configuration changes.
        boolean isDarkTheme = Dev.isDarkThemeOn(this);

        if(isDarkTheme) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        } else {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);;
        }
    }

    private void applyBottomNavColors() {

        // The first matching state set wins. The first set needs pressed, focused and checked
        // together, the second needs none of them, and anything else falls to the empty default.
        // Example: a checked item that is not pressed matches neither of the first two and takes
        // the primary color. An idle unchecked item matches the second set and gets the disabled
        // grey.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_checked}, //PRESSED AND/OR FOCUSED AND CHECKED
                        new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused, -android.R.attr.state_checked}, //NOT PRESSED AND/OR NOT FOCUSED AND NOT CHECKED
                        new int[]{} //DEFAULT
                },
                new int[]{
                        MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue(), //checked && pressed/focused
                        ContextCompat.getColor(getApplicationContext(), R.color.appviewer_bottom_nav_icon_disabled),
                        MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue(), //default/unchecked
                }
        );
        bottomNavigation.setBackground(new ColorDrawable(Color.WHITE));
        bottomNavigation.setItemBackgroundResource(R.color.transparent);
        bottomNavigation.setItemTextColor(csl);
        bottomNavigation.setItemIconTintList(csl);
    }

    private void showFragment(Fragment fragment)
    {
        // Once the FragmentManager has saved state, the call is dropped, because commit() would
        // throw at that point.
        if (getSupportFragmentManager().isStateSaved()) return;

        // Cacheable fragments get a back-stack entry, so back returns to the previous screen.
        // Other fragments replace the container without an entry.
        if (fragment instanceof BaseFragment && ((BaseFragment)fragment).isCacheable()) {

            BaseFragment currentFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.container);

            String addToBackStack = null;

            // Should the fragment we're showing be included in the back stack? Do some checks.

            // The profile/account screen is added under POP_TAG unless that entry already exists
            if ((fragment instanceof AccountFragment || fragment instanceof ProfileFragment)
                    && !(currentFragment instanceof AccountFragment || currentFragment instanceof ProfileFragment)) {
                boolean found = false;

                // Walks from the newest entry down to index 1, looking for an entry named POP_TAG.
                for(int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i > 0; i--) {
                    String tag = getSupportFragmentManager().getBackStackEntryAt(i).getName();

                    if(tag != null && tag.equals("POP_TAG")) {
                        found = true;
                        break;
                    }
                }

                // Only the first account or profile screen in a run gets the POP_TAG name, which
                // onEmptyBackStackEvent later pops inclusively.
                if (!found) addToBackStack = "POP_TAG";
            }

            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // A null name still adds an unnamed back-stack entry.
            ft.addToBackStack(addToBackStack);
            ft.replace(R.id.container, fragment);
            ft.commit();
        } else {
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.commit();
        }

        // Opening the search screen moves focus into the toolbar's search view.
        if(fragment instanceof SearchFragment) {
            searchView.requestFocus();
        }
    }

    /**
     * Toolbar views are set in onCreate. The search fields stay null until onCreateOptionsMenu has
     * run.
     */
    Toolbar toolbar;
    MenuItem searchMenuItem;
    SearchView searchView;
    SearchView.SearchAutoComplete searchText;
    ImageView toolbarIcon;
    ImageView searchIcon;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_main, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        // If the action view is null, none of the search fields are set and updateToolbarIcons
        // stays a no-op.
        searchView = (SearchView)searchMenuItem.getActionView();

        if(searchView != null) {
            // Limiting the width to the screen width lets the expanded search field stretch across
            // the whole toolbar.
            searchView.setMaxWidth(getResources().getDisplayMetrics().widthPixels);

            searchIcon = (ImageView)searchView.findViewById(androidx.appcompat.R.id.search_button);
            searchIcon.setImageResource(R.drawable.ic_search);

            ImageView closeButton = (ImageView)searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
            closeButton.setImageResource(R.drawable.ic_close);

            ImageView voiceButton = (ImageView)searchView.findViewById(androidx.appcompat.R.id.search_voice_btn);
            voiceButton.setImageResource(R.drawable.ic_mic);

            searchText = (SearchView.SearchAutoComplete)searchView.findViewById(androidx.appcompat.R.id.search_src_text);
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            // Tints the freshly found search icons to match the current toolbar style.
            updateToolbarIcons();

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
                searchView.setSearchableInfo(searchableInfo);

                // Tapping the search icon opens the search screen through a search link.
                // onChangeMenuEvent clears searchClickEnabled before expanding the view itself, so
                // that one expansion does not open the screen; the flag is re-armed here.
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(searchClickEnabled) {
                            LinkOpenEvent.newInstance(Link.newSearch()).post();
                        }

                        searchClickEnabled = true;
                    }
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    Handler searchHandler = new Handler();
                    Runnable searchRunnable;

                    @Override
                    public boolean onQueryTextChange(final String query) {

                        // Debounce: each keystroke cancels the pending post and schedules a new
                        // one 700 ms later. Typing "caf" and then "cafe" within 700 ms posts only
                        // "cafe", 700 ms after the last key.
                        if(searchRunnable != null) {
                            searchHandler.removeCallbacks(searchRunnable);
                        }

                        searchRunnable = new Runnable() {
                            @Override
                            public void run() {
                                SearchQueryEvent.fromQueryText(query).post();
                            }
                        };

                        searchHandler.postDelayed(searchRunnable, 700);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String newText) {
                        // Returning true consumes submit, so SearchView does not launch its search
                        // intent. Queries reach subscribers only through the debounced change
                        // events.
                        return true;
                    }
                });
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle gets the first chance and opens or closes the drawer while its
        // indicator is shown. Otherwise the home/up item acts as back.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is handled in priority order. A refreshable fragment swallows it. A sheet in any state
     * but 6 is hidden. When getBackStackEntryCount() reports at most 1, the activity finishes. Otherwise normal back
     * handling runs.
     */
    @Override
    public void onBackPressed() {
        boolean isRefreshable = false;

        final BaseFragment currentFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.container);

        if ((currentFragment != null) && (currentFragment.isRefreshable())) {
            isRefreshable = true;
        }

        if (isRefreshable) {
            // nothing, just don't close
        } else if (bottomSheetBehavior != null && bottomSheetBehavior.getState() != STATE_HIDDEN) {
            BottomSheetEvent.hideSheet().post();
        } else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            // After a normal pop, the tab bar is re-synced to whatever fragment is now in the
            // container. Account and profile also reset the title of the tab they share.
            super.onBackPressed();

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if(fragment instanceof FeaturedFragment) {
                selectNavItem(R.id.home_item);
            } else if(fragment instanceof MapFragment) {
                selectNavItem(R.id.maps_item);
            } else if(fragment instanceof FriendsFragment) {
                selectNavItem(R.id.friends_item);
            } else if(fragment instanceof AccountFragment) {
                MenuItem mi = bottomNavigation.getMenu().findItem(R.id.account_item);

                if (mi != null) {
                    mi.setTitle(getString(R.string.account_account));
                }

                selectNavItem(R.id.account_item);
            } else if(fragment instanceof ProfileFragment) {
                MenuItem mi = bottomNavigation.getMenu().findItem(R.id.account_item);

                if (mi != null) {
                    mi.setTitle(getString(R.string.section_profile_title));
                }

                selectNavItem(R.id.account_item);
            }
        }

        return;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // onCreate may have returned early, so the same guard stops onStart before it uses the
        // current app.
        if (!MeridianApplication.isAppLoaded()) {
            RestartEvent.newInstance().post();
            return;
        }
        else {

            if (MeridianApplication.getUserSession() != null) {
                // An existing session is announced again on every start, which refreshes the
                // drawer through onLoggedInEvent.
                LoginEvent.getInstance().post();
            }
        }

        // Sharing resumes only when the user opted in and blue dot is enabled. The listener and
        // app key are set first, and the start is posted only while Bluetooth is on.
        if (WhitelabelPrefsManager.getSharedInstance().isShareMyLocation() && MeridianApplication.getCurrentApp().isBlueDotEnabled()) {
            LocationSharing.shared().addListener(this);
            sharingListenerAdded = true;
            LocationSharing.shared().setAppKey(MeridianApplication.getCurrentEditorKey());

            if (Dev.isBluetoothEnabled(this)) {
                new StartSharingEvent().post();
            }
        }

        MeridianApplication.getLocationId();

        App app = MeridianApplication.getCurrentApp();
        // The terms screen is shown when the organization has an SSO client id and the stored
        // acceptance time is 0, or the terms PDF's timestamp is later than the acceptance time. The
        // launching intent's data is passed on so a deep link is not lost. In that case
        // connectivity and deep links are not handled here.
        if(hasAppSsoConfig(app)
                &&
                (WhitelabelPrefsManager.getSharedInstance().getGdprAcceptanceTime(app.getOrganization()) == 0 ||
                    (app.getOrganization().getTosPdfUrlTimestamp() != null
                            &&
                        (app.getOrganization().getTosPdfUrlTimestamp().getTime() - WhitelabelPrefsManager.getSharedInstance().getGdprAcceptanceTime(app.getOrganization()) > 0)))) {
            // The terms screen takes over. Connectivity registration and deep-link handling below
            // are skipped on this pass.
            Intent i = new Intent(this, GDPRTermsOfServiceActivity.class);

            if (getIntent() != null) {
                i.setData(getIntent().getData());
            }

            startActivity(i);
        }
        else {
            // Registers here with no listener. onResume registers this activity as the listener,
            // and onStop unregisters.
            ConnectivityUtils.registerConnectivityListener(this, null);

            if (getIntent() != null && getIntent().getData() != null) {
                // A handled deep link has its data cleared, so a later onStart does not open it
                // again. Returning also skips the PENDING_LINK extra on that pass.
                if (handleDeepLink(getIntent())) {
                    getIntent().setData(null);
                    return;
                }
            }
            // A serialized Link passed under PENDING_LINK is opened when no deep link was handled.
            if(getIntent() != null && getIntent().getSerializableExtra(PENDING_LINK) != null) {
                LinkOpenEvent.newInstance((Link)getIntent().getSerializableExtra(PENDING_LINK)).post();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the registrations made in onStart and onResume.
        ConnectivityUtils.unregisterConnectivityListener(this);

        if(sharingListenerAdded) {
            LocationSharing.shared().removeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing current app posts RestartEvent; the connectivity registration still follows.
        if(MeridianApplication.getCurrentApp() == null) {
            RestartEvent.newInstance().post();
        }

        ConnectivityUtils.registerConnectivityListener(this, this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Any dialog held in the dialog field is dismissed whenever the activity pauses.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }

        MeridianApplication.runApplicationHooks(this);
        super.onDestroy();
    }

    @Override
    public void onPostingLocationUpdatesStarted() {
        // Once uploads start, a notification is scheduled through showSharingNotification.
        showSharingNotification();
    }

    @Override
    public void onPostingLocationUpdatesStopped() {
        // When uploads stop, the opt-in preference is cleared, so the next onStart does not start
        // sharing again.
        WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(false);
    }

    private void startLocationSharing() {
        // Starts the upload service only when it is not already running, but the opt-in is
        // recorded either way.
        if(!LocationSharing.shared().isUploadingServiceRunning()) {
            LocationSharing.shared().startPostingLocationUpdates(this);
        }

        WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationStartSharingEvent(StartSharingEvent event) {
        // Three paths. A stored profile that is LocationSharing's current user object starts
        // posting directly. A different stored profile is sent through updateUser, and sharing
        // starts on success. Without a stored profile, the code waits for a current user through
        // delayed retries.
        User currentProfile = WhitelabelPrefsManager.getSharedInstance().getFriendsUser();

        if(currentProfile != null) {
            // This is an identity comparison (==), so an equal but separate User instance takes
            // the updateUser path.
            if(LocationSharing.shared().getCurrentUser() == currentProfile) {

                LocationSharing.shared().startPostingLocationUpdates(this);
            } else {

                LocationSharing.shared().updateUser(currentProfile, new LocationSharing.Callback<User>() {
                    @Override
                    public void onSuccess(User user) {

                        WhitelabelPrefsManager.getSharedInstance().setFriendsUser(user);
                        startLocationSharing();
                    }

                    @Override
                    public void onError(LocationSharingException exc) {
                        // Only an error whose message contains the invalid-credentials text resets
                        // sharing. That shows a toast, stops posting and clears the current and
                        // stored users, and with location features it also ends the user session.
                        // Other errors change nothing.
                        if(exc.getErrorMessage() != null && exc.getErrorMessage().contains("Invalid username/password")) {
                            Toast.makeText(MainActivity.this, getString(R.string.profile_invalid_credentials), Toast.LENGTH_SHORT).show();
                            LocationSharing.shared().stopPostingLocationUpdates(MainActivity.this);
                            LocationSharing.shared().setCurrentUser(null);
                            WhitelabelPrefsManager.getSharedInstance().setFriendsUser(null);
                            WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(true);

                            if (MeridianApplication.getCurrentApp().hasLocationFeatures()) {
                                MeridianApplication.setUserSession((UserSession) null);
                            }
                        }
                    }
                });
            }
        } else {

            // Nothing happens while the upload service is already running.
            if(!LocationSharing.shared().isUploadingServiceRunning()) {
                if(LocationSharing.shared().getCurrentUser() == null) {
                    // Retry a few times before giving up on sharing
                    if (retryCount < 3) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new StartSharingEvent().post();
                            }
                        }, 500);

                        retryCount++;
                    } else {
                        retryCount = 0;
                        new StopSharingEvent().post();
                    }
                } else {
                    // Once a current user appears, the count is reset and sharing starts.
                    retryCount = 0;
                    startLocationSharing();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationStopSharingEvent(StopSharingEvent event) {
        // Acts only while the service runs, and clears the opt-in before stopping uploads.
        if(LocationSharing.shared().isUploadingServiceRunning()) {
            WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(false);
            LocationSharing.shared().stopPostingLocationUpdates(this);
        }
    }

    /**
     * Intent extra key under which a serialized Link can be handed to this activity; onStart opens
     * it.
     */
    private static final String PENDING_LINK = "com.valrorio.appviewer.activities.MainActivity.PENDING_LINK";

    /**
     * Central router for every link. Each kind branch only builds the fragment and syncs the tab
     * bar. The shared tail then collapses search and, for a non-null fragment, hides the sheet,
     * sets the title, restyles the toolbar and shows the fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenLinkEvent(LinkOpenEvent event) {
        logger.debug("Opening link %s", event.getLink().toString());
        Link link = event.getLink();
        View view = event.getView();

        if (link == null) {
            return;
        }

        // Links that belong to another app are handed off
        if(link.getAppKey() != null && !MeridianApplication.getCurrentEditorKey().equals(link.getAppKey())) {
            DeepLinkEventTracker creator = DeepLinkEventTracker.newInstance(link.getAppKey());
            creator.setLink(link);
            creator.post();
            return;
        }

        BaseFragment fragment = null;

        BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        if (link.getKind() == Link.Kind.SEARCH) {
            // Search opened from a map screen is scoped to the current map when its key is known.
            if (currentFragment instanceof MapFragment && currentMapKey != null) {
                fragment = SearchFragment.newInstance(currentMapKey);
            } else {
                fragment = new SearchFragment();
            }
        } else if (link.getKind() == Link.Kind.HOME || link.getKind() == Link.Kind.FEATUREDPAGE) {
            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
            }

            fragment = new FeaturedFragment();
            selectNavItem(R.id.home_item);
        } else if (link.getKind() == Link.Kind.ACCOUNT) {
            // An account link passes its redirect link on to the fragment. If an AccountFragment
            // is already showing, the top back-stack entry is popped first so the new one does not
            // sit on top of it.
            fragment = link.getRedirectToLink() == null ? new AccountFragment() : AccountFragment.newInstance(link.getRedirectToLink());

            if (currentFragment instanceof AccountFragment) {
                getSupportFragmentManager().popBackStack();
            }

            MenuItem mi = bottomNavigation.getMenu().findItem(R.id.account_item);

            if (mi != null) {
                mi.setTitle(getString(R.string.account_account));
            }

            selectNavItem(R.id.account_item);
        } else if (link.getKind() == Link.Kind.PROFILE) {
            fragment = link.getRedirectToLink() == null ? new ProfileFragment() : ProfileFragment.newInstanceWithLink(link.getRedirectToLink());

            MenuItem mi = bottomNavigation.getMenu().findItem(R.id.account_item);
            if (mi != null) {
                mi.setTitle(getString(R.string.section_profile_title));
            }
            selectNavItem(R.id.account_item);
        } else if (link.getKind() == Link.Kind.MAP) {
            // A null map key falls back to the default map. A destination on the link starts
            // directions at once.
            fragment = getMapFragmentForKey(link.getMapKey());

            if(link.getDestination() != null) {
                ((MapFragment)fragment).startDirections(link.getDestination());
            }

            selectNavItem(R.id.maps_item);
        } else if (link.getKind() == Link.Kind.NEAREST_AMENITY_TYPE) {
            // The boolean argument is true only when the category equals "grouped.restroom".
            // NO_TOOLBAR is posted before the fragment is built.
            ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR).post();
            fragment = MapFragment.newAmenityInstance(link.getMapKey(), link.getFacilityType(), link.getTitle(), link.getAmenitiesCategory() != null && link.getAmenitiesCategory().equals("grouped.restroom"));
        } else if(link.getKind() == Link.Kind.SHOW_PLACEMARK_TYPE_ON_MAP) {
            ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR).post();
            fragment = MapFragment.newPlacemarkTypeInstance(link.getMapKey(), link.getTypeName(), link.getAmenitiesCategory() != null && link.getAmenitiesCategory().equals("grouped.restroom"));
        } else if (link.getKind() == Link.Kind.DIRECTIONS) {
            ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR).post();

            // Without a tag MAC, directions target a placemark. Its id and parent map id come from
            // the link's placemark key when present, otherwise from the link id and map key. With
            // a tag MAC, the tag instance gets the link's destination.
            if(link.getTagMac() == null) {
                String placemarkId = link.getPlacemark() != null ? link.getPlacemark().getKey().getId() : link.getId();
                String mapId = link.getPlacemark() != null ? link.getPlacemark().getKey().getParent().getId() : link.getMapKey().getId();
                fragment = MapFragment.newDestinationInstance(EditorKey.forApp(MeridianApplication.getCurrentEditorKey().getId()), DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark(placemarkId, mapId, MeridianApplication.getLocationId())));
            } else{
                fragment = MapFragment.newTagInstance(link.getMapKey(), link.getTagMac(), link.getDestination());
            }

            // Falls back to the maps string so the title set at the end of this method is never
            // empty for directions.
            if (Strings.isNullOrEmpty(link.getTitle()) && Strings.isNullOrEmpty(link.getName())) {
                link.setTitle(getString(R.string.maps));
            }

            selectNavItem(R.id.maps_item);
        } else if (link.getKind() == Link.Kind.DIRECTIONS_TO_TYPE) {
            ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR).post();

            // The facility type's string, lower-cased, is the placemark type to route to.
            fragment = MapFragment.newDestinationInstance(EditorKey.forApp(MeridianApplication.getCurrentEditorKey().getId()), DirectionsDestination.forPlacemarkType(link.getFacilityType().toString().toLowerCase()));

            if (Strings.isNullOrEmpty(link.getTitle()) && Strings.isNullOrEmpty(link.getName())) {
                link.setTitle(getString(R.string.maps));
            }

            selectNavItem(R.id.maps_item);
        } else if (link.getKind() == Link.Kind.SHOW_ON_MAP) {
            // Tried in order: placemark (which also opens its sheet), then friend key, then tag
            // MAC. With none of them the fragment stays null, but the maps tab is still selected.
            if (link.getPlacemark() != null) {
                String placemarkId = link.getPlacemark().getKey().getId();
                String mapId = link.getPlacemark().getKey().getParent().getId();
                EditorKey key = EditorKey.forPlacemark(placemarkId, mapId, MeridianApplication.getLocationId());

                fragment = MapFragment.newPlacemarkInstance(key);
                BottomSheetEvent.showPlacemark(link.getName(), link.getPlacemark()).post();
            } else if (!Strings.isNullOrEmpty(link.getFriendKey())) {
                fragment = MapFragment.newFriendInstance(link.getMapKey(), link.getFriendKey(), null);
            } else if (!Strings.isNullOrEmpty(link.getTagMac())) {
                fragment = MapFragment.newTagInstance(link.getMapKey(), link.getTagMac(), null);
            }

            selectNavItem(R.id.maps_item);
        } else if (link.getKind() == Link.Kind.FRIENDS) {
            // Without a sharing user or an invite key, the account or profile screen receives the
            // whole link. With both, the friends screen receives the invite key.
            if (MeridianApplication.getLocationSharingUser() == null || Strings.isNullOrEmpty(link.getInviteKey())) {
                if(MeridianApplication.getCurrentApp().hasLocationFeatures()) {
                    fragment = AccountFragment.newInstance(link);
                } else {
                    fragment = ProfileFragment.newInstanceWithLink(link);
                }
                selectNavItem(R.id.account_item);
            } else {
                fragment = FriendsFragment.newInstance(link.getInviteKey());
                selectNavItem(R.id.friends_item);
            }
        } else if (link.getKind() == Link.Kind.PAGE) {
            // A page with an id but no type is fetched, and the response re-posts a page link that
            // carries the type. On this pass the null type matches no branch below, so the
            // fragment stays null.
            if (link.getPageType() == null && !Strings.isNullOrEmpty(link.getId())) {
                PageInfoRequest.PageInfoRequestBuilder requestBuilder = new PageInfoRequest.PageInfoRequestBuilder();
                requestBuilder.setAppKey(MeridianApplication.getCurrentEditorKey());
                requestBuilder.setPageId(link.getId());
                requestBuilder.setContext(this);
                requestBuilder.setListener(new MeridianRequest.Listener<Page>() {
                    @Override
                    public void onResponse(Page page) {
                        if (page != null) {
                            LinkOpenEvent.newInstance(Link.newPageFrom(page.getId(), page.getType(), page.getName(), page)).post();
                        }
                    }
                });
                requestBuilder.setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable e) {
                        logger.error("Error retrieving the page", e);
                    }
                });
                requestBuilder.build().sendRequest();
            }

            if (link.getPageType() == Page.Type.DEFAULT) {
                fragment = PageDefaultFragment.newInstance(link.getId());
            } else if (link.getPageType() == Page.Type.LIST) {
                fragment = PageListFragment.newInstance(link.getId());
            } else if (link.getPageType() == Page.Type.TABS) {
                fragment = PageTabsFragment.newInstance(link.getId());
            } else if (link.getPageType() == Page.Type.EVENT_LIST) {
                fragment = EventListFragment.newInstance(link.getId());
            } else if (link.getPageType() == Page.Type.WEBPAGE) {
                // A webpage with no URL, or one opened with force, is fetched and re-posted from
                // the page data, with an error dialog if the page has no URL. The early return
                // skips the search and sheet handling.
                if (Strings.isNullOrEmpty(link.getUrl()) || event.isForceOpen()) {
                    PageInfoRequest.PageInfoRequestBuilder requestBuilder = new PageInfoRequest.PageInfoRequestBuilder();
                    requestBuilder.setAppKey(MeridianApplication.getCurrentEditorKey());
                    requestBuilder.setPageId(link.getId());
                    requestBuilder.setContext(this);
                    requestBuilder.setListener(new MeridianRequest.Listener<Page>() {
                        @Override
                        public void onResponse(Page page) {
                            if (!Strings.isNullOrEmpty(page.getUrl())) {
                                LinkOpenEvent.newInstance(Link.fromPage(page)).post();
                            } else {
                                DialogUtils.createMessageDialog(MainActivity.this, getString(R.string.wl_error), getString(R.string.wl_error_loading_webpage)).show();
                            }
                        }
                    });
                    requestBuilder.setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable e) {
                            logger.error("Error retrieving the page", e);
                        }
                    });
                    requestBuilder.build().sendRequest();
                    return;
                }
                else if (link.getMode() == Link.Mode.BROWSER || !link.getUrl().startsWith("http") || link.getUrl().endsWith(".pdf")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(link.getUrl()));
                    startActivity(i);
                }
                else if (link.getMode() == Link.Mode.HOSTED) {
                    fragment = WebViewFragment.newInstance(link.getUrl());
                }
            } else if (link.getPageType() == Page.Type.SLIDESHOW) {
                fragment = SlideshowFragment.newInstance(link.getId());
            }
        } else if (link.getKind() == Link.Kind.PLACEMARK) {
            // Tried in order: the placemark's key, the tag MAC, then the link id resolved against
            // the current app. A null resolved key leaves no fragment.
            if (link.getPlacemark() != null) {
                String placemarkId = link.getPlacemark().getKey().getId();
                String mapId = link.getPlacemark().getKey().getParent().getId();
                EditorKey key = EditorKey.forPlacemark(placemarkId, mapId, MeridianApplication.getLocationId());
                fragment = MapFragment.newPlacemarkInstance(key);
            } else if (!Strings.isNullOrEmpty(link.getTagMac())) {
                fragment = MapFragment.newTagInstance(link.getMapKey(), link.getTagMac(), null);
            } else if(!Strings.isNullOrEmpty(link.getId())){
                EditorKey key = PlacemarkSheetFragment.buildPlacemarkKey(MeridianApplication.getCurrentEditorKey(), link.getId());
                if(key != null) {
                    fragment = MapFragment.newPlacemarkInstance(key);
                }
            }

            selectNavItem(R.id.maps_item);
        } else if (link.getKind() == Link.Kind.ASSETBEACON) {
            fragment = MapFragment.newTagInstance(link.getMapKey(), link.getTagMac(), null);
        } else if (link.getKind() == Link.Kind.BEACONTAG) {
            fragment = TaggedAssetListFragment.newInstance(link.getName(), link.getId());
        } else if (link.getKind() == Link.Kind.BEACONTAG_LIST) {
            fragment = new TagListFragment();
        } else if (link.getKind() == Link.Kind.EVENT) {
            // The event's name (a tile's title) is passed only when the link carries one.
            String eventName = Strings.isNullOrEmpty(link.getName()) ? link.getTitle() : link.getName();
            if (Strings.isNullOrEmpty(eventName)) {
                fragment = EventFragment.newInstance(link.getId());
            } else {
                fragment = EventFragment.newInstance(link.getId(), eventName);
            }
        } else {
            // Unknown or null kinds are only logged, and the fragment stays null.
            logger.error("Kind %s is unknown", link.getKind() != null ? link.getKind().toString() : "null");
        }

        // Every non-search link collapses an open search view, even when no fragment was built.
        if(link.getKind() != Link.Kind.SEARCH && searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        }

        if (fragment != null) {
            // The sheet is hidden through a BottomSheetEvent, so onBottomSheetEvent's rules also
            // apply to this hide.
            if(bottomSheetBehavior != null && bottomSheetBehavior.getState() != STATE_HIDDEN) {
                BottomSheetEvent.hideSheet().post();
            }

            // The title prefers the link's title over its name.
            String title = !Strings.isNullOrEmpty(link.getTitle()) ? link.getTitle() : link.getName();
            setToolbarTitle(title);

            // Posted after any NO_TOOLBAR sent by the branches above, so SOLID is the last style
            // requested during this call.
            ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID).post();

            // With a source view, the fragment waits for the reveal animation from that view;
            // otherwise it is shown at once.
            showFragmentFromView(fragment, view);

            // Turns the drawer indicator off until a ChangeToolbarEvent asks for it again.
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Cleared only by onChangeMenuEvent before it expands the search view; the search click
     * listener re-arms it.
     */
    boolean searchClickEnabled = true;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(SearchQueryEvent event) {
        // Only events flagged to set text write their trimmed query into the field, so the
        // debounced events posted from the field do not write it back.
        if(event.shouldSetText()) {
            searchText.setText(event.getQuery().trim());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Search intents post their trimmed query. The two authorization actions are handled here,
        // and super runs only for intents without an action.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            if(query != null) {
                SearchQueryEvent.fromSearchIntent(query.trim()).post();
            }
        } else if (intent.getAction() != null) {
            if (intent.getAction().equals("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE")) {
                handleAuthResponse(intent);
                // getIntent() still returns the launching intent, since setIntent is not called.
                // Its data is cleared so onStart does not treat it as a deep link.
                getIntent().setData(null);
            }
            else if (intent.getAction().equals("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE")) {
                LinkOpenEvent.newInstance(Link.newAccount()).post();
                getIntent().setData(null);
            }
        }
        else {
            super.onNewIntent(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedOutEvent(LogoutEvent event) {
        // Logout posts a SessionClearEvent built with null, and onChangeMapEvent stores that
        // event's map key as currentMapKey.
        SessionClearEvent.newInstance(null).post();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedInEvent(LoginEvent event) {
        if(navDrawerFragment != null) {
            // Rebuilds the drawer items for the signed-in state; onStart posts LoginEvent again
            // whenever a session exists.
            navDrawerFragment.refreshDrawerItems();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolbarDropdownEvent(ToolbarDropdownEvent event) {
        if(event.isActive()) {
            // Joins subtitle and title when a subtitle exists, e.g. subtitle "Level 2" and title
            // "Building" give "Level 2 - Building".
            String toolbarTitle = event.getTitle();
            if(!Strings.isNullOrEmpty(event.getSubtitle())) {
                toolbarTitle = event.getSubtitle() + " - " + event.getTitle();
            }

            setToolbarTitle(toolbarTitle);

            toolbarIcon.setVisibility(View.VISIBLE);
        } else {
            // An inactive dropdown resets the title to the maps string and hides the toolbar icon.
            setToolbarTitle( getString(R.string.maps));

            if(toolbarIcon != null) {
                toolbarIcon.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeToolbarEvent(ChangeToolbarEvent event) {
        // Only this handler turns the drawer indicator back on; onOpenLinkEvent turns it off.
        if(event.isDrawerIndicatorEnabled()) {
            if(drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(true);
            }
        }

        if(toolbarStyle != event.getStyle()) {
            toolbarStyle = event.getStyle();

            switch (event.getStyle())
            {
                case SOLID:
                    styleSolidToolbar();
                    ViewUtils.setStatusBarColor(MainActivity.this, ContextCompat.getColor(getApplicationContext(), R.color.white));
                    break;
                case TRANSLUCENT_WITH_TITLE:
                case TRANSLUCENT_NO_TITLE:
                    setToolbarTranslucent(event.getStyle() == ChangeToolbarEvent.ToolbarStyle.TRANSLUCENT_WITH_TITLE);
                    ViewUtils.setStatusBarColor(MainActivity.this, ContextCompat.getColor(getApplicationContext(), R.color.white));
                    break;
                case NO_TOOLBAR:
                    hideActionBar();
                    ViewUtils.setStatusBarColor(MainActivity.this, ContextCompat.getColor(getApplicationContext(), R.color.white));
                    break;
            }

            // Outside production, the configured status bar color replaces the white one, but only
            // when the style actually changed.
            if(!WhitelabelPrefsManager.getSharedInstance().isProduction()) {
                ViewUtils.setStatusBarColor(MainActivity.this, ContextCompat.getColor(MainActivity.this, MeridianApplication.getStatusBarColorRes()));
            }
        }

        // Tinted once the new style has set the toolbar's background.
        updateToolbarIcons();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeToolbarAlphaEvent(SpacingEvent event) {
        // Maps an alpha of 0–1 to 0–255, e.g. 0.5 gives round(127.5) = 128. The background is
        // reset to white before the alpha is applied.
        int alphaColor = Math.round(event.getAlpha() * 255f);

        if(toolbar != null) {

            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            toolbar.getBackground().setAlpha(alphaColor);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmptyBackStackEvent(EmptyBackStackEvent event) {
        // Pops back to, and including, the POP_TAG entry that showFragment gives the first account
        // or profile screen. When no entry has that name, nothing is popped.
        getSupportFragmentManager().popBackStack("POP_TAG", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressBarEvent(ProgressEvent event) {
        if(progressBar != null) {
            progressBar.setVisibility(event.isVisible() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeMapEvent(SessionClearEvent event) {
        // The maps tab and search links read this key.
        currentMapKey = event.getMapKey();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeMenuEvent(ChangeMenuEvent event) {
        // A non-dismissing event rebuilds the menu, so onCreateOptionsMenu runs again and looks up
        // the search views anew. A dismissing event that asks for search expands the view without
        // opening the search screen.
        if(!event.isDismissing()) {
            invalidateOptionsMenu();
        } else if(event.shouldExpandSearch()) {
            if(searchView != null && !searchView.hasFocus()) {
                searchClickEnabled = false;
                searchView.setIconified(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeTitleEvent(ChangeTitleEvent event) {
        setToolbarTitle(event.getTitle());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBottomSheetEvent(BottomSheetEvent event) {
        // The full-screen flag and height are set before the state changes, so the behavior
        // callback sees the new flag.
        if(event.isFullScreen()) {
            fullScreenSheet = true;
            bottomSheetView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            fullScreenSheet = false;
            bottomSheetView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Apply the requested sheet state only for the allowed transitions
        if(bottomSheetBehavior != null) {
            // Hide requests are always applied, even during a drag.
            if (event.getState() == STATE_HIDDEN) {
                bottomSheetBehavior.setState(event.getState());
            } else if (bottomSheetBehavior.getState() != STATE_DRAGGING) {
                // When the sheet is expanded and collapsed is requested, or the current state's
                // constant is no greater than the requested one while not hidden, only
                // collapsed→content and settling→collapsed are applied. Example:
                // expanded→collapsed is ignored.
                if (bottomSheetBehavior.getState() == STATE_EXPANDED && event.getState() == STATE_COLLAPSED
                        || bottomSheetBehavior.getState() <= event.getState() && bottomSheetBehavior.getState() != STATE_HIDDEN) {
                    if (bottomSheetBehavior.getState() == STATE_COLLAPSED && event.getState() == STATE_CONTENT
                            || (bottomSheetBehavior.getState() == STATE_HIDDEN || bottomSheetBehavior.getState() == STATE_SETTLING)
                            && event.getState() == STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(event.getState());
                    }
                } else {
                    // Applied when the requested constant is lower than the current one, or when
                    // the sheet is hidden, so any request shows a hidden sheet. Example:
                    // settling→collapsed is applied whichever branch it reaches.
                    bottomSheetBehavior.setState(event.getState());
                }
            }
        }

        // The sheet content is the first present of: placemark key, tag MAC, friend key,
        // amenities, then title or subtitle. With none of them, the existing sheet fragment stays
        // in place.
        if(event.getPlacemarkKey() != null) {
            Fragment sheetFragment = PlacemarkSheetFragment.newInstance(event.getTitle(), event.getPlacemarkKey());
            showBottomSheetFragment(sheetFragment);
        } else if(!Strings.isNullOrEmpty(event.getTagMac())) {
            Fragment sheetFragment = TagSheetFragment.newInstance(event.getTitle(), event.getTagMac(), MeridianApplication.getCurrentEditorKey());
            showBottomSheetFragment(sheetFragment);
        } else if(!Strings.isNullOrEmpty(event.getFriend() != null ? event.getFriend().getKey() : null)) {
            Fragment sheetFragment =  FriendSheetFragment.newInstance(event.getTitle(), event.getFriend().getKey());
            showBottomSheetFragment(sheetFragment);
        } else if(event.getAmenities() != null) {
            Fragment sheetFragment = AmenitiesSheetFragment.newInstance(event.getTitle(), event.getAmenities(), event.isGrouped(), event.getSubtitle());
            showBottomSheetFragment(sheetFragment);
        } else if(!Strings.isNullOrEmpty(event.getTitle()) || !Strings.isNullOrEmpty(event.getSubtitle())) {
            Fragment sheetFragment = PlaceholderSheetFragment.newInstance(event.getTitle(), event.getSubtitle());
            showBottomSheetFragment(sheetFragment);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCollapseSearchViewEvent(CollapseSearchViewEvent event) {
        if(searchView != null) {
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        }

        // Moves focus to the root content view so the search field loses it.
        View contentView = MainActivity.this.findViewById(android.R.id.content);
        if(contentView != null) {
            contentView.requestFocus();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 202 goes straight to the PlacemarkSheetFragment and PageDefaultFragment instances
        // in the list from getFragments(). Any other code is broadcast as PermissionResultEvent.
        if (requestCode == 202) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();

            if (fragments != null) {
                for(Fragment fragment: fragments) {
                    if(fragment != null) {
                        if(fragment instanceof PlacemarkSheetFragment || fragment instanceof PageDefaultFragment) {
                            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        }
                    }
                }
            }
        } else {
            PermissionResultEvent.create(requestCode, permissions, grantResults).post();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // The drawer toggle needs the new configuration to refresh its indicator.
            drawerToggle.onConfigurationChanged(newConfig);
        }

        updateSystemUiForTheme();
    }

    /******* Navigation methods ********/

    private boolean handleDeepLink(Intent intent) {
        // Returns true only after posting a LinkOpenEvent or sending a page request, and onStart
        // then clears the intent's data. Returning false leaves the data in place and lets onStart
        // go on to PENDING_LINK.
        if(intent == null || intent.getData() == null || Strings.isNullOrEmpty(intent.getDataString())) {
            return false;
        }

        String scheme = intent.getScheme();
        Uri data = intent.getData();
        String host = data.getHost();
        String path = data.getPath();

        // Links with a foreign scheme must point at this app's host or location id
        if (scheme != null && !isAppUrlScheme(scheme)) {
            if (Strings.isNullOrEmpty(host)) {
                return false;
            }

            // The host must equal the app's domain or the location id. A null scheme skips this
            // check entirely.
            if (!host.equals(MeridianApplication.getCurrentApp().getAppInfo().getDomain()) && !host.equals(MeridianApplication.getLocationId())) {
                return false;
            }
        }

        if (path != null) {
            // Prefixes are checked in order: account, amenities/facilities as search,
            // featured/home, then map. For example, "/maps/3" matches "/map" and opens the default
            // map.
            if (path.startsWith("/account")) {
                LinkOpenEvent.newInstance(Link.newAccount()).post();
                return true;
            }
            if (path.startsWith("/amenities") || path.startsWith("/facilities")) {
                LinkOpenEvent.newInstance(Link.newSearch()).post();
                return true;
            }
            if (path.startsWith("/featured") || path.startsWith("/home")) {
                LinkOpenEvent.newInstance(Link.newHome()).post();
                return true;
            }
            if (path.startsWith("/map")) {
                LinkOpenEvent.newInstance(Link.newMap(getString(R.string.maps))).post();
                return true;
            }
            // Host and path are joined for this check: host "meridian" with path
            // "/sharing/invite/x" gives "meridian/sharing/invite/x". The invite value is the
            // segment after "invite" as UrlUtils extracts it.
            if ((host + path).startsWith("meridian/sharing")) {
                LinkOpenEvent.newInstance(Link.newFriends(UrlUtils.extractSegmentAfter(path, "invite"))).post();
                return true;
            }

            // "/venue/pages/42" splits into "", "venue", "pages", "42". At "pages" the id "42" is
            // fetched. The first page, events or placemarks segment that is followed by another
            // segment wins.
            String[] pathSegments = path.split("/");

            for(int i = 0; i < pathSegments.length; i++) {
                if((("page").equals(pathSegments[i]) && i + 1 < pathSegments.length) || (("pages").equals(pathSegments[i]) && i + 1 < pathSegments.length)) {
                    if(pathSegments[i+1] != null) {
                        String id = pathSegments[i+1];

                        PageInfoRequest.PageInfoRequestBuilder requestBuilder = new PageInfoRequest.PageInfoRequestBuilder();
                        requestBuilder.setAppKey(MeridianApplication.getCurrentEditorKey());
                        requestBuilder.setPageId(id);
                        requestBuilder.setContext(this);
                        requestBuilder.setListener(new MeridianRequest.Listener<Page>() {
                            // The flag keeps this listener from posting more than one
                            // LinkOpenEvent.
                            boolean posted;

                            private void postLink(Page page) {
                                if(!posted && page != null) {
                                   LinkOpenEvent.newInstance(Link.newPageFrom(page.getId(), page.getType(), page.getName(), page)).post();
                                    posted = true;
                                }
                            }

                            @Override
                            public void onResponse(Page page) {
                                postLink(page);
                            }
                        });

                        requestBuilder.setErrorListener(new MeridianRequest.ErrorListener() {
                            @Override
                            public void onError(Throwable e) {
                                logger.error("Error opening page %s for app %s", id, MeridianApplication.getLocationId());
                                logger.error("Error", e);
                            }
                        });
                        requestBuilder.build().sendRequest();
                        return true;
                    }
                }

                if("events".equals(pathSegments[i])) {
                    if(i + 1 < pathSegments.length && pathSegments[i + 1] != null) {
                        String eventId = pathSegments[i+1];
                        LinkOpenEvent.newInstance(Link.newEvent(eventId, "")).post();
                        return true;
                    }
                }

                if ("placemarks".equals(pathSegments[i])) {
                    if (i + 1 < pathSegments.length && pathSegments[i + 1] != null) {
                        String id = pathSegments[i + 1];
                        LinkOpenEvent.newInstance(Link.newPlacemark("", id)).post();
                        return true;
                    }
                }
            }
        }
        // No recognised route: the intent data stays, and onStart continues with PENDING_LINK.
        return false;
    }

    /**
     * True only for an exact match with the app's url_scheme string.
     */
    private boolean isAppUrlScheme(String scheme) {
        if (scheme == null) {
            return false;
        }
        if (scheme.equals(getString(R.string.url_scheme))) {
            return true;
        }
        return false;
    }

    //region AppAuth

    // Alerts shown for SSO login
    private void showAccountError(String message) {
        // Not cancelable. OK returns the user to the account screen.
        androidx.appcompat.app.AlertDialog.Builder builder =  new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.account_error));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LinkOpenEvent.newInstance(Link.newAccount()).post();
            }
        });
        builder.create().show();
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void handleAuthResponse(final Intent intent) {
        // Both the AppAuth response and its exception are read from the same intent, and an
        // AuthState is built from the pair.
        net.openid.appauth.AuthorizationResponse response = net.openid.appauth.AuthorizationResponse.fromIntent(intent);
        AuthorizationException exception = AuthorizationException.fromIntent(intent);

        net.openid.appauth.AuthState authState = new net.openid.appauth.AuthState(response, exception);
        if (response != null) {
            logger.info(String.format("Handled Authorization Response %s ", authState.jsonSerializeString()));


            SsoConfig ssoConfig = null;

            // The SSO config passed as JSON in SSO_CONFIG is preferred. A missing or unparsable
            // value falls back to the stored config.
            String ssoConfigString = intent.getStringExtra("SSO_CONFIG");
            if(!Strings.isNullOrEmpty(ssoConfigString)) {
                try {
                    JSONObject json = new JSONObject(ssoConfigString);
                    ssoConfig = SsoConfig.fromJsonChecked(json);
                } catch (Exception e) {
                    logger.warn("Failed to deserialize sso config");
                }
            }

            SsoConfig activeSsoConfig = ssoConfig == null ? WhitelabelPrefsManager.getSharedInstance().getSsoConfig() : ssoConfig;

            // The success, failure and exchange-exception paths below all dispose this service.
            net.openid.appauth.AuthorizationService service = new net.openid.appauth.AuthorizationService(this);
            net.openid.appauth.AuthorizationService.TokenResponseCallback tokenResponseCallback = new net.openid.appauth.AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(net.openid.appauth.TokenResponse tokenResponse, AuthorizationException exception) {
                    // The token result is merged into authState and persisted before the user info
                    // is checked.
                    authState.update(tokenResponse, exception);
                    WhitelabelPrefsManager.getSharedInstance().setAuthState(authState);

                    SsoHelper.SsoCallback logCallback = new SsoHelper.SsoCallback() {

                        @Override
                        public void onSuccess(UserInfo user) {
                            if (user != null && tokenResponse != null) {
                                logger.debug("Got user info %s", user.toString());
                                MeridianApplication.setUserSession(UserSession.fromAuthState(tokenResponse));
                                MeridianApplication.setUserInfo(user);

                                // Login is announced with the user's name and a random number
                                // between 0 and 10000.
                                LoginEvent.create(user.getName(), "" + Math.round(Math.random() * 10000)).post();

                                Bundle bundle = intent.getExtras();

                                // A REDIRECT_TO extra picks the target, either a FRIENDS invite or
                                // a page from PAGE_ID, PAGE_NAME and PAGE_TYPE, wrapped in an
                                // account link. Without it a plain account link opens. The SSO
                                // prompt is cleared either way.
                                if(bundle != null && bundle.getBoolean("REDIRECT_TO")) {
                                   if(bundle.getBoolean("FRIENDS")) {
                                       LinkOpenEvent.newInstance(Link.newAccountFrom(Link.newFriends(bundle.getString("INVITE")))).post();
                                   } else {
                                       String id = bundle.getString("PAGE_ID");
                                       String name = bundle.getString("PAGE_NAME");
                                       int type = bundle.getInt("PAGE_TYPE");

                                       Page.Type [] values = Page.Type.values();

                                       // PAGE_TYPE is an ordinal into Page.Type.values(): 1
                                       // selects values[1], while -1 or anything past the end
                                       // gives a null type. A missing extra reads as 0, the first
                                       // type.
                                       LinkOpenEvent.newInstance(Link.newAccountFrom(Link.newPage(id, type >= 0 && type < values.length ? values[type] : null, name))).post();
                                   }
                                    WhitelabelPrefsManager.getSharedInstance().setSsoPrompt(null);
                                } else {
                                    LinkOpenEvent.newInstance(Link.newAccount()).post();
                                    WhitelabelPrefsManager.getSharedInstance().setSsoPrompt(null);
                                }

                                service.dispose();
                            } else {
                                showAccountError(getString(R.string.account_error_logging_in));
                                service.dispose();
                            }
                        }

                        @Override
                        public void onFailure() {
                            showAccountError(getString(R.string.account_error_logging_in));
                            service.dispose();
                        }
                    };

                    if (exception != null) {
                        logger.warn("Token Exchange failed", exception);
                        // An exchange error is shown with its localized message appended in
                        // parentheses.
                        showAccountError(getString(R.string.account_error_logging_in) + "(" + exception.getLocalizedMessage() + ")");
                        service.dispose();
                    } else {
                        if (tokenResponse != null) {
                            String idToken = tokenResponse.idToken;

                            // An ID token is verified against the active config. Without one, user
                            // info is fetched only when the config has a non-empty id.
                            if(idToken != null) {
                                SsoHelper.verifyIdToken(idToken, activeSsoConfig, logCallback);
                            } else if(!Strings.isNullOrEmpty(activeSsoConfig.getId())) {
                                SsoHelper.fetchUserInfo(authState, service, activeSsoConfig, logCallback);
                            }
                        }
                    }
                }
            };

            String redirectUrl = "";

            if(!Strings.isNullOrEmpty(redirectUrl)) {
                net.openid.appauth.ClientSecretBasic clientAuthentication = new net.openid.appauth.ClientSecretBasic(redirectUrl);
                service.performTokenRequest(response.createTokenExchangeRequest(), clientAuthentication, tokenResponseCallback);
            } else {
                service.performTokenRequest(response.createTokenExchangeRequest(), tokenResponseCallback);
            }
        }
        else {
            logger.info("Login failed", exception);
            // No authorization response at all: the login error dialog opens.
            showAccountError(getString(R.string.account_error_logging_in));
        }
    }

    private boolean hasAppSsoConfig(App app) {
        // True only when the organization has a non-empty client id. onStart uses this to decide
        // whether the terms screen may be shown.
        return app != null &&
                app.getOrganization() != null &&
                !Strings.isNullOrEmpty(app.getOrganization().getClientId());
    }

    //endregion

    private void selectNavItem(int id) {
        // Only marks the matching tab as checked; no fragment is shown from here. An id whose tab
        // was removed in onCreate changes nothing.
        Menu menu = bottomNavigation.getMenu();
        int count = menu.size();

        for(int x = 0; x < count; x++) {
            MenuItem item  = menu.getItem(x);

            if(item.getItemId() == id) {
                item.setChecked(item.getItemId() == id);
                break;
            }
        }
    }

    private MapFragment getMapFragmentForKey(EditorKey key) {
        // A map link without a map key (the /map deep link) opens the default map, as the tab does.
        if (key == null) {
            // A null key (for example the /map deep link) opens the default map, just as the maps
            // tab does.
            return getMapFragment(null, null);
        }
        // The key's parent id becomes the app id and its own id the map id, so both are set and
        // getMapFragment builds the key directly.
        return getMapFragment(key.getParent().getId(), key.getId());
    }

    private MapFragment getMapFragment(String appId, String mapId) {
        logger.debug("Getting map for appId %s and mapId %s", appId, mapId);
        MapFragment mapFragment = null;

        // With only a map id, that map is looked up in the app's maps. With neither id, the
        // default map is used. A failed lookup falls back to the default map when any maps exist.
        // These keys use the location id, and null is returned when nothing is found.
        if(Strings.isNullOrEmpty(appId) || Strings.isNullOrEmpty(mapId)) {
            MapInfo targetMap = null;

            if (!Strings.isNullOrEmpty(mapId)) {
                for (MapInfo map : MeridianApplication.getCurrentApp().getMaps()) {
                    if (map.getKey().getId().equals(mapId)) {
                        targetMap = map;
                        break;
                    }
                }
            } else {
                targetMap = MeridianApplication.getCurrentApp().getDefaultMap();
            }

            if (targetMap != null) {
                mapFragment = MapFragment.newInstance(EditorKey.forMap(targetMap.getKey().getId(), MeridianApplication.getLocationId()));
            } else if (MeridianApplication.getCurrentApp().getMaps() != null && !MeridianApplication.getCurrentApp().getMaps().isEmpty()) {
                MapInfo defaultMap = MeridianApplication.getCurrentApp().getDefaultMap();

                if (defaultMap != null) {
                    mapFragment = MapFragment.newInstance(EditorKey.forMap(defaultMap.getKey().getId(), MeridianApplication.getLocationId()));
                }
            }
        } else {
            mapFragment = MapFragment.newInstance(EditorKey.forMap(mapId, appId));
        }

        return mapFragment;
    }

    private void setToolbarTitle(String title) {
        // Remembered so that closing the drawer restores this title. The subtitle is cleared on
        // every title change.
        savedTitle = title;

        setTitle(title);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setSubtitle((CharSequence) null);
        }
    }

    private void showFragmentFromView(Fragment fragment, View view) {
        if(view != null) {
            view.getLocationOnScreen(revealCenter);
            // Only x is centered. A view at (100, 400) that is 80 px wide gives a reveal center of
            // (140, 400).
            revealCenter[0] += view.getWidth()/2;
            startRevealAnimation();
            pendingFragment = fragment;
        } else {
            showFragment(fragment);
        }
    }

    private void setToolbarTranslucent(boolean title) {

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar == null) {
            return;
        }

        actionBar.show();

        // Zero alpha is the marker updateToolbarIcons uses to switch icons and text to white.
        toolbar.getBackground().setAlpha(0);
        toolbar.setSelected(false);

        if(title) {
            // The title is turned white only when it is displayed.
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }

        actionBar.setDisplayShowTitleEnabled(title);
    }

    private void showBottomSheetFragment(Fragment sheetFragment) {
        // At most one sheet fragment lives under SHEET_TAG. A null fragment removes the existing
        // one, and otherwise it is replaced or added. commitAllowingStateLoss keeps events that
        // arrive after a state save from throwing.
        Fragment existing = getSupportFragmentManager().findFragmentByTag("SHEET_TAG");

        if(sheetFragment == null  && existing != null) {
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(existing);
            ft.commitAllowingStateLoss();
        } else {
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if(existing != null) {
                ft.replace(R.id.bottom_sheet, sheetFragment, "SHEET_TAG");
            } else {
                ft.add(R.id.bottom_sheet, sheetFragment, "SHEET_TAG");
            }

            ft.commitAllowingStateLoss();
        }
    }

    // Reveal Background Listener
    @Override
    public void onStateChanged(int state) {
        // When the reveal finishes, the pending fragment is shown unless the activity is
        // finishing. The reveal layer is hidden 200 ms later through runOnUiThread, because Timer
        // tasks run on their own thread.
        if(RevealBackgroundView.STATE_FINISHED == state) {
            if(!isFinishing()) {
                showFragment(pendingFragment);
            }

            pendingFragment = null;

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            revealBackground.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }, 200);
        }
    }

    private void showSharingNotification() {
        // Pop a notification to show "now sharing your location"
        final Timer t = new Timer();
        // Scheduled with a 500 ms delay and period, but the task cancels its Timer on the first
        // run, so the notification is built once, about 500 ms after uploads start, on the Timer's
        // thread.
        t.schedule(new TimerTask(){
            @Override
            public void run() {
                t.cancel();
                LocationSharingNotifier.showLocationSharingNotification(
                        getResources(),
                        MainActivity.this,
                        R.drawable.ic_friends_pausesharing,
                        getString(R.string.friends_location_sharing_title),
                        getString(R.string.friends_location_sharing_notification_sharing_location),
                        getString(R.string.friends_location_sharing_notification_sharing_location_explain),
                        getString(R.string.friends_location_sharing_pause_sharing)
                );
            }
        },500,500);
    }

}
