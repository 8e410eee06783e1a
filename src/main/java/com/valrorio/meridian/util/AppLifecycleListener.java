/*
 * Observes the ON_START event of the lifecycle it is added to and then calls
 * MeridianAnalytics.setAccessTokenAndSendEvent with true. It does this on every start, not just
 * the first.
 */
package com.valrorio.meridian.util;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.valrorio.meridian.internal.analytics.MeridianAnalytics;

/**
 * Process lifecycle observer: when the app comes to the foreground, the analytics access token
 * is fetched and the queued events are sent.
 */
public class AppLifecycleListener implements LifecycleObserver {

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onMoveToForeground() {
		MeridianAnalytics.setAccessTokenAndSendEvent(true);
	}
}
