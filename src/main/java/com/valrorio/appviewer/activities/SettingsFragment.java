/*
 * Builds the settings screen from XML preference resources and adds the debug and campaign-debug
 * groups only once debug mode is unlocked; while it is locked, a shake detector counts shakes
 * instead. Version-row taps and shakes feed one unlock check, which stores the flag and recreates
 * the activity so the screen is rebuilt with the debug groups. Most debug preferences read their
 * state from the shared Meridian instance and write changes straight back to it. Choosing another
 * environment first waits for location sharing to stop if it is running, then logout clears
 * session, sign-in and campaign state, applies the new base URIs and posts a restart event after a
 * two-second delay.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.RestartEvent;
import com.valrorio.appviewer.events.SessionClearEvent;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.ShakeDetector;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.debug.CampaignDebugActivity;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.requests.MeridianRequest;
import com.transguardgroup.portal.R;

import java.util.List;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat
{
	private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("SettingsActivity");
	private ListPreference environmentPref;
	private EditTextPreference routeSnapDistancePref;
	private EditTextPreference bluedotIntervalPref;
	private ShakeDetector shakeDetector;
	/**
	 * Both unlock counters belong to this fragment instance and start at zero each time it is
	 * created, so all 7 taps and 2 shakes must happen on one instance.
	 */
	private int versionTapCount = 0;
	private int shakeCount = 0;

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		// The resource is set first, which replaces the hierarchy; the debug resources after it
		// are appended to it, so this order is required.
		setPreferencesFromResource(R.xml.prefs, s);
		if (isDebugMode()) {
			addPreferencesFromResource(R.xml.debug_prefs);
			addPreferencesFromResource(R.xml.debug_campaigns);
		} else {
			// The detector exists only to unlock debug mode, so it is created only while that mode
			// is locked; once unlocked there is nothing for shakes to do.
			shakeDetector = new ShakeDetector(new ShakeDetector.ShakeListener() {
				@Override
				public void onShake()
				{
					shakeCount++;
					checkDebugUnlock();
				}
			});
			// Without an activity the detector is built but never listens; onDestroy still
			// releases it.
			if (getActivity() != null) {
				SensorManager sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
				shakeDetector.startListening(sensorManager);
			}
		}
		if (getActivity() != null) {
			ViewUtils.setStatusBarColor(getActivity(),
				ContextCompat.getColor(getActivity().getApplicationContext(), R.color.status_bar_color));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupVersionPrefs();
		findPreference("pref_privacy");

		if (isDebugMode()) {
			// Kept in a field so onResume can reset the list to the stored environment.
			environmentPref = (ListPreference) findPreference("pref_environment");
			if (environmentPref != null) {
				environmentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String env = (String) newValue;
						// The comparison ignores case because onResume writes the lowercase form
						// of the stored environment into the list. Picking the current environment
						// again returns true at once, so nothing is torn down.
						if (env.equalsIgnoreCase(WhitelabelPrefsManager.getSharedInstance().getEnvironment().toString())) {
							return true;
						}
						// Analytics location and org ids are cleared before the switch so none
						// from the current environment carry over.
						MeridianAnalytics.setLocationId(null);
						MeridianAnalytics.setOrgId(null);
						switchEnvironment(env);
						return true;
					}
				});
			}

			CheckBoxPreference simulatedLoc = (CheckBoxPreference) findPreference("pref_simulated_location");
			if (simulatedLoc != null) {
				// The box is set from the SDK's live value, not only from the saved preference, so
				// the two agree when the screen opens.
				simulatedLoc.setChecked(Meridian.getShared().shouldForceSimulatedLocation());
				simulatedLoc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Meridian.getShared().setForceSimulatedLocation((Boolean) newValue);
						return true;
					}
				});
			}

			routeSnapDistancePref = (EditTextPreference) findPreference("pref_route_snap_distance");
			if (routeSnapDistancePref != null) {
				routeSnapDistancePref.setSummary(String.format(Locale.getDefault(), "%d meters", Meridian.getShared().getRouteSnapDistance()));
				routeSnapDistancePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The new value is parsed with Integer.valueOf. The bind listener below
						// gives the field a number-only keyboard; an empty entry or one too large
						// for an int is refused and the distance stays as it was.
						try {
							// The summary is formatted before the SDK call, and both parse the
							// same string; a bad entry throws here, before setRouteSnapDistance
							// runs, so the SDK keeps its old value. Entering "15" gives the
							// summary "15 meters".
							routeSnapDistancePref.setSummary(String.format(Locale.getDefault(), "%d meters", Integer.valueOf((String) newValue)));
							Meridian.getShared().setRouteSnapDistance(Integer.valueOf((String) newValue));
						} catch (NumberFormatException e) {
							// Returning false tells the preference library not to save the new
							// text.
							return false;
						}
						return true;
					}
				});
				routeSnapDistancePref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
					@Override
					public void onBindEditText(EditText editText) {
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
				});
			}

			bluedotIntervalPref = (EditTextPreference)findPreference("pref_bluedot_computation_interval");
			if (bluedotIntervalPref != null) {
				bluedotIntervalPref.setSummary(String.format(Locale.getDefault(), "%d seconds", Meridian.getShared().getBluedotComputationInterval()));
				bluedotIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The SDK value is set first and then read back, so the label shows what
						// the SDK stored rather than the raw typed string. An empty entry or one too
						// large for an int is refused and the interval stays as it was.
						try {
							// For an entry of "5" the SDK is set first; the summary then shows
							// whatever getBluedotComputationInterval returns, formatted as "N
							// seconds".
							Meridian.getShared().setBluedotComputationInterval(Integer.valueOf((String)newValue));
						} catch (NumberFormatException e) {
							return false;
						}
						bluedotIntervalPref.setSummary(String.format(Locale.getDefault(),
							"%d seconds", Meridian.getShared().getBluedotComputationInterval()));
						return true;
					}
				});
				bluedotIntervalPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
					@Override
					public void onBindEditText(EditText editText)
					{
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
				});
			}

			CheckBoxPreference tags = (CheckBoxPreference) findPreference("pref_show_tags");
			if (tags != null) {
				tags.setChecked(Meridian.getShared().showTags());
				// When the Sku does not allow tags, the box still shows the SDK state but cannot
				// be changed.
				if (!Sku.getShared().showTags()) {
					tags.setEnabled(false);
				}
				tags.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Meridian.getShared().setShowTags((Boolean) newValue);
						return true;
					}
				});
			}

			CheckBoxPreference useRssiOffset = (CheckBoxPreference) findPreference("pref_rssi_offset");
			if (useRssiOffset != null) {
				useRssiOffset.setChecked(Meridian.getShared().useRSSICorrection());
				useRssiOffset.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Meridian.getShared().setRSSICorrection((Boolean)newValue, true);
						return true;
					}
				});
			}

			Preference resetCampaigns = findPreference("pref_key_debug_campaign_clear");
			if (resetCampaigns != null) {
				resetCampaigns.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (getAppContext() != null) {
							// Monitoring is stopped before the reset. Both the success and error
							// callbacks restart it with the current editor key, but only when
							// getEditorKey(false) is non-null; otherwise it stays stopped.
							CampaignsService.stopMonitoring(getAppContext(), true);
						}
						if (MeridianApplication.getCurrentEditorKey() != null) {
							CampaignsService.resetAllCampaigns(getAppContext(), MeridianApplication.getCurrentEditorKey(),
								new MeridianRequest.Listener<Void>() {
									@Override
									public void onResponse(Void object)
									{
										if (MeridianApplication.getEditorKey(false) != null) {
											Toast.makeText(getAppContext(), R.string.mr_debug_mode_reset_succeeded, Toast.LENGTH_SHORT).show();
											CampaignsService.startMonitoring(getAppContext(), MeridianApplication.getCurrentEditorKey());
										}
									}
								}, new MeridianRequest.ErrorListener() {
									@Override
									public void onError(Throwable error)
									{
										if (MeridianApplication.getEditorKey(false) != null) {
											Toast.makeText(getAppContext(), R.string.mr_debug_mode_reset_failed, Toast.LENGTH_SHORT).show();
											CampaignsService.startMonitoring(getAppContext(), MeridianApplication.getCurrentEditorKey());
										}
									}
								});
						} else {
							Toast.makeText(getAppContext(), "Campaign Reset Failed - No Application", Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				});
			}
			Preference campaignDebug = findPreference("pref_key_debug_campaigns");
			if (campaignDebug != null) {
				campaignDebug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// With no current editor key, the click is consumed and a toast shown
						// instead of opening the debug activity.
						if (MeridianApplication.getCurrentEditorKey() == null) {
							Toast.makeText(getAppContext(), "Campaign Debugging Unavailable - No Application", Toast.LENGTH_SHORT).show();
							return true;
						}
						Intent i = new Intent(getAppContext(), CampaignDebugActivity.class);
						i.putExtra("EDITOR_KEY_EXTRA", MeridianApplication.getCurrentEditorKey());
						i.putExtra("NOTIFICATIONS_ACTIVE_EXTRA", true);
						startActivity(i);
						return true;
					}
				});
			}
		}
	}

	/**
	 * Returns null once the fragment has no activity, so callers check it before using it.
	 */
	private Context getAppContext() {
		if (getActivity() != null) {
			return getActivity().getApplicationContext();
		}
		return null;
	}

	@Override
	public void onResume() {
		// Each resume resets the list to the stored environment in lowercase, matching the
		// case-insensitive check in the change listener.
		if (isDebugMode() && environmentPref != null) {
			environmentPref.setValue(WhitelabelPrefsManager.getSharedInstance().getEnvironment().toString().toLowerCase());
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Stopping the detector and dropping its listener releases the sensor and the listener's
		// reference to this fragment.
		super.onDestroy();
		if (shakeDetector != null) {
			shakeDetector.stopListening();
			shakeDetector.setListener(null);
			shakeDetector = null;
		}
	}

	/**
	 * Read fresh on every call, so code that runs after an unlock sees the new value.
	 */
	private boolean isDebugMode() {
		return WhitelabelPrefsManager.getSharedInstance().isDebugModeUnlocked();
	}

	private void setupVersionPrefs() {
		// The summary falls back to the app name alone when the package lookup throws or there is
		// no activity; otherwise it reads "<name> <versionName> (<versionCode>)".
		String version = getString(R.string.app_name);
		try {
			if (getActivity() != null) {
				PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				version = String.format("%s %s (%s)", version, packageInfo.versionName, packageInfo.versionCode);
			}
		} catch (Throwable t) {
			LOG.logError("PackageManager couldn't find app package", t);
		}
		Preference versionPref = findPreference("pref_version");
		if (versionPref != null) {
			versionPref.setSummary(version);
			versionPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Each tap adds one and rechecks, so the unlock fires on the tap that reaches
					// 7 if 2 shakes have already been counted, or on the shake that reaches 2
					// after 7 taps.
					versionTapCount++;
					checkDebugUnlock();
					return true;
				}
			});
		}
		if (isDebugMode()) {
			Preference versionSdk = findPreference("pref_sdk_version");
			if (versionSdk != null) {
				versionSdk.setSummary(Meridian.getShared().getSDKVersion() + " (" + Meridian.getShared().getSDKVersionCode() + ")");
			}
		}
	}

	private void checkDebugUnlock() {
		// Both thresholds must be met, in either order.
		if (versionTapCount >= 7 && shakeCount >= 2) {
			Toast.makeText(getAppContext(), "Debug mode unlocked", Toast.LENGTH_LONG).show();
			WhitelabelPrefsManager.getSharedInstance().setDebugModeUnlocked(true);
			if (getActivity() != null) {
				// Recreating the activity rebuilds this screen, and onCreatePreferences then sees
				// debug mode and adds the debug groups.
				getActivity().recreate();
			}
		}
	}

	private void restartApp() {
		// A logout after the location-sharing stop may come once the screen has gone: no toast then.
		if (getAppContext() != null) {
			Toast.makeText(getAppContext(), "Restarting Application", Toast.LENGTH_SHORT).show();
		}
		// Using a runnable and handler to provide a time for the Toast to be displayed
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				RestartEvent.newInstance().post();
			}
		}, 2000);
	}

	private void switchEnvironment(final String environment) {
		// The listener route is used only when the current app has blue dot enabled and the upload
		// service is running. In that case logout waits for the stopped callback; otherwise it
		// runs at once.
		if (MeridianApplication.resolveCurrentApp(false) != null &&
			MeridianApplication.resolveCurrentApp(false).isBlueDotEnabled() &&
			LocationSharing.shared().isUploadingServiceRunning()) {
			LocationSharing.Listener locListener = new LocationSharing.Listener() {
				@Override
				public void onPostingLocationUpdatesStarted()
				{

				}

				@Override
				public void onPostingLocationUpdatesStopped()
				{
					// The listener removes itself before logging out, so only one logout follows
					// each stop.
					LocationSharing.shared().removeListener(this);
					logout(environment);
				}

				@Override
				public void onFriendsUpdated(List<Friend> friendList)
				{

				}
			};
			LocationSharing.shared().addListener(locListener);
			if (getAppContext() != null) {
				LocationSharing.shared().stopPostingLocationUpdates(getAppContext());
			}
		} else {
			logout(environment);
		}
	}

	private void logout(String environment)
	{
		// Both setUserSession overloads are called, each with a typed null, so both kinds of
		// session are cleared.
		SessionClearEvent.newInstance(null).post();
		MeridianApplication.setUserSession((MeridianUserSession)null);
		MeridianApplication.setUserSession((UserSession)null);
		MeridianApplication.setUserInfo(null);
		// Friend-sharing state is cleared only for apps with blue dot enabled, the same condition
		// used in switchEnvironment.
		if (MeridianApplication.resolveCurrentApp(false) != null && MeridianApplication.resolveCurrentApp(false).isBlueDotEnabled()) {
			LocationSharing.shared().setCurrentUser(null);
			WhitelabelPrefsManager.getSharedInstance().setFriendsUser(null);
		}
		if (getAppContext() != null) {
			SsoHelper.cancelTokenRefresh(getAppContext());
		}
		WhitelabelPrefsManager.getSharedInstance().setAuthState(null);
		WhitelabelPrefsManager.getSharedInstance().setSsoConfig(null);
		// Location sharing is turned back on, so the next session starts with it enabled.
		WhitelabelPrefsManager.getSharedInstance().setShareMyLocation(true);
		CampaignsService.stopMonitoring(getAppContext(), true);
		// The current app is cleared, then the new base URIs are applied, then the editor token is
		// cleared, and only after all of this is the restart scheduled.
		MeridianApplication.setCurrentApp(null);
		applyBaseUris(environment);
		Meridian.getShared().setEditorToken(null);
		restartApp();
	}

	private void applyBaseUris(String environment) {
		// The edit and tags URLs are read from the manager only after the new environment name has
		// been stored on it.
		WhitelabelPrefsManager.getSharedInstance().setEnvironmentByName(environment);
		Meridian.getShared().setAPIBaseUri(WhitelabelPrefsManager.getSharedInstance().getEditUrl());
		Meridian.getShared().setTagsBaseUri(WhitelabelPrefsManager.getSharedInstance().getTagsUrl());
	}
}
