/*
 * Stand-in for the campaign server's device calls (path /api/campaigns/<appId>/...): device registration,
 * trigger, reset of one or all campaigns. Decides whether a triggered campaign fires for a device from the
 * campaign's data (locations.json) and what the device was sent before (kept in memory): an inactive
 * campaign never fires, an "always_broadcast" one always, a "once_per_day" one once in 24 hours, any other
 * once until reset. (The campaign list and details are served by ContentApi.)
 */
package com.valrorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CampaignsHandler implements HttpHandler {

    static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final StubData data;
    /** appId/deviceId -> user info sent at registration. */
    private final Map<String, JSONObject> devices = new HashMap<>();
    /** appId/deviceId/campaignId -> when it last fired. */
    private final Map<String, Long> fired = new HashMap<>();

    public CampaignsHandler(StubData data) {
        this.data = data;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().substring("/api/campaigns/".length()).split("/");
            if (!ex.getRequestMethod().equals("POST") || p.length < 2 || data.location(p[0]) == null) {
                StubServer.error(ex, 404, "Not found");
                return;
            }
            String appId = p[0];
            JSONObject body = new JSONObject(StubServer.body(ex));
            String device = body.getString("device_id");
            if (p.length == 2 && p[1].equals("devices")) {
                devices.put(appId + "/" + device, body.optJSONObject("user_info"));
                StubServer.send(ex, 200, new JSONObject().put("registered", true));
            } else if (p.length == 2 && p[1].equals("reset")) {
                fired.keySet().removeIf(k -> k.startsWith(appId + "/" + device + "/"));
                StubServer.send(ex, 200, new JSONObject());
            } else if (p.length == 3 && StubData.find(data.campaigns(appId), "id", p[1]) == null) {
                StubServer.error(ex, 404, "No such campaign");
            } else if (p.length == 3 && p[2].equals("reset")) {
                fired.remove(appId + "/" + device + "/" + p[1]);
                StubServer.send(ex, 200, new JSONObject());
            } else if (p.length == 3 && p[2].equals("trigger")) {
                StubServer.send(ex, 200, trigger(StubData.find(data.campaigns(appId), "id", p[1]), appId + "/" + device + "/" + p[1]));
            } else {
                StubServer.error(ex, 404, "Not found");
            }
        } catch (JSONException e) {
            StubServer.error(ex, 400, "Malformed request: " + e.getMessage());
        }
    }

    private JSONObject trigger(JSONObject campaign, String firedKey) throws JSONException {
        long now = System.currentTimeMillis();
        Long last = fired.get(firedKey);
        String reason = null;
        if (!campaign.optBoolean("active", false))
            reason = "inactive";
        else if (!campaign.optBoolean("always_broadcast", false) && last != null
                && (!"once_per_day".equals(campaign.optString("rule")) || now - last < DAY_MS))
            reason = "already_sent";
        if (reason != null)
            return new JSONObject().put("fired", false).put("reason", reason);
        fired.put(firedKey, now);
        JSONObject userData = campaign.optJSONObject("user_data");
        if (userData == null) {
            userData = new JSONObject();
            if (!campaign.optString("target_url").isEmpty())
                userData.put("appurl", campaign.optString("target_url"));
        }
        return new JSONObject().put("fired", true).put("title", campaign.optString("name"))
                .put("message", campaign.optString("message")).put("user_data", userData);
    }
}
