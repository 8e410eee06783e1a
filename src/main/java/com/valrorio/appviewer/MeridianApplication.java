/*
 * Holds the process-wide state of the viewer in static fields: the configured location or
 * organization id, the current location (App) and whether its maps and facilities are loaded, the
 * locations to choose from, per-map placemark caches, the user session and a count of foreground
 * activities. onCreate must run first: it stores the instance, reads the build config, sets up the
 * SDK, analytics, crash reporting and the notification channel, and subscribes to the bus. Opening
 * a location goes through openLocation: it finds a known App, else fetches one with AppRequest,
 * loads every map page and then the facilities in loadMaps, and only then makes it current,
 * persists it and starts the next screen. A RestartEvent wipes the session-dependent statics and
 * relaunches the startup screen.
 */
package com.valrorio.appviewer;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.ColorRes;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.transguardgroup.portal.R;
import com.valrorio.appviewer.activities.LoginBarrierActivity;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.appviewer.events.LogEvent;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.events.RestartEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.CrashReportListener;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.ConfigReader;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.MapsRequest;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import font.icon.TypefaceHolder;

/**
 * The application: the current location (app) and the apps to choose from, the user's session,
 * the SDK set-up, and the bus requests that nothing else handles: opening a location
 * (OpenLocationEvent, DeepLinkEventTracker), restarting the app (RestartEvent) and logging
 * screens (LogEvent).
 */
public class MeridianApplication extends Application {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("MeridianApplication");

    /** Same key MainActivity reads its pending link from. */
    private static final String PENDING_LINK = "com.valrorio.appviewer.activities.MainActivity.PENDING_LINK";

    /** What the build is configured for: one location (APP_ID) or the locations of an organization (ORG_ID). */
    public enum AppType {
        /**
         * SINGLE_LOCATION is chosen whenever APP_ID is set, even if ORG_ID is set too.
         */
        SINGLE_LOCATION,
        MULTIPLE_LOCATION,
        /**
         * NONE when both ids are null or empty.
         */
        NONE
    }

    /** A placemark standing for its type on a map, with the number of placemarks of that type. */
    public static class PlacemarkEntry {
        /**
         * Public and non-final, unlike placemark, so the count can be changed after the entry is
         * stored in a map.
         */
        public int count;
        private final Placemark placemark;

        public PlacemarkEntry(Placemark placemark, int count) {
            this.placemark = placemark;
            this.count = count;
        }

        public Placemark getPlacemark() {
            return placemark;
        }
    }

    private static MeridianApplication instance;
    private static boolean analyticsStarted;

    /**
     * This state is static and lasts as long as the process; onRestartEvent resets currentApp,
     * userSession, appLoaded, initialized, featuredApps and appUserMaps, but not the configured
     * ids or the activity counters.
     */
    private static App currentApp;
    /**
     * Reset to false by every setCurrentApp call and set to true only after openLocation has
     * loaded maps and facilities, so isAppLoaded never reports a location whose data is still
     * loading.
     */
    private static boolean appLoaded;
    private static boolean initialized;
    /**
     * Final and handed out as is by getFeaturedApps, so every caller sees and changes this one
     * list.
     */
    private static final List<App> featuredApps = new ArrayList<>();
    /**
     * Keyed by map id; only cacheAppUserMap writes it, and a restart empties it.
     */
    private static final Map<String, HashMap<String, PlacemarkEntry>> appUserMaps = new HashMap<>();
    private static UserSession userSession;
    /**
     * Incremented on resume, decremented on pause but never below zero, so an extra pause cannot
     * leave it negative and hide a later resume.
     */
    private static int resumedActivities;
    /**
     * Covers the gap between an activity's start and its resume, when the resumed count may still
     * be zero.
     */
    private static boolean activityStarting;

    /**
     * Both are read once in onCreate from the build config by field name; null and empty both mean
     * not configured.
     */
    private static String configuredAppId;
    private static String configuredOrgId;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Initialised first: the environment URLs read just below come from this instance, and the
        // static helpers further down reach it through getSharedInstance.
        WhitelabelPrefsManager prefs = WhitelabelPrefsManager.init(this);

        // With null as the default, a build without the field behaves like one with an empty
        // value.
        configuredAppId = ConfigReader.getStringBuildConfig(this, "APP_ID", null);
        configuredOrgId = ConfigReader.getStringBuildConfig(this, "ORG_ID", null);

        // SDK: base URIs of the chosen environment, editor token
        Meridian.getShared().setAPIBaseUri(prefs.getEditUrl());
        Meridian.getShared().setTagsBaseUri(prefs.getTagsUrl());
        // An empty or absent token leaves the SDK's token unset instead of setting an empty one.
        String editorToken = ConfigReader.getStringBuildConfig(this, "EDITOR_TOKEN", null);
        if (!Strings.isNullOrEmpty(editorToken)) {
            Meridian.getShared().setEditorToken(editorToken);
        }

        // A failure to load the icon font is logged and startup continues.
        try {
            TypefaceHolder.loadTypeface(getAssets(), "icons.ttf");
        } catch (RuntimeException e) {
            LOG.warn("Icon font could not be loaded", e);
        }

        // Analytics is set up once per process.
        if (!analyticsStarted) {
            MeridianAnalytics.initKeen(this);
            analyticsStarted = true;
        }
        // The crash listener is set even when App Center is not started below because the secret
        // is empty.
        Crashes.setListener(new CrashReportListener(this));
        // App Center runs Crashes only with the build's app secret
        String appCenterSecret = ConfigReader.getStringBuildConfig(this, "APP_CENTER_SECRET", null);
        if (!Strings.isNullOrEmpty(appCenterSecret)) {
            AppCenter.start(this, appCenterSecret, Crashes.class);
        }

        // Notification channels exist only from API 26 (O); the localized title serves as both the
        // channel id and its visible name, so the id follows the device language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = getString(R.string.friends_location_sharing_title);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Registered last, so the bus handlers below only run once the set-up above is done.
        EventBus.getDefault().register(this);
    }

    // ---- activity lifecycle ----

    /** An activity is starting: the app counts as in the foreground from now on. */
    public static void onActivityStarted() {
        activityStarting = true;
    }

    public static void onActivityResumed() {
        activityStarting = false;
        resumedActivities++;
    }

    public static void onActivityPaused() {
        resumedActivities = Math.max(0, resumedActivities - 1);
    }

    /** An activity is starting or resumed. */
    public static boolean isInForeground() {
        // A starting activity counts before any resume, e.g. one activity started but not yet
        // resumed gives true with a resumed count of 0.
        return activityStarting || resumedActivities > 0;
    }

    /**
     * True once the startup flow ran in this process (the locations were listed, or one was
     * opened). After the process was killed it is false again and screens go back to the launcher.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /** Destroy hook of screens: a finishing activity lets go of the bus. */
    public static void runApplicationHooks(Activity activity) {
        // The activity may be null, for example when a fragment passes getActivity() after
        // detaching; only a finishing activity that is still registered is unregistered.
        if (activity != null && activity.isFinishing() && EventBus.getDefault().isRegistered(activity)) {
            EventBus.getDefault().unregister(activity);
        }
    }

    // ---- configuration ----

    public static AppType getAppType() {
        // APP_ID is checked first, e.g. APP_ID "a" with ORG_ID "o" gives SINGLE_LOCATION.
        if (!Strings.isNullOrEmpty(configuredAppId)) {
            return AppType.SINGLE_LOCATION;
        }
        if (!Strings.isNullOrEmpty(configuredOrgId)) {
            return AppType.MULTIPLE_LOCATION;
        }
        return AppType.NONE;
    }

    /** The configured location for single-location builds, else the current one. */
    public static EditorKey getAppEditorKey() {
        if (!Strings.isNullOrEmpty(configuredAppId)) {
            return EditorKey.forApp(configuredAppId);
        }
        return getCurrentEditorKey();
    }

    public static String getLaunchOrg() {
        return configuredOrgId;
    }

    /** Status bar colour: the brand colour in production, an environment colour elsewhere. */
    @ColorRes
    public static int getStatusBarColorRes() {
        WhitelabelPrefsManager prefs = WhitelabelPrefsManager.getSharedInstance();
        // Production picks the brand colour; otherwise staging gets its own colour and any other
        // environment falls through to the dev colour.
        if (prefs.isProduction()) {
            return R.color.status_bar_color;
        }
        return prefs.isStaging() ? R.color.status_bar_color_staging : R.color.status_bar_color_dev;
    }

    // ---- current app ----

    public static App getCurrentApp() {
        return currentApp;
    }

    public static void setCurrentApp(App app) {
        // Any call, even with the app already current, marks it as not loaded; the SDK's computed
        // SKU follows the app and is cleared when app is null.
        currentApp = app;
        appLoaded = false;
        Sku.getShared().setComputedSku(app != null ? app.getSku() : null);
    }

    /** The current app; with fallbackToCache, the last opened one is restored when none is set. */
    public static App resolveCurrentApp(boolean fallbackToCache) {
        // The cache is read only when no app is set; a null result from the cache leaves
        // currentApp null.
        if (currentApp == null && fallbackToCache) {
            App cached = loadCachedApp();
            if (cached != null) {
                // Restored through setCurrentApp, so a cached app counts as not loaded until
                // openLocation loads it again.
                setCurrentApp(cached);
            }
        }
        return currentApp;
    }

    /** The current app with its maps and facilities loaded. */
    public static boolean isAppLoaded() {
        return currentApp != null && appLoaded;
    }

    public static App loadCachedApp() {
        try {
            // A parse failure is logged and gives null, the same result as nothing cached.
            return App.parse(WhitelabelPrefsManager.getSharedInstance().getCachedApp());
        } catch (JSONException e) {
            LOG.error("Cached app could not be read", e);
            return null;
        }
    }

    public static EditorKey getCurrentEditorKey() {
        // Null when no app is set or it has no app info; never reads the cache, unlike
        // getEditorKey(true).
        return currentApp != null && currentApp.getAppInfo() != null ? currentApp.getAppInfo().getKey() : null;
    }

    public static EditorKey getEditorKey(boolean fallbackToCache) {
        App app = resolveCurrentApp(fallbackToCache);
        return app != null && app.getAppInfo() != null ? app.getAppInfo().getKey() : null;
    }

    public static String getAppId(boolean fallbackToCache) {
        EditorKey key = getEditorKey(fallbackToCache);
        return key != null ? key.getId() : null;
    }

    public static String getLocationId() {
        // Never falls back to the cache, so it is null until a location is set in this process.
        return getAppId(false);
    }

    public static boolean hasLocationFeatures() {
        return currentApp != null && currentApp.hasLocationFeatures();
    }

    // ---- apps to choose from ----

    public static List<App> getFeaturedApps() {
        return featuredApps;
    }

    public static void clearFeaturedApps() {
        featuredApps.clear();
        // Listing locations, even clearing the list, counts as having run the startup flow for
        // isInitialized.
        initialized = true;
    }

    public static void addFeaturedApp(App app) {
        featuredApps.add(app);
        initialized = true;
    }

    // ---- placemarks of the maps ----

    public static void cacheAppUserMap(String mapId, HashMap<String, PlacemarkEntry> placemarks) {
        appUserMaps.put(mapId, placemarks);
    }

    public static HashMap<String, PlacemarkEntry> getCachedAppUserMap(String mapId) {
        return appUserMaps.get(mapId);
    }

    // ---- session and users ----

    /** Stores the session (null logs out). */
    public static void setUserSession(UserSession session) {
        // The field is set before persisting, so getUserSession returns the new value at once
        // without going back to the prefs.
        userSession = session;
        if (session == null) {
            WhitelabelPrefsManager.getSharedInstance().clearUserSession();
        } else {
            WhitelabelPrefsManager.getSharedInstance().setUserSession(session);
        }
    }

    /**
     * Only persists; unlike the UserSession overload it keeps no field here.
     */
    public static void setUserSession(MeridianUserSession session) {
        WhitelabelPrefsManager.getSharedInstance().setMeridianUserSession(session);
    }

    /** The session of the logged in user, restored from the prefs; null when logged out. */
    public static UserSession getUserSession() {
        // While logged out the prefs are read again on every call, because a null result is not
        // remembered.
        if (userSession == null) {
            userSession = getCachedUserProfile();
        }
        return userSession;
    }

    /** The stored session, or null when none is stored. */
    public static UserSession getCachedUserProfile() {
        UserSession stored = WhitelabelPrefsManager.getSharedInstance().getUserSession();
        // A stored session without an access token counts as logged out.
        return stored != null && !Strings.isNullOrEmpty(stored.getAccessToken()) ? stored : null;
    }

    public static void setUserInfo(UserInfo userInfo) {
        if (userInfo == null) {
            WhitelabelPrefsManager.getSharedInstance().clearUserInfo();
        } else {
            WhitelabelPrefsManager.getSharedInstance().setUserInfo(userInfo);
        }
    }

    /** The stored user info, or null when none is stored. */
    public static UserInfo getUserInfo() {
        UserInfo info = WhitelabelPrefsManager.getSharedInstance().getUserInfo();
        // A stored object whose name, image URL, badge and title are all null counts as no user
        // info.
        if (info == null || (info.getName() == null && info.getImageUrl() == null
                && info.getBadge() == null && info.getTitle() == null)) {
            return null;
        }
        return info;
    }

    /** The location-sharing user: the SDK's, else the stored one. */
    public static User getLocationSharingUser() {
        User user = LocationSharing.shared().getCurrentUser();
        // The SDK's current user wins; the stored one is used only when the SDK has none.
        return user != null ? user : WhitelabelPrefsManager.getSharedInstance().getFriendsUser();
    }

    // ---- bus requests ----

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenLocationEvent(final OpenLocationEvent event) {
        // The callback may be null; then the load still runs and its result is dropped.
        final OpenLocationEvent.Callback callback = event.getCallback();
        openLocation(event.getKey(), null, event.getUri(), null, new LoadListener() {
            @Override
            public void onLoaded() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailed() {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeepLinkEvent(final DeepLinkEventTracker event) {
        final DeepLinkEventTracker.DeepLinkListener listener = event.getListener();
        if (listener != null) {
            // Every path through openLocation ends in exactly one onLoaded or onFailed, so after
            // onStart the listener gets one of onSuccess or onError, then one onDismiss.
            listener.onStart();
        }
        openLocation(event.getAppKey(), event.getAppName(), event.getUri(), event.getLink(), new LoadListener() {
            @Override
            public void onLoaded() {
                if (listener != null) {
                    listener.onSuccess();
                    listener.onDismiss();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onError();
                    listener.onDismiss();
                }
            }
        });
    }

    /** Restarts the app at its launcher; the logout form ends the session first. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRestartEvent(RestartEvent event) {
        if (event.isLogout()) {
            // Logout must run before currentApp is cleared below, because it reads currentApp to
            // decide whether to clear the location-sharing user.
            logout();
        }
        currentApp = null;
        // re-read from the prefs: a failed token refresh clears the stored session before restarting
        userSession = null;
        appLoaded = false;
        initialized = false;
        featuredApps.clear();
        appUserMaps.clear();
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context,
        // and FLAG_ACTIVITY_CLEAR_TASK drops every screen built on the old state.
        Intent intent = new Intent(this, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogEvent(LogEvent event) {
        // Events with a null or empty name are ignored.
        if (!Strings.isNullOrEmpty(event.getEventName())) {
            MeridianAnalytics.logScreenEvent(event.getEventName());
        }
    }

    private void logout() {
        // Read before the session is cleared; only locations with blue dot enabled also clear the
        // location-sharing user, in the SDK and in the prefs.
        boolean sharing = currentApp != null && currentApp.isBlueDotEnabled();
        // The casts pick the overload: the first clears the UserSession field and its stored copy,
        // the second passes null to setMeridianUserSession.
        setUserSession((UserSession) null);
        setUserSession((MeridianUserSession) null);
        setUserInfo(null);
        if (sharing) {
            LocationSharing.shared().setCurrentUser(null);
            WhitelabelPrefsManager.getSharedInstance().setFriendsUser(null);
        }
        SsoHelper.cancelTokenRefresh(this);
        WhitelabelPrefsManager.getSharedInstance().setAuthState(null);
        CampaignsService.stopMonitoring(this, true);
    }

    private interface LoadListener {
        void onLoaded();
        void onFailed();
    }

    /**
     * Opens a location named by its key, or by a string (an organization id standing for the
     * location being opened, or a location id or domain): loads it with its maps and facilities,
     * makes it the current, cached and recent app, then shows the login barrier (restricted
     * organization, no session) or the main screen at the link.
     */
    private void openLocation(EditorKey key, String name, final Uri uri, final Link link, final LoadListener listener) {
        // Without a key or name (a single-location build has no organization id) the location
        // being opened is the current one.
        App known = key == null && Strings.isNullOrEmpty(name) ? currentApp : findApp(key, name);
        // Fast path: the very App object that is current and already loaded is shown again with no
        // request; an app that is found but not current or not loaded is fetched again.
        if (known != null && known == currentApp && appLoaded) {
            showLocation(known, uri, link);
            listener.onLoaded();
            return;
        }

        // The id sent is the key's id, else the found app's id, else the raw name; e.g. a name
        // "xyz" that matches no known app goes to the server unchanged.
        final String idOrDomain = key != null ? key.getId() : known != null ? known.getAppInfo().getKey().getId() : name;
        if (Strings.isNullOrEmpty(idOrDomain)) {
            LOG.error("No location to open");
            listener.onFailed();
            return;
        }

        // App state changes only after the location, all its maps and its facilities have loaded;
        // a failure at any step leaves the previous current app in place.
        new AppRequest(idOrDomain, new MeridianRequest.Listener<App>() {
            @Override
            public void onResponse(final App app) {
                loadMaps(app, new LoadListener() {
                    @Override
                    public void onLoaded() {
                        // setCurrentApp resets appLoaded, so appLoaded must be set after it.
                        setCurrentApp(app);
                        appLoaded = true;
                        initialized = true;
                        // Proximity campaigns of the opened location are watched from now on.
                        CampaignsService.startMonitoring(MeridianApplication.this, getCurrentEditorKey());
                        // Stored as both the cached app, which resolveCurrentApp(true) restores,
                        // and the recent app.
                        rememberApp(app);
                        showLocation(app, uri, link);
                        listener.onLoaded();
                    }

                    @Override
                    public void onFailed() {
                        listener.onFailed();
                    }
                });
            }
        }, new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                // The error is logged with the id or domain tried before the listener is told.
                LOG.error("Location %s could not be loaded", idOrDomain, error);
                listener.onFailed();
            }
        }).sendRequest();
    }

    /** The current or a listed app with this key, or whose organization id, id or domain is the name. */
    private static App findApp(EditorKey key, String name) {
        // The current app is checked before the listed ones, so it wins when both match.
        List<App> candidates = new ArrayList<>();
        if (currentApp != null) {
            candidates.add(currentApp);
        }
        candidates.addAll(featuredApps);
        for (App app : candidates) {
            // Apps without app info cannot be matched and are skipped.
            if (app == null || app.getAppInfo() == null) {
                continue;
            }
            // With a key, only keys are compared and the name is ignored.
            if (key != null) {
                if (key.equals(app.getAppInfo().getKey())) {
                    return app;
                }
            } else if (name != null) {
                // Ids compare exactly and domains ignore case; the organization id counts only for
                // the current app, e.g. name "o" with a current app of organization "o" returns
                // the current app before a listed app with id "o" is reached.
                boolean org = app == currentApp && app.getOrganization() != null && name.equals(app.getOrganization().getId());
                if (org || name.equals(app.getAppInfo().getKey().getId()) || name.equalsIgnoreCase(app.getAppInfo().getDomain())) {
                    return app;
                }
            }
        }
        return null;
    }

    /** Loads every page of the app's maps, then its facilities. */
    private void loadMaps(final App app, final LoadListener listener) {
        // Pages arrive one by one in onResponse and are collected; addMaps runs once, in
        // onComplete, after the last page.
        final EditorKey appKey = app.getAppInfo().getKey();
        final List<MapInfo> maps = new ArrayList<>();
        new MapsRequest.Builder()
                .setAppKey(appKey)
                .setListener(new MeridianRequest.PageListener<List<MapInfo>>() {
                    @Override
                    public void onResponse(List<MapInfo> page) {
                        maps.addAll(page);
                    }

                    @Override
                    public void onComplete() {
                        app.addMaps(maps);
                        // Facilities are requested only after every map page is in, so the chain
                        // is location, then maps, then facilities, and a failure at any step ends
                        // in onFailed.
                        new FacilitiesRequest(appKey, new MeridianRequest.Listener<List<Facility>>() {
                            @Override
                            public void onResponse(List<Facility> facilities) {
                                app.setFacilities(facilities);
                                listener.onLoaded();
                            }
                        }, new MeridianRequest.ErrorListener() {
                            @Override
                            public void onError(Throwable error) {
                                LOG.error("Facilities of %s could not be loaded", appKey.getId(), error);
                                listener.onFailed();
                            }
                        }).sendRequest();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        LOG.error("Maps of %s could not be loaded", appKey.getId(), error);
                        listener.onFailed();
                    }
                })
                .build()
                .sendRequest();
    }

    private void rememberApp(App app) {
        WhitelabelPrefsManager prefs = WhitelabelPrefsManager.getSharedInstance();
        // Both prefs receive the same JSON of the app.
        prefs.setCachedApp(app.getJson());
        prefs.setRecentApp(app.getJson());

        EditorKey key = app.getAppInfo().getKey();
        // Analytics is tagged with this location; organization values are set only when the app
        // has an organization.
        MeridianAnalytics.setLocationId(key.getId());
        MeridianAnalytics.setLocationName(app.getAppInfo().getName());
        if (app.getOrganization() != null) {
            MeridianAnalytics.setOrgId(app.getOrganization().getId());
            MeridianAnalytics.setOrgName(app.getOrganization().getName());
        }
        // Location sharing follows the opened location's key.
        LocationSharing.shared().setAppKey(key);
    }

    private void showLocation(App app, Uri uri, Link link) {
        Intent intent;
        // A restricted organization without a session gets the login barrier; the link extra is
        // added only on the main-screen intent, while the uri goes on either one.
        if (app.isOrganizationRestricted() && getUserSession() == null) {
            intent = new Intent(this, LoginBarrierActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            if (link != null) {
                intent.putExtra(PENDING_LINK, link);
            }
        }
        intent.setData(uri);
        // FLAG_ACTIVITY_NEW_TASK lets the application context start the screen, and
        // FLAG_ACTIVITY_CLEAR_TASK replaces whatever screens were open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /** One location by id or domain: GET /api/locations/{idOrDomain}. */
    private static class AppRequest extends MeridianJSONRequest<App> {
        private final String idOrDomain;

        AppRequest(String idOrDomain, Listener<App> listener, ErrorListener errorListener) {
            super(listener, errorListener);
            this.idOrDomain = idOrDomain;
        }

        @Override
        protected String getUrl() {
            // The id or domain goes through the base class's encode before it is joined into the
            // path.
            return "/api/locations/" + encode(idOrDomain);
        }

        @Override
        protected App parseJSON(JSONObject json) throws JSONException {
            return App.parse(json);
        }
    }

    /** The facilities of a location, one placemark per facility type: GET /api/locations/{id}/facilities. */
    private static class FacilitiesRequest extends MeridianJSONRequest<List<Facility>> {
        private final EditorKey appKey;

        FacilitiesRequest(EditorKey appKey, Listener<List<Facility>> listener, ErrorListener errorListener) {
            super(listener, errorListener);
            this.appKey = appKey;
        }

        @Override
        protected String getUrl() {
            return "/api/locations/" + encode(appKey.getId()) + "/facilities";
        }

        @Override
        protected List<Facility> parseJSON(JSONObject json) throws JSONException {
            // Each entry of the base class's results array is parsed as a placemark with this
            // location's key and turned into a Facility, keeping the server's order.
            JSONArray results = results(json);
            List<Facility> facilities = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                facilities.add(Facility.fromPlacemark(WhitelabelPlacemark.parsePlacemark(results.getJSONObject(i), appKey)));
            }
            return facilities;
        }
    }
}
