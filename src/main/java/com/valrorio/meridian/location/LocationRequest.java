/*
 * Wraps one MeridianLocationManager for a single answer: start arms a main-thread timeout and
 * starts listening, and whichever of fix, location error, Bluetooth request, timeout or cancel
 * arrives first goes through finish. finish stops both the timer and the manager and calls the
 * listener at most once; later events are ignored.
 */
package com.valrorio.meridian.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;

/**
 * A one-shot request for the user's current location: the first fix goes to onResult, then the
 * request stops. Cancelling reports CANCELED; no fix within the time limit reports TIMED_OUT.
 */
public class LocationRequest {

	public enum ErrorType {
		CANCELED,
		TIMED_OUT,
		BLUETOOTH_DISABLED,
		LOCATION_ERROR
	}

	public interface LocationRequestListener {
		/** The fix; null when none could be had. */
		void onResult(MeridianLocation location);

		void onError(ErrorType errorType);
	}

	/**
	 * 15 seconds from the start until TIMED_OUT.
	 */
	static final long TIMEOUT_MS = 15000L;

	private final MeridianLocationManager manager;
	private final LocationRequestListener listener;
	/**
	 * Bound to the main looper, so the timeout runs on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			finish(null, ErrorType.TIMED_OUT);
		}
	};

	private LocationRequest(Context context, EditorKey appKey, LocationRequestListener listener) {
		this.listener = listener;
		// Wi-Fi and GPS prompts are ignored, and a Bluetooth prompt ends the request with
		// BLUETOOTH_DISABLED.
		this.manager = new MeridianLocationManager(context, appKey, new MeridianLocationManager.LocationUpdateListener() {
			@Override
			public void onLocationUpdate(MeridianLocation location) {
				finish(location, null);
			}

			@Override
			public void onLocationError(Throwable error) {
				finish(null, ErrorType.LOCATION_ERROR);
			}

			@Override
			public void onEnableBluetoothRequest() {
				finish(null, ErrorType.BLUETOOTH_DISABLED);
			}

			@Override
			public void onEnableWiFiRequest() {
			}

			@Override
			public void onEnableGPSRequest() {
			}
		});
	}

	public static LocationRequest requestCurrentLocation(Context context, EditorKey appKey, LocationRequestListener listener) {
		LocationRequest request = new LocationRequest(context, appKey, listener);
		request.start();
		return request;
	}

	private void start() {
		running = true;
		// The timeout is armed before listening starts, so a fix delivered at once still finds it
		// there to remove.
		handler.postDelayed(timeout, TIMEOUT_MS);
		manager.startListeningForLocation();
	}

	public boolean isRunning() {
		return running;
	}

	public void cancel() {
		finish(null, ErrorType.CANCELED);
	}

	private void finish(MeridianLocation location, ErrorType error) {
		// The running flag makes finish run once; the first outcome wins.
		if (!running)
			return;
		running = false;
		handler.removeCallbacks(timeout);
		manager.stopListeningForLocation();
		if (listener == null)
			return;
		// An error takes precedence; onResult is called only when no error was given.
		if (error != null)
			listener.onError(error);
		else
			listener.onResult(location);
	}
}
