/*
 * Runs as a started service that keeps the Meridian location-sharing component set up and reacts
 * when posting stops. A plain start initialises LocationSharing with the app key from the intent
 * and registers this service as a listener. A start with the pause action asks LocationSharing to
 * stop, then clears the share-my-location preference and cancels the sharing notification.
 * onDestroy removes the listener again.
 */
package com.valrorio.appviewer.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;

import java.util.List;

public class LocationSharingService extends Service
        implements LocationSharing.Listener {
    private static final String APP_KEY_PARAM = "APP_KEY";
    private static final String ACTION_PAUSE = "com.valrorio.appviewer.services.locationsharing.PAUSE_NOTIFICATION";

    public static Intent createIntent(Context context, EditorKey key) {
        Intent intent = new Intent(context, LocationSharingService.class);
        intent.putExtra(APP_KEY_PARAM, key);
        return intent;
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT means each call cancels the previous pause intent
     * and issues a fresh one that carries the given key.
     */
    public static PendingIntent createPauseIntent(Context context, EditorKey key) {
        Intent intent = new Intent(context, LocationSharingService.class)
                .setAction(ACTION_PAUSE)
                .putExtra(APP_KEY_PARAM, key);
        return PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so it cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_PAUSE.equals(intent.getAction())) {
                try {
                    LocationSharing.shared().getStopPendingIntent(getApplicationContext()).send();
                } catch (Exception ex) {
                    // ignore - to enforce disabled at finally clause
                } finally {
                    // Placed in finally so the preference and the notification are cleared even
                    // when sending the stop intent fails.
                    onPostingLocationUpdatesStopped();
                }
            } else {
                LocationSharing.initWithAppKey((EditorKey) intent.getSerializableExtra(APP_KEY_PARAM));
                LocationSharing.shared().addListener(this);
            }
        }

        // If the process is killed, the system restarts the service with the last intent, so
        // initialisation runs again with the same key.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        LocationSharing.shared().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onFriendsUpdated(List<Friend> results) {
    }

    @Override
    public void onPostingLocationUpdatesStarted() {
    }

    @Override
    public void onPostingLocationUpdatesStopped() {
        WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(false);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(1234321);
        }
    }
}
