package com.valrorio.appviewer.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.NotificationActivity;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.util.Strings;
import com.transguardgroup.portal.R;

/**
 * Builds and posts campaign notifications that open NotificationActivity.
 */
public class CampaignNotifier {

    /**
     * This API shows the notification to the user. The extras and data of the given intent are
     * passed on to the intent that will be opened up when the user clicks the notification.
     *
     * @param context The application context.
     */
    public static void showNotification(Context context, Intent intent, int implicitNotificationId, String title, String message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a NotificationManager nothing is posted and no analytics event is logged.
        if (nm != null) {
            Bundle userData = intent != null ? intent.getExtras() : null;
            Uri data = intent != null ? intent.getData() : null;

            nm.notify(implicitNotificationId, buildNotification(context, userData, data, title, message));
            // Meridian analytics for push received
            MeridianAnalytics.logLifeCycleEvent("notification_received", "Notification Received");
        }
    }

    /**
     * Generates and returns a basic {@link Notification}.
     *
     * @param context The application context.
     * @param extras  The {@link Notification}'s data.
     * @param data    The {@link Notification}'s {@link Uri}
     * @return Generated {@link Notification} with the provided {@link Bundle}, {@link Uri},
     * title and message
     */
    private static Notification buildNotification(Context context, Bundle extras, Uri data, String title, String message) {
        // getIdentifier returns 0 when the drawable is absent. The fallback order is
        // ic_notification, then campaigns_notification, then the launcher icon.
        int notificationIcon = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        if (notificationIcon == 0) {
            notificationIcon = context.getResources().getIdentifier("campaigns_notification", "drawable", context.getPackageName());
        }
        if (notificationIcon == 0) {
            notificationIcon = R.mipmap.ic_launcher;
        }
        // Sets the time of the Notification.
        long when = System.currentTimeMillis();

        // Creates the last Intent that will create the Intent that will open the Activity.
        Intent intentMain = new Intent(context, NotificationActivity.class);

        if (data != null) intentMain.setData(data);
        intentMain.setAction("meridian.app.NOTIFICATION");
        intentMain.putExtra("notification", true);

        if (extras != null) {
            copyBundleExtras(extras, intentMain);
        }
        // CLEAR_TOP together with SINGLE_TOP reuses a NotificationActivity already on top of the
        // stack instead of stacking a new one.
        intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each campaign gets its own request code, so its notification opens with its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, String.valueOf(intentMain.getStringExtra("campaignId")).hashCode(), intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id is this string resource. On Android 8 and later, a notification on a
        // channel that was never created is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.friends_location_sharing_title));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);

        notificationBuilder.setSmallIcon(notificationIcon);
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setWhen(when);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        notificationBuilder.setTicker(message);
        // A null or empty title falls back to the app name.
        if (Strings.isNullOrEmpty(title)) {
            notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        } else {
            notificationBuilder.setContentTitle(title);
        }

        // Branding colour is applied only when both the current app and its branding exist.
        if (MeridianApplication.getCurrentApp() != null && MeridianApplication.getCurrentApp().getTheme() != null) {
            notificationBuilder.setColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorValue());
        }

        return notificationBuilder.build();
    }

    /**
     * Copies a {@link Bundle}'s {@link String} values into an {@link Intent}'s extras.
     *
     * @param source Any {@link String} values here will be added to {@code dest}.
     * @param dest   Any {@code source} {@link String} values will be added here.
     */
    private static void copyBundleExtras(Bundle source, Intent dest) {
        for (String key : source.keySet()) {
            dest.putExtra(key, source.getString(key));
        }
    }
}
