/*
 * Shows one map at a time with everything on it. setMapKey finds the MapInfo among the app's maps
 * (cached per app), fits the map to the view, and gives placemark loading to a PlacemarkLoader
 * whose transactions end up in the markers list; highlight groups go around the loader. Touches go
 * to the TransformGestureDetector, whose onTransformChange sets the matrix used by drawing, hit
 * tests and collision sets, while a frame loop keeps its motion going until the map settles.
 * Location updates move the location marker and advance the route's steps. Public entry points
 * re-post themselves to the main thread, and loadGeneration drops answers for a map that is no
 * longer wanted.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.maprender.TransformGestureDetector;
import com.valrorio.meridian.maps.directions.DirectionsControl;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControlSearch;
import com.valrorio.meridian.requests.MapsRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map view. It loads a map (its MapInfo from the app's maps, then its placemarks through a
 * PlacemarkLoader), turns touches into a map transform through a TransformGestureDetector, hosts the
 * level picker (LevelPickerControlSearch) and the directions control (DirectionsControl), applies
 * marker transactions (highlight groups clustered where their markers collide), follows the user's
 * location along a route, and reports all of it to its listeners.
 * <p>
 * Map drawing is plain: the map's area, the route, and each marker's bitmap at its position through
 * the gesture matrix.
 */
public class MapView extends FrameLayout implements PlacemarkLoader.Callbacks,
		TransformGestureDetector.TransformGestureListener,
		LevelPickerControl.LevelPickerListener,
		DirectionsControl.DirectionsControlListener,
		MeridianLocationManager.LocationUpdateListener {

	/** Listener return values of true mean "handled": the map then skips its own handling. */
	public interface MapEventListener {
		/**
		 * Called from setMapKey before the map is looked up. A listener that calls setMapKey here
		 * stops the outer load.
		 */
		void onMapLoadStart();

		void onMapLoadFinish();

		void onMapLoadFail(Throwable throwable);

		void onMapRenderFinish();

		void onPlacemarksLoadFinish();

		void onMapTransformChange(Matrix transform);

		void onLocationUpdated(MeridianLocation location);

		void onOrientationUpdated(MeridianOrientation orientation);
	}

	public interface MapClickEventListener {
		boolean onMapClick();

		boolean onLongPress();

		boolean onLocationButtonClick();

		boolean onOverviewButtonClick();
	}

	public interface MarkerEventListener {
		boolean onMarkerSelect(Marker marker);

		boolean onMarkerDeselect(Marker marker);

		boolean onCalloutClick(Marker marker);

		/** A marker of the caller's own for this placemark, or null for the default one. Runs off the UI thread. */
		Marker markerForPlacemark(Placemark placemark);

		/** A marker to draw in place of a selected marker, or null to draw the marker itself. */
		Marker markerForSelectedMarker(Marker marker);
	}

	public interface DirectionsEventListener {
		boolean onDirectionsClick(Marker marker);

		boolean onDirectionsStart();

		boolean onDirectionsClosed();

		boolean onRouteStepIndexChange(int index);

		boolean onDirectionsError(Throwable throwable);

		void onUseAccessiblePathsChange();

		void onDirectionsReroute();
	}

	/** Thrown while inflating when the device cannot draw the map. */
	public static class OpenGLNotSupportedException extends RuntimeException {
		public OpenGLNotSupportedException(String message) {
			super(message);
		}
	}

	private static final String PREFS = "meridian.maps";
	private static final String PREF_ACCESSIBLE = "accessible";
	/**
	 * About 60 frames a second: 1000 / 16 = 62.5.
	 */
	private static final long FRAME_MS = 16;
	/** The frame loop stops once nothing moved for this long after the last touch or animation request. */
	private static final long SETTLE_MS = 1200;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private MapEventListener mapEventListener;
	private MapClickEventListener mapClickEventListener;
	private DirectionsEventListener directionsEventListener;
	private MarkerEventListener markerEventListener;

	private EditorKey appKey;
	/**
	 * volatile, so any thread reading it sees the newest value written without taking a lock.
	 */
	private volatile EditorKey mapKey;
	private volatile MapInfo mapInfo;
	/**
	 * The app's maps, kept while later keys share the parent recorded in mapsAppKey; the level
	 * picker is built from them.
	 */
	private List<MapInfo> maps;
	private EditorKey mapsAppKey;
	private MapsRequest mapsRequest;
	/** Bumped on each setMapKey, so answers for an earlier map are dropped. */
	private int loadGeneration;
	private MapOptions options = MapOptions.getDefaultOptions();
	/**
	 * Can be replaced by setOptions from the app's map settings.
	 */
	private int buildingThreshold = 1;

	private PlacemarkLoader loader;
	private final TransformGestureDetector gestures;
	private final Matrix matrix = new Matrix();
	/**
	 * Set when a map is shown, and cleared once fitMapIfLaidOut has both a laid-out view and a map
	 * size to fit.
	 */
	private boolean fitPending;
	/**
	 * Uptime millis until which the frame loop keeps running.
	 */
	private long settleUntil;
	private boolean frameLoopRunning;
	/**
	 * Compared with each new frame's matrix to tell whether the map is still moving.
	 */
	private final Matrix lastFrameMatrix = new Matrix();

	/** Every marker drawn, in the order they were added. */
	private final CopyOnWriteArrayList<Marker> markers = new CopyOnWriteArrayList<>();
	private Marker selectedMarker;
	private Marker selectedCopy;
	/**
	 * At most one highlight group is installed at a time.
	 */
	private HighlightedMarkers highlightedMarkers;
	/**
	 * Coalesces collision updates, so at most one is queued at a time.
	 */
	private boolean collisionUpdatePending;

	private LevelPickerControlSearch levelPicker;
	private final DirectionsControl directionsControl;
	private final View directionsBar;
	private final CompoundButton accessibleToggle;
	private final TextView bannerView;
	private final TextView mapLabel;
	private final View locationButton;

	private Route route;
	/**
	 * Kept within the route's steps while a route is set, because setRoute clamps it.
	 */
	private int routeStepIndex;
	/**
	 * The step followRoute last derived from the location; -1 until the first location after a
	 * route is set.
	 */
	private int autoAdvanceIndex = -1;
	/**
	 * Limits followRoute to one reroute request per route; setRoute clears it.
	 */
	private boolean rerouteRequested;

	private MeridianLocationManager locationManager;
	private MeridianLocation lastLocation;
	private final LocationMarker locationMarker;
	private SensorManager sensorManager;
	private boolean resumed;

	private final Paint mapPaint = new Paint();
	private final Paint mapBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint calloutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint calloutTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF calloutRect = new RectF();
	private final RectF calloutDirectionsRect = new RectF();

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A FrameLayout, like any ViewGroup, skips onDraw unless this flag is cleared, and the map
		// is drawn in onDraw.
		setWillNotDraw(false);
		setClickable(true);

		LayoutInflater.from(context).inflate(R.layout.mr_map_view, this);
		directionsControl = (DirectionsControl) findViewById(R.id.mr_directions_control);
		directionsControl.setListener(this);
		directionsBar = findViewById(R.id.mr_directions_bar);
		accessibleToggle = (CompoundButton) findViewById(R.id.mr_accessible_toggle);
		bannerView = (TextView) findViewById(R.id.mr_banner);
		mapLabel = (TextView) findViewById(R.id.mr_map_label);
		locationButton = findViewById(R.id.mr_location_button);

		findViewById(R.id.mr_directions_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDirections();
			}
		});
		findViewById(R.id.mr_directions_overview).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapClickEventListener == null || !mapClickEventListener.onOverviewButtonClick())
					showRouteOverview();
			}
		});
		// Set before the listener is attached, so the starting state reports no change.
		accessibleToggle.setChecked(isAccessible(context));
		accessibleToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// setRoute re-syncs the toggle with setChecked, which fires this listener.
				// Matching the stored value keeps that sync from being reported as a user change.
				if (isChecked == isAccessible(getContext()))
					return;
				setAccessible(getContext(), isChecked);
				if (directionsEventListener != null)
					directionsEventListener.onUseAccessiblePathsChange();
			}
		});
		locationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mapClickEventListener == null || !mapClickEventListener.onLocationButtonClick())
					showCurrentLocation();
			}
		});
		// Shown by setRoute and hidden again when the route closes.
		directionsBar.setVisibility(GONE);
		directionsControl.setVisibility(GONE);
		bannerView.setVisibility(GONE);

		// This view is the gesture listener, so transform changes come back through
		// onTransformChange.
		gestures = new TransformGestureDetector(this);
		locationMarker = new LocationMarker(context);

		mapPaint.setColor(Color.rgb(0xF2, 0xEF, 0xE9));
		mapBorderPaint.setStyle(Paint.Style.STROKE);
		mapBorderPaint.setStrokeWidth(Dev.get().dpToPix(1));
		mapBorderPaint.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
		routePaint.setStyle(Paint.Style.STROKE);
		routePaint.setStrokeCap(Paint.Cap.ROUND);
		routePaint.setStrokeJoin(Paint.Join.ROUND);
		selectionPaint.setStyle(Paint.Style.STROKE);
		selectionPaint.setStrokeWidth(Dev.get().dpToPix(3));
		calloutPaint.setColor(Color.WHITE);
		calloutTextPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
		calloutTextPaint.setTextSize(Dev.get().dpToPix(14));
	}

	// ----------------------------------------
	// region Settings
	// ----------------------------------------

	/** Whether routes avoid paths a wheelchair cannot take; the directions bar's toggle changes it. */
	public static boolean isAccessible(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_ACCESSIBLE, false);
	}

	static void setAccessible(Context context, boolean accessible) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREF_ACCESSIBLE, accessible);
		editor.apply();
	}

	public void setMapEventListener(MapEventListener listener) {
		this.mapEventListener = listener;
	}

	public void setMapClickEventListener(MapClickEventListener listener) {
		this.mapClickEventListener = listener;
	}

	public void setDirectionsEventListener(DirectionsEventListener listener) {
		this.directionsEventListener = listener;
	}

	public void setMarkerEventListener(MarkerEventListener listener) {
		this.markerEventListener = listener;
	}

	public void setAppKey(EditorKey appKey) {
		this.appKey = appKey;
	}

	/**
	 * The app's map settings (may be null): "building_threshold" is the number of buildings above
	 * which the level picker first lists buildings.
	 */
	public void setOptions(MapOptions options, JSONObject mapSettings) {
		// A null options argument falls back to the defaults.
		this.options = options != null ? options : MapOptions.getDefaultOptions();
		if (mapSettings != null)
			buildingThreshold = mapSettings.optInt("building_threshold", buildingThreshold);
		mapLabel.setVisibility(this.options.HIDE_MAP_LABEL ? GONE : VISIBLE);
		if (levelPicker != null)
			levelPicker.setVisibility(this.options.HIDE_LEVELS_CONTROL ? GONE : VISIBLE);
	}

	@Override
	public MapOptions getOptions() {
		return options;
	}

	// endregion

	// ----------------------------------------
	// region Map loading
	// ----------------------------------------

	/**
	 * Shows another map: drops the markers of the one shown, reports onMapLoadStart, finds the map
	 * among the app's maps (loading them once per app), then loads its placemarks.
	 */
	public void setMapKey(final EditorKey key) {
		// A call from any other thread is re-posted to the main thread and returns at once.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setMapKey(key);
				}
			});
			return;
		}
		// Each call takes a new generation, and every later step checks it before touching the
		// view.
		final int generation = ++loadGeneration;
		clearMap();
		mapKey = key;
		mapInfo = null;
		if (mapEventListener != null)
			mapEventListener.onMapLoadStart();
		// onMapLoadStart may call setMapKey itself. This call's generation is then stale, and the
		// newer call does the work.
		if (generation != loadGeneration)
			return;
		// The parent app key is required, since maps are looked up per app.
		if (key == null || key.getParent() == null) {
			failLoad(new IllegalArgumentException("A map key with an app key as parent is needed."));
			return;
		}
		// With no cached list for this app, maps MapsRequest already holds are used if they
		// contain the key, which avoids a request.
		if (maps == null || !key.getParent().equals(mapsAppKey)) {
			// Maps of this app read earlier (e.g. when the app loaded) show the map at once.
			List<MapInfo> known = MapsRequest.getLoadedMaps(key.getParent());
			if (known != null && findMap(known, key) != null) {
				maps = known;
				mapsAppKey = key.getParent();
				createLevelPicker();
			}
		}
		// Cached maps for the same app show the map without any request.
		if (maps != null && key.getParent().equals(mapsAppKey)) {
			showMap(key, generation);
			return;
		}
		// Only one maps request runs at a time; a load for another app cancels the pending one.
		if (mapsRequest != null)
			mapsRequest.cancel();
		final EditorKey requestedApp = key.getParent();
		// The request may answer in pages. Each page's maps are gathered here and used together in
		// onComplete.
		final List<MapInfo> loaded = new ArrayList<>();
		mapsRequest = new MapsRequest.Builder()
				.setAppKey(requestedApp)
				.setListener(new MeridianRequest.PageListener<List<MapInfo>>() {
					@Override
					public void onResponse(List<MapInfo> response) {
						if (response != null)
							loaded.addAll(response);
					}

					@Override
					public void onComplete() {
						mapsRequest = null;
						// The list is cached even when a newer setMapKey has since asked for
						// another map, so a later key of this app needs no request.
						maps = loaded;
						mapsAppKey = requestedApp;
						createLevelPicker();
						if (generation == loadGeneration)
							showMap(key, generation);
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable error) {
						mapsRequest = null;
						// Errors for a map that is no longer wanted are dropped.
						if (generation == loadGeneration)
							failLoad(error);
					}
				})
				.build();
		mapsRequest.sendRequest();
	}

	public EditorKey getMapKey() {
		return mapKey;
	}

	public MapInfo getMapInfo() {
		return mapInfo;
	}

	private void failLoad(Throwable error) {
		if (mapEventListener != null)
			mapEventListener.onMapLoadFail(error);
	}

	private static MapInfo findMap(List<MapInfo> list, EditorKey key) {
		for (MapInfo m : list) {
			if (key.equals(m.getKey()))
				return m;
		}
		return null;
	}

	private void showMap(EditorKey key, final int generation) {
		MapInfo found = findMap(maps, key);
		// The key's app was loaded, but the map is not among its maps.
		if (found == null) {
			failLoad(new IllegalArgumentException("Map " + key.getId() + " is not a map of this app."));
			return;
		}
		mapInfo = found;
		mapLabel.setText(mapTitle(found));
		// The detector's content rectangle is the map's area in map units.
		gestures.setViewRect(new RectF(0, 0, (float) found.getWidth(), (float) found.getHeight()));
		fitPending = true;
		// Fits now if the view is laid out; otherwise onSizeChanged does it later.
		fitMapIfLaidOut();
		if (levelPicker != null)
			levelPicker.setSelectedLevel(key);
		updateLocationMarker();

		// Loaded markers are held back until loader.resume() runs on the next frame.
		loader = new PlacemarkLoader(getContext(), key, this, true, null);
		if (mapEventListener != null)
			mapEventListener.onMapLoadFinish();
		invalidate();
		// Rendering is the next frame: then the map reports it and lets the placemark markers in.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A newer map load makes this frame's work stale.
				if (generation != loadGeneration)
					return;
				if (mapEventListener != null)
					mapEventListener.onMapRenderFinish();
				if (loader != null && generation == loadGeneration)
					loader.resume();
				invalidate();
			}
		});
	}

	private static String mapTitle(MapInfo info) {
		String group = info.getGroupName();
		// For example, group "North Tower" and name "Level 2" give "North Tower - Level 2"; a map
		// without a group shows just its name.
		return group == null || group.length() == 0 ? info.getName() : group + " - " + info.getName();
	}

	private void clearMap() {
		if (loader != null) {
			// Cancelled and cleared, so no markers of the old map arrive after the switch.
			loader.cancel();
			loader.clear();
			loader = null;
		}
		markers.clear();
		// The selection and the highlight belonged to the old map's markers.
		selectedMarker = null;
		selectedCopy = null;
		highlightedMarkers = null;
		invalidate();
	}

	private void createLevelPicker() {
		// A new map list replaces the old picker rather than updating it.
		if (levelPicker != null) {
			removeView(levelPicker);
			levelPicker = null;
		}
		// No picker is built for fewer than two maps, since there is nothing to switch to.
		if (maps == null || maps.size() < 2)
			return;
		levelPicker = new LevelPickerControlSearch(getContext(), options, maps, buildingThreshold);
		levelPicker.setListener(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int margin = Dev.get().dpToPix(8);
		params.setMargins(margin, margin, margin, margin);
		// Full width with 8 dp margins on every side.
		addView(levelPicker, params);
		levelPicker.setVisibility(options.HIDE_LEVELS_CONTROL ? GONE : VISIBLE);
	}

	/** Opens the level picker (also when the options hide it). */
	public void expandPicker() {
		if (levelPicker == null)
			return;
		if (!levelPicker.isExpanded())
			levelPicker.toggleExpanded();
		// Brought to the front so the open list sits above the other controls.
		levelPicker.bringToFront();
	}

	@Override
	public void onLevelSelected(MapInfo map) {
		// When the options hide the picker, a picker opened by expandPicker hides again once a
		// level is chosen.
		if (options.HIDE_LEVELS_CONTROL && levelPicker != null)
			levelPicker.setVisibility(GONE);
		// Choosing the map already shown does nothing.
		if (map != null && map.getKey() != null && !map.getKey().equals(mapKey))
			setMapKey(map.getKey());
	}

	// endregion

	// ----------------------------------------
	// region PlacemarkLoader.Callbacks
	// ----------------------------------------

	@Override
	public void onMarkersAdded(EditorKey mapKey, List<Marker> markers) {
		// postInvalidate works from any thread, unlike invalidate.
		postInvalidate();
	}

	@Override
	public void onLoadStart(EditorKey mapKey) {
	}

	@Override
	public void onLoadError(EditorKey mapKey, Throwable e) {
		// Errors for a map other than the one shown are ignored.
		if (mapKey != null && mapKey.equals(this.mapKey))
			failLoad(e);
	}

	@Override
	public void onMarkersLoaded(EditorKey mapKey, List<Marker> markers) {
	}

	@Override
	public void onLoadFinish(EditorKey mapKey) {
		// The end of an earlier map's load is not reported.
		if (mapKey != null && mapKey.equals(this.mapKey) && mapEventListener != null)
			mapEventListener.onPlacemarksLoadFinish();
	}

	@Override
	public void onLoadCancel(EditorKey mapKey) {
	}

	@Override
	public void clearMarkers() {
		markers.clear();
		postInvalidate();
	}

	@Override
	public void onTransaction(Transaction transaction) {
		applyTransaction(transaction);
	}

	@Override
	public Marker markerForPlacemark(Placemark placemark) {
		// The interface says this runs off the main thread; the listener's answer is passed
		// through unchanged.
		return markerEventListener != null ? markerEventListener.markerForPlacemark(placemark) : null;
	}

	// endregion

	// ----------------------------------------
	// region Markers and transactions
	// ----------------------------------------

	public List<Marker> getAllMarkers() {
		// Returns a copy, so the caller's list does not change as transactions arrive.
		return new ArrayList<>(markers);
	}

	public Placemark getAssociatedPlacemark(Marker marker) {
		// The loader knows which placemark built a marker; the result is null when no map is
		// loaded.
		return loader != null && marker != null ? loader.getPlacemark(marker) : null;
	}

	public List<Placemark> getPlacemarks() {
		return loader != null ? loader.getPlacemarks() : new ArrayList<Placemark>();
	}

	/**
	 * Applies a batch of marker changes. A transaction holding a HighlightedMarkers group highlights
	 * its markers (UPDATE) or undoes that (REMOVE); others go through the placemark loader, which keeps
	 * the markers it did not build as added markers and holds them back until the map is ready. Any
	 * thread may call this.
	 */
	public void commitTransaction(final Transaction transaction) {
		// A transaction without a marker array is ignored.
		if (transaction == null || transaction.getMarkers() == null)
			return;
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					commitTransaction(transaction);
				}
			});
			return;
		}
		boolean highlight = false;
		// A transaction holding any highlight group ends after the highlight handling, so the
		// loader never sees it.
		for (Marker m : transaction.getMarkers()) {
			if (m instanceof HighlightedMarkers) {
				highlight = true;
				if (transaction.getType() == Transaction.Type.REMOVE)
					removeHighlight((HighlightedMarkers) m);
				else if (transaction.getType() == Transaction.Type.UPDATE)
					installHighlight((HighlightedMarkers) m);
			}
		}
		if (highlight) {
			finishTransaction(transaction);
			invalidate();
			return;
		}
		// Goes through the loader while a map is loaded, so it can hold markers back; otherwise
		// the markers are applied directly.
		if (loader != null)
			loader.applyTransaction(transaction);
		else
			applyTransaction(transaction);
	}

	private void applyTransaction(final Transaction transaction) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					applyTransaction(transaction);
				}
			});
			return;
		}
		Marker[] list = transaction.getMarkers();
		if (list != null) {
			for (Marker m : list) {
				switch (transaction.getType()) {
					case UPDATE:
						// UPDATE adds a marker that is not yet listed. One already listed keeps
						// its place and is redrawn with its new state.
						if (!markers.contains(m))
							markers.add(m);
						break;
					case REMOVE:
						markers.remove(m);
						// Removing the selected marker clears the selection without calling
						// onMarkerDeselect.
						if (m == selectedMarker) {
							selectedMarker = null;
							selectedCopy = null;
						}
						break;
					case INVALIDATE:
						// INVALIDATE changes no list; the redraw below shows the markers' new
						// state.
						break;
				}
			}
		}
		finishTransaction(transaction);
		// Marker changes can alter which highlights overlap.
		scheduleCollisionUpdate();
		invalidate();
	}

	/** The listener hears of the end once the transaction's animation time has passed. */
	private void finishTransaction(Transaction transaction) {
		final Transaction.Listener listener = transaction.getListener();
		if (listener == null)
			return;
		// Both callbacks run together once the duration has passed, for example after 300 ms for
		// an animated transaction of that length, or on the next loop pass when it is not
		// animated.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onTransactionAnimationComplete();
				listener.onTransactionComplete();
			}
		}, transaction.isAnimated() ? transaction.getAnimationDuration() : 0);
	}

	/**
	 * Draws each marker of the group through a highlight marker (accent-tinted for placemarks) in
	 * place of the marker itself, then clusters highlight markers that collide.
	 */
	private void installHighlight(HighlightedMarkers group) {
		// Installing a different group first undoes the current one.
		if (highlightedMarkers != null && highlightedMarkers != group)
			removeHighlight(highlightedMarkers);
		highlightedMarkers = group;
		for (HighlightedMarkers.HighlightedEntry entry : group.getHighlightedEntries()) {
			Marker original = entry.getMarker();
			Marker highlight = entry.getHighlightedMarker();
			if (highlight == null) {
				highlight = createHighlightMarker(original);
				// The new highlight is recorded in the group, so removeHighlight and collision
				// updates can find it.
				group.replaceHighlightedMarker(highlight, original);
			}
			// Alpha 0 hides the original from drawing and from markerAt, so taps reach the
			// highlight instead.
			original.setAlpha(0f);
			// The contains check stops a reinstalled group from adding its highlights twice.
			if (!markers.contains(highlight))
				markers.add(highlight);
		}
		updateHighlightCollisions();
	}

	private Marker createHighlightMarker(final Marker original) {
		Placemark placemark = getAssociatedPlacemark(original);
		Marker highlight;
		// Placemark markers are redrawn flat in the accent colour. Other markers get a copy at the
		// same position and anchor that borrows the original's bitmap.
		if (placemark != null) {
			highlight = new FlatPlacemarkMarker.Builder(getContext())
					.setPlacemark(placemark)
					.setTintColor(options.ACCENT_COLOR)
					.build();
		} else {
			highlight = new Marker(original.getPosition()[0], original.getPosition()[1],
					original.getAnchor()[0], original.getAnchor()[1]) {
				@Override
				public Bitmap getBitmap() {
					return original.getBitmap();
				}
			};
			highlight.setName(original.getName());
		}
		// Weight 50 puts highlights after lighter markers in drawOrder, so they draw over them and
		// win taps.
		highlight.setWeight(HIGHLIGHT_WEIGHT);
		highlight.setCollisionCondition(Marker.CollisionType.MATCHING_WEIGHT);
		return highlight;
	}

	private static final float HIGHLIGHT_WEIGHT = 50f;

	private void removeHighlight(HighlightedMarkers group) {
		for (HighlightedMarkers.HighlightedEntry entry : group.getHighlightedEntries()) {
			// Every entry needs a highlight marker before buildTransactions can build the undo.
			if (entry.getHighlightedMarker() == null)
				group.replaceHighlightedMarker(createHighlightMarker(entry.getMarker()), entry.getMarker());
		}
		// The group's own transactions undo the highlight and are applied directly, not through
		// the loader.
		for (Transaction t : group.buildTransactions())
			applyTransaction(t);
		if (highlightedMarkers == group)
			highlightedMarkers = null;
	}

	private void scheduleCollisionUpdate() {
		if (highlightedMarkers == null || collisionUpdatePending)
			return;
		collisionUpdatePending = true;
		// The 150 ms delay lets a burst of transform changes or transactions end in a single
		// update.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				collisionUpdatePending = false;
				updateHighlightCollisions();
			}
		}, 150);
	}

	/**
	 * Finds which highlight markers overlap on screen and hands the sets to the group as a collision
	 * log: {"log":[{"collisionSets":[{"ids":[...]}, ...]}]}.
	 */
	private void updateHighlightCollisions() {
		HighlightedMarkers group = highlightedMarkers;
		if (group == null)
			return;
		List<Marker> highlights = new ArrayList<>();
		for (HighlightedMarkers.HighlightedEntry entry : group.getHighlightedEntries()) {
			if (entry.getHighlightedMarker() != null)
				highlights.add(entry.getHighlightedMarker());
		}
		// Uses the current matrix, so overlap follows the present zoom; zooming out makes more
		// highlights collide.
		List<List<Marker>> sets = collisionSets(highlights, matrix);
		try {
			JSONArray setsJson = new JSONArray();
			for (List<Marker> set : sets) {
				JSONArray ids = new JSONArray();
				for (Marker m : set)
					ids.put(m.getId());
				setsJson.put(new JSONObject().put("ids", ids));
			}
			JSONObject log = new JSONObject().put("log",
					new JSONArray().put(new JSONObject().put("collisionSets", setsJson)));
			// The group turns the sets into marker transactions, which are applied here.
			for (Transaction t : group.updateFromLog(getContext(), log.toString()))
				applyTransaction(t);
		} catch (JSONException e) {
			// A log of ints and arrays cannot fail to build.
		}
	}

	/**
	 * Groups markers whose screen rectangles overlap, directly or through others. Only groups of two
	 * or more are returned, members ordered by id.
	 */
	static List<List<Marker>> collisionSets(List<Marker> list, Matrix mapToScreen) {
		// Union-find over list indices: each overlapping pair joins their two sets, so chains
		// merge. For example, A over B and B over C give one set {A, B, C} even though A and C do
		// not touch.
		int n = list.size();
		RectF[] rects = new RectF[n];
		for (int i = 0; i < n; i++)
			rects[i] = screenRect(list.get(i), mapToScreen);
		int[] parent = new int[n];
		for (int i = 0; i < n; i++)
			parent[i] = i;
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				// A marker with no size and no bitmap has no rectangle and joins nothing.
				if (rects[i] != null && rects[j] != null && RectF.intersects(rects[i], rects[j]))
					parent[find(parent, i)] = find(parent, j);
			}
		}
		// Markers are bucketed by the root of their set.
		Map<Integer, List<Marker>> groups = new HashMap<>();
		for (int i = 0; i < n; i++) {
			int root = find(parent, i);
			List<Marker> g = groups.get(root);
			if (g == null) {
				g = new ArrayList<>();
				groups.put(root, g);
			}
			g.add(list.get(i));
		}
		List<List<Marker>> result = new ArrayList<>();
		for (List<Marker> g : groups.values()) {
			// A marker that overlaps no other marker is left out.
			if (g.size() < 2)
				continue;
			// Sorting by id lists the same set the same way on every update.
			Collections.sort(g, new Comparator<Marker>() {
				@Override
				public int compare(Marker a, Marker b) {
					return Integer.compare(a.getId(), b.getId());
				}
			});
			result.add(g);
		}
		return result;
	}

	private static int find(int[] parent, int i) {
		// Path halving: each visited node is pointed at its grandparent, which keeps chains short.
		while (parent[i] != i)
			i = parent[i] = parent[parent[i]];
		return i;
	}

	/** Where the marker's bitmap lies on screen (its size, hooked at its anchor), or null without a size. */
	static RectF screenRect(Marker m, Matrix mapToScreen) {
		int[] size = m.getSize();
		int w = size[0];
		int h = size[1];
		// Falls back to the bitmap's size when the marker has no explicit size.
		if (w <= 0 || h <= 0) {
			Bitmap b = m.getBitmap();
			if (b == null || b.isRecycled())
				return null;
			w = b.getWidth();
			h = b.getHeight();
		}
		float[] p = m.getPosition();
		// mapPoints writes the screen coordinates back into p.
		mapToScreen.mapPoints(p);
		float[] anchor = m.getAnchor();
		// For example, a 40 x 60 marker with anchor (0.5, 1) at screen point (100, 200) covers
		// (80, 140) to (120, 200), hanging from its bottom centre.
		float left = p[0] - anchor[0] * w;
		float top = p[1] - anchor[1] * h;
		return new RectF(left, top, left + w, top + h);
	}

	// endregion

	// ----------------------------------------
	// region Selection
	// ----------------------------------------

	/**
	 * Selects a marker as a tap on it would: the listener hears of it first, and unless it handles
	 * the selection the marker becomes the selected one (drawn through markerForSelectedMarker's copy
	 * when given, with its callout when it shows one).
	 */
	public boolean onMarkerClick(final Marker marker) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onMarkerClick(marker);
				}
			});
			// The call is re-posted, so its outcome is unknown here and false is returned.
			return false;
		}
		if (marker == null)
			return false;
		// A listener that returns true leaves the present selection untouched.
		boolean handled = markerEventListener != null && markerEventListener.onMarkerSelect(marker);
		if (handled)
			return true;
		if (selectedCopy != null)
			markers.remove(selectedCopy);
		selectedMarker = marker;
		selectedCopy = markerEventListener != null ? markerEventListener.markerForSelectedMarker(marker) : null;
		// The contains check avoids a second entry when the listener returns a marker already
		// listed.
		if (selectedCopy != null && !markers.contains(selectedCopy))
			markers.add(selectedCopy);
		invalidate();
		return false;
	}

	/** A tap on the map away from any marker: the selection is dropped, then the listener hears of the click. */
	public boolean onMapClick() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onMapClick();
				}
			});
			return false;
		}
		Marker deselected = selectedMarker;
		// The listener hears of a deselection only when a marker was selected.
		if (deselected != null) {
			if (selectedCopy != null)
				markers.remove(selectedCopy);
			selectedMarker = null;
			selectedCopy = null;
			if (markerEventListener != null)
				markerEventListener.onMarkerDeselect(deselected);
		}
		invalidate();
		// True only when the click listener says it handled the click.
		return mapClickEventListener != null && mapClickEventListener.onMapClick();
	}

	public boolean isCurrentLocationMarker(Marker marker) {
		return marker != null && marker == locationMarker;
	}

	private void handleTap(float mapX, float mapY) {
		float[] p = { mapX, mapY };
		// The tap is converted into screen coordinates, the space used by calloutRect and the
		// marker rectangles.
		matrix.mapPoints(p);
		float sx = p[0];
		float sy = p[1];
		Marker selected = selectedMarker;
		// calloutRect is filled in by the last drawSelection; an empty rectangle means no callout
		// is on screen.
		if (selected != null && selected.getShowsCallout() && !calloutRect.isEmpty()) {
			// The directions part lies inside the callout, so it is tested first.
			if (calloutDirectionsRect.contains(sx, sy)) {
				if (directionsEventListener != null)
					directionsEventListener.onDirectionsClick(selected);
				return;
			}
			if (calloutRect.contains(sx, sy)) {
				if (markerEventListener != null)
					markerEventListener.onCalloutClick(selected);
				return;
			}
		}
		// A tap on no marker counts as a map click, which also clears the selection.
		Marker hit = markerAt(sx, sy);
		if (hit != null)
			onMarkerClick(hit);
		else
			onMapClick();
	}

	/** The top marker (heaviest, then latest) under a screen point that can be selected. */
	Marker markerAt(float sx, float sy) {
		List<Marker> ordered = drawOrder();
		// Tested back to front, so the marker drawn last, on top, is tried first.
		for (int i = ordered.size() - 1; i >= 0; i--) {
			Marker m = ordered.get(i);
			if (m.getAlpha() <= 0f || !m.canBeSelected())
				continue;
			RectF r = screenRect(m, matrix);
			if (r != null && r.contains(sx, sy))
				return m;
		}
		return null;
	}

	private List<Marker> drawOrder() {
		List<Marker> ordered = new ArrayList<>(markers);
		// The location marker is included only while the location is on the map shown.
		if (lastLocation != null && mapKey != null && mapKey.equals(lastLocation.getMapKey()))
			ordered.add(locationMarker);
		// Collections.sort is stable, so markers of equal weight keep their insertion order and
		// later ones draw above earlier ones.
		Collections.sort(ordered, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				return Float.compare(a.getWeight(), b.getWeight());
			}
		});
		return ordered;
	}

	// endregion

	// ----------------------------------------
	// region Transform
	// ----------------------------------------

	/**
	 * The map-to-screen transform without its translation (scale and rotation only): inverted, it turns
	 * a screen-sized rectangle into map units.
	 */
	public Matrix getCurrentScreenToMapTransform() {
		Matrix m = new Matrix(matrix);
		float[] values = new float[9];
		m.getValues(values);
		// For example, a matrix with scale 2 and translation (300, 400) becomes scale 2 with no
		// translation.
		values[Matrix.MTRANS_X] = 0;
		values[Matrix.MTRANS_Y] = 0;
		m.setValues(values);
		return m;
	}

	/** Moves and zooms so that the map rectangle fills the view. */
	public void scrollToRect(final RectF mapRect, final boolean animated) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					scrollToRect(mapRect, animated);
				}
			});
			return;
		}
		// Needs a laid-out view, since the scale is relative to its size.
		if (mapRect == null || getWidth() <= 0 || getHeight() <= 0)
			return;
		// At least 1 map unit, so a point rectangle still gives a finite scale. For example, a 540
		// x 300 rectangle in a 1080 x 1920 view gives min(2, 6.4) = 2.
		float w = Math.max(mapRect.width(), 1f);
		float h = Math.max(mapRect.height(), 1f);
		float scale = Math.min(getWidth() / w, getHeight() / h);
		// The scale changes at once; only the centring animates, driven by the frame loop.
		gestures.adjustScale(scale, false);
		gestures.adjustCenter(new PointF(mapRect.centerX(), mapRect.centerY()), animated);
		startFrameLoop();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The detector needs the view's size to keep the map within it.
		gestures.setScreenRect(new RectF(0, 0, w, h));
		// A pending fit waits for this first non-zero size.
		fitMapIfLaidOut();
	}

	private void fitMapIfLaidOut() {
		MapInfo info = mapInfo;
		// Runs only with both a laid-out view and a map that has a size.
		if (!fitPending || info == null || getWidth() <= 0 || getHeight() <= 0 || info.getWidth() <= 0 || info.getHeight() <= 0)
			return;
		fitPending = false;
		// For example, a 2000 x 1000 map in a 1000 x 1600 view fits at min(0.5, 1.6) = 0.5, and
		// zoom may then range from 0.25 to 8.
		float fit = (float) Math.min(getWidth() / info.getWidth(), getHeight() / info.getHeight());
		gestures.setOptions(TransformGestureDetector.TransformGestureOptions.OptionsFactory()
				.setMinScale(fit / 2f)
				.setMaxScale(fit * 16f));
		gestures.adjustScale(fit, false);
		gestures.adjustCenter(new PointF((float) info.getWidth() / 2f, (float) info.getHeight() / 2f), false);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the detector, and returning true keeps the rest of each gesture
		// coming to this view.
		gestures.onTouchEvent(event, true, false);
		startFrameLoop();
		return true;
	}

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			// Momentum, bounce and animations advance one step; any change comes back through
			// onTransformChange.
			gestures.dampenAndApplyMotion();
			Matrix now = gestures.getMapToScreenMatrix();
			long time = android.os.SystemClock.uptimeMillis();
			// Each frame that moved extends the run by 300 ms, so a fling keeps running until 300
			// ms after its last movement.
			if (!now.equals(lastFrameMatrix))
				settleUntil = Math.max(settleUntil, time + 300);
			lastFrameMatrix.set(now);
			if (time < settleUntil) {
				handler.postDelayed(this, FRAME_MS);
			} else {
				// The loop stops here; the next touch or animation request starts it again.
				frameLoopRunning = false;
			}
		}
	};

	/** Runs the gesture detector's per-frame motion (momentum, bounce, animations) until the map settles. */
	private void startFrameLoop() {
		// Each request pushes the end to 1200 ms from now.
		settleUntil = android.os.SystemClock.uptimeMillis() + SETTLE_MS;
		// An already running loop only has its end pushed back.
		if (frameLoopRunning)
			return;
		frameLoopRunning = true;
		handler.postDelayed(frame, FRAME_MS);
	}

	@Override
	public void onTransformChange(Matrix transform) {
		// This is the matrix every draw and hit test uses.
		matrix.set(transform);
		postInvalidate();
		// Highlights may now overlap differently.
		scheduleCollisionUpdate();
		if (mapEventListener != null)
			mapEventListener.onMapTransformChange(transform);
	}

	@Override
	public void onDown(float x, float y) {
	}

	@Override
	public void onTap(float x, float y) {
		handleTap(x, y);
	}

	@Override
	public void onDoubleTap(float x, float y) {
		// Doubles the zoom and centres on the tapped point.
		gestures.adjustScale(gestures.getCurrentScale() * 2f, true);
		gestures.adjustCenter(new PointF(x, y), true);
		startFrameLoop();
	}

	@Override
	public void onOneFingerLongPress(float x, float y) {
		if (mapClickEventListener != null)
			mapClickEventListener.onLongPress();
	}

	@Override
	public void onTwoFingerTap(float x, float y) {
		// Halves the zoom without moving the centre.
		gestures.adjustScale(gestures.getCurrentScale() / 2f, true);
		startFrameLoop();
	}

	@Override
	public void onTwoFingerLongPress(float x, float y) {
	}

	@Override
	public void onThreeFingerLongPress(float x, float y) {
	}

	// endregion

	// ----------------------------------------
	// region Directions
	// ----------------------------------------

	public Route getRoute() {
		return route;
	}

	public int getRouteStepIndex() {
		return routeStepIndex;
	}

	/**
	 * Shows a route (null closes it) at a step: the directions control pages through its steps and the
	 * map follows the step's map.
	 */
	public void setRoute(Route route, int stepIndex) {
		this.route = route;
		this.rerouteRequested = false;
		autoAdvanceIndex = -1;
		// A route without steps closes directions, the same as a null route.
		if (route == null || route.getSteps() == null || route.getSteps().isEmpty()) {
			this.route = null;
			routeStepIndex = 0;
			directionsControl.setVisibility(GONE);
			directionsBar.setVisibility(GONE);
			invalidate();
			return;
		}
		// Clamped into the steps: for example, index 9 of 5 steps gives 4, and -1 gives 0.
		routeStepIndex = Math.max(0, Math.min(stepIndex, route.getSteps().size() - 1));
		// Re-syncs the toggle with the stored preference; its listener ignores this change.
		accessibleToggle.setChecked(isAccessible(getContext()));
		directionsControl.setVisibility(VISIBLE);
		directionsBar.setVisibility(VISIBLE);
		directionsControl.setRoute(route);
		directionsControl.setStepIndex(routeStepIndex);
		showStep(routeStepIndex);
		invalidate();
	}

	public void onDirectionsRequestStart() {
		if (directionsEventListener != null)
			directionsEventListener.onDirectionsStart();
		showBannerMessage(getResources().getString(R.string.mr_directions_calculating));
	}

	public void onDirectionsRequestComplete(DirectionsResponse response) {
		hideBannerMessage(null);
		// A response with no route is reported as an error.
		if (response == null || response.getRoutes().isEmpty()) {
			onDirectionsRequestError(new IllegalStateException(getResources().getString(R.string.mr_directions_no_route)));
			return;
		}
		// Only the first route is shown.
		setRoute(response.getRoutes().get(0), 0);
	}

	public void onDirectionsRequestError(Throwable throwable) {
		hideBannerMessage(null);
		// Either the listener handles the error or a toast says there is no route.
		if (directionsEventListener != null && directionsEventListener.onDirectionsError(throwable))
			return;
		Toast.makeText(getContext(), R.string.mr_directions_no_route, Toast.LENGTH_LONG).show();
	}

	public void onDirectionsRequestCanceled() {
		hideBannerMessage(null);
	}

	private void closeDirections() {
		boolean handled = directionsEventListener != null && directionsEventListener.onDirectionsClosed();
		// A listener that returns true keeps the route on screen.
		if (!handled)
			setRoute(null, 0);
	}

	@Override
	public void onDirectionsStepChanged(int stepIndex) {
		if (route == null)
			return;
		// The index is stored even when the listener takes over showing the step.
		routeStepIndex = stepIndex;
		if (directionsEventListener != null && directionsEventListener.onRouteStepIndexChange(stepIndex))
			return;
		showStep(stepIndex);
	}

	/** Switches to the step's map when needed and brings the step into view. */
	private void showStep(int index) {
		if (route == null || index < 0 || index >= route.getSteps().size())
			return;
		final RouteStep step = route.getSteps().get(index);
		// For a step on another map, only the map switch happens now; the step is not zoomed to,
		// since showMap fits the whole map.
		if (step.getMapKey() != null && !step.getMapKey().equals(mapKey)) {
			setMapKey(step.getMapKey());
			return;
		}
		RectF rect = step.getPathRect();
		// A rectangle whose left lies beyond its right holds no points and is not scrolled to.
		if (rect != null && rect.left <= rect.right) {
			RectF padded = new RectF(rect);
			// Padded by half its larger side plus 10 units on each side; for example, 100 x 40
			// grows by 60 each side to 220 x 160.
			float pad = Math.max(padded.width(), padded.height()) * 0.5f + 10f;
			padded.inset(-pad, -pad);
			scrollToRect(padded, true);
		}
		invalidate();
	}

	private void showRouteOverview() {
		if (route == null || mapKey == null)
			return;
		// A flat array of x, y pairs on this map; fewer than 2 values means there is no point.
		float[] points = route.getPointsFor(mapKey);
		if (points.length < 2)
			return;
		// Starting from the first point makes union grow from a real point rather than from the
		// origin.
		RectF rect = new RectF(points[0], points[1], points[0], points[1]);
		for (int i = 0; i + 1 < points.length; i += 2)
			rect.union(points[i], points[i + 1]);
		// Padded by 10% of its larger side plus 10 units; for example, 400 x 200 grows by 50 on
		// each side.
		float pad = Math.max(rect.width(), rect.height()) * 0.1f + 10f;
		rect.inset(-pad, -pad);
		scrollToRect(rect, true);
	}

	// endregion

	// ----------------------------------------
	// region Banner
	// ----------------------------------------

	public void showBannerMessage(String message) {
		// A pending timed hide would otherwise hide this new message.
		handler.removeCallbacks(hideBanner);
		bannerView.setText(message);
		bannerView.setVisibility(VISIBLE);
		bannerView.bringToFront();
	}

	/** Hides the banner; with a message, that message shows for two seconds first. */
	public void hideBannerMessage(String message) {
		handler.removeCallbacks(hideBanner);
		if (message == null) {
			bannerView.setVisibility(GONE);
			return;
		}
		bannerView.setText(message);
		bannerView.setVisibility(VISIBLE);
		// The message hides itself after 2000 ms.
		handler.postDelayed(hideBanner, 2000);
	}

	private final Runnable hideBanner = new Runnable() {
		@Override
		public void run() {
			bannerView.setVisibility(GONE);
		}
	};

	// endregion

	// ----------------------------------------
	// region Location
	// ----------------------------------------

	@Override
	public void onLocationUpdate(MeridianLocation location) {
		lastLocation = location;
		// The marker is placed first, and followRoute may then snap it onto the route.
		updateLocationMarker();
		followRoute(location);
		if (mapEventListener != null)
			mapEventListener.onLocationUpdated(location);
		invalidate();
	}

	/**
	 * Projects the location onto the route: when the step it is on changes, that step becomes the
	 * current step (a step paged to stays while the location keeps to its step), the step's
	 * remaining distance is updated, and a location far enough off the route asks for a reroute (once
	 * per route).
	 */
	private void followRoute(MeridianLocation location) {
		Route r = route;
		MapInfo info = mapInfo;
		// Only locations on the map shown are followed.
		if (r == null || info == null || location == null || location.getMapKey() == null
				|| !location.getMapKey().equals(info.getKey()))
			return;
		Route.AutoAdvanceInfo advance = r.getAutoAdvanceInfo(location, info);
		int index = advance.getAutoAdvanceIndex();
		double remaining = advance.getDistanceToStepTransition(index);
		// Remaining map units are converted to meters; for example, 250 units at 10 units per
		// meter is 25 m.
		if (remaining > 0)
			r.getSteps().get(index).setUpdatingDistance((float) (remaining / info.getUnitsPerMeter()));
		// The marker is snapped to the location's projection onto the route.
		locationMarker.setPosition(advance.getPoint().x, advance.getPoint().y);
		directionsControl.refresh();
		// Pages only when the derived step changes and differs from the current one, so a step the
		// user paged to stays until the location reaches another step.
		if (index != autoAdvanceIndex && index != routeStepIndex)
			directionsControl.setStepIndex(index);
		autoAdvanceIndex = index;
		// getShouldReroute may be null, and only TRUE counts.
		if (Boolean.TRUE.equals(advance.getShouldReroute()) && !rerouteRequested) {
			rerouteRequested = true;
			if (directionsEventListener != null)
				directionsEventListener.onDirectionsReroute();
		}
	}

	private void updateLocationMarker() {
		MeridianLocation location = lastLocation;
		if (location == null || location.getPoint() == null)
			return;
		locationMarker.setPosition(location.getPoint().x, location.getPoint().y);
		// The map title is shown as details only while the location is on the map shown.
		locationMarker.setDetails(mapInfo != null && location.getMapKey() != null
				&& location.getMapKey().equals(mapInfo.getKey()) ? mapTitle(mapInfo) : null);
	}

	private void showCurrentLocation() {
		MeridianLocation location = lastLocation;
		if (location == null || location.getMapKey() == null || location.getPoint() == null)
			return;
		// Only switches maps; centring on the location needs another press.
		if (!location.getMapKey().equals(mapKey)) {
			setMapKey(location.getMapKey());
			return;
		}
		// Animated, with the frame loop driving the motion.
		gestures.adjustCenter(location.getPoint(), true);
		startFrameLoop();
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

	private final SensorEventListener compass = new SensorEventListener() {
		private final float[] rotation = new float[9];
		private final float[] orientation = new float[3];

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Rotation vector to rotation matrix to orientation; orientation[0] is the azimuth in
			// radians.
			SensorManager.getRotationMatrixFromVector(rotation, event.values);
			SensorManager.getOrientation(rotation, orientation);
			MeridianOrientation heading = new MeridianOrientation(orientation[0]);
			if (mapEventListener != null)
				mapEventListener.onOrientationUpdated(heading);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	// endregion

	// ----------------------------------------
	// region Lifecycle
	// ----------------------------------------

	public void onResume() {
		// Repeated calls do not start a second location manager or sensor listener.
		if (resumed)
			return;
		resumed = true;
		// Falls back to the shown map's app when no app key has been set.
		EditorKey app = appKey != null ? appKey : (mapKey != null ? mapKey.getParent() : null);
		if (app != null) {
			locationManager = new MeridianLocationManager(getContext(), app, this);
			locationManager.startListeningForLocation();
		}
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			// Devices without a rotation-vector sensor get no orientation updates.
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			if (sensor != null)
				sensorManager.registerListener(compass, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void onPause() {
		resumed = false;
		if (locationManager != null) {
			locationManager.stopListeningForLocation();
			locationManager = null;
		}
		if (sensorManager != null) {
			sensorManager.unregisterListener(compass);
			sensorManager = null;
		}
		// Drops the queued frame so nothing moves while paused.
		handler.removeCallbacks(frame);
		frameLoopRunning = false;
	}

	public void onDestroy() {
		onPause();
		// Bumped so pending map answers and next-frame runnables see a stale generation and stop.
		loadGeneration++;
		if (mapsRequest != null) {
			mapsRequest.cancel();
			mapsRequest = null;
		}
		clearMap();
		// Removes every queued runnable, including the banner hide and the collision update.
		handler.removeCallbacksAndMessages(null);
	}

	// endregion

	// ----------------------------------------
	// region Drawing
	// ----------------------------------------

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		MapInfo info = mapInfo;
		// Nothing is drawn until showMap has set mapInfo.
		if (info == null)
			return;
		RectF area = new RectF(0, 0, (float) info.getWidth(), (float) info.getHeight());
		canvas.save();
		canvas.concat(matrix);
		// The map's area is filled through the matrix, in map units.
		canvas.drawRect(area, mapPaint);
		canvas.restore();
		RectF screenArea = new RectF();
		// The border is drawn in screen space, so its stroke stays 1 dp at any zoom.
		matrix.mapRect(screenArea, area);
		canvas.drawRect(screenArea, mapBorderPaint);

		drawRoute(canvas);

		// Lightest markers come first, so heavier markers draw on top.
		for (Marker m : drawOrder()) {
			Bitmap bitmap = m.getBitmap();
			if (bitmap == null || bitmap.isRecycled() || m.getAlpha() <= 0f)
				continue;
			float[] p = m.getPosition();
			matrix.mapPoints(p);
			float[] anchor = m.getAnchor();
			// Alpha is clamped to 1 and then scaled; for example, 0.5 becomes 128.
			markerPaint.setAlpha(Math.round(255 * Math.min(1f, m.getAlpha())));
			canvas.drawBitmap(bitmap, p[0] - anchor[0] * bitmap.getWidth(), p[1] - anchor[1] * bitmap.getHeight(), markerPaint);
		}
		// The ring and callout are drawn over all markers.
		drawSelection(canvas);
	}

	/** The route's path on this map in grey, the current step over it in the accent colour. */
	private void drawRoute(Canvas canvas) {
		Route r = route;
		EditorKey key = mapKey;
		if (r == null || key == null)
			return;
		routePaint.setStrokeWidth(Dev.get().dpToPix(5));
		routePaint.setColor(Color.rgb(0x9E, 0x9E, 0x9E));
		// The whole path is drawn in grey, then the current step's segment over it.
		canvas.drawPath(path(r.getPointsFor(key)), routePaint);
		float[][] segments = r.getSegmentedPointsFor(key);
		// With no segment for the step, only the grey path is drawn.
		if (routeStepIndex < segments.length && segments[routeStepIndex] != null) {
			routePaint.setColor(options.ACCENT_COLOR);
			canvas.drawPath(path(segments[routeStepIndex]), routePaint);
		}
	}

	private Path path(float[] points) {
		Path path = new Path();
		if (points == null || points.length < 2)
			return path;
		// Works on a clone, so the route's points stay in map units.
		float[] screen = points.clone();
		matrix.mapPoints(screen);
		path.moveTo(screen[0], screen[1]);
		// Each pair after the first extends the line.
		for (int i = 2; i + 1 < screen.length; i += 2)
			path.lineTo(screen[i], screen[i + 1]);
		return path;
	}

	/** A ring around the selected marker and, when it shows one, its callout: name, then "directions". */
	private void drawSelection(Canvas canvas) {
		calloutRect.setEmpty();
		// Cleared on every draw, so a tap never hits a callout that is no longer drawn.
		calloutDirectionsRect.setEmpty();
		Marker selected = selectedMarker;
		if (selected == null)
			return;
		RectF r = screenRect(selectedCopy != null ? selectedCopy : selected, matrix);
		if (r == null)
			return;
		selectionPaint.setColor(options.ACCENT_COLOR);
		// The ring's radius is half the larger side plus 2 dp.
		canvas.drawCircle(r.centerX(), r.centerY(), Math.max(r.width(), r.height()) / 2f + Dev.get().dpToPix(2), selectionPaint);
		if (!selected.getShowsCallout())
			return;
		String title = selected.getCalloutTitle() != null ? selected.getCalloutTitle() : "";
		String directions = getResources().getString(R.string.mr_directions);
		float pad = Dev.get().dpToPix(8);
		float titleWidth = calloutTextPaint.measureText(title);
		float directionsWidth = calloutTextPaint.measureText(directions);
		float height = calloutTextPaint.getTextSize() + 2 * pad;
		// For example, with pad 8, a title 100 wide and directions 60 wide, the callout is 192
		// wide, and its directions part is the right-hand 76.
		float width = titleWidth + directionsWidth + 4 * pad;
		// The callout sits centred above the marker, with a gap of one pad.
		calloutRect.set(r.centerX() - width / 2f, r.top - height - pad, r.centerX() + width / 2f, r.top - pad);
		calloutDirectionsRect.set(calloutRect.right - directionsWidth - 2 * pad, calloutRect.top, calloutRect.right, calloutRect.bottom);
		canvas.drawRoundRect(calloutRect, pad, pad, calloutPaint);
		// The baseline sits one pad above the bottom, raised by half the descent.
		float baseline = calloutRect.bottom - pad - calloutTextPaint.descent() / 2f;
		calloutTextPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
		canvas.drawText(title, calloutRect.left + pad, baseline, calloutTextPaint);
		calloutTextPaint.setColor(options.ACCENT_COLOR);
		canvas.drawText(directions, calloutDirectionsRect.left + pad, baseline, calloutTextPaint);
	}

	// endregion

	/** The blue dot: the user's location, drawn as an accent-ringed blue circle. */
	private static class LocationMarker extends Marker {
		private final int size;
		private Bitmap bitmap;

		LocationMarker(Context context) {
			// Stays at (0, 0) until a location sets its position.
			super(0, 0);
			size = Dev.get().dpToPix(20);
			setSize(size, size);
			// Float.MAX_VALUE / 2 puts it after every marker of ordinary weight in drawOrder, so
			// it draws on top.
			setWeight(Float.MAX_VALUE / 2);
			setCollision(false);
			setName(context.getString(R.string.mr_your_location));
		}

		@Override
		public Bitmap getBitmap() {
			// The bitmap is built lazily once and rebuilt if it has been recycled.
			if (bitmap == null || bitmap.isRecycled()) {
				Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(b);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
				paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
				// The inner disc is inset by a sixth of the size, leaving a white ring around it.
				canvas.drawCircle(size / 2f, size / 2f, size / 2f - size / 6f, paint);
				bitmap = b;
			}
			return bitmap;
		}
	}
}
