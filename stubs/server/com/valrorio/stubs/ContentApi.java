/*
 * Stand-in content/config API (/api/...) of StubServer: apps near a point, one app with its maps, placemarks
 * (paged per map, by id, by ids), pages (with sections on request), events (by id, placemark, name), content
 * search with the app's query syntax, directions over each map's corridor graph, tags, campaigns, SSO configs and
 * the analytics token. Every answer is computed from StubData and the request.
 */
package com.valrorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ContentApi implements HttpHandler {

    private final StubData data;

    ContentApi(StubData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
            // p[0] = "", p[1] = "api"
            Map<String, String> q = StubServer.query(ex);
            String what = p.length > 2 ? p[2] : "";
            if (what.equals("apps") && p.length == 4 && p[3].equals("search")) {
                StubServer.send(ex, 200, StubServer.page(ex, searchApps(q), 2));
            } else if (what.equals("analytics") && p.length == 4 && p[3].equals("token")) {
                analyticsToken(ex);
            } else if (what.equals("sso-configs")) {
                StubServer.send(ex, 200, StubServer.page(ex, ssoConfigs(null, q.get("domain")), 10));
            } else if (what.equals("locations") && p.length > 3 && data.location(p[3]) != null) {
                location(ex, data.location(p[3]).getString("id"), Arrays.copyOfRange(p, 4, p.length), q);
            } else {
                StubServer.error(ex, 404, "Not found");
            }
        } catch (JSONException e) {
            StubServer.error(ex, 500, e.toString());
        }
    }

    private void location(HttpExchange ex, String appId, String[] p, Map<String, String> q) throws IOException, JSONException {
        String part = p.length > 0 ? p[0] : "";
        String id = p.length > 1 ? p[1] : null;
        Object answer = null;
        switch (part) {
            case "":
                JSONObject app = data.appJson(data.location(appId));
                app.put("maps", data.maps(appId));
                answer = app;
                break;
            case "maps":
                if (id == null) {
                    answer = StubServer.list(data.maps(appId));
                } else if (p.length == 3 && p[2].equals("placemarks") && data.map(appId, id) != null) {
                    answer = StubServer.page(ex, filter(data.placemarks(appId), "map", id), 5);
                } else {
                    answer = p.length == 2 ? data.map(appId, id) : null;
                }
                break;
            case "facilities":
                answer = StubServer.list(facilities(appId));
                break;
            case "placemarks":
                answer = id != null ? data.placemark(appId, id) : StubServer.list(byIds(data.placemarks(appId), q.get("ids")));
                break;
            case "pages":
                if (id == null)
                    answer = StubServer.list(byIds(data.pages(appId), q.get("ids")));
                else if (data.page(appId, id) != null)
                    answer = "true".equals(q.get("sections")) ? withSections(appId, data.page(appId, id)) : data.page(appId, id);
                break;
            case "events":
                answer = id != null ? data.event(appId, id) : StubServer.list(events(appId, q.get("placemark"), q.get("name")));
                break;
            case "search":
                answer = "local".equals(id) ? LocalSearchApi.search(data, this, appId, q) : StubServer.list(search(appId, q.get("q"), StubServer.parseInt(q.get("limit"), Integer.MAX_VALUE)));
                break;
            case "directions":
                answer = new Router(data, appId).directions(q);
                break;
            case "tags":
                answer = id != null ? data.tag(appId, id) : StubServer.list(data.tags(appId));
                break;
            case "campaigns":
                JSONObject c = id != null ? StubData.find(data.campaigns(appId), "id", id) : null;
                answer = id == null ? StubServer.list(data.campaigns(appId)) : c == null ? null : StubData.copy(c).put("app_id", appId);
                break;
            case "sso-configs":
                answer = StubServer.page(ex, ssoConfigs(appId, null), 10);
                break;
            default:
                break;
        }
        if (answer == null)
            StubServer.error(ex, 404, "Not found");
        else if (answer instanceof String)
            StubServer.error(ex, 400, (String) answer);
        else
            StubServer.send(ex, 200, answer);
    }

    // ---- apps ----

    /** The apps of the organization (all when no org is given), nearest to lat/lng first, with their distance in metres. */
    private JSONArray searchApps(Map<String, String> q) throws JSONException {
        String org = q.get("org");
        double lat = parseDouble(q.get("lat")), lng = parseDouble(q.get("lng"));
        List<JSONObject> apps = new ArrayList<>();
        JSONArray all = data.locations();
        for (int i = 0; i < all.length(); i++) {
            JSONObject loc = all.getJSONObject(i);
            if (org != null && !org.isEmpty() && !org.equals(data.organization().optString("id")))
                continue;
            JSONObject app = data.appJson(loc);
            app.put("distance", Math.round(haversine(lat, lng, loc.optDouble("lat"), loc.optDouble("lng"))));
            apps.add(app);
        }
        apps.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        return new JSONArray(apps);
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double parseDouble(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONArray ssoConfigs(String appId, String domain) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = data.ssoConfigs();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if ((appId == null || appId.equals(c.optString("location"))) && (domain == null || domain.equalsIgnoreCase(c.optString("domain"))))
                out.put(c);
        }
        return out;
    }

    /** POST location_id, org_id: a token for the analytics endpoint; 409 when the org is not the location's. */
    private void analyticsToken(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> f = StubServer.form(ex);
        String org = f.get("org_id");
        if (data.location(f.get("location_id")) == null) {
            StubServer.error(ex, 404, "Unknown location");
        } else if (org != null && !org.isEmpty() && !org.equals(data.organization().optString("id"))) {
            StubServer.error(ex, 409, "Location is not in organization " + org);
        } else {
            StubServer.send(ex, 200, new JSONObject().put("access_token", "analytics-" + f.get("location_id") + "-" + Long.toHexString(System.nanoTime())));
        }
    }

    // ---- lists ----

    static JSONArray filter(JSONArray a, String field, String value) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++)
            if (value.equals(a.optJSONObject(i).optString(field)))
                out.put(a.optJSONObject(i));
        return out;
    }

    /** One facility placemark per facility type, in data order. */
    private JSONArray facilities(String appId) {
        JSONArray all = data.placemarks(appId), out = new JSONArray();
        java.util.Set<String> types = new java.util.HashSet<>();
        for (int i = 0; i < all.length(); i++)
            if (all.optJSONObject(i).optBoolean("is_facility") && types.add(all.optJSONObject(i).optString("type")))
                out.put(all.optJSONObject(i));
        return out;
    }

    /** The items with the given comma separated ids, in that order (repeats kept); all items without ids. */
    static JSONArray byIds(JSONArray a, String ids) {
        if (ids == null)
            return a;
        JSONArray out = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject o = StubData.find(a, "id", id.trim());
            if (o != null)
                out.put(o);
        }
        return out;
    }

    private JSONArray events(String appId, String placemark, String name) throws JSONException {
        JSONArray all = data.events(appId), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if ((placemark == null || placemark.equals(e.optString("placemark"))) && (name == null || name.equalsIgnoreCase(e.optString("name"))))
                out.put(e);
        }
        return out;
    }

    /** The page with "sections": list pages expand their item references, event lists group upcoming events by day. */
    private JSONObject withSections(String appId, JSONObject src) throws JSONException {
        JSONObject page = StubData.copy(src);
        JSONArray sections = new JSONArray();
        if ("event_list".equalsIgnoreCase(page.optString("type"))) {
            Map<String, JSONArray> days = new LinkedHashMap<>();
            JSONArray events = data.events(appId);
            String today = StubData.date(0, "00:00").substring(0, 10);
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                String day = e.getString("dtstart").substring(0, 10);
                if (e.getString("dtend").substring(0, 10).compareTo(today) >= 0)
                    days.computeIfAbsent(day.compareTo(today) < 0 ? today : day, k -> new JSONArray()).put(eventLink(e));
            }
            for (Map.Entry<String, JSONArray> d : days.entrySet())
                sections.put(new JSONObject().put("title", d.getKey() + "T00:00:00Z").put("items", d.getValue()));
        } else {
            JSONArray src2 = StubData.array(src, "sections");
            for (int i = 0; i < src2.length(); i++) {
                JSONObject s = src2.getJSONObject(i);
                JSONArray items = new JSONArray();
                JSONArray refs = StubData.array(s, "items");
                for (int j = 0; j < refs.length(); j++) {
                    JSONObject link = linkFor(appId, refs.getString(j));
                    if (link != null)
                        items.put(link);
                }
                sections.put(new JSONObject().put("title", s.optString("title")).put("items", items));
            }
        }
        page.put("sections", sections);
        return page;
    }

    /** A "kind/id" reference as a search-result style link. */
    private JSONObject linkFor(String appId, String ref) throws JSONException {
        String[] kv = ref.split("/", 2);
        if (kv.length < 2)
            return null;
        switch (kv[0]) {
            case "placemark":
                JSONObject pm = data.placemark(appId, kv[1]);
                return pm == null ? null : placemarkLink(appId, pm);
            case "page":
                JSONObject pg = data.page(appId, kv[1]);
                return pg == null ? null : pageLink(pg);
            case "event":
                JSONObject ev = data.event(appId, kv[1]);
                return ev == null ? null : eventLink(ev);
            default:
                return null;
        }
    }

    private JSONObject placemarkLink(String appId, JSONObject pm) throws JSONException {
        JSONObject map = data.map(appId, pm.optString("map"));
        return new JSONObject().put("kind", "placemark").put("id", pm.getString("id")).put("name", pm.optString("name"))
                .put("type", pm.optString("type", "generic")).put("type_name", pm.optString("type_name")).put("color", pm.optString("color", "FFFFFF"))
                .put("is_facility", pm.optBoolean("is_facility")).put("map_id", pm.optString("map"))
                .put("map_info", map == null ? "" : map.optString("name") + ", " + map.optString("group_name"))
                .putOpt("description", pm.opt("description")).putOpt("image", pm.opt("image_url"));
    }

    private static JSONObject pageLink(JSONObject pg) throws JSONException {
        return new JSONObject().put("kind", "page").put("id", pg.getString("id")).put("name", pg.optString("name"))
                .put("type", pg.optString("type")).putOpt("url", pg.opt("url")).putOpt("mode", pg.opt("mode"))
                .putOpt("image", pg.opt("image")).putOpt("description", pg.opt("description"));
    }

    private static JSONObject eventLink(JSONObject e) throws JSONException {
        return new JSONObject().put("kind", "event").put("id", e.getString("id")).put("name", e.optString("name"))
                .putOpt("description", e.opt("description")).put("dtstart", e.get("dtstart")).put("dtend", e.get("dtend"))
                .put("allday", e.optBoolean("allday")).putOpt("image", e.opt("image_url"));
    }

    // ---- search ----

    /** Everything of the app as search documents (link JSON + the fields queries filter on), matched against the query. */
    JSONArray search(String appId, String query, int limit) throws JSONException {
        List<JSONObject> docs = new ArrayList<>();
        JSONArray pms = data.placemarks(appId);
        for (int i = 0; i < pms.length(); i++) {
            JSONObject map = data.map(appId, pms.getJSONObject(i).optString("map"));
            docs.add(placemarkLink(appId, pms.getJSONObject(i)).put("is_map_published", map != null && map.optBoolean("is_published")));
        }
        JSONArray pages = data.pages(appId);
        for (int i = 0; i < pages.length(); i++)
            docs.add(pageLink(pages.getJSONObject(i)));
        JSONArray events = data.events(appId);
        String today = StubData.date(0, "00:00");
        for (int i = 0; i < events.length(); i++)
            if (events.getJSONObject(i).getString("dtend").compareTo(today) >= 0)
                docs.add(eventLink(events.getJSONObject(i)));
        Map<String, String> labels = new LinkedHashMap<>();
        JSONArray tags = data.tags(appId);
        for (int i = 0; i < tags.length(); i++) {
            JSONObject t = tags.getJSONObject(i), ed = t.optJSONObject("editor_data");
            if (ed == null)
                ed = t;
            JSONArray ids = new JSONArray();
            JSONArray tl = StubData.array(ed, "tags");
            for (int j = 0; j < tl.length(); j++) {
                ids.put(tl.getJSONObject(j).optString("id"));
                labels.put(tl.getJSONObject(j).optString("id"), tl.getJSONObject(j).optString("name"));
            }
            docs.add(new JSONObject().put("kind", "assetbeacon").put("id", t.getString("mac")).put("mac", t.getString("mac"))
                    .put("name", ed.optString("name")).put("description", ed.optString("external_id"))
                    .put("map_id", StubData.tagLocation(t).optString("map_id")).put("is_control_tag", ed.optBoolean("is_control_tag")).put("tag_ids", ids));
        }
        for (Map.Entry<String, String> l : labels.entrySet())
            docs.add(new JSONObject().put("kind", "beacontag").put("id", l.getKey()).put("name", l.getValue()).put("label", l.getValue()));
        Query parsed = new Query(query == null ? "" : query);
        JSONArray out = new JSONArray();
        for (JSONObject d : docs)
            if (out.length() < limit && parsed.matches(d))
                out.put(d);
        return out;
    }

    /**
     * The app's search syntax: words (matched in name, description, type name, type), field:value or field=value
     * (field:(a b) = any of), NOT, OR and AND, parentheses. The app writes "<user query> AND <kinds>" with the kinds
     * joined by OR, so OR binds tighter than AND here; words side by side are joined by AND.
     */
    static class Query {
        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private final Node root;

        interface Node {
            boolean test(JSONObject d);
        }

        Query(String text) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    int j = i;
                    while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && text.charAt(j) != '(' && text.charAt(j) != ')')
                        j++;
                    String word = text.substring(i, j);
                    if ((word.endsWith(":") || word.endsWith("=")) && j < text.length() && text.charAt(j) == '(') {
                        int k = text.indexOf(')', j);
                        k = k < 0 ? text.length() : k;
                        word = word + text.substring(j + 1, k).trim().replace(' ', '|');
                        j = Math.min(text.length(), k + 1);
                    }
                    tokens.add(word);
                    i = j;
                }
            }
            while (pos < tokens.size() && (tokens.get(pos).equals("AND") || tokens.get(pos).equals("OR")))
                pos++;
            Node n = pos < tokens.size() ? and() : null;
            root = n != null ? n : d -> true;
        }

        boolean matches(JSONObject d) {
            return root.test(d);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private Node and() {
            Node left = or();
            while (peek() != null && !peek().equals(")")) {
                if (peek().equals("AND"))
                    pos++;
                if (peek() == null || peek().equals(")"))
                    break;
                Node l = left, r = or();
                left = d -> l.test(d) && r.test(d);
            }
            return left;
        }

        private Node or() {
            Node left = unary();
            while ("OR".equals(peek())) {
                pos++;
                Node l = left, r = unary();
                left = d -> l.test(d) || r.test(d);
            }
            return left;
        }

        private Node unary() {
            String t = peek();
            if (t == null)
                return d -> true;
            pos++;
            if (t.equals("NOT")) {
                Node n = unary();
                return d -> !n.test(d);
            }
            if (t.equals("(")) {
                Node n = and();
                if (")".equals(peek()))
                    pos++;
                return n;
            }
            return term(t);
        }

        private static Node term(String t) {
            int sep = t.indexOf(':') > 0 ? t.indexOf(':') : t.indexOf('=');
            if (sep <= 0) {
                String word = t.replace("\"", "").toLowerCase(Locale.ROOT);
                return d -> (d.optString("name") + " " + d.optString("description") + " " + d.optString("type_name") + " " + d.optString("type"))
                        .toLowerCase(Locale.ROOT).contains(word);
            }
            String field = t.substring(0, sep);
            List<String> values = Arrays.asList(t.substring(sep + 1).replace("\"", "").toLowerCase(Locale.ROOT).split("\\|"));
            return d -> {
                Object v = d.opt(field);
                if (v instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) v).length(); i++)
                        if (values.contains(((JSONArray) v).optString(i).toLowerCase(Locale.ROOT)))
                            return true;
                    return false;
                }
                return v != null && values.contains(String.valueOf(v).toLowerCase(Locale.ROOT));
            };
        }
    }
}
