/*
 * Customises the Meridian campaign receiver in two ways. It supplies the signed-in user's access
 * token for push registration and campaign requests, and it turns each campaign broadcast into an
 * intent for StartupActivity that a notification opens. onReceive collects the title, message,
 * deep-link path, app id and campaign details as extras, and hands the intent to CampaignNotifier
 * only when a campaign id is present. The user session is read from MeridianApplication on every
 * call, so a sign-in or sign-out takes effect on the next request or broadcast.
 */
package com.valrorio.appviewer.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.util.Strings;
import com.transguardgroup.portal.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignReceiver extends CampaignBroadcastReceiver {
    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("CampaignReceiver");

    @Override
    protected Map<String, String> getPushRegistrationUserInfo(Context context) {
        // With a session, the map holds only access_token. Without one, the parent class decides
        // the user info. getUserInfoForCampaign below follows the same rule and ignores the
        // campaign id.
        if (MeridianApplication.getUserSession() != null) {
            final Map<String, String> userInfo = new HashMap<>();
            userInfo.put("access_token", MeridianApplication.getUserSession().getAccessToken());
            return userInfo;
        }
        return super.getPushRegistrationUserInfo(context);
    }

    @Override
    protected Map<String, String> getUserInfoForCampaign(Context context, String campaignId) {
        if (MeridianApplication.getUserSession() != null) {
            final Map<String, String> userInfo = new HashMap<>();
            userInfo.put("access_token", MeridianApplication.getUserSession().getAccessToken());
            return userInfo;
        }
        return super.getUserInfoForCampaign(context, campaignId);
    }

    /**
     * Upon receiving a broadcast on campaign trigger, builds the intent to open and, when the
     * broadcast carries a campaign id, shows a {@link android.app.Notification} for it.
     */
    @Override
    protected void onReceive(Context context, Intent intent, String title, String message) {
        final Intent activityIntent = new Intent(context, StartupActivity.class);

        activityIntent.putExtra("message", message);
        activityIntent.putExtra("title", title);

        String userData = CampaignBroadcastReceiver.getUserData(intent);

        if (!Strings.isNullOrEmpty(userData)) {
            try {
                JSONObject jsonObject = new JSONObject(userData);
                // optString with a null fallback gives null when appurl is absent, so the extra is
                // added only when the key exists.
                String appUrl = jsonObject.optString("appurl", null);
                LOG.debug("Got this link from notification: %s", appUrl);
                if (appUrl != null) {
                    activityIntent.putExtra("appurl", appUrl);
                }
            } catch (JSONException e) {
                // Bad JSON is logged and ignored. The intent still opens StartupActivity, just
                // without a deep link.
                LOG.debug("Error Parsing userData", e);
            }
        }

        EditorKey appKey = CampaignBroadcastReceiver.getAppKey(intent);
        if (appKey != null) {
            activityIntent.putExtra("appid", appKey.getId());
        }

        if (appKey != null && activityIntent.getStringExtra("appurl") != null) {
            final String scheme = context.getString(R.string.url_scheme);
            LOG.debug("This is the final url %s", scheme + "://" + appKey.getId() + "/" + activityIntent.getStringExtra("appurl"));

            activityIntent.setData(Uri.parse(scheme + "://" + appKey.getId() + "/" + activityIntent.getStringExtra("appurl")));
        }


        String campaignId = intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNID");
        String triggerType = intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TRIGGERTYPE");
        String campaignType = intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNTYPE");

        if (!Strings.isNullOrEmpty(triggerType)) {
            activityIntent.putExtra("triggerType", triggerType);
        }

        if (!Strings.isNullOrEmpty(campaignType)) {
            activityIntent.putExtra("campaignType", campaignType);
        }

        // Without a campaign id, no notification is shown. The id's hash serves as the
        // notification id, so a second trigger of the same campaign replaces its earlier
        // notification.
        if (!Strings.isNullOrEmpty(campaignId)) {
            activityIntent.putExtra("campaignId", campaignId);

            CampaignNotifier.showNotification(context, activityIntent, campaignId.hashCode(), title, message);
        }
    }
}
