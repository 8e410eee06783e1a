/*
 * Singleton facade over the app's default SharedPreferences. Each getter reads one or a few keys
 * and rebuilds a value or model object, and each setter writes through apply. init must run before
 * getSharedInstance. Maps and lists (friend associations, GDPR times, search recents) are stored
 * as JSON strings. They are changed by reading the whole value, editing the copy and writing the
 * whole value back. The stored Environment decides which backend host the URL getters return.
 */
package com.valrorio.appviewer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.collections.LinkListFactory;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.openid.appauth.AuthState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ApplySharedPref")
public class WhitelabelPrefsManager
{
	/**
	 * The constructor is private, so an instance exists only after init has also set prefs, and
	 * every instance method can rely on prefs being non-null.
	 */
	private static WhitelabelPrefsManager instance;
	private static SharedPreferences prefs;
	private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("WhitelabelPrefsManager");

	private WhitelabelPrefsManager()
	{
	}
	
	/**
	 * Initializes the WhitelabelPrefsManager
	 * @param context A context object to get the default SharedPreferences from
	 */
	public static WhitelabelPrefsManager init(Context context)
	{
		// Later calls return the existing instance and ignore their context argument.
		if (instance != null)
		{
			return instance;
		}

		instance = new WhitelabelPrefsManager();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.getBoolean("pref_initialized", false))
		{
			prefs.edit().putBoolean("pref_initialized", true).apply();
		}
		return instance;
	}

	/**
	 * The singleton getter of the WhitelabelPrefsManager that gives you access to settings.
	 * Make sure to call WhitelabelPrefsManager.init(context) before first use.
	 */
	public static WhitelabelPrefsManager getSharedInstance()
	{
		if (instance == null)
			throw new IllegalStateException("You must call init before getting the shared instance");
		return instance;
	}

	/**
	 * The token lifespan key is not removed here, so getUserSession afterwards returns null
	 * tokens, expiration 0 and the earlier lifespan.
	 */
	public void clearUserSession()
	{
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("pref_usersession_accesstoken");
		edit.remove("pref_usersession_refreshtoken");
		edit.remove("pref_usersession_refreshtoken_expiration");
		edit.apply();
	}

	public void setShareMyLocation(boolean shareMyLocation)
	{
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("pref_appviewer_sharemylocation", shareMyLocation);
		edit.apply();
	}

	/**
	 * Stored as a JSON object of user key to tag MAC address. With nothing stored, the empty
	 * string fails to parse and an empty map is returned. The map is a fresh copy, so changes
	 * persist only when written back.
	 */
	public Map<String, String> getFriendsAssociations()
	{
		Map<String, String> map = new ConcurrentHashMap<>();
		try {
			JSONObject jo = new JSONObject(prefs.getString("pref_friends_associations", ""));
			Iterator<String> iterator = jo.keys();
			if (iterator != null)
			{
				while (iterator.hasNext())
				{
					String key = iterator.next();
					map.put(key, jo.getString(key));
				}
			}
		}
		catch (Exception e) {
			// do nothing
		}
		return map;
	}

	/**
	 * Returns null when nothing is stored; text that is not valid JSON makes this throw
	 * JSONException.
	 */
	public JSONObject getCachedApp() throws JSONException {
		String cachedApp = prefs.getString("cache_app", "");
		if (Strings.isNullOrEmpty(cachedApp)) return null;
		return new JSONObject(cachedApp);
	}

	/**
	 * Names are stored lowercase by setEnvironment and uppercased here, so "staging_eu" gives
	 * STAGING_EU. An unknown name makes valueOf throw, and the result is PRODUCTION.
	 */
	public Environment getEnvironment()
	{
		String environmentName = prefs.getString("pref_environment", Environment.PRODUCTION.toString());
		Environment environment = null;
		try
		{
			environment = Environment.valueOf(environmentName.toUpperCase());
		}
		catch (Throwable t)
		{
			logger.warn("Environment %s couldn't be found", environmentName);
			environment = Environment.PRODUCTION;
		}
		return environment;
	}

	/**
	 * Returns the raw stored string, "" when never set, with no fallback to PRODUCTION.
	 */
	public String getEnvironmentName() {
		return prefs.getString("pref_environment", "");
	}

	/**
	 * A missing or empty user key means no friends user, even if the other three keys still hold
	 * values.
	 */
	public User getFriendsUser()
	{
		String key = prefs.getString("pref_friends_user_key", null);
		if (Strings.isNullOrEmpty(key)) return null;
		User u = new User();
		u.setKey(prefs.getString("pref_friends_user_key", null));
		u.setFullName(prefs.getString("pref_friends_user_name", null));
		u.setPassword(prefs.getString("pref_friends_user_password", null));
		u.setPhotoURL(prefs.getString("pref_friends_user_photourl", null));
		return u;
	}

	/**
	 * Arguments are the session id, then the value under pref_meridian_sessiontoken, then the
	 * value under pref_meridian_username. setMeridianUserSession fills those two keys from
	 * getUserId and getToken.
	 */
	public MeridianUserSession getMeridianUserSession() {
		return new MeridianUserSession(prefs.getString("pref_sessionid", null),
				prefs.getString("pref_meridian_sessiontoken", null),
				prefs.getString("pref_meridian_username", null));
	}

	/**
	 * A getter to check that gdpr has been accepted for an organization.
	 * @return Map of acceptance times for all organizations. The key being the organization id and the value being the time the acceptance was made.
	 */
	public Map<String, Long> getGdprAcceptanceTimes() {
		// Values are epoch milliseconds written by setGdprAcceptance, keyed by organization id. As
		// in getFriendsAssociations, a missing or broken value yields an empty map.
		Map<String, Long> map = new ConcurrentHashMap<>();
		try {
			JSONObject jo = new JSONObject(prefs.getString("pref_gdpr_acceptance_time", ""));
			Iterator<String> iterator = jo.keys();
			if (iterator != null)
			{
				while (iterator.hasNext())
				{
					String key = iterator.next();
					map.put(key, jo.getLong(key));
				}
			}
		}
		catch (Exception e) {
			// do nothing
		}
		return map;
	}

	public JSONObject getRecentApp() throws JSONException {
		String recentApp = prefs.getString("recent_app", "");
		if (Strings.isNullOrEmpty(recentApp)) return null;
		return new JSONObject(recentApp);
	}

	/**
	 * The catch wraps the whole loop, so a bad element stops parsing but keeps the links read
	 * before it.
	 */
	public ArrayList<Link> getSearchRecents()
	{
		ArrayList<Link> linkList = LinkListFactory.newArrayList();
		try
		{
			String pref = prefs.getString("pref_search_recents", "");
			if (!Strings.isNullOrEmpty(pref))
			{
				JSONArray jsonLinkList = new JSONArray(pref);
				for (int i = 0; i < jsonLinkList.length(); i++)
				{
					Link link = Link.fromJsonObject(jsonLinkList.getJSONObject(i));
					linkList.add(link);
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("Error de-serializing link", ex);
		}
		return linkList;
	}

	/**
	 * Returns null both when nothing is stored and when parsing fails; the failure is logged
	 * without the exception.
	 */
	public SsoConfig getSsoConfig()
	{
		String configStr = prefs.getString("pref_sso_config", null);
		if (Strings.isNullOrEmpty(configStr)) return null;
		try
		{
			return SsoConfig.fromJsonChecked(new JSONObject(configStr));
		}
		catch (Exception e)
		{
			logger.error("Failed to deserialize sso config");
		}

		return null;
	}

	public String getSsoPrompt() {
		// Defaults to "login", which is also returned after setSsoPrompt clears the key.
		return prefs.getString("pref_sso_prompt", "login");
	}

	/**
	 * PRODUCTION, and any constant not listed, falls to the default host. Both staging variants
	 * share one host; getEditUrl follows the same mapping.
	 */
	public Uri getTagsUrl()
	{
		switch (getEnvironment())
		{
			case PRODUCTION_EU:
				return Uri.parse("https://tags-eu.meridianapps.com");
			case STAGING:
			case STAGING_EU:
				return Uri.parse("https://staging-tags.meridianapps.com");
			case DEV:
				return Uri.parse("https://dev-tags.meridianapps.com");
			default:
				return Uri.parse("https://tags.meridianapps.com");
		}
	}

	public UserInfo getUserInfo()
	{
		UserInfo.UserInfoBuilder builder = new UserInfo.UserInfoBuilder();
		builder.withName(prefs.getString("pref_userinfo_name", null));
		builder.withImageUrl(prefs.getString("pref_userinfo_image_url", null));
		builder.withBadge(prefs.getString("pref_userinfo_badge", null));
		builder.withTitle(prefs.getString("pref_userinfo_username", null));
		return builder.build();
	}

	public UserSession getUserSession()
	{
		UserSession.UserSessionBuilder builder = new UserSession.UserSessionBuilder();
		builder.withAccessToken(prefs.getString("pref_usersession_accesstoken", null));
		builder.withRefreshToken(prefs.getString("pref_usersession_refreshtoken", null));
		// Missing values read as 0 for both expiration and lifespan.
		builder.withExpiresAt(prefs.getLong("pref_usersession_refreshtoken_expiration", 0L));
		builder.withExpiresIn(prefs.getInt("pref_usersession_token_lifespan", 0));
		return builder.build();
	}

	public boolean isDebugModeUnlocked()
	{
		return prefs.getBoolean("pref_debug_mode_unlocked", false);
	}

	public boolean isDevEnvironment()
	{
		return WhitelabelPrefsManager.getSharedInstance().getEnvironment() == Environment.DEV;
	}

	public boolean isFirstTimeUserExperience()
	{
		// True until setFirstTimeUserExperience(false) is stored.
		return prefs.getBoolean("pref_first_time_user_experience", true);
	}

	public boolean isProduction()
	{
		Environment environment = WhitelabelPrefsManager.getSharedInstance().getEnvironment();
		return environment == Environment.PRODUCTION || environment == Environment.PRODUCTION_EU;
	}

	/**
	 * Location sharing is on until explicitly turned off.
	 */
	public boolean isShareMyLocation()  { return prefs.getBoolean("pref_appviewer_sharemylocation", true); }

	public boolean isStaging()
	{
		Environment environment = WhitelabelPrefsManager.getSharedInstance().getEnvironment();
		return environment == Environment.STAGING || environment == Environment.STAGING_EU;
	}

	public Uri getEditUrl()
	{
		switch (getEnvironment())
		{
			case PRODUCTION_EU:
				return Uri.parse("https://edit-eu.meridianapps.com");
			case STAGING:
			case STAGING_EU:
				return Uri.parse("https://staging-edit.meridianapps.com");
			case DEV:
				return Uri.parse("https://dev-edit.meridianapps.com");
			default:
				return Uri.parse("https://edit.meridianapps.com");
		}
	}

	/**
	 * An unknown name, or null (toUpperCase then throws and is caught), still stores PRODUCTION.
	 * For example "dev" stores DEV, while "qa" stores PRODUCTION.
	 */
	public void setEnvironmentByName(String env) {
		Environment environment = Environment.PRODUCTION;
		try
		{
			environment = Environment.valueOf(env.toUpperCase());
		}
		catch (Throwable t)
		{
			logger.warn("Environment %s couldn't be found", env);
		}

		setEnvironment(environment);
	}

	public void setMeridianUserSession(MeridianUserSession meridianUserSession) {
		SharedPreferences.Editor edit = prefs.edit();
		// A null session writes null under all three keys, which SharedPreferences treats as
		// removing them.
		edit.putString("pref_sessionid", (meridianUserSession == null) ? null : meridianUserSession.getSessionId());
		edit.putString("pref_meridian_sessiontoken", (meridianUserSession == null) ? null : meridianUserSession.getUserId());
		edit.putString("pref_meridian_username", (meridianUserSession == null) ? null : meridianUserSession.getToken());
		edit.apply();
	}

	/**
	 * The login (e-mail) waiting for single sign-on; passed to the provider as its login hint.
	 * Null clears it.
	 */
	public void setPendingLogin(String login)
	{
		// An empty string clears the key just as null does, so getLoginHint then returns null.
		SharedPreferences.Editor editor = prefs.edit();
		if (Strings.isNullOrEmpty(login)) {
			editor.remove("pref_sso_pending_login");
		} else {
			editor.putString("pref_sso_pending_login", login);
		}
		editor.apply();
	}

	public String getLoginHint()
	{
		return prefs.getString("pref_sso_pending_login", null);
	}

	public void setSsoPrompt(String prompt)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (Strings.isNullOrEmpty(prompt)) {
			editor.remove("pref_sso_prompt");
		} else {
			editor.putString("pref_sso_prompt", prompt);
		}
		editor.apply();
	}

	/**
	 * Null removes the stored app; setCachedApp follows the same rule for its own key.
	 */
	public void setRecentApp(JSONObject appObj) {
		SharedPreferences.Editor editor = prefs.edit();
		if (appObj == null) {
			editor.remove("recent_app");
		} else {
			editor.putString("recent_app", appObj.toString());
		}
		editor.apply();
	}

	/**
	 * The session must not be null, because each field is read from it directly.
	 */
	public void setUserSession(UserSession session)
	{
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pref_usersession_accesstoken", session.getAccessToken());
		edit.putString("pref_usersession_refreshtoken", session.getRefreshToken());
		edit.putLong("pref_usersession_refreshtoken_expiration", session.getExpiresAt());
		edit.putInt("pref_usersession_token_lifespan", session.getExpiresIn());
		edit.apply();
	}

	public void setGdprAcceptance(Organization organization) {
		// Re-accepting overwrites the earlier time for that organization. Entries for other
		// organizations are kept, since the whole map is written back.
		Map<String, Long> gdprAcceptanceTimes = getGdprAcceptanceTimes();
		gdprAcceptanceTimes.put(organization.getId(), System.currentTimeMillis());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pref_gdpr_acceptance_time", new JSONObject(gdprAcceptanceTimes).toString()).apply();
	}

	public void setUserInfo(UserInfo userInfo) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pref_userinfo_name", userInfo.getName());
		edit.putString("pref_userinfo_image_url", userInfo.getImageUrl());
		edit.putString("pref_userinfo_badge", userInfo.getBadge());
		edit.putString("pref_userinfo_username", userInfo.getTitle());
		edit.apply();
	}

	public void setFirstTimeUserExperience(boolean isFirstTime) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("pref_first_time_user_experience", isFirstTime);
		edit.apply();
	}

	public void clearUserInfo() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("pref_userinfo_name");
		edit.remove("pref_userinfo_image_url");
		edit.remove("pref_userinfo_badge");
		edit.remove("pref_userinfo_username");
		edit.apply();
	}

	public void setEnvironment(Environment environment) {
		SharedPreferences.Editor edit = prefs.edit();
		// Stored lowercase; getEnvironment uppercases it before matching.
		edit.putString("pref_environment", environment.toString().toLowerCase());
		edit.apply();
	}

	public void setCachedApp(JSONObject appObj) {
		SharedPreferences.Editor edit = prefs.edit();
		if (appObj == null) {
			edit.remove("cache_app");
		} else {
			edit.putString("cache_app", appObj.toString());
		}
		edit.apply();
	}

	public void setDebugModeUnlocked(boolean enabled) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("pref_debug_mode_unlocked", enabled);
		edit.apply();
	}

	public void setFriendsUser(User u) {
		SharedPreferences.Editor edit = prefs.edit();
		// The photo URL goes through UrlUtils.upgradeToHttps before it is stored.
		if (u != null)
		{
			edit.putString("pref_friends_user_key", u.getKey());
			edit.putString("pref_friends_user_name", u.getFullName());
			edit.putString("pref_friends_user_password", u.getPassword());
			edit.putString("pref_friends_user_photourl", UrlUtils.upgradeToHttps(u.getPhotoURL()));
		}
		else
		{
			// Only the key is cleared for a null user. The other three keys stay, but
			// getFriendsUser returns null because it checks the key first.
			edit.putString("pref_friends_user_key", null);
		}
		edit.apply();
	}

	/**
	 * Each user key holds one tag, so a new tag for the same user replaces the old one. The same
	 * tag can still appear under several users.
	 */
	public void putFriendsAssociation(String userKey, String tagMacAddress) {
		Map<String, String> associations = getFriendsAssociations();
		associations.put(userKey, tagMacAddress);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pref_friends_associations", new JSONObject(associations).toString()).apply();
	}

	/**
	 * Removes every user key mapped to this tag and rewrites the stored JSON after each removal.
	 * Removing during iteration works because the map is a ConcurrentHashMap, whose iterators do
	 * not throw ConcurrentModificationException.
	 */
	public void removeFriendsAssociation(String tagMacAddress) {
		Map<String, String> associations = getFriendsAssociations();
		// reverse search
		for (Map.Entry entry : associations.entrySet()) {
			if (entry != null && entry.getKey() != null && entry.getValue() != null) {
				if (tagMacAddress.equals(entry.getValue())) {
					String userKey = entry.getKey().toString();
					if (!Strings.isNullOrEmpty(userKey)) { // do nothing for empty user keys
						associations.remove(userKey);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("pref_friends_associations", new JSONObject(associations).toString()).apply();
					}
				}
			}
		}
	}

	/**
	 * Null removes the stored state; otherwise AuthState's own JSON serialization is stored.
	 */
	public void setAuthState(AuthState authState)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (authState == null)
			editor.remove("pref_authstate");
		else
			editor.putString("pref_authstate", authState.jsonSerializeString());
		editor.apply();
	}

	public void setSsoConfig(SsoConfig config)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (config == null)
			editor.remove("pref_sso_config");
		else
			editor.putString("pref_sso_config", config.toJson().toString());
		editor.apply();
	}

	/**
	 * A getter to check that gdpr has been accepted for an organization.
	 * @param organization The organization you are checking GDPR acceptance status
	 * @return The time of GDPR acceptance. 0 if not yet accepted. If accepted, the unix timestamp of the moment that user
	 * accepted the GDPR terms.
	 */
	public long getGdprAcceptanceTime(Organization organization) {
		Map<String, Long> gdprAcceptanceTimes = getGdprAcceptanceTimes();
		return gdprAcceptanceTimes.size() > 0 && gdprAcceptanceTimes.get(organization.getId()) != null ? gdprAcceptanceTimes.get(organization.getId()) : 0;
	}

	public void addSearchRecent(Link link)
	{
		// Most-recently-used list capped at five. A link whose getId matches an existing one,
		// ignoring case, moves to the front instead of being duplicated. Example: [A,B,C,D,E] plus
		// F gives [F,A,B,C,D]; adding C instead gives [C,A,B,D,E].
		ArrayList<Link> linkList = getSearchRecents();

		Link oldLink = null;
		for (Link existing : linkList)
		{
			// A match is found by id ignoring case; if several matched, the last one found is
			// removed.
			if (existing.getId().equalsIgnoreCase(link.getId()))
				oldLink = existing;
		}
		if (oldLink != null)
		{
			linkList.remove(oldLink);
		}

		linkList.add(0, link);
		// Index 5 is always the oldest surplus entry after the insert at the front, so at most
		// five links remain.
		while (linkList.size() > 5)
		{
			linkList.remove(5);
		}

		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < linkList.size(); i++)
		{
			// A link that fails to serialize is logged and left out, so it disappears from the
			// stored list.
			try
			{
				Link currentLink = linkList.get(i);
				jsonArray.put(currentLink.toJson());
			}
			catch (Exception ex)
			{
				logger.error("Error serializing link", ex);
			}
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_search_recents", jsonArray.toString());
		editor.apply();
	}

	/**
	 * Constants are persisted by lowercase name. A renamed constant makes previously stored values
	 * fall back to PRODUCTION in getEnvironment.
	 */
	public enum Environment
	{
		PRODUCTION,
		PRODUCTION_EU,
		STAGING,
		STAGING_EU,
		DEV
	}
}
