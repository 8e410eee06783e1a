/*
 * Stand-in for the SDK's nearby search (com.valrorio.meridian.search.LocalSearch), served by ContentApi at
 * GET /api/locations/{appId}/search/local?q=&limit=&map_id=&x=&y=. It runs the app search (ContentApi.search)
 * on the query, keeps the placemarks and orders them by distance from the given point: straight-line metres
 * on the same map (map units / units_per_meter), plus 5 m per level for placemarks on other maps.
 * Answer: {"results": [{"placemark": <placemark>, "distance": metres}], "next": null}.
 */
package com.valrorio.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class LocalSearchApi {

    private static final double METRES_PER_LEVEL = 5;

    static JSONObject search(StubData data, ContentApi api, String appId, Map<String, String> q) throws JSONException {
        JSONObject from = data.map(appId, q.get("map_id"));
        double x = parse(q.get("x")), y = parse(q.get("y"));
        JSONArray hits = api.search(appId, q.get("q"), Integer.MAX_VALUE);
        List<JSONObject> results = new ArrayList<>();
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            JSONObject pm = "placemark".equals(hit.optString("kind")) ? data.placemark(appId, hit.getString("id")) : null;
            if (pm == null)
                continue;
            // Without a point to search from (e.g. picking a starting placemark) every hit is at distance 0.
            double distance = 0;
            if (from != null) {
                JSONObject map = data.map(appId, pm.optString("map"));
                double unitsPerMetre = from.optDouble("units_per_meter", 1);
                distance = Math.hypot(pm.optDouble("x") - x, pm.optDouble("y") - y) / unitsPerMetre;
                if (map != null && !map.optString("id").equals(from.optString("id")))
                    distance += METRES_PER_LEVEL * Math.max(1, Math.abs(map.optInt("level") - from.optInt("level")));
            }
            results.add(new JSONObject().put("placemark", pm).put("distance", distance));
        }
        results.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        int limit = StubServer.parseInt(q.get("limit"), Integer.MAX_VALUE);
        JSONArray out = new JSONArray();
        for (JSONObject r : results)
            if (out.length() < limit)
                out.put(r);
        return StubServer.list(out);
    }

    private static double parse(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
