/*
 * Small device queries: density conversion through a shared instance, and static checks of night
 * mode and of the Bluetooth and location switches.
 */
package com.valrorio.meridian.internal.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;

/**
 * Device helpers: pixel sizes, dark theme, Bluetooth and location switches.
 */
public class Dev {

	/**
	 * Only dpToPix needs the instance; the other helpers are static.
	 */
	private static final Dev instance = new Dev();

	public static Dev get() {
		return instance;
	}

	public int dpToPix(float dp) {
		// Uses the system display density, not that of a particular context: 10 dp at density 2.75
		// is 27.5, rounded to 28 pixels.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static boolean isDarkThemeOn(Context context) {
		// The mask isolates the night bits of uiMode, so other mode flags do not affect the
		// result.
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
	}

	public static boolean isBluetoothEnabled(Context context) {
		// A SecurityException while querying the adapter counts as Bluetooth off.
		try {
			BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
			return adapter != null && adapter.isEnabled();
		} catch (SecurityException e) {
			return false;
		}
	}

	public static boolean isLocationEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Reports only the system location switch, not whether this app may use location.
		return manager != null && manager.isLocationEnabled();
	}
}
