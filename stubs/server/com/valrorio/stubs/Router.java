/*
 * Directions for the stand-in server: shortest paths (Dijkstra) over each map's corridor graph (its layout in
 * locations.json), every placemark joined to its nearest corridor point, and connectors (elevators, stairs)
 * joining levels; an "accessible" route leaves out connectors marked "accessible": false. Answers
 * {"routes": [{distance, time, type, steps: [{map_id, text, points, distance, icon}], from_/to_placemark_*}]}.
 */
package com.valrorio.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

class Router {

    private static final double WALK_SPEED = 1.3, ACCESSIBLE_SPEED = 1.0;

    private static class Node {
        final String id, map;
        final double x, y;
        final JSONObject placemark;
        final Map<Node, Double> edges = new HashMap<>();

        Node(String id, String map, double x, double y, JSONObject placemark) {
            this.id = id;
            this.map = map;
            this.x = x;
            this.y = y;
            this.placemark = placemark;
        }
    }

    private final StubData data;
    private final String appId;
    private final Map<String, Node> nodes = new HashMap<>();
    private final List<Node[]> corridors = new ArrayList<>();
    private final Map<Node[], List<Node>> junctions = new HashMap<>();
    private boolean accessible;

    Router(StubData data, String appId) {
        this.data = data;
        this.appId = appId;
    }

    /** The answer for the request's from_/to_ parameters and transport_type, or an error text. */
    Object directions(Map<String, String> q) throws JSONException {
        accessible = "accessible".equals(q.get("transport_type"));
        build();
        Node from = q.containsKey("from_placemark_id") ? nodes.get("pm:" + q.get("from_placemark_id"))
                : point("from", q.get("from_map_id"), q.get("from_x"), q.get("from_y"));
        if (from == null)
            return "Unknown source";
        Map<Node, Double> dist = new HashMap<>();
        Map<Node, Node> prev = new HashMap<>();
        Node to;
        if (q.containsKey("to_placemark_type")) {
            to = null;
            shortest(from, dist, prev);
            Set<String> excluded = new HashSet<>();
            if (q.get("exclude") != null)
                Collections.addAll(excluded, q.get("exclude").split(","));
            for (Node n : nodes.values())
                if (n.placemark != null && n.placemark.optString("type").equalsIgnoreCase(q.get("to_placemark_type"))
                        && !excluded.contains(n.placemark.optString("id")) && dist.containsKey(n) && (to == null || dist.get(n) < dist.get(to)))
                    to = n;
        } else {
            to = q.containsKey("to_placemark_id") ? nodes.get("pm:" + q.get("to_placemark_id"))
                    : point("to", q.get("to_map_id"), q.get("to_x"), q.get("to_y"));
            if (to != null)
                shortest(from, dist, prev);
        }
        if (to == null || !dist.containsKey(to))
            return to == null ? "Unknown destination" : "No route";
        List<Node> path = new ArrayList<>();
        for (Node n = to; n != null; n = prev.get(n))
            path.add(0, n);
        JSONObject route = route(path, dist.get(to));
        return new JSONObject().put("routes", new JSONArray().put(route));
    }

    private void build() throws JSONException {
        JSONArray maps = data.maps(appId);
        for (int i = 0; i < maps.length(); i++) {
            JSONObject map = maps.getJSONObject(i);
            JSONObject layout = data.layout(map.optString("layout"));
            if (layout == null)
                continue;
            String mapId = map.getString("id");
            JSONObject pts = layout.getJSONObject("nodes");
            for (Iterator<String> it = pts.keys(); it.hasNext(); ) {
                String k = it.next();
                nodes.put(mapId + "/" + k, new Node(mapId + "/" + k, mapId, pts.getJSONArray(k).getDouble(0), pts.getJSONArray(k).getDouble(1), null));
            }
            JSONArray edges = layout.getJSONArray("edges");
            for (int j = 0; j < edges.length(); j++) {
                Node a = nodes.get(mapId + "/" + edges.getJSONArray(j).getString(0)), b = nodes.get(mapId + "/" + edges.getJSONArray(j).getString(1));
                join(a, b, -1);
                corridors.add(new Node[]{a, b});
            }
        }
        JSONArray pms = data.placemarks(appId);
        for (int i = 0; i < pms.length(); i++) {
            JSONObject pm = pms.getJSONObject(i);
            Node n = new Node("pm:" + pm.getString("id"), pm.getString("map"), pm.optDouble("x"), pm.optDouble("y"), pm);
            if (joinCorridor(n))
                nodes.put(n.id, n);
        }
        for (int i = 0; i < pms.length(); i++) {
            JSONObject pm = pms.getJSONObject(i);
            Node a = nodes.get("pm:" + pm.getString("id")), b = nodes.get("pm:" + pm.optString("connects"));
            if (b != null && !(accessible && !pm.optBoolean("accessible", true)))
                join(a, b, "stairs".equals(pm.optString("type")) ? 8 : 15);
        }
    }

    /** Joins a node to the nearest point of its map's corridors (a new junction on that corridor). */
    private boolean joinCorridor(Node n) {
        Node[] best = null;
        double bestD = Double.MAX_VALUE, bx = 0, by = 0;
        for (Node[] c : corridors) {
            if (!c[0].map.equals(n.map))
                continue;
            double dx = c[1].x - c[0].x, dy = c[1].y - c[0].y, len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((n.x - c[0].x) * dx + (n.y - c[0].y) * dy) / len));
            double px = c[0].x + t * dx, py = c[0].y + t * dy, d = Math.hypot(n.x - px, n.y - py);
            if (d < bestD) {
                bestD = d;
                best = c;
                bx = px;
                by = py;
            }
        }
        if (best == null)
            return false;
        Node junction = new Node(n.id + "@", n.map, bx, by, null);
        join(junction, best[0], -1);
        join(junction, best[1], -1);
        for (Node other : junctions.computeIfAbsent(best, k -> new ArrayList<>()))
            join(junction, other, -1);
        junctions.get(best).add(junction);
        join(n, junction, -1);
        return true;
    }

    /** A free point of a map, joined to its nearest corridor point. */
    private Node point(String id, String map, String x, String y) {
        if (map == null || x == null || y == null || data.map(appId, map) == null)
            return null;
        Node n = new Node(id, map, Double.parseDouble(x), Double.parseDouble(y), null);
        if (!joinCorridor(n))
            return null;
        nodes.put(id, n);
        return n;
    }

    /** Joins two nodes; cost in metres (-1 = their distance on the map). */
    private void join(Node a, Node b, double metres) {
        if (a == null || b == null)
            return;
        double cost = metres >= 0 ? metres : metres(a, b);
        a.edges.put(b, cost);
        b.edges.put(a, cost);
    }

    private double metres(Node a, Node b) {
        JSONObject map = data.map(appId, a.map);
        return Math.hypot(a.x - b.x, a.y - b.y) / (map != null ? map.optDouble("units_per_meter", 1) : 1);
    }

    private void shortest(Node from, Map<Node, Double> dist, Map<Node, Node> prev) {
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        dist.put(from, 0.0);
        queue.add(new Object[]{from, 0.0});
        while (!queue.isEmpty()) {
            Object[] e = queue.poll();
            Node n = (Node) e[0];
            if ((Double) e[1] > dist.get(n))
                continue;
            for (Map.Entry<Node, Double> edge : n.edges.entrySet()) {
                double d = dist.get(n) + edge.getValue();
                if (d < dist.getOrDefault(edge.getKey(), Double.MAX_VALUE)) {
                    dist.put(edge.getKey(), d);
                    prev.put(edge.getKey(), n);
                    queue.add(new Object[]{edge.getKey(), d});
                }
            }
        }
    }

    /** Steps: one per straight run on a map (its text is the turn that starts it), one per level change, then arrival. */
    private JSONObject route(List<Node> path, double total) throws JSONException {
        JSONArray steps = new JSONArray();
        List<Node> run = new ArrayList<>();
        String text = "Go Straight", icon = "DirectionArrowStraight";
        for (int i = 0; i < path.size(); i++) {
            Node n = path.get(i);
            run.add(n);
            Node next = i + 1 < path.size() ? path.get(i + 1) : null;
            if (next != null && !next.map.equals(n.map)) {
                addStep(steps, run, text, icon);
                JSONObject nextMap = data.map(appId, next.map);
                String via = n.placemark != null ? n.placemark.optString("name", "Elevator") : "Elevator";
                steps.put(new JSONObject().put("map_id", n.map).put("text", "Take the " + via + " to " + (nextMap != null ? nextMap.optString("name") : next.map))
                        .put("points", n.x + "," + n.y + "," + n.x + "," + n.y).put("distance", 0).put("icon", JSONObject.NULL));
                run = new ArrayList<>();
                text = "Go Straight";
                icon = "DirectionArrowStraight";
            } else if (next != null && run.size() >= 2) {
                Node before = run.get(run.size() - 2);
                double ax = n.x - before.x, ay = n.y - before.y, bx = next.x - n.x, by = next.y - n.y;
                double angle = Math.toDegrees(Math.atan2(ax * by - ay * bx, ax * bx + ay * by));
                if (Math.abs(angle) >= 20) {
                    addStep(steps, run, text, icon);
                    String side = angle > 0 ? "Right" : "Left";
                    double a = Math.abs(angle);
                    text = (a < 60 ? "Slight " : a > 130 ? "Sharp " : "Turn ") + side;
                    icon = "DirectionArrow" + side + (a < 60 ? "Soft" : a > 130 ? "Hard" : "");
                    run = new ArrayList<>();
                    run.add(n);
                }
            }
        }
        addStep(steps, run, text, icon);
        Node last = path.get(path.size() - 1);
        steps.put(new JSONObject().put("map_id", last.map).put("text", "Arrive at Your Destination").put("points", last.x + "," + last.y)
                .put("distance", 0).put("icon", "DirectionsArrived"));
        JSONObject route = new JSONObject().put("distance", Math.round(total * 10) / 10.0)
                .put("time", Math.round(total / (accessible ? ACCESSIBLE_SPEED : WALK_SPEED)))
                .put("type", accessible ? "accessible" : "walking").put("steps", steps);
        JSONObject from = nearestPlacemark(path.get(0)), to = nearestPlacemark(last);
        if (from != null)
            route.put("from_placemark_id", from.getString("id")).put("from_placemark_name", from.optString("name"));
        if (to != null)
            route.put("to_placemark_id", to.getString("id")).put("to_placemark_name", to.optString("name"));
        return route;
    }

    private void addStep(JSONArray steps, List<Node> run, String text, String icon) throws JSONException {
        if (run.size() < 2)
            return;
        StringBuilder points = new StringBuilder();
        double metres = 0;
        for (int i = 0; i < run.size(); i++) {
            if (i > 0 && run.get(i).x == run.get(i - 1).x && run.get(i).y == run.get(i - 1).y)
                continue;
            points.append(i > 0 ? "," : "").append(run.get(i).x).append(',').append(run.get(i).y);
            if (i > 0)
                metres += metres(run.get(i - 1), run.get(i));
        }
        steps.put(new JSONObject().put("map_id", run.get(0).map).put("text", text).put("points", points.toString())
                .put("distance", Math.round(metres * 10) / 10.0).put("icon", icon));
    }

    private JSONObject nearestPlacemark(Node n) {
        if (n.placemark != null)
            return n.placemark;
        Node best = null;
        for (Node o : nodes.values())
            if (o.placemark != null && o.map.equals(n.map) && (best == null || Math.hypot(o.x - n.x, o.y - n.y) < Math.hypot(best.x - n.x, best.y - n.y)))
                best = o;
        return best != null ? best.placemark : null;
    }
}
