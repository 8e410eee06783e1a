/*
 * Drives a LocationUpdateListener through a start and stop pair. When simulating, start pages
 * through the app's maps with a MapsRequest; once all pages arrive, simulatedLocation picks the
 * fix, it is stored as lastLocation, and reportFix reports it and reposts itself on the
 * main-thread handler. stopListeningForLocation clears the flag, removes the pending repost and
 * cancels the map request, and the listening checks in the callbacks drop any reply that still
 * arrives.
 */
package com.valrorio.meridian.location;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.MapsRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's location in an app. Indoor positioning comes from BLE beacons, a device this build does
 * not have: without one no fix arrives (a listener is only asked to turn Bluetooth on when it is off).
 * With the settings' simulated location (Meridian.shouldForceSimulatedLocation) it reports a simulated
 * fix instead: the centre of the app's default map (else its first map). While it listens, the fix is
 * reported again every {@link Meridian#getBluedotComputationInterval()} seconds, on the main thread.
 */
public class MeridianLocationManager {

	public interface LocationUpdateListener {
		void onLocationUpdate(MeridianLocation location);

		void onLocationError(Throwable error);

		void onEnableBluetoothRequest();

		void onEnableWiFiRequest();

		void onEnableGPSRequest();
	}

	private final Context context;
	private final EditorKey appKey;
	private final LocationUpdateListener listener;
	private boolean listening;
	private MeridianLocation lastLocation;
	private MapsRequest mapsRequest;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts before notifying, so a listener that stops during the callback also removes the run
	 * just posted. An interval of 2 gives a repost every 2000 ms.
	 */
	private final Runnable reportFix = new Runnable() {
		@Override
		public void run() {
			if (!listening)
				return;
			handler.postDelayed(this, Meridian.getShared().getBluedotComputationInterval() * 1000L);
			if (listener != null)
				listener.onLocationUpdate(lastLocation);
		}
	};

	public MeridianLocationManager(Context context, EditorKey appKey, LocationUpdateListener listener) {
		this.context = context;
		this.appKey = appKey;
		this.listener = listener;
	}

	public void startListeningForLocation() {
		// A second start while listening is ignored; it does not reload the maps.
		if (listening)
			return;
		listening = true;
		if (Meridian.getShared().shouldForceSimulatedLocation()) {
			startSimulation();
		} else if (!Dev.isBluetoothEnabled(context)) {
			if (listener != null)
				listener.onEnableBluetoothRequest();
		}
	}

	public void stopListeningForLocation() {
		// Clearing the flag also makes a map callback or reportFix that still runs do nothing.
		listening = false;
		handler.removeCallbacks(reportFix);
		if (mapsRequest != null) {
			mapsRequest.cancel();
			mapsRequest = null;
		}
	}

	public MeridianLocation getLastLocation() {
		return lastLocation;
	}

	private void startSimulation() {
		if (appKey == null) {
			if (listener != null)
				listener.onLocationError(new IllegalStateException("No app to simulate a location in."));
			return;
		}
		// Collects every page; the fix is chosen only in onComplete, after the last page.
		final List<MapInfo> maps = new ArrayList<>();
		mapsRequest = new MapsRequest.Builder()
				.setAppKey(appKey)
				.setListener(new MeridianRequest.PageListener<List<MapInfo>>() {
					@Override
					public void onResponse(List<MapInfo> response) {
						if (response != null)
							maps.addAll(response);
					}

					@Override
					public void onComplete() {
						// Cleared before the listening check, so stop has nothing left to cancel.
						mapsRequest = null;
						if (!listening)
							return;
						MeridianLocation location = simulatedLocation(maps);
						if (location == null) {
							if (listener != null)
								listener.onLocationError(new IllegalStateException("The app has no map to simulate a location on."));
							return;
						}
						lastLocation = location;
						// Run directly so the first fix is reported at once; later reports come
						// from the repost.
						reportFix.run();
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable error) {
						mapsRequest = null;
						if (listening && listener != null)
							listener.onLocationError(error);
					}
				})
				.build();
		mapsRequest.sendRequest();
	}

	/** The centre of the default map (else the first map), or null without maps. */
	static MeridianLocation simulatedLocation(List<MapInfo> maps) {
		MapInfo chosen = null;
		// The first default map wins: for maps A, B (default) and C (default), B is chosen; with
		// no default map, A is.
		for (MapInfo map : maps) {
			if (map.isDefaultMap()) {
				chosen = map;
				break;
			}
		}
		if (chosen == null && !maps.isEmpty())
			chosen = maps.get(0);
		if (chosen == null)
			return null;
		MeridianLocation location = new MeridianLocation();
		location.setMap(chosen.getKey());
		// The centre in map units: a 1000 by 600 map gives (500, 300).
		location.setPoint(new PointF((float) (chosen.getWidth() / 2.0), (float) (chosen.getHeight() / 2.0)));
		location.setAccuracy(0);
		// The age starts at zero when the map is chosen; later reports reuse the same object, so
		// its age grows with every report.
		location.setAgeMillis(0);
		return location;
	}
}
