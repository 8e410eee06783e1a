/*
 * Single process-wide Otto bus for debug reports: publishers and subscribers meet through
 * getInstance, and VisibleBeaconsResult carries the beacons of one scan.
 */
package com.valrorio.meridian.internal.report;

import com.squareup.otto.Bus;
import com.valrorio.meridian.location.Beacon;

import java.util.Collection;

/**
 * Bus for SDK debug reports (e.g. the beacons seen in the last scan).
 */
public class ReportBus extends Bus {

	private static final ReportBus instance = new ReportBus();

	public static ReportBus getInstance() {
		return instance;
	}

	/** Beacons seen in the last scan. */
	public static class VisibleBeaconsResult {
		/**
		 * Held as passed in; the constructor makes no copy.
		 */
		public final Collection<Beacon> beacons;

		public VisibleBeaconsResult(Collection<Beacon> beacons) {
			this.beacons = beacons;
		}
	}
}
