/*
 * The stand-in server's data set (stubs/server/data): the organization with its users and SSO configs, the
 * locations (apps) with maps, placemarks, pages, events and campaigns, and the tags of tags.json. Read-only;
 * event dates are made relative to today, and answers are shaped here the way the app's parsers read them.
 */
package com.valrorio.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

public class StubData {

    private final JSONObject org;
    private final JSONObject locations;
    private final JSONArray tags;

    private StubData(JSONObject org, JSONObject locations, JSONArray tags) {
        this.org = org;
        this.locations = locations;
        this.tags = tags;
    }

    public static StubData load(File dir) {
        try {
            JSONObject tags = new File(dir, "tags.json").isFile() ? read(new File(dir, "tags.json")) : new JSONObject();
            return new StubData(read(new File(dir, "organization.json")), read(new File(dir, "locations.json")),
                    tags.optJSONArray("tags") != null ? tags.optJSONArray("tags") : new JSONArray());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the data set in " + dir.getAbsolutePath(), e);
        }
    }

    private static JSONObject read(File f) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    public JSONObject organization() {
        return org.optJSONObject("organization");
    }

    public JSONArray users() {
        return org.optJSONArray("users");
    }

    public JSONObject user(String field, String value) {
        return find(users(), field, value);
    }

    public JSONArray ssoConfigs() {
        return org.optJSONArray("sso_configs");
    }

    public JSONArray locations() {
        return locations.optJSONArray("locations");
    }

    /** A location by id or by domain. */
    public JSONObject location(String id) {
        JSONObject loc = find(locations(), "id", id);
        return loc != null ? loc : find(locations(), "domain", id);
    }

    public JSONObject layout(String name) {
        return locations.optJSONObject("layouts").optJSONObject(name);
    }

    public JSONArray maps(String appId) {
        return array(location(appId), "maps");
    }

    public JSONObject map(String appId, String mapId) {
        return find(maps(appId), "id", mapId);
    }

    public JSONArray placemarks(String appId) {
        return array(location(appId), "placemarks");
    }

    public JSONObject placemark(String appId, String id) {
        return find(placemarks(appId), "id", id);
    }

    public JSONArray pages(String appId) {
        return array(location(appId), "pages");
    }

    public JSONObject page(String appId, String id) {
        return find(pages(appId), "id", id);
    }

    public JSONArray campaigns(String appId) {
        return array(location(appId), "campaigns");
    }

    /** The events of an app, earliest first, with dtstart/dtend computed from their day offset (0 = today). */
    public JSONArray events(String appId) throws JSONException {
        JSONArray src = array(location(appId), "events");
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < src.length(); i++)
            list.add(event(appId, src.getJSONObject(i)));
        list.sort((a, b) -> a.optString("dtstart").compareTo(b.optString("dtstart")));
        return new JSONArray(list);
    }

    public JSONObject event(String appId, String id) throws JSONException {
        JSONObject e = find(array(location(appId), "events"), "id", id);
        return e == null ? null : event(appId, e);
    }

    private JSONObject event(String appId, JSONObject src) throws JSONException {
        JSONObject e = copy(src);
        boolean allDay = e.optBoolean("allday", false);
        e.put("allday", allDay);
        e.put("dtstart", date(e.optInt("day"), allDay ? "00:00" : e.optString("start", "00:00")));
        e.put("dtend", date(e.optInt("day") + (allDay ? 1 : 0), allDay ? "00:00" : e.optString("end", "23:59")));
        JSONObject pm = placemark(appId, e.optString("placemark"));
        if (pm != null)
            e.put("placemark_name", pm.optString("name"));
        return e;
    }

    /** "yyyy-MM-ddTHH:mm:ssZ" for a day offset from today and a local time of day. */
    public static String date(int dayOffset, String time) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        String[] hm = time.split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        c.set(Calendar.SECOND, 0);
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(c.getTime()) + "Z";
    }

    /** The tags (tags.json) whose location is in the app. */
    public JSONArray tags(String appId) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject t = tags.optJSONObject(i);
            if (appId.equals(tagLocation(t).optString("location_id")))
                out.put(t);
        }
        return out;
    }

    /** A tag in the stream's shape; a "heard_seconds_ago" in the data becomes a timestamp. */
    public JSONObject tag(String appId, String mac) throws JSONException {
        JSONObject t = find(tags(appId), "mac", mac);
        if (t == null)
            return null;
        t = new JSONObject(t.toString());
        JSONObject calc = t.optJSONObject("calculations") != null ? t.getJSONObject("calculations").optJSONObject("default") : null;
        if (calc != null && !calc.has("timestamp"))
            calc.put("timestamp", System.currentTimeMillis() / 1000.0 - calc.optDouble("heard_seconds_ago", 0));
        return t;
    }

    static JSONObject tagLocation(JSONObject t) {
        JSONObject calc = t.optJSONObject("calculations");
        JSONObject def = calc != null ? calc.optJSONObject("default") : null;
        JSONObject loc = def != null ? def.optJSONObject("location") : null;
        return loc != null ? loc : new JSONObject();
    }

    /** The app (location) as App.parse reads it: info, theme and organization with its absolute (TLS: the app upgrades them to https) URLs. */
    public JSONObject appJson(JSONObject loc) throws JSONException {
        JSONObject app = new JSONObject();
        for (Iterator<String> it = loc.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("maps") && !k.equals("placemarks") && !k.equals("pages") && !k.equals("events") && !k.equals("campaigns"))
                app.put(k, loc.get(k));
        }
        JSONObject o = copy(organization());
        String id = o.getString("id");
        app.put("organization_id", id);
        o.put("login_url", "{tlsbase}/org/" + id + "/login");
        o.put("logout_url", "{tlsbase}/org/" + id + "/logout");
        o.put("user_info_url", "{tlsbase}/org/" + id + "/userinfo");
        o.put("create_account_url", "{tlsbase}/web/create-account.html");
        o.put("forgot_password_url", "{tlsbase}/web/forgot-password.html");
        JSONArray sso = new JSONArray();
        for (int i = 0; i < ssoConfigs().length(); i++)
            if (loc.optString("id").equals(ssoConfigs().getJSONObject(i).optString("location")))
                sso.put(ssoConfigs().getJSONObject(i));
        o.put("openid_configs", sso);
        app.put("organization", o);
        return app;
    }

    static JSONArray array(JSONObject o, String name) {
        JSONArray a = o == null ? null : o.optJSONArray(name);
        return a != null ? a : new JSONArray();
    }

    static JSONObject find(JSONArray a, String field, String value) {
        for (int i = 0; a != null && value != null && i < a.length(); i++)
            if (value.equals(a.optJSONObject(i).optString(field)))
                return a.optJSONObject(i);
        return null;
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }
}
