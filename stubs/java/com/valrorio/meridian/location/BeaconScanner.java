// Stand-in for the device's BLE beacon scanner (no Bluetooth radio here). Each scan reports the beacons
// listed in the system property "meridian.beacons" as "address:rssi,address:rssi" (what the radio would hear).
package com.valrorio.meridian.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BeaconScanner {

	public interface Listener {
		void onBeaconsSeen(List<Beacon> beacons);
	}

	static final long SCAN_PERIOD_MS = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Listener listener;
	private boolean scanning;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (!scanning)
				return;
			listener.onBeaconsSeen(heard());
			handler.postDelayed(this, SCAN_PERIOD_MS);
		}
	};

	public BeaconScanner(Context context, Listener listener) {
		this.listener = listener;
	}

	public void start() {
		if (scanning)
			return;
		scanning = true;
		handler.post(scan);
	}

	public void stop() {
		scanning = false;
		handler.removeCallbacks(scan);
	}

	static List<Beacon> heard() {
		List<Beacon> beacons = new ArrayList<>();
		String setting = System.getProperty("meridian.beacons", "");
		for (String entry : setting.split(",")) {
			int colon = entry.lastIndexOf(':');
			if (colon <= 0)
				continue;
			try {
				beacons.add(new Beacon(entry.substring(0, colon).trim(), Integer.parseInt(entry.substring(colon + 1).trim())));
			} catch (NumberFormatException ignored) {
			}
		}
		return beacons;
	}
}
