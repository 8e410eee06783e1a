/*
 * Hosts a map view whose mode is chosen by the static factories, which write Bundle arguments for
 * a plain map, one placemark, one tag, one friend, an amenity search, a placemark type or a route.
 * onCreate copies those arguments into fields and onCreateView wires the fragment in as every map
 * listener. Map-load callbacks restart the tag stream and later highlight or scroll to the
 * requested placemarks. onResume starts friend polling and the amenity search, whose callback
 * shares placemarks and placemarkKey with onPlacemarksLoadFinish under a one-permit semaphore.
 * Directions run from startDirections through a current-location request or a search screen into
 * requestDirections, and onPause stops the timers, streams and requests.
 */
package com.valrorio.appviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.appviewer.events.BottomSheetStateEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ToolbarClickEvent;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.events.SessionClearEvent;
import com.valrorio.appviewer.events.ToolbarDropdownEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.ThreeStageCompressingBottomSheetBehavior;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.collections.LinkListFactory;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.location.DefaultOrientationDetector;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.location.OrientationDetector;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.maps.ClusteredMarker;
import com.valrorio.meridian.maps.FlatPlacemarkMarker;
import com.valrorio.meridian.maps.HighlightedMarkers;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.Transaction;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.requests.PlacemarksRequest;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;
import com.valrorio.meridian.search.SearchActivity;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.tags.TagMarker;
import com.valrorio.meridian.tags.TagStream;
import com.valrorio.meridian.util.Strings;
import com.google.android.material.snackbar.Snackbar;
import com.transguardgroup.portal.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives marker, directions, map, tag stream, orientation and map-click callbacks from the map
 * view and its helpers. Most of them read or reset the same selection and filter fields, so the
 * order in which the map view calls them decides what stays highlighted or selected.
 */
public class MapFragment extends EventBusFragment implements MapView.MarkerEventListener,
        MapView.DirectionsEventListener,
        MapView.MapEventListener,
        TagStream.Listener,
        OrientationDetector.Listener, MapView.MapClickEventListener {
    private static final WhitelabelLogger LOGGER;
    /**
     * Masking the string hash with 0xff keeps the request code in 0..255, inside the lower 16 bits
     * that fragment request codes must fit. onActivityResult compares against the same constant to
     * recognise the search screen's answer.
     */
    private static final int requestCode = "meridian.source_request".hashCode() & 0xff;

    static {
        WhitelabelLogger logger = WhitelabelLogger.getLogger("MapFragment");
        logger.enableFeature(WhitelabelLogger.Feature.MAPS);
        LOGGER = logger;
    }

    /**
     * Null before onCreateView, when inflation fails for lack of OpenGL, and after onDestroy; most
     * callbacks therefore check it before use.
     */
    private MapView mapView;

    private EditorKey appKey;
    private EditorKey mapKey;
    private EditorKey placemarkKey;
    /**
     * Placemark type prefix to highlight after placemarks load; cleared when a different map
     * starts loading and on marker deselect.
     */
    private String placemarkType;
    /**
     * When true, placemark matching uses a "restroom" prefix on the type instead of placemarkType,
     * and the amenity search swaps in a query over the restroom types.
     */
    private boolean groupedRestroom;
    /**
     * Facility type name taken from the arguments and used as the type in the amenity search
     * query; a map click or a deselect clears it, which ends amenity mode.
     */
    private String amenityKey;
    private String amenityName;
    /**
     * MAC of the single tag this fragment follows; when set, tags are shown even if a placemark is
     * focused, and all other tags are skipped.
     */
    private String tagMac;
    /**
     * Friend to select once; onRenderFriendsEvent clears it after it has clicked that friend's
     * marker.
     */
    private String friendKey;
    private TagStream tagStream;
    private Timer friendsTimer;
    private TimerTask friendsTask;
    /**
     * One-shot timer that reports a tag loading error if the followed tag is not seen within 30
     * seconds.
     */
    private Timer errorTimer;

    /**
     * Keys of maps whose load finished, appended in onMapLoadFinish. isRefreshable uses it as a
     * back stack and onCreateView restores the last entry when the view is rebuilt, because the
     * list lives in the fragment, not the view.
     */
    private LinkedList<EditorKey> mapKeyHistory;

    private Placemark selectedPlacemark;
    private FriendMarker selectedFriendMarker;
    private TagBeaconMarker selectedTagMarker;

    /**
     * Set when the toolbar opens the map picker, so that the sheet-hidden event which follows does
     * not deselect the current marker.
     */
    private boolean pickerExpanded;
    /**
     * True from startDirections until directions close, fail or the search screen returns; gates
     * picker expansion, orientation banners and live updates of friend and tag destinations.
     */
    private boolean directionsPending;
    /**
     * False from the start of each map load until onPlacemarksLoadFinish ends; the amenity search
     * callback reads it to decide whether it must run the highlighting itself.
     */
    private boolean placemarksLoaded;
    /**
     * Amenity search results that lie on the current map; onPlacemarksLoadFinish highlights their
     * markers when there is more than one.
     */
    private List<Placemark> placemarks;

    private List<Friend> friends;
    /**
     * One marker per friend key; cleared at each map load and rebuilt by the next friend poll.
     */
    private Map<String, Marker> friendMarkers;
    /**
     * Non-null while a highlight group is on the map; it also stops onPlacemarksLoadFinish from
     * building a second group from the search results.
     */
    private HighlightedMarkers highlightedMarkers;
    /**
     * Cancelled and cleared in onPause.
     */
    private PlacemarksRequest placemarksRequest;

    /**
     * One-permit semaphore taken by onPlacemarksLoadFinish and by the amenity search callback,
     * which both read or write placemarkKey and placemarks.
     */
    private Semaphore placemarkLock;

    // directions
    private Directions directions;
    /**
     * Current-location lookup made by startDirections; while it runs, startDirections returns
     * early, and onStop cancels it.
     */
    private LocationRequest locationRequest;
    /**
     * Source given through the arguments or stored for later; onResume requests directions from it
     * straight away when a pending destination also exists.
     */
    private DirectionsSource pendingSource;
    /**
     * Destination saved while no activity is attached, or given through the arguments; onResume
     * turns it into a directions request.
     */
    private DirectionsDestination pendingDestination;
    /**
     * Route currently drawn; set when a request completes, restored from saved state, and cleared
     * in onDirectionsClosed.
     */
    private Route route;
    /**
     * Index into the route's steps that updateOrientation checks against; stored by
     * onRouteStepIndexChange and reset to 0 for each new route.
     */
    private int routeStepIndex;
    private OrientationDetector orientationDetector;
    /**
     * Latest location and orientation, kept so each update can recheck orientation with the other
     * value.
     */
    private MeridianLocation lastLocation;
    private MeridianOrientation lastOrientation;

    // local search
    private LocalSearch localSearch;

    /**
     * Friend or tag that directions are heading to; friend poll and tag updates push their newer
     * locations into these while directions are pending.
     */
    private Friend selectedFriend;
    private DirectionsDestination.TagPoint tagPoint;
    /**
     * True from onCreate in single-tag mode until the first matching tag update, so the map
     * switches to the tag's map at most once.
     */
    private boolean showingSingleTag;
    /**
     * One marker per tag, kept across updates so a known tag's marker moves instead of being added
     * again; cleared whenever onMapLoadStart builds a new tag stream.
     */
    private final HashMap<TagBeacon, TagBeaconMarker> tagMarkers;
    /**
     * Options from the arguments, replaced by saved state when present, and defaulted in
     * onCreateView when still null.
     */
    private MapOptions mapOptions;

    /**
     * Set by onDirectionsReroute and passed to the next Directions build, after which
     * requestDirections resets it to false.
     */
    private boolean reroute;

    /**
     * Creates the collections and the semaphore up front so callbacks that fire before onCreate
     * find empty collections rather than null.
     */
    public MapFragment() {
        mapOptions = null;

        placemarks = new ArrayList<>();
        tagMarkers = new HashMap<>();
        selectedTagMarker = null;
        showingSingleTag = false;

        mapKeyHistory = new LinkedList<>();

        selectedPlacemark = null;

        routeStepIndex = 0;

        reroute = false;

        placemarksLoaded = false;
        placemarkLock = new Semaphore(1);

        friends = new ArrayList<>();
        friendMarkers = new HashMap<>();
    }

    /**
     * The map screen asks for a solid toolbar style.
     */
    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Used as back navigation through maps already shown. The current map is the last entry, so it
     * is dropped; if an earlier map remains it is loaded and also removed, because onMapLoadFinish
     * appends it again once loaded. Example: history [A, B, C] while showing C becomes [A, B], B
     * is loaded and removed to give [A], and after B loads the history is [A, B] again. When
     * nothing is left, getLast throws and the base class decides.
     */
    @Override
    protected boolean isRefreshable() {

        if (mapKeyHistory != null) {
            if (!mapKeyHistory.isEmpty()) {
                mapKeyHistory.removeLast();
            }
        }
        try {
            EditorKey prevKey = mapKeyHistory.getLast();
            if (mapView != null) {
                mapView.setMapKey(prevKey);
            }
            mapKeyHistory.removeLast();
            return true;
        } catch (NoSuchElementException e) {
            return super.isRefreshable();
        }
    }

    /**
     * Needs both a detector and a route; the check uses the current step, so routeStepIndex must
     * be a valid index into the route's steps.
     */
    private void updateOrientation() {
        if (orientationDetector != null && route != null) {
            orientationDetector.checkOrientation(lastLocation, lastOrientation, route.getSteps().get(routeStepIndex));
        }
    }

    /**
     * Static so the factories can use it before any instance exists; it reads the secondary colour
     * from the current app's theme, so that app must already be resolved.
     */
    private static MapOptions defaultMapOptions() {
        final MapOptions options = MapOptions.getDefaultOptions();
        options.HIDE_MAP_LABEL = true;
        options.HIDE_LEVELS_CONTROL = true;
        options.ACCENT_COLOR = MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue();
        return options;
    }

    /**
     * The friend key is checked here so callers can call getKey().equals(...) on the selected
     * marker without further null checks.
     */
    private boolean hasSelectedFriend() {
        return selectedFriendMarker != null && selectedFriendMarker.friend != null && selectedFriendMarker.friend.getKey() != null;
    }

    /**
     * Same guard for the selected tag marker, ending at its MAC, which callers compare against
     * incoming tags.
     */
    private boolean hasSelectedTag() {
        return selectedTagMarker != null
                && selectedTagMarker.getTagBeacon() != null
                && selectedTagMarker.getTagBeacon().getMac() != null;
    }

    /**
     * Posts the map's group and name to the toolbar dropdown; runs after a load finishes and after
     * a load fails.
     */
    private void logMapView() {
        if (mapView != null && mapView.getMapInfo() != null) {

            ToolbarDropdownEvent
                    .forMap(mapView.getMapInfo().getGroupName(),
                            mapView.getMapInfo().getName())
                    .post();
        }
    }

    private boolean isAccessibleMode() {
        return mapView != null && MapView.isAccessible(getActivity());
    }

    /**
     * Cancels any running timer first, so repeated calls never leave two error timers. The task
     * runs on the Timer's own thread, so it rechecks that the fragment is still added and hands
     * the dialog to the UI thread. The first matching tag update, any marker selection and onPause
     * cancel it before it fires.
     */
    private void startErrorTimer() {
        cancelErrorTimer();
        errorTimer = new Timer();
        final TimerTask errorTask = new TimerTask() {
            @Override
            public void run() {
                if (MapFragment.this.isAdded()) {
                    // Cancelling from inside the task ends the timer thread once this run
                    // completes.
                    cancelErrorTimer();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                                builder.setCancelable(false);
                                builder.setTitle(getString(R.string.tag_loading_error_title));
                                builder.setMessage(R.string.tag_loading_error_message);
                                builder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    }
                }
            }
        };
        // 30000 ms, that is 30 seconds after single-tag mode starts loading.
        errorTimer.schedule(errorTask, 30000L);
    }

    private void cancelErrorTimer() {
        if (errorTimer != null) {
            errorTimer.cancel();
            errorTimer = null;
        }
    }

    /**
     * Handles the search screen opened by startSearch. On RESULT_OK the destination comes back in
     * the extra it was sent in, and the chosen placemark becomes the source: by key when isInvalid
     * is true, otherwise as a point at its x and y on its parent map. On an abandoned search with
     * a stored destination and a back stack, the fragment pops itself. For every result with this
     * code the map view is then told the request was canceled.
     */
    @Override
    public void onActivityResult(final int request, final int resultCode, final Intent data) {
        if (request == requestCode) {
            directionsPending = false;
            if (resultCode == Activity.RESULT_OK) {
                DirectionsDestination destination = (DirectionsDestination) data.getSerializableExtra("meridian.PendingDestinationKey");
                Placemark placemark = SearchActivity.getSearchResult(data).getPlacemark();
                onSourceResult(destination,
                        placemark.isInvalid() ? DirectionsSource.forPlacemarkKey(placemark.getKey())
                                : DirectionsSource.forMapPoint(placemark.getKey().getParent(),
                                new PointF(placemark.getX(), placemark.getY())));
            } else if (resultCode == SearchActivity.RESULT_ABANDONED && pendingDestination != null && getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            }
            if (mapView != null) {
                mapView.onDirectionsRequestCanceled();
            }
        }
        super.onActivityResult(request, resultCode, data);
    }

    // Map Loading Events
    @Override
    public void onMapLoadStart() {
        placemarksLoaded = false;
        if (!mapKeyHistory.isEmpty() && mapView != null) {
            if (!mapKeyHistory.peekLast().equals(mapView.getMapKey())) {
                if (selectedPlacemark != null || amenityKey != null || placemarkType != null) {
                    BottomSheetEvent.hideSheet().post();
                    amenityKey = null;
                    placemarkType = null;
                }
            }
        }
        // The placemark focus is kept only while the loading map key is its parent; the comparison
        // uses != on the two key objects.
        if (placemarkKey != null && mapView.getMapKey() != placemarkKey.getParent()) {
            placemarkKey = null;
        }
        if (friendMarkers != null) {
            friendMarkers.clear();
        }
        if (((placemarkKey == null) && Meridian.getShared().showTags())
                || !Strings.isNullOrEmpty(tagMac)) {
            if (tagStream != null) {
                // The old stream is stopped and the marker cache emptied before a new stream
                // starts, so markers from the previous map are not reused.
                tagStream.stopUpdatingTags();
            }
            tagMarkers.clear();
            final TagStream.Builder builder = new TagStream.Builder();
            if (Strings.isNullOrEmpty(tagMac)) {
                builder.addMapKey(mapView.getMapKey());
            } else {
                builder.addTagMac(appKey, tagMac);
                startErrorTimer();
            }

            tagStream = builder
                    .setListener(this)
                    .build();
            tagStream.startUpdatingTags();
        } else {
            // With no stream, onResume and onPause skip tag work for this map.
            tagStream = null;
        }
    }

    /**
     * The dialog is shown only while the fragment is added; its message is the throwable's
     * localized text, or the invalid-map string when that text is null or empty.
     */
    @Override
    public void onMapLoadFail(final Throwable throwable) {
        if (isAdded()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.wl_error))
                    .setMessage((throwable != null && !Strings.isNullOrEmpty(throwable.getLocalizedMessage()) ? throwable.getLocalizedMessage() : getString(R.string.mr_error_invalid_map)))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.mr_ok, null)
                    .show();
        }
        logMapView();
    }

    /**
     * Appends one entry per completed load, so reloading the same map adds it again.
     */
    @Override
    public void onMapLoadFinish() {
        if (mapView != null) {
            mapKeyHistory.add(mapView.getMapKey());
        }
        logMapView();
    }

    /**
     * Keeps mapKey equal to the map actually drawn; the amenity search callback compares result
     * map ids with this field.
     */
    @Override
    public void onMapRenderFinish() {
        mapKey = mapView.getMapKey();
        SessionClearEvent.newInstance(mapKey).post();
    }

    /**
     * Picks one branch by priority: a focused placemarkKey scrolls to its marker; otherwise
     * several search results with no highlight yet are highlighted; otherwise a type filter
     * highlights its matches or scrolls to a single match. After the permit is released, and only
     * when no type filter is set, placemarks are counted per type and cached for this map's id.
     */
    @Override
    public void onPlacemarksLoadFinish() {
        // Holds the single permit so this pass cannot interleave with the search callback writing
        // placemarkKey or placemarks.
        try {
            placemarkLock.acquire();
        } catch (InterruptedException e) {
            LOGGER.debug("Semaphore Interrupted", e);
        }
        if (placemarkKey != null) {
            if (mapView != null && mapView.getAllMarkers() != null) {
                // Stops at the first marker whose placemark key equals placemarkKey, then selects
                // it and scrolls there.
                for (Marker marker : mapView.getAllMarkers()) {

                    Placemark placemark = mapView.getAssociatedPlacemark(marker);
                    if (placemark != null && placemarkKey.equals(placemark.getKey())) {
                        scrollToMarker(marker);
                        break;
                    }
                }
            }
        } else if (mapView != null && highlightedMarkers == null && placemarks.size() > 1) {
            // Search results are matched to markers by placemark id only, and the inner break adds
            // at most one marker per result; with three results on this map, three markers are
            // highlighted.
            final ArrayList<Marker> markers = new ArrayList<>();
            for (final Placemark placemark : placemarks) {
                for (final Marker marker : mapView.getAllMarkers()) {
                    Placemark contentPlacemark = mapView.getAssociatedPlacemark(marker);
                    if (contentPlacemark != null && placemark.getKey().getId().equals(contentPlacemark.getKey().getId())) {
                        markers.add(marker);
                        break;
                    }
                }
            }

            // Here even one match becomes a highlight group, whereas the type branch below needs
            // two.
            if (markers.size() > 0) {
                highlightedMarkers = new HighlightedMarkers.Builder(markers).build();
                mapView.commitTransaction(new Transaction.Builder()
                        .setAnimationDuration(500L)
                        .addMarker(highlightedMarkers)
                        .build());
            }
        } else if (mapView != null && placemarkType != null) {
            final ArrayList<Marker> markers = new ArrayList<>();
            for (final Marker marker : mapView.getAllMarkers()) {
                Placemark contentPlacemark = mapView.getAssociatedPlacemark(marker);
                if (contentPlacemark != null) {
                    // With grouped restrooms, markers match on a getType() prefix of "restroom";
                    // otherwise on a getTypeName() prefix equal to placemarkType.
                    if (groupedRestroom) {
                        if (contentPlacemark.getType().startsWith("restroom")) {
                            markers.add(marker);
                        }
                    } else if (contentPlacemark.getTypeName().startsWith(placemarkType)) {
                        markers.add(marker);
                    }
                }
            }
            // Example: three matches form an animated highlight group, one match is selected and
            // scrolled to, and zero matches change nothing.
            if (markers.size() > 1) {
                highlightedMarkers = new HighlightedMarkers.Builder(markers).build();
                mapView.commitTransaction(new Transaction.Builder()
                        .setAnimationDuration(500L)
                        .addMarker(highlightedMarkers)
                        .build());
            } else if (markers.size() == 1) {
                scrollToMarker(markers.get(0));
            }
        }
        // Set before release, so a search callback waiting on the permit sees the load as done and
        // reruns this method itself.
        placemarksLoaded = true;
        placemarkLock.release();
        // Placemarks whose lower-cased type starts with "restroom" are counted under their type
        // category, others under their type name. Each entry keeps the first placemark seen plus a
        // count; three restroom placemarks reporting the same category give one entry with count
        // 3.
        if (placemarkType == null) {
            HashMap<String, MeridianApplication.PlacemarkEntry> uniquePlacemarks = new HashMap<>();
            for (Placemark placemark : mapView.getPlacemarks()) {
                if (placemark.getType().toLowerCase().startsWith("restroom")) {
                    MeridianApplication.PlacemarkEntry entry = uniquePlacemarks.get(placemark.getTypeCategory());
                    if (entry != null) {
                        entry.count++;
                        uniquePlacemarks.put(placemark.getTypeCategory(), entry);
                    } else {
                        uniquePlacemarks.put(placemark.getTypeCategory(), new MeridianApplication.PlacemarkEntry(placemark, 1));
                    }
                } else {
                    MeridianApplication.PlacemarkEntry entry = uniquePlacemarks.get(placemark.getTypeName());
                    if (entry != null) {
                        entry.count++;
                        uniquePlacemarks.put(placemark.getTypeName(), entry);
                    } else {
                        uniquePlacemarks.put(placemark.getTypeName(), new MeridianApplication.PlacemarkEntry(placemark, 1));
                    }
                }
            }
            MeridianApplication.cacheAppUserMap(mapView.getMapKey().getId(), uniquePlacemarks);
        }
    }

    /**
     * Reads the mode arguments into fields. A placemark key overrides the app and map keys by
     * walking its parents, placemark to map to app. Saved state restores the route, its step, the
     * reroute flag and the options. The pending source and destination are read only when no route
     * was restored, so recreating a fragment that already shows a route does not start another
     * request.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        appKey = (EditorKey) getArguments().getSerializable("meridian.AppKey");
        mapKey = (EditorKey) getArguments().getSerializable("meridian.MapKey");
        placemarkKey = (EditorKey) getArguments().getSerializable("meridian.PlacemarkKey");
        if (placemarkKey != null) {
            appKey = placemarkKey.getParent().getParent();
            mapKey = placemarkKey.getParent();
        }
        tagMac = (String) getArguments().getSerializable("meridian.TagMacKey");
        // Marks that the first matching tag update may move the map to the tag's own map.
        if (!Strings.isNullOrEmpty(tagMac)) {
            showingSingleTag = true;
        }

        friendKey = (String) getArguments().getSerializable("meridian.FriendKey");
        amenityKey = (String) getArguments().getSerializable("meridian.AmenityKey");
        amenityName = (String) getArguments().getSerializable("meridian.AmenityNameKey");
        // getBoolean returns false when the key is absent, so only the amenity and placemark-type
        // factories can turn grouping on.
        groupedRestroom = getArguments().getBoolean("meridian.GroupedRestroomKey");
        placemarkType = (String) getArguments().getSerializable("meridian.PlacemarkTypeKey");

        mapOptions = (MapOptions) getArguments().getSerializable("meridian.mapOptions");

        if (icicle != null) {
            route = (Route) icicle.getSerializable("meridian.RouteKey");
            routeStepIndex = icicle.getInt("meridian.RouteStepKey", 0);
            reroute = icicle.getBoolean("meridian.RouteReroute", false);
            MapOptions bundleOptions = (MapOptions) icicle.getSerializable("meridian.mapOptions");
            if (bundleOptions != null) {
                mapOptions = bundleOptions;
            }
        }

        if (route == null) {
            if (getArguments().getSerializable("meridian.FromKey") != null) {
                pendingSource = (DirectionsSource) getArguments().getSerializable("meridian.FromKey");
            }
            if (getArguments().getSerializable("meridian.PendingDestinationKey") != null) {
                pendingDestination = (DirectionsDestination) getArguments().getSerializable("meridian.PendingDestinationKey");
            }
        }

        // The fragment listens for orientation verdicts, which drive the banners in
        // onOrientationWrong and onOrientationRight.
        orientationDetector = new DefaultOrientationDetector();
        orientationDetector.setListener(this);
    }

    /**
     * Inflates the map layout, wires the fragment in as listener and picks the map. The map key
     * comes from the last history entry when the view is rebuilt, else from the arguments, else
     * from the app's default map. That entry is removed because loading it appends it again in
     * onMapLoadFinish; with history [A, B], map B is loaded and the list becomes [A].
     */
    @Override
    public View onCreateView(final LayoutInflater inflator,
                             final ViewGroup container,
                             final Bundle icicle) {
        View view = null;
        try {
            view = inflator.inflate(R.layout.fragment_map,
                    container,
                    false);
        } catch (InflateException e) {
            // Without OpenGL support (found at the root cause) the fragment removes itself
            Throwable rootCause = e;
            Throwable cause = e.getCause();
            // Walks the cause chain to its end; with InflateException, then X, then
            // OpenGLNotSupportedException, the loop stops with the last as rootCause. Any other
            // root cause is rethrown.
            while (cause != null) {
                rootCause = cause;
                cause = cause.getCause();
            }
            if (!(rootCause instanceof MapView.OpenGLNotSupportedException)) {
                throw e;
            }
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }

        // Reached only after the OpenGL case removed the fragment; returning null leaves it with
        // no view and mapView stays null.
        if (view == null) {
            return null;
        }
        mapView = (MapView) view.findViewById(R.id.fm_mapview);
        mapView.setMapEventListener(this);
        mapView.setMapClickEventListener(this);
        mapView.setDirectionsEventListener(this);
        mapView.setMarkerEventListener(this);
        // Without an app key from the arguments, the app key is built from the application's
        // location id.
        if (appKey == null) appKey = EditorKey.forApp(MeridianApplication.getLocationId());
        mapView.setAppKey(appKey);

        if (mapKeyHistory.size() > 0) {
            mapKey = mapKeyHistory.getLast();
            mapKeyHistory.removeLast();
        }
        if (mapKey == null) {
            MapInfo currentMap = MeridianApplication.getCurrentApp().getDefaultMap();
            if (currentMap != null) {
                mapKey = currentMap.getKey();
            }
        }
        if (mapOptions == null)
            mapOptions = defaultMapOptions();
        mapView.setOptions(mapOptions, MeridianApplication.resolveCurrentApp(false).getMapSettings());
        mapView.setMapKey(mapKey);
        // A route restored from the saved state is shown again.
        if (route != null) {
            mapView.setRoute(route, routeStepIndex);
        }
        return view;
    }

    /**
     * The map view is destroyed and nulled, so any callback arriving later sees null and does
     * nothing; the tag stream is disposed rather than only stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (tagStream != null)
            tagStream.dispose();

        MeridianApplication.runApplicationHooks(getActivity());
    }

    /**
     * Returns early with no map view. Stored directions resume here: with both source and
     * destination the request is made at once, with only a destination the current location is
     * looked up first, and a directions attempt still pending with nothing to route to is closed.
     * It then starts friend polling and the amenity search and resumes the tag stream.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mapView == null) {
            return;
        }
        logEvent(getString(R.string.maps));
        mapView.onResume();

        if (pendingDestination != null) {
            if (pendingSource != null) {
                onSourceResult(pendingDestination, pendingSource);
            } else {
                startDirections(pendingDestination);
            }
        } else if (directionsPending) {
            onDirectionsClosed();
        }

        // Polling runs only with location sharing enabled, a sharing user present and the upload
        // service running.
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && MeridianApplication.getLocationSharingUser() != null) {
            if (LocationSharing.shared().isUploadingServiceRunning()) {
                friendsTimer = new Timer();
                friendsTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The callback may arrive off the main thread, so the list is posted as an
                        // event whose subscriber runs on the main thread.
                        LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>() {
                            @Override
                            public void onSuccess(List<Friend> response) {
                                RenderFriendsEvent event = new RenderFriendsEvent(response);
                                event.post();
                            }

                            @Override
                            public void onError(LocationSharingException exception) {
                                LOGGER.error("Error retrieving friends", exception);

                                // Only a credential error ends polling here: the task is
                                // cancelled, a snackbar is shown, location posting stops, the
                                // sharing and preference users are cleared and, when login is
                                // enabled, so is the user session. Other errors are only logged
                                // and polling continues.
                                if (exception.getErrorMessage() != null && exception.getErrorMessage().contains("Invalid username/password")) {
                                    if (friendsTask != null)
                                        friendsTask.cancel();

                                    Snackbar snackbar = Snackbar.make(getView(), "Error retrieving friends", Snackbar.LENGTH_LONG);
                                    snackbar.setAction("", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                        }
                                    });
                                    snackbar.show();

                                    if (getActivity() != null)
                                        LocationSharing.shared().stopPostingLocationUpdates(getActivity());

                                    LocationSharing.shared().setCurrentUser(null);
                                    WhitelabelPrefsManager.getSharedInstance().setFriendsUser(null);
                                    WhitelabelPrefsManager.getSharedInstance().clearUserSession();
                                    if (MeridianApplication.getCurrentApp().isLoginEnabled()) {
                                        MeridianApplication.setUserSession((UserSession) null);
                                    }
                                }

                            }
                        });
                    }
                };
                // Starting at new Date() with a 5000 ms period runs the first poll at once and
                // then every 5 seconds until onPause cancels it.
                friendsTimer.schedule(friendsTask, new Date(), 5000L);
            }
        }
        // The search origin is the last location if it has a map and is under 60 seconds old;
        // otherwise a location at the centre of the current map, so a 2000 by 1000 map searches
        // from (1000, 500).
        if (amenityKey != null && mapView.getMapInfo() != null) {
            MeridianLocation location;
            if (lastLocation != null && lastLocation.getMapKey() != null && lastLocation.getAgeMillis() < 60000L) {
                location = lastLocation;
            } else {
                location = new MeridianLocation();
                location.setMap(mapView.getMapKey());
                location.setPoint(new PointF((float) (mapView.getMapInfo().getWidth() / 2.0), (float) (mapView.getMapInfo().getHeight() / 2.0)));
            }


            // Cleared so results from a previous search cannot be highlighted for this one.
            placemarks.clear();
            // Matches published placemarks of the amenity type and excludes exclusion areas;
            // grouped restrooms replace it with an OR over seven restroom types. At most 10
            // results are requested.
            String query = "type=" + amenityKey + " AND (kind:placemark AND is_map_published=true AND NOT type:exclusion_area)";
            if (groupedRestroom) {
                query = "(type=restroom_women OR type=restroom_men OR type=restroom OR type=restroom_men_ada OR type=restroom_women_ada OR type=restroom_family OR type=restroom_ada) AND (kind:placemark AND is_map_published=true AND NOT type:exclusion_area)";
            }

            if (MeridianApplication.getCurrentEditorKey() != null) {
                localSearch = new LocalSearch.Builder()
                        .setApp(MeridianApplication.getCurrentEditorKey())
                        .setQuery(query)
                        .setLimit(10)
                        .setLocation(location)
                        .setListener(new LocalSearch.LocalSearchListener() {
                            // Collects results that lie on other maps, with their distances, for
                            // the bottom sheet.
                            ArrayList<Link> links = new ArrayList<>();

                            @Override
                            public void onSearchComplete(final LocalSearchResponse res) {
                                List<Placemark> resultPlacemarks = new ArrayList<>();
                                for (LocalSearchResult result : res.getResults()) {
                                    if (result.getPlacemark() != null) {
                                        // A result counts as on this map when its parent map id
                                        // equals mapKey's id; mapKey was last set in onCreate or
                                        // onMapRenderFinish.
                                        if (result.getPlacemark().getKey().getParent().getId().equals(mapKey.getId())) {
                                            resultPlacemarks.add(result.getPlacemark());
                                        } else {
                                            links.add(Link.fromPlacemark(result.getPlacemark(), result.getDistance()));
                                        }
                                    }
                                }
                                // One result on this map becomes placemarkKey, the scroll branch;
                                // several become placemarks, the highlight branch. If placemarks
                                // have already loaded, the permit is released first and the load
                                // handler is called again, since it takes the same single permit;
                                // otherwise that handler will use these values when the load
                                // finishes.
                                if (resultPlacemarks.size() > 0) {
                                    try {
                                        placemarkLock.acquire();
                                    } catch (InterruptedException e) {
                                        LOGGER.debug("Semaphore Interrupted", e);
                                    }
                                    if (resultPlacemarks.size() == 1) {
                                        placemarkKey = resultPlacemarks.get(0).getKey();
                                    } else {
                                        placemarks = resultPlacemarks;
                                    }
                                    if (placemarksLoaded) {
                                        placemarkLock.release();
                                        onPlacemarksLoadFinish();
                                    } else {
                                        placemarkLock.release();
                                    }
                                } else {
                                    // Nothing on this map, so the sheet lists the other maps'
                                    // results under amenityName; the area reads "Terminal 1 -
                                    // Level 2" with a group name, or just the map name without
                                    // one.
                                    final MapInfo mapInfo = mapView.getMapInfo();
                                    final String areaName;
                                    final String mapName = mapInfo.getName();
                                    if (!Strings.isNullOrEmpty(mapInfo.getGroupName())) {
                                        areaName = mapInfo.getGroupName() + " - " + mapInfo.getName();
                                    } else {
                                        areaName = mapName;
                                    }
                                    BottomSheetEvent.forLinks(amenityName, links, false, areaName).post();
                                }
                            }

                            @Override
                            public void onSearchError(Throwable thrown) {
                                LOGGER.debug("local search error: " + thrown);
                            }
                        }).build();

                localSearch.start();
            }
        }

        // Resumes the stream that onPause stopped; it is not rebuilt here.
        if (tagStream != null)
            tagStream.startUpdatingTags();
    }

    /**
     * Each location and orientation update rechecks the current route step with the latest of both
     * values.
     */
    @Override
    public void onLocationUpdated(MeridianLocation location) {
        lastLocation = location;
        updateOrientation();
    }

    @Override
    public void onOrientationUpdated(MeridianOrientation orientation) {
        lastOrientation = orientation;
        updateOrientation();
    }

    /**
     * The reorient banner appears only while directions are pending and the fragment is visible.
     */
    @Override
    public void onOrientationWrong() {
        if (mapView != null && isVisible()) {
            if (directionsPending) {
                mapView.showBannerMessage(getString(R.string.mr_reorient_yourself));
            }
        }
    }

    @Override
    public void onOrientationRight() {
        if (mapView != null && isVisible()) {
            mapView.hideBannerMessage(getString(R.string.mr_reorient_finished));
        }
    }

    @Override
    public void onPause() {
        // The highlight group is removed at once, with no animation, before the map pauses, and
        // cleared so that the next amenity search or placemark load highlights again.
        if (highlightedMarkers != null) {
            mapView.commitTransaction(new Transaction.Builder()
                    .setAnimationDuration(0L)
                    .addMarker(highlightedMarkers)
                    .setType(Transaction.Type.REMOVE)
                    .build());
            highlightedMarkers = null;
        }
        // The map view is paused only after the highlight removal above has been committed to it.
        if (mapView != null)
            mapView.onPause();
        super.onPause();

        // Both the timer and its task are cancelled and nulled, so onResume builds fresh ones.
        if (friendsTimer != null) {
            friendsTimer.cancel();
            friendsTimer = null;
        }
        if (friendsTask != null) {
            friendsTask.cancel();
            friendsTask = null;
        }
        // Only stopped, not disposed, so onResume can restart the same stream.
        if (tagStream != null)
            tagStream.stopUpdatingTags();
        if (localSearch != null) {
            localSearch.cancel();
            localSearch = null;
        }
        if (placemarksRequest != null) {
            placemarksRequest.cancel();
            placemarksRequest = null;
        }
        // The single-tag error dialog cannot appear while paused.
        cancelErrorTimer();
        ToolbarDropdownEvent.cleared().post();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A running location lookup is cancelled so its listener does not open directions or the
        // search screen after the fragment stops.
        if (locationRequest != null && locationRequest.isRunning()) {
            locationRequest.cancel();
        }
    }

    // MarkerEvents
    @Override
    public boolean onMarkerSelect(final Marker marker) {
        cancelErrorTimer();
        selectedFriendMarker = null;
        selectedTagMarker = null;
        if (mapView != null) {
            if (mapView.getRoute() != null) {
                return false;
            }
            Marker selectedMarker = marker;
            if (highlightedMarkers != null) {
                Marker m = highlightedMarkers.markerForHighlightedMarker(marker);
                if (m != null) {
                    selectedMarker = m;
                }
            }

            Placemark p = mapView.getAssociatedPlacemark(selectedMarker);
            if (p != null) { // Content
                // Each handled marker has its callout turned off, and the sheet posted below
                // carries its details instead.
                selectedMarker.setShowsCallout(false);
                EditorKey mapKey = p.getRelatedMapKey();
                if (mapView != null && mapKey != null) {

                    // A placemark linked to another map switches the map and does not record a
                    // selection.
                    mapView.setMapKey(mapKey);
                    return true;
                }
                BottomSheetEvent.showPlacemark(p.getName(), p).post();
                selectedPlacemark = p;
            } else if (selectedMarker instanceof TagBeaconMarker && tagMarkers.containsValue(selectedMarker)) {
                selectedMarker.setShowsCallout(false);
                TagBeaconMarker tagMarker = (TagBeaconMarker) selectedMarker;
                TagBeacon tag = tagMarker.getTagBeacon();
                BottomSheetEvent.forTag(tag.getName(), tag.getMac()).post();
                selectedTagMarker = tagMarker;
            } else if (selectedMarker instanceof FriendMarker && friendMarkers.containsValue(selectedMarker)) {
                selectedMarker.setShowsCallout(false);
                selectedFriendMarker = (FriendMarker) selectedMarker;
                if (selectedFriendMarker.friend != null) {
                    BottomSheetEvent.forFriend(selectedFriendMarker.friend).post();
                }
            } else if (mapView.isCurrentLocationMarker(selectedMarker)) {
                selectedMarker.setShowsCallout(false);
                BottomSheetEvent.forLocation(selectedMarker.getCalloutTitle(), selectedMarker.getCalloutDetails()).post();
            } else if (selectedMarker instanceof ClusteredMarker) {
                ClusteredMarker cluster = (ClusteredMarker) selectedMarker;
                ArrayList<Link> links = new ArrayList<>();
                // Links are built only while a highlight group exists, otherwise the sheet gets an
                // empty list; the title is the amenity name in amenity mode, else the placemark
                // type.
                if (mapView != null && highlightedMarkers != null) {
                    for (Marker m : cluster.getMarkers()) {
                        Placemark pp = mapView.getAssociatedPlacemark(m);
                        if (pp != null) {
                            links.add(Link.fromPlacemark(pp, 0.0));
                        }
                    }
                }
                BottomSheetEvent.forLinks(amenityKey != null ? amenityName : placemarkType, links, true, null).post();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Leaves amenity mode and hides the sheet, returning false so the map view's own click
     * handling goes ahead.
     */
    @Override
    public boolean onMapClick() {
        amenityKey = null;
        BottomSheetEvent.hideSheet().post();
        return false;
    }

    @Override
    public boolean onLocationButtonClick() {
        return false;
    }

    /**
     * A placemark callout posts a placemark link by name and id; a tag callout posts an
     * asset-beacon link by title and MAC.
     */
    @Override
    public boolean onCalloutClick(final Marker marker) {
        if (mapView == null || marker == null) return false;

        final Placemark p = mapView.getAssociatedPlacemark(marker);
        if (p != null) {
            LinkOpenEvent.newInstance(Link.newPlacemark(p.getName(), p.getKey().getId())).post();
            return true;
        } else {
            if (marker instanceof TagMarker) {
                TagBeacon tag = ((TagMarker) marker).getTagBeacon();
                LinkOpenEvent.newInstance(Link.newAssetBeacon(tag.getTitle(), tag.getMac())).post();
                return true;
            }
        }
        return false;
    }

    /**
     * Resets every selection and filter. highlightedMarkers is only forgotten here, not removed
     * from the map, so the next placemark load may highlight again.
     */
    @Override
    public boolean onMarkerDeselect(final Marker marker) {
        BottomSheetEvent.hideSheet().post();
        selectedPlacemark = null;
        selectedTagMarker = null;
        selectedFriendMarker = null;
        amenityKey = null;
        placemarkKey = null;
        placemarkType = null;
        highlightedMarkers = null;
        return false;
    }

    /**
     * The delegate may consume the change first; with the default delegate at the end of this
     * class, which returns false, the index is always stored for updateOrientation.
     */
    @Override
    public boolean onRouteStepIndexChange(final int position) {
        if (directionsListener != null && directionsListener.onRouteStepIndexChange(position))
            return true;

        routeStepIndex = position;
        return false;
    }

    /**
     * Builds the destination from the marker: a placemark by key when isInvalid, otherwise as a
     * point on its parent map; a friend or tag only when it has a location. Returns false in every
     * case once the delegate declines.
     */
    @Override
    public boolean onDirectionsClick(final Marker marker) {
        if (directionsListener != null && directionsListener.onDirectionsClick(marker))
            return true;

        if (mapView != null) {
            Placemark p = mapView.getAssociatedPlacemark(marker);
            if (p != null) {
                if (p.isInvalid()) {
                    startDirections(DirectionsDestination.forPlacemarkKey(p.getKey()));
                } else {
                    startDirections(DirectionsDestination.forMapPoint(p.getKey().getParent(), new PointF(p.getX(), p.getY())));
                }
            } else if (marker instanceof FriendMarker) {
                selectedFriend = ((FriendMarker) marker).getFriend();
                if (selectedFriend != null && selectedFriend.getLocation() != null) {
                    startDirections(DirectionsDestination.forFriend(selectedFriend));
                }
            } else if (marker instanceof TagMarker) {
                tagPoint = new DirectionsDestination.TagPoint();
                tagPoint.setTag(((TagMarker) marker).getTagBeacon());
                TagBeacon tag = ((TagMarker) marker).getTagBeacon();
                if (tag != null && tag.getLocation() != null) {
                    startDirections(tagPoint);
                }
            }
        }
        return false;
    }

    /**
     * Clears pending directions, destinations and the drawn route, then resets orientation and
     * hides the banner. With the default delegate, which returns false, the result is true.
     */
    @Override
    public boolean onDirectionsClosed() {
        directionsPending = false;
        selectedFriend = null;
        tagPoint = null;
        route = null;
        if (mapView != null) {
            mapView.setRoute(null, 0);
        }

        if (orientationDetector != null) {
            orientationDetector.reset();
            if (mapView != null) {
                mapView.hideBannerMessage(null);
            }
        }
        return directionsListener != null && !directionsListener.onDirectionsClosed();
    }

    @Override
    public boolean onDirectionsStart() {
        return directionsListener != null && directionsListener.onDirectionsStart();
    }

    /**
     * Clears the pending flag and moving destinations, so later friend and tag updates stop
     * refreshing them.
     */
    @Override
    public boolean onDirectionsError(final Throwable throwable) {
        directionsPending = false;
        selectedFriend = null;
        tagPoint = null;
        return directionsListener != null && directionsListener.onDirectionsError(throwable);
    }

    /**
     * Needs an earlier Directions to reuse its destination; friend and tag destinations first
     * refresh their start location, and the reroute flag rides on the next request built by
     * requestDirections.
     */
    @Override
    public void onDirectionsReroute() {
        if (directions == null) {
            return;
        }
        reroute = true;
        if (directions.getDestination() instanceof DirectionsDestination.FriendPoint) {
            ((DirectionsDestination.FriendPoint) directions.getDestination()).updateInitialLocation();
        } else if (directions.getDestination() instanceof DirectionsDestination.TagPoint) {
            ((DirectionsDestination.TagPoint) directions.getDestination()).updateInitialLocation();
        }
        startDirections(directions.getDestination());
    }

    /**
     * Rebuilds the current Directions with the transport type matching accessibility mode and
     * recalculates it.
     */
    @Override
    public void onUseAccessiblePathsChange() {
        if (directionsListener != null)
            directionsListener.onUseAccessiblePathsChange();
        if (directions != null) {
            this.directions = new Directions.Builder(directions)
                    .setTransportType(isAccessibleMode() ? TransportType.ACCESSIBLE : TransportType.WALKING)
                    .build();
            directions.calculate();
        }
    }

    /**
     * Behaves as a full deselect, resetting selection and filters.
     */
    @Override
    public boolean onOverviewButtonClick() {
        onMarkerDeselect(null);
        return false;
    }

    /**
     * Only the focused placemark gets a custom marker: it is unhidden if needed and drawn flat
     * with weight 100, far above the 1.1 and 3.1 given to friend and tag markers here. Any other
     * placemark returns null.
     */
    @Override
    public Marker markerForPlacemark(final Placemark placemark) {
        if (placemarkKey != null && placemarkKey.equals(placemark.getKey()) && getContext() != null) {
            if (placemark.isHideOnMap()) {
                placemark.setHideOnMap(false);
            }
            final Marker marker = new FlatPlacemarkMarker.Builder(getContext())
                    .setPlacemark(placemark)
                    .build();
            marker.setWeight(100f);
            return marker;
        }
        return null;
    }

    /**
     * For friend and tag markers, returns a size-60 copy at the same position and records it as
     * the selection, so later updates move the copy. Size 60 makes the copy unselectable through
     * canBeSelected; other markers return null.
     */
    @Override
    public Marker markerForSelectedMarker(final Marker marker) {

        if (getContext() != null) {
            if (marker instanceof FriendMarker) {
                final FriendMarker copy = new FriendMarker(getActivity(), ((FriendMarker) marker).friend, 60);
                copy.setPosition(marker.getPosition()[0], marker.getPosition()[1]);
                selectedFriendMarker = copy;
                return copy;
            } else if (marker instanceof TagBeaconMarker) {
                final TagBeaconMarker copy = new TagBeaconMarker(getActivity(), ((TagBeaconMarker) marker).getTagBeacon(), 60);
                copy.setPosition(marker.getPosition()[0], marker.getPosition()[1]);
                selectedTagMarker = copy;
                return copy;
            }
        }

        return null;
    }

    // tag stream handlers
    @Override
    public void onTagsUpdated(List<TagBeacon> tags) {
        LOGGER.debug("we got %s tags", tags.size());
        if (!Strings.isNullOrEmpty(tagMac) || (Meridian.getShared().showTags() && placemarkKey == null)) {
            LOGGER.debug("Showing them");
            // An array so the Runnable below can read the marker found inside the loop.
            final TagBeaconMarker[] foundTag = new TagBeaconMarker[] { null };
            boolean tagAdded = false;
            final Transaction.Builder txBuilder = new Transaction.Builder().setType(Transaction.Type.UPDATE);
            for (final TagBeacon tag : tags) {
                if (!Strings.isNullOrEmpty(tagMac)) {
                    if (tag.getMac() == null || !tag.getMac().equals(tagMac)) {
                        continue;
                    }
                    cancelErrorTimer();
                    // show map for tag beacon initially
                    if (tag.getLocation() != null && tag.getLocation().getMapKey() != null
                            && !tag.getLocation().getMapKey().equals(mapKey) && showingSingleTag) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mapView != null) {
                                    mapView.setMapKey(EditorKey.forMap(tag.getMapId(), appKey));
                                }
                            }
                        });
                        // The break leaves this batch uncommitted; the map switch restarts the
                        // stream in onMapLoadStart, whose next update places the tag.
                        showingSingleTag = false;
                        break;
                    }
                    showingSingleTag = false;
                }

                if (tag.getMapId() != null) {
                    if (mapView != null && mapView.getMapKey() != null) {
                        if (!tag.getMapId().equals(mapView.getMapKey().getId())) {
                            continue;
                        }
                    }
                }

                if (Strings.isNullOrEmpty(tagMac) && tag.isControlTag()) {
                    continue;
                }
                TagBeaconMarker marker = tagMarkers.get(tag);
                if (marker == null) {
                    if (getContext() == null) {
                        // With no context nothing from this batch is committed.
                        return;
                    }
                    // this is a tag we don't have a marker for yet
                    marker = new MapFragment.TagBeaconMarker(getActivity(), tag);
                    tagMarkers.put(tag, marker);
                    tagAdded = true;

                } else {
                    PointF point = null;
                    if (tag.getLocation() != null) {
                        point = tag.getLocation().getPoint();
                    }
                    if (point != null) {
                        marker.setPosition(point.x, point.y);
                        // tagAdded reflects the last tag that was created or moved; in single-tag
                        // mode only the matching tag gets this far.
                        tagAdded = false;
                    }
                }

                if (!Strings.isNullOrEmpty(tagMac)) {
                    foundTag[0] = marker;
                }
                txBuilder.addMarker(marker);
                // The selected copy from markerForSelectedMarker is moved too, since it is a
                // separate marker from the cached one.
                if (hasSelectedTag() && selectedTagMarker.getTagBeacon().getMac().equals(tag.getMac())) {
                    PointF point = null;
                    if (tag.getLocation() != null) {
                        point = tag.getLocation().getPoint();
                    }
                    if (point != null) {
                        selectedTagMarker.setPosition(point.x, point.y);
                        txBuilder.addMarker(selectedTagMarker);
                    }
                }
                // While directions to this tag are pending, its new location is pushed into the
                // destination.
                if (directionsPending && tagPoint != null && tag.getMac() != null)
                    if (tagPoint != null && tagPoint.getTag() != null && tag.getMac().equals(tagPoint.getTag().getMac())) {
                        tagPoint.updateLocation(tag.getLocation());
                    }
            }
            // commit transaction to add or move the marker
            if (mapView != null && txBuilder.getSize() > 0) {
                mapView.commitTransaction(txBuilder.build());
                // scroll to tag if we added it right away
                if (tagAdded && foundTag[0] != null && !directionsPending) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mapView != null) {
                                mapView.onMarkerClick(foundTag[0]);
                                // A screen-sized rectangle is centred on the origin, so a 1080 by
                                // 1920 view gives (-540, -960, 540, 960); it is mapped through the
                                // inverse of the screen-to-map transform and moved to the tag's
                                // position, 100 units to the left.
                                RectF screenRect = new RectF(0, 0, mapView.getWidth(), mapView.getHeight());
                                screenRect.offset(-screenRect.width() / 2, -screenRect.height() / 2);
                                Matrix inverse = new Matrix();
                                mapView.getCurrentScreenToMapTransform().invert(inverse);
                                inverse.mapRect(screenRect);
                                screenRect.offset(foundTag[0].getPosition()[0] - 100f, foundTag[0].getPosition()[1]);
                                mapView.scrollToRect(screenRect, true);
                            }
                        }
                    });
                    selectedTagMarker = foundTag[0];
                }
            }
        }
    }

    /**
     * Removes markers of vanished tags in one REMOVE transaction; if the selected tag vanishes, a
     * simulated map click deselects it first.
     */
    @Override
    public void onTagsRemoved(List<TagBeacon> tags) {
        if (!Strings.isNullOrEmpty(tagMac) || (Meridian.getShared().showTags() && placemarkKey == null)) {
            final Transaction.Builder txBuilder = new Transaction.Builder().setType(Transaction.Type.REMOVE);
            for (TagBeacon tag : tags) {
                if (!Strings.isNullOrEmpty(tagMac)) {
                    if (!tag.getMac().equals(tagMac)) {
                        continue;
                    }
                }
                TagBeaconMarker marker = tagMarkers.get(tag);
                if (marker == null) {
                    continue;
                }

                txBuilder.addMarker(marker);
                if (mapView != null && hasSelectedTag() && selectedTagMarker.getTagBeacon().getMac().equals(tag.getMac()))
                    mapView.onMapClick();
            }
            if (mapView != null && txBuilder.getSize() > 0) mapView.commitTransaction(txBuilder.build());
        }
    }

    /**
     * Tag marker whose size in dp is 40 by default and 60 for selected copies; copies get weight
     * 3.1 and cannot be selected. Its bitmap is built lazily and asynchronously, and until it is
     * ready the base marker's bitmap is returned.
     */
    private static class TagBeaconMarker extends TagMarker {

        private Bitmap bitmap;
        private int size;
        /**
         * Held weakly so a marker does not keep the activity reachable.
         */
        private WeakReference<Activity> activityRef;

        TagBeaconMarker(final Activity activity, final TagBeacon tag, final int size) {
            super(activity, tag);
            this.size = size;
            if (size >= 60) {
                setWeight(3.1f);
            }
            this.activityRef = new WeakReference<>(activity);
        }

        TagBeaconMarker(final Activity activity, final TagBeacon tag) {
            super(activity, tag);
            this.size = 40;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean canBeSelected() {
            return size < 60;
        }

        /**
         * Returns the cached bitmap once built. A valid image URL is loaded through Glide on the
         * UI thread and cropped to a circle; otherwise small markers use the base bitmap and large
         * ones draw the tag vector drawable. Either path stores the bitmap and calls
         * invalidate(true) to redraw.
         */
        @Override
        public Bitmap getBitmap() {
            if (bitmap != null) {
                return bitmap;
            }

            final String imageUrl = super.getTagBeacon().getImageURL();
            if (ValidationUtils.isValidUrl(imageUrl)) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        com.bumptech.glide.RequestBuilder<Bitmap> request = com.bumptech.glide.Glide.with(activityRef.get().getApplicationContext())
                                .asBitmap()
                                .load(UrlUtils.upgradeToHttps(imageUrl));

                        request.dontAnimate();
                        request.transform(new CropCircleTransformation(com.bumptech.glide.Glide.get(activityRef.get().getApplicationContext()).getBitmapPool(), Dev.get().dpToPix(2.0F)));
                        // Loads at four times the marker size, then scales down; size 40 loads at
                        // dpToPix(160) and is scaled to dpToPix(40).
                        request.into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(Math.round(Dev.get().dpToPix(size * 4)), Math.round(Dev.get().dpToPix(size * 4))) {
                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
                                bitmap = Bitmap.createScaledBitmap(resource, Math.round(Dev.get().dpToPix(size)), Math.round(Dev.get().dpToPix(size)), false);
                                invalidate(true);
                            }
                        });
                    }
                });
            } else {
                if (size < 60) {
                    return super.getBitmap();
                }
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VectorDrawable vid = (VectorDrawable) activityRef.get().getApplicationContext().getDrawable(R.drawable.ic_tag_vector);
                        Bitmap bmp = Bitmap.createBitmap(Math.round(Dev.get().dpToPix(size)), Math.round(Dev.get().dpToPix(size)), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        vid.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        vid.draw(canvas);
                        bitmap = bmp;
                        invalidate(true);
                    }
                });
            }
            return super.getBitmap();
        }
    }

    // Friends
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRenderFriendsEvent(final RenderFriendsEvent event) {
        final List<Friend> incomingFriends = event.getFriends();
        if (mapView == null || mapView.getMapKey() == null || incomingFriends == null) {
            if (friendMarkers != null) {
                friendMarkers.clear();
            }
            return;
        }

        List<Friend> friendsToBeRemoved = LinkListFactory.filter(
                friends,
                new LinkListFactory.Filter<Friend>() {
                    @Override
                    public boolean matches(final Friend friend) {
                        // A friend is removed when absent from the new list, or when it no longer
                        // reports being on this map and sharing.
                        return (!incomingFriends.contains(friend)) || (mapView != null && friend != null && !friend.isInSameMapAndSharing(mapView.getMapKey()));
                    }
                });
        List<Marker> markersToRemove = new ArrayList<>();
        for (Friend f : friendsToBeRemoved) {
            if (!(friendMarkers.get(f.getKey()) == null)) {
                markersToRemove.add(friendMarkers.get(f.getKey()));
                friendMarkers.remove(f.getKey());
            }
            if ((mapView != null && f != null) && hasSelectedFriend() && selectedFriendMarker.friend.getKey().equals(f.getKey())) {
                mapView.onMapClick();
            }
        }
        // Removals go out in one zero-duration transaction before the additions and moves.
        if (mapView != null && !markersToRemove.isEmpty()) {
            mapView.commitTransaction(new Transaction.Builder()
                    .setType(Transaction.Type.REMOVE)
                    .setAnimationDuration(0L)
                    .addMarkers(markersToRemove)
                    .build());
        }
        //Remove friends no longer visible
        incomingFriends.removeAll(friendsToBeRemoved);

        List<Friend> newFriends = LinkListFactory.filter(
                incomingFriends,
                new LinkListFactory.Filter<Friend>() {
                    @Override
                    public boolean matches(final Friend friend) {
                        // New means no marker yet for that key while on this map and sharing; a
                        // marker is created only when the location's map key equals the current
                        // map.
                        return (friendMarkers.get(friend.getKey()) == null) && (mapView != null && friend != null && friend.isInSameMapAndSharing(mapView.getMapKey()));
                    }
                });

        for (Friend friend : newFriends) {
            if (mapView != null && friend != null && friend.getLocation() != null && friend.getLocation().getMapKey() != null && friend.getLocation().getMapKey().equals(mapView.getMapKey())) {
                FriendMarker newMarker = new FriendMarker(getActivity(), friend);
                friendMarkers.put(friend.getKey(), newMarker);
            }
        }

        List<Friend> existings = LinkListFactory.filter(
                incomingFriends,
                new LinkListFactory.Filter<Friend>() {
                    @Override
                    public boolean matches(final Friend friend) {
                        // Existing friends are those in the previous poll's list, so on the first
                        // poll, with friends empty, nobody is existing.
                        return friends.contains(friend) && (mapView != null && friend != null && friend.isInSameMapAndSharing(mapView.getMapKey()));
                    }
                });
        for (Friend friend : existings) {
            if (mapView != null && hasSelectedFriend() && selectedFriendMarker.friend.getKey().equals(friend.getKey())) {

                // Coordinates are truncated by intValue, so 12.9 becomes 12.
                selectedFriendMarker.setPosition(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue());
                mapView.commitTransaction(new Transaction.Builder()
                        .setAnimationDuration(250L)
                        .addMarker(selectedFriendMarker)
                        .build());
            }
            ((FriendMarker) friendMarkers.get(friend.getKey())).friend.setLocation(friend.getLocation());
            friendMarkers.get(friend.getKey()).setPosition(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue());
        }

        // Every friend marker, new or moved, is committed together with a 250 ms animation.
        if (mapView != null && !friendMarkers.isEmpty()) {
            mapView.commitTransaction(new Transaction.Builder()
                    .setAnimationDuration(250L)
                    .addMarkers(friendMarkers.values())
                    .build());
        }

        // Auto-selection looks only at existing friends, so a friend first seen on one poll is
        // clicked on the next poll, once its marker is already on the map.
        if (friendKey != null) {
            for (Friend friend : existings) {
                if (friend.getKey().equals(friendKey)) {
                    final Marker m = friendMarkers.get(friend.getKey());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mapView != null) {
                                mapView.onMarkerClick(m);
                            }
                        }
                    });
                    friendKey = null;
                    break;
                }
            }
        }

        if (directionsPending && selectedFriend != null) {
            for (Friend f : existings) {
                if (selectedFriend != null && f.getKey().equals(selectedFriend.getKey())) {
                    selectedFriend.setLocation(f.getLocation());
                    break;
                }
            }
        }
        friends = incomingFriends;
    }

    /**
     * The route and its step are saved only while a route is drawn; options are saved from the
     * field, or from the map view when the field is null.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null && mapView.getRoute() != null) {
            outState.putSerializable("meridian.RouteKey", mapView.getRoute());
            outState.putInt("meridian.RouteStepKey", mapView.getRouteStepIndex());
            outState.putBoolean("meridian.RouteReroute", reroute);
        }
        final MapOptions options = mapOptions == null && mapView != null ? mapView.getOptions() : mapOptions;
        outState.putSerializable("meridian.mapOptions", options);
    }

    /**
     * Protected hook; by default it requests directions from the given source.
     */
    protected void onSourceResult(DirectionsDestination dest, final DirectionsSource source) {
        requestDirections(dest, source);
    }

    // Event Bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExpandPickerEvent(final ToolbarClickEvent event) {
        if (mapView != null && !directionsPending) {
            pickerExpanded = true;
            BottomSheetEvent.hideSheet().post();
            mapView.expandPicker();
        }
    }

    /**
     * A sheet hidden while something is selected, other than by the picker, deselects through a
     * simulated map click; every hidden event clears the picker flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBottomSheetStateEvent(final BottomSheetStateEvent event) {
        if (event.getState() == ThreeStageCompressingBottomSheetBehavior.STATE_HIDDEN) {
            if (mapView != null && !pickerExpanded) {
                if (selectedPlacemark != null || selectedTagMarker != null || selectedFriendMarker != null) mapView.onMapClick();
            }
            pickerExpanded = false;
        }
    }

    /**
     * Friend marker placed at the friend's truncated location, so the friend must have one. Size
     * 40 gives weight 1.1 and selectable; size 60 gives weight 3.1 and unselectable. It never
     * collides, and its bitmap is the friend's photo or initials, cropped to a circle.
     */
    private static class FriendMarker extends Marker {

        private Bitmap bitmap;
        private final int size;
        private final Friend friend;
        private WeakReference<Activity> activityRef;

        FriendMarker(final Activity a, final Friend friend) {
            this(a, friend, 40);
        }

        FriendMarker(final Activity a, final Friend friend, final int size) {
            super(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue());
            this.friend = friend;
            this.size = size;

            this.activityRef = new WeakReference<>(a);
            if (size >= 60) {
                setWeight(3.1f);
            } else {
                setWeight(1.1f);
            }
            setName(friend.getFullName());
        }

        Friend getFriend() {
            return friend;
        }

        @Override
        public boolean canBeSelected() {
            return size < 60;
        }

        @Override
        public boolean getCollision() {
            return false;
        }

        /**
         * Returns the cached bitmap once loaded; before that it starts a load on the UI thread and
         * returns null.
         */
        @Override
        public Bitmap getBitmap() {
            if (bitmap != null) {
                return bitmap;
            }

            if (ValidationUtils.isValidUrl(friend.getPhotoUrl())) {
                // Request the avatar from cloud
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        com.bumptech.glide.RequestBuilder<Bitmap> request = com.bumptech.glide.Glide.with(activityRef.get().getApplicationContext())
                                .asBitmap()
                                .load(UrlUtils.upgradeToHttps(friend.getPhotoUrl()));

                        request.dontAnimate();
                        request.transform(new CropCircleTransformation(com.bumptech.glide.Glide.get(activityRef.get().getApplicationContext()).getBitmapPool(), Dev.get().dpToPix(2.0F)));
                        request.into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(Math.round(Dev.get().dpToPix(size * 4)), Math.round(Dev.get().dpToPix(size * 4))) {
                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
                                bitmap = Bitmap.createScaledBitmap(resource, Math.round(Dev.get().dpToPix(size)), Math.round(Dev.get().dpToPix(size)), false);
                                invalidate(true);
                            }
                        });
                    }
                });
            } else {
                // Draw the Avatar
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The initials bitmap is encoded to PNG bytes and loaded back through
                        // Glide only to apply the circle crop; PNG is lossless, so the quality of
                        // 100 has no effect.
                        Bitmap bmp = friend.getInitialsBitmap(Dev.get().dpToPix(size), Dev.get().dpToPix(size), Dev.get().dpToPix(24.0F), MeridianApplication.getCurrentApp().getTheme().getSecondaryColorValue());
                        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                        com.bumptech.glide.RequestBuilder<Bitmap> request = com.bumptech.glide.Glide.with(activityRef.get().getApplicationContext()).asBitmap();
                        request.load(byteArrayBitmapStream.toByteArray());
                        request.transform(new CropCircleTransformation(com.bumptech.glide.Glide.get(activityRef.get().getApplicationContext()).getBitmapPool(), Dev.get().dpToPix(2.0F)));
                        request.into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(Dev.get().dpToPix(size), Dev.get().dpToPix(size)) {
                            @Override
                            public void onResourceReady(final Bitmap resource, final com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
                                bitmap = Bitmap.createScaledBitmap(resource, Math.round(Dev.get().dpToPix(size)), Math.round(Dev.get().dpToPix(size)), false);
                                invalidate(true);
                            }
                        });
                    }
                });

            }
            return null;
        }
    }

    /**
     * Carries the polled friend list from the timer thread to the main-thread subscriber.
     */
    private class RenderFriendsEvent extends BaseEvent {
        List<Friend> friends;

        RenderFriendsEvent(List<Friend> friends) {
            this.friends = friends;
        }

        public List<Friend> getFriends() {
            return friends;
        }
    }

    /**
     * Opens the search screen with the destination's exclusions and the destination itself in an
     * extra; onActivityResult gets both back under requestCode.
     */
    private void startSearch(final DirectionsDestination pendingDestination) {
        final Intent searchIntent = SearchActivity.createIntent(getActivity(), appKey, pendingDestination == null ? null : pendingDestination.getSearchExclusions());
        searchIntent.putExtra("meridian.PendingDestinationKey", pendingDestination);
        startActivityForResult(searchIntent, requestCode);
    }

    /**
     * Marks directions pending and cancels any earlier calculation, but returns early while a
     * location lookup runs. With no activity the destination is stored for onResume; otherwise
     * friend and tag destinations are recorded for live updates. With Bluetooth and location on,
     * the current location becomes the source; a null location or any error other than CANCELED
     * falls back to the search screen.
     */
    public void startDirections(final DirectionsDestination dest) {
        directionsPending = true;

        if (directions != null) {
            directions.cancel();
        }

        if (locationRequest != null && locationRequest.isRunning()) return;

        pendingSource = null;

        if (getActivity() == null) {
            pendingDestination = dest;
            return;
        } else if (dest instanceof DirectionsDestination.FriendPoint) {
            selectedFriend = ((DirectionsDestination.FriendPoint) dest).getFriend();
        } else {
            selectedFriend = null;
        }

        if (dest instanceof DirectionsDestination.TagPoint) {
            tagPoint = (DirectionsDestination.TagPoint) dest;
        } else {
            tagPoint = null;
        }
        pendingDestination = null;

        if (mapView != null) {
            mapView.onDirectionsRequestStart();
        }

        if (Dev.isBluetoothEnabled(getContext()) && Dev.isLocationEnabled(getContext())) {
            locationRequest = LocationRequest.requestCurrentLocation(getActivity(), appKey, new LocationRequest.LocationRequestListener() {
                @Override
                public void onResult(final MeridianLocation location) {
                    if (location != null) {
                        final DirectionsSource source = DirectionsSource.forMapPoint(location.getMapKey(), location.getPoint());
                        onSourceResult(dest, source);
                    } else {
                        startSearch(dest);
                    }
                }

                @Override
                public void onError(LocationRequest.ErrorType errorType) {
                    if (errorType != LocationRequest.ErrorType.CANCELED)
                        startSearch(dest);
                }
            });
        } else startSearch(dest);
    }

    /**
     * Builds a plain map instance with default options.
     */
    public static MapFragment newInstance(final EditorKey mapKey) {
        return newInstanceWithOptions(mapKey, defaultMapOptions());
    }

    /**
     * The map key must have a parent, which becomes the app key; options are stored only when
     * given.
     */
    public static MapFragment newInstanceWithOptions(final EditorKey mapKey, final MapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        if (mapKey == null || mapKey.getParent() == null) {
            throw new IllegalArgumentException("MapKey must not be null and must have parent.");
        }
        args.putSerializable("meridian.MapKey", mapKey);
        args.putSerializable("meridian.AppKey", mapKey.getParent());
        if (options != null) {
            args.putSerializable("meridian.mapOptions", options);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores only the placemark key; onCreate derives the map and app keys from its parents.
     */
    public static MapFragment newPlacemarkInstance(final EditorKey placemarkKey) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        if (placemarkKey == null) {
            throw new IllegalArgumentException("placemarkKey must not be null");
        }
        args.putSerializable("meridian.PlacemarkKey", placemarkKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The map key is optional but must have a parent when given; a destination, if any, makes
     * onResume start directions.
     */
    public static MapFragment newTagInstance(final EditorKey mapKey, final String tagMac, final DirectionsDestination dest) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        if (mapKey != null) {
            if (mapKey.getParent() == null) {
                throw new IllegalArgumentException("MapKey must must have parent.");
            }
            args.putSerializable("meridian.MapKey", mapKey);
            args.putSerializable("meridian.AppKey", mapKey.getParent());
        }

        if (tagMac == null) {
            throw new IllegalArgumentException("tag must not be null");
        }
        args.putSerializable("meridian.TagMacKey", tagMac);
        if (dest != null) {
            args.putSerializable("meridian.PendingDestinationKey", dest);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a source, onResume looks up the current location through startDirections.
     */
    public static MapFragment newDestinationInstance(final EditorKey appKey, final DirectionsDestination destination) {
        return newRouteInstance(appKey, null, destination, defaultMapOptions());
    }

    /**
     * A placemark-key destination also sets the map to that placemark's map. A null destination
     * throws before setArguments, so no fragment is returned.
     */
    public static MapFragment newRouteInstance(final EditorKey appKey, final DirectionsSource source, final DirectionsDestination destination, final MapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        if (appKey == null) {
            throw new IllegalArgumentException("appKey must not be null.");
        }
        args.putSerializable("meridian.AppKey", appKey);

        if (destination instanceof DirectionsDestination.PlacemarkKey) {
            args.putSerializable("meridian.MapKey", ((DirectionsDestination.PlacemarkKey) destination).getPlacemarkKey().getParent());
        }

        if (options != null) {
            args.putSerializable("meridian.mapOptions", options);
        }

        if (source != null) {
            args.putSerializable("meridian.FromKey", source);
        }

        if (destination == null) {
            throw new IllegalArgumentException("pendingDestination must not be null.");
        }
        args.putSerializable("meridian.PendingDestinationKey", destination);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the friend key, which onRenderFriendsEvent clicks once the friend's marker exists.
     */
    public static MapFragment newFriendInstance(final EditorKey mapKey, final String friend, final DirectionsDestination dest) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        if (mapKey != null) {
            if (mapKey.getParent() == null) {
                throw new IllegalArgumentException("MapKey must must have parent.");
            }
            args.putSerializable("meridian.MapKey", mapKey);
            args.putSerializable("meridian.AppKey", mapKey.getParent());
        }

        if (friend == null) {
            throw new IllegalArgumentException("Friend must not be null");
        }
        args.putSerializable("meridian.FriendKey", friend);
        if (dest != null) {
            args.putSerializable("meridian.PendingDestinationKey", dest);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the enum's name, which the amenity search places into its type query, along with the
     * display name and grouping flag.
     */
    public static MapFragment newAmenityInstance(final EditorKey mapKey, final Facility.Type amenity, final String name, final boolean grouped) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        if (mapKey != null) {
            if (mapKey.getParent() == null) {
                throw new IllegalArgumentException("MapKey must must have parent.");
            }
            args.putSerializable("meridian.MapKey", mapKey);
            args.putSerializable("meridian.AppKey", mapKey.getParent());
        }

        if (amenity == null) {
            throw new IllegalArgumentException("Amenity must not be null");
        }
        args.putSerializable("meridian.AmenityKey", amenity.name());
        args.putSerializable("meridian.AmenityNameKey", name);
        args.putSerializable("meridian.GroupedRestroomKey", grouped);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The type must be non-empty; onPlacemarksLoadFinish matches it as a prefix of each
     * placemark's type name.
     */
    public static MapFragment newPlacemarkTypeInstance(final EditorKey mapKey, final String type, final boolean grouped) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        if (mapKey != null) {
            if (mapKey.getParent() == null) {
                throw new IllegalArgumentException("MapKey must must have parent.");
            }
            args.putSerializable("meridian.MapKey", mapKey);
            args.putSerializable("meridian.AppKey", mapKey.getParent());
        }

        if (Strings.isNullOrEmpty(type)) {
            throw new IllegalArgumentException("PlacemarkType must not be null");
        }
        args.putSerializable("meridian.PlacemarkTypeKey", type);
        args.putBoolean("meridian.GroupedRestroomKey", grouped);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Default delegate: every boolean method returns false, so each callback above goes ahead with
     * its own handling.
     */
    private MapView.DirectionsEventListener directionsListener = new MapView.DirectionsEventListener() {
        @Override
        public boolean onDirectionsClick(Marker marker) {
            return false;
        }

        @Override
        public boolean onDirectionsStart() {
            return false;
        }

        @Override
        public boolean onDirectionsClosed() {
            return false;
        }

        @Override
        public boolean onRouteStepIndexChange(int position) {
            return false;
        }

        @Override
        public boolean onDirectionsError(Throwable throwable) {
            return false;
        }

        @Override
        public void onUseAccessiblePathsChange() {
        }

        @Override
        public void onDirectionsReroute() {
        }
    };

    // Directions Request
    private void requestDirections(final DirectionsDestination dest, final DirectionsSource source) {
        if (directions != null) {
            directions.cancel();
        }

        if (getActivity() == null) {
            pendingDestination = dest;
            return;
        } else {
            pendingDestination = null;
        }

        directions = new Directions.Builder()
                .setAppKey(appKey)
                .setDestination(dest)
                .setListener(new Directions.DirectionsRequestListener() {
                    @Override
                    public void onDirectionsRequestStart() {
                        if (mapView != null) {
                            mapView.onDirectionsRequestStart();
                        }
                    }

                    @Override
                    public void onDirectionsRequestComplete(final DirectionsResponse directions) {
                        // Only the first route is kept, and its step index restarts at 0 for
                        // orientation checks and saved state.
                        route = directions.getRoutes().get(0);
                        routeStepIndex = 0;
                        if (mapView != null) {
                            mapView.onDirectionsRequestComplete(directions);
                        }
                    }

                    @Override
                    public void onDirectionsRequestError(final Throwable throwable) {
                        if (mapView != null) {
                            mapView.onDirectionsRequestError(throwable);
                        }
                    }

                    @Override
                    public void onDirectionsRequestCanceled() {
                        if (mapView != null) {
                            mapView.onDirectionsRequestCanceled();
                        }
                    }
                })
                .setTransportType(isAccessibleMode() ? TransportType.ACCESSIBLE : TransportType.WALKING)
                .setReroute(reroute)
                .setSource(source)
                .build();
        reroute = false;
        directions.calculate();
    }

    /**
     * Selects the marker, then scrolls to a screen-sized rectangle mapped into map space and moved
     * to the marker, 100 units to its left; the same steps as the single-tag scroll in
     * onTagsUpdated.
     */
    private void scrollToMarker(final Marker contentMarker) {
        mapView.onMarkerClick(contentMarker);
        RectF screenRect = new RectF(0, 0, mapView.getWidth(), mapView.getHeight());
        screenRect.offset(-screenRect.width() / 2, -screenRect.height() / 2);
        Matrix inverse = new Matrix();
        mapView.getCurrentScreenToMapTransform().invert(inverse);
        inverse.mapRect(screenRect);
        screenRect.offset(contentMarker.getPosition()[0]-100, contentMarker.getPosition()[1]);
        mapView.scrollToRect(screenRect, true);
    }

    // Unused Map Behaviors
    @Override
    public void onMapTransformChange(Matrix matrix) {
    }

    /**
     * Long presses are not handled; returning false leaves them to the map view.
     */
    @Override
    public boolean onLongPress() {
        return false;
    }
}
