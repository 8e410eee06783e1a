/*
 * Posts an ongoing location-sharing notification and then starts the location sharing service. The
 * notification carries one action, a pause or stop PendingIntent chosen by API level, and tapping
 * it opens MainActivity. The caller supplies all texts, the action icon and the channel id. On
 * Android 8 and later that channel must already exist for the notification to appear.
 */
package com.valrorio.appviewer.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.services.LocationSharingService;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.transguardgroup.portal.R;

public class LocationSharingNotifier {

    public static void showLocationSharingNotification(Resources resources, Activity activity, int backgroundStateIcon, String locationSharingChannelId, String title, String message, String actionText) {

        // getIdentifier returns 0 when no drawable has that name. The two app-specific icon names
        // are therefore tried in order before falling back to the launcher icon.
        int icon = resources.getIdentifier("ic_notification", "drawable", activity.getPackageName());
        if (icon == 0) {
            icon = resources.getIdentifier("locationsharing_notification", "drawable", activity.getPackageName());
        }
        if (icon == 0) {
            icon = R.mipmap.ic_launcher;
        }

        PendingIntent stopPendingIntent;
        // On Android 8 and later, the pause intent comes from LocationSharingService and is keyed
        // by the current editor key. Older versions use the SDK's stop intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopPendingIntent = LocationSharingService.createPauseIntent(activity.getApplicationContext(), MeridianApplication.getCurrentEditorKey());
        }
        else {
            stopPendingIntent = LocationSharing.shared().getStopPendingIntent(activity.getApplicationContext());
        }
        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Ongoing and not auto-cancelled, so the notification can't be swiped away or dismissed by
        // tapping; it stays until it is cancelled by its id.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(activity.getApplicationContext(), locationSharingChannelId)
                        .setContentTitle(title)
                        .setContentText(message)
                        .addAction(backgroundStateIcon, actionText, stopPendingIntent)
                        .setOngoing(true)
                        .setContentIntent(PendingIntent.getActivity(activity.getApplicationContext(), 1234321, new Intent(activity.getApplicationContext(), MainActivity.class), 0));

        // BigTextStyle shows the full message when the notification is expanded, instead of one
        // truncated line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        mBuilder.setStyle(bigTextStyle);

        // Builds the notification and issues it.

        mBuilder.setSmallIcon(icon);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(false);
        Notification notification = mBuilder.build();

        // Posting under the same fixed id replaces any earlier copy instead of stacking a new
        // notification.
        if (mNotificationManager != null) {
            //Display notification in notification tray
            mNotificationManager.notify(1234321, notification);
        }

        // The service is started whether or not the notification could be posted.
        activity.startService(LocationSharingService.createIntent(activity.getApplicationContext(), MeridianApplication.getCurrentEditorKey()));
    }

}
