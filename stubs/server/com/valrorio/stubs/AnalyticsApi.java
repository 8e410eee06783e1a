/*
 * Stand-in for the analytics endpoint of StubServer: Keen's event batches as the app's KeenHttpHandler sends them,
 * POST /api/analytics/3.0/projects/{project}/events with a body {"<collection>": [event, ...], ...} and an
 * analytics token ("Bearer analytics-..." as ContentApi hands out). Each event is kept under its project and
 * collection and answered per event with {"success": true} (or false with an error when it is not an object), as
 * Keen answers. GET on the same path gives back what was stored: {"<collection>": [event, ...]}.
 */
package com.valrorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class AnalyticsApi implements HttpHandler {

    /** project -> collection -> events, in the order received. */
    private final Map<String, JSONObject> stored = new LinkedHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // /api/analytics/3.0/projects/{project}/events
            String[] p = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
            if (p.length != 7 || !p[4].equals("projects") || !p[6].equals("events")) {
                StubServer.error(ex, 404, "Not found");
                return;
            }
            String project = p[5];
            if (ex.getRequestMethod().equals("GET")) {
                synchronized (stored) {
                    StubServer.send(ex, 200, new JSONObject(String.valueOf(stored.getOrDefault(project, new JSONObject()))));
                }
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer analytics-")) {
                StubServer.error(ex, 401, "A valid analytics token is required");
                return;
            }
            JSONObject batch = new JSONObject(StubServer.body(ex));
            JSONObject answer = new JSONObject();
            synchronized (stored) {
                JSONObject collections = stored.computeIfAbsent(project, k -> new JSONObject());
                for (Iterator<String> it = batch.keys(); it.hasNext(); ) {
                    String collection = it.next();
                    JSONArray events = batch.getJSONArray(collection);
                    JSONArray kept = collections.optJSONArray(collection);
                    if (kept == null) {
                        kept = new JSONArray();
                        collections.put(collection, kept);
                    }
                    JSONArray results = new JSONArray();
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.optJSONObject(i);
                        if (event != null) {
                            kept.put(event);
                            results.put(new JSONObject().put("success", true));
                        } else {
                            results.put(new JSONObject().put("success", false).put("error",
                                    new JSONObject().put("name", "InvalidEventError").put("description", "An event must be an object")));
                        }
                    }
                    answer.put(collection, results);
                }
            }
            StubServer.send(ex, 200, answer);
        } catch (JSONException e) {
            StubServer.error(ex, 400, e.toString());
        }
    }
}
