/*
 * Gives apps a base receiver that accepts only the campaign action and hands the title and message
 * to the subclass. CampaignsService fills the extras named here. It also builds its own instance
 * of the subclass by reflection to call the user-info hooks. A subclass therefore needs a public
 * no-argument constructor and shares no instance state with the registered receiver.
 */
package com.valrorio.meridian.campaigns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrorio.meridian.editor.EditorKey;

import java.util.Map;

/**
 * Base of the app's receiver of fired campaigns. The SDK broadcasts {@link #ACTION_CAMPAIGN} with the
 * campaign's title, message and extras; this class reads them and calls the app's hook. The app also gives
 * the user info sent with the device registration and with each campaign call.
 */
public abstract class CampaignBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_CAMPAIGN = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION";
	public static final String EXTRA_TITLE = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TITLE";
	public static final String EXTRA_MESSAGE = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_MESSAGE";
	public static final String EXTRA_USER_DATA = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_USERDATA";
	public static final String EXTRA_APP_KEY = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_APPKEY";
	public static final String EXTRA_CAMPAIGN_ID = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNID";
	public static final String EXTRA_TRIGGER_TYPE = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TRIGGERTYPE";
	public static final String EXTRA_CAMPAIGN_TYPE = "com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNTYPE";

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Null intents and other actions are dropped before the subclass sees them. Because the
		// method is final, this filter always runs.
		if (intent == null || !ACTION_CAMPAIGN.equals(intent.getAction()))
			return;
		onReceive(context, intent, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MESSAGE));
	}

	/** Called for every fired campaign. */
	protected abstract void onReceive(Context context, Intent intent, String title, String message);

	/** User info sent when the device registers for campaigns; none by default. */
	protected Map<String, String> getPushRegistrationUserInfo(Context context) {
		// A null map results in no user_info being sent at all.
		return null;
	}

	/** User info sent when a campaign is triggered; none by default. */
	protected Map<String, String> getUserInfoForCampaign(Context context, String campaignId) {
		return null;
	}

	/** The campaign's user data (JSON text), or null. */
	public static String getUserData(Intent intent) {
		return intent.getStringExtra(EXTRA_USER_DATA);
	}

	/** The key of the app whose campaign fired, or null. */
	public static EditorKey getAppKey(Intent intent) {
		// CampaignsService puts this extra as an EditorKey, so the cast holds for its broadcasts.
		return (EditorKey) intent.getSerializableExtra(EXTRA_APP_KEY);
	}
}
