/*
 * Wraps the fused location client. start registers this object as the callback for continuous,
 * high-accuracy updates and passes each result to a listener held only weakly. Once that listener
 * is garbage-collected, results are dropped silently. stop unregisters the same callback. Calling
 * stop is safe before start and when called twice.
 */
package com.valrorio.appviewer.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;

public class LocationProvider extends LocationCallback
{
	private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("LocationProvider");

	public interface LocationListener
	{
		void onLocationResult(LocationResult locationResult);
	}

	/**
	 * Weak, so this provider does not keep the listener, often a screen, alive. Null until start
	 * runs.
	 */
	private WeakReference<LocationListener> listener;
	private FusedLocationProviderClient locationClient;

	@Override
	public void onLocationResult(LocationResult locationResult)
	{
		// Results that arrive before start, or after the listener has been collected, are ignored.
		if (listener != null && listener.get() != null)
		{
			listener.get().onLocationResult(locationResult);
		}
	}

	public boolean start(Context context, LocationListener listener)
	{
		// assigns the interface class to a WeakReference container.
		this.listener = new WeakReference<>(listener);
		
		// The client is created before the permission check. A call that returns false therefore
		// still leaves a client, so a later stop still calls removeLocationUpdates.
		locationClient = LocationServices.getFusedLocationProviderClient(context);

		// fine location permission is required
		if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return false;

		LocationRequest request = LocationRequest.create();
		// An interval of 0 and a displacement of 0 ask for updates as often as the system allows,
		// whether or not the device moves.
		request.setInterval(0L);
		request.setSmallestDisplacement(0f);
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// A null Looper makes callbacks arrive on the calling thread's looper. This object itself
		// is the LocationCallback.
		locationClient.requestLocationUpdates(request, this, null);
		return true;
	}

	public void stop()
	{
		if (locationClient != null)
		{
			try
			{
				// The same instance passed to requestLocationUpdates must be passed here to remove
				// that registration.
				locationClient.removeLocationUpdates(this);
				// Clearing the client makes a second stop a no-op. If removal throws, the client
				// is kept and the exception is only logged at debug level.
				locationClient = null;
			}
			catch (Exception ex)
			{
				LOG.debug(" Exception while removeLocationUpdates", ex);
			}
		}
	}
}
