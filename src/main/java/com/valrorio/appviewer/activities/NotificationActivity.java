/*
 * Handles a notification tap without showing any screen of its own. When the intent carries the
 * "notification" flag, it logs the tap and posts a deep-link event for the app id or domain. The
 * activity then finishes whether or not the flag is set, and it runs the application hooks when
 * destroyed.
 */
package com.valrorio.appviewer.activities;

import android.net.Uri;
import android.os.Bundle;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.util.Strings;

public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check for the boolean extra marking a notification tap
        if (getIntent().getBooleanExtra("notification", false)) {
            handleNotification();
            finish();
        } else {
            finish();
        }
    }

    /**
     * The link comes from intent data first, then "appurl", then "apppath". An app id takes
     * priority over a domain. Without a path, the app opens at its start. With neither id nor
     * domain, only the tap event is logged.
     */
    private void handleNotification() {
        String appid, appname, appdomain, apppath, appurl;
        appid = getIntent().getStringExtra("appid");
        appname = getIntent().getStringExtra("appname");
        appdomain = getIntent().getStringExtra("appdomain");
        apppath = getIntent().getStringExtra("apppath");
        appurl = getIntent().getStringExtra("appurl");

        // Each later source overwrites the earlier one. For example, with apppath a, appurl b and
        // link data c, the path used is c.
        if (!Strings.isNullOrEmpty(appurl)) {
            apppath = appurl;
        }
        if (!Strings.isNullOrEmpty(getIntent().getDataString())) {
            apppath = getIntent().getDataString();
        }

        // The tap is logged before any link is dispatched, so it is recorded even when there is no
        // id or domain.
        MeridianAnalytics.logNotificationTappedEvent(getIntent().getStringExtra("campaignId"), getIntent().getStringExtra("triggerType"), getIntent().getStringExtra("campaignType"));

        if (!Strings.isNullOrEmpty(appid)) {
            if (!Strings.isNullOrEmpty(apppath)) {
                DeepLinkEventTracker tracker = DeepLinkEventTracker.newInstance(EditorKey.forApp(appid));
                // The chosen path is parsed as a URI and attached as the deep-link data.
                tracker.setData(Uri.parse(apppath));
                tracker.post();
            } else {
                DeepLinkEventTracker.newInstance(EditorKey.forApp(appid)).post();
            }
        } else if (!Strings.isNullOrEmpty(appdomain)) {

            if (!Strings.isNullOrEmpty(apppath)) {
                DeepLinkEventTracker tracker = DeepLinkEventTracker.newInstance(appdomain);
                tracker.setData(Uri.parse(apppath));
                tracker.post();
            } else {
                // The domain form of the tracker is used when no app id is given.
                DeepLinkEventTracker.newInstance(appdomain).post();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hooks run after the superclass has finished tearing down.
        MeridianApplication.runApplicationHooks(this);
    }
}
