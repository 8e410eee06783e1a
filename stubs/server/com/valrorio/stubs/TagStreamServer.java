/*
 * Stand-in for the tags stream: a socket.io server (netty-socketio, engine.io v4, the protocol that
 * socket.io-client 2.x speaks) on loopback, engine.io path /streams/v1beta1/tracking/websocket,
 * namespace /locations. It answers what com.valrorio.meridian.tags.TagStream sends:
 * "authenticate" -> "authenticated" (token known to the data set) or "unauthenticated";
 * "subscribe" {locationID, mapID} or {locationID, tagMac} -> "assets" with the matching tags of its
 * data set (stubs/server/data/tags.json); afterwards "asset_update" for each move of a matching tag
 * and "asset_delete" when one is removed. Tags move on their own every few seconds (a small circle
 * around their start point) unless started with movePeriodMillis 0.
 */
package com.valrorio.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TagStreamServer {

    public static final String PATH = "/streams/v1beta1/tracking/websocket";
    public static final String NAMESPACE = "/locations";
    private static final String AUTHENTICATED = "authenticated";

    private final SocketIOServer server;
    private final SocketIONamespace namespace;
    private final Set<String> tokens = new HashSet<>();
    /** The live tags by MAC; each value is a tag object in the stream's JSON shape. */
    private final Map<String, Map<String, Object>> tags = new LinkedHashMap<>();
    private final Map<String, double[]> origins = new LinkedHashMap<>();
    private ScheduledExecutorService mover;
    private long step;

    /** Starts on the given port (0 = any free port) with the data set and tags moving every 3 s. */
    public static TagStreamServer start(int port) {
        return start(port, defaultDataFile(), 3000);
    }

    @SuppressWarnings("unchecked")
    public static TagStreamServer start(int port, File dataFile, long movePeriodMillis) {
        Map<String, Object> data;
        try {
            data = new ObjectMapper().readValue(dataFile, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + dataFile, e);
        }
        TagStreamServer s = new TagStreamServer(port == 0 ? freePort() : port, data);
        s.server.start();
        if (movePeriodMillis > 0) {
            s.mover = Executors.newSingleThreadScheduledExecutor();
            s.mover.scheduleAtFixedRate(s::moveAll, movePeriodMillis, movePeriodMillis, TimeUnit.MILLISECONDS);
        }
        return s;
    }

    static File defaultDataFile() {
        return new File(System.getProperty("stubs.data", "stubs/server/data"), "tags.json");
    }

    @SuppressWarnings("unchecked")
    private TagStreamServer(int port, Map<String, Object> data) {
        for (Object token : (List<Object>) data.getOrDefault("tokens", new ArrayList<>())) {
            tokens.add(String.valueOf(token));
        }
        for (Map<String, Object> tag : (List<Map<String, Object>>) data.getOrDefault("tags", new ArrayList<>())) {
            String mac = (String) tag.get("mac");
            tags.put(mac, tag);
            Map<String, Object> location = location(tag);
            if (location != null && calculation(tag).get("timestamp") == null) {
                // heard_seconds_ago in the data set makes the first timestamp relative to now
                calculation(tag).put("timestamp", System.currentTimeMillis() / 1000.0 - num(calculation(tag).remove("heard_seconds_ago")));
            }
            if (location != null) {
                origins.put(mac, new double[]{num(location.get("x")), num(location.get("y"))});
            }
        }

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setContext(PATH);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        server = new SocketIOServer(config);
        namespace = server.addNamespace(NAMESPACE);
        namespace.addEventListener("authenticate", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map auth, com.corundumstudio.socketio.AckRequest ack) {
                if (isValid(auth)) {
                    client.set(AUTHENTICATED, Boolean.TRUE);
                    client.sendEvent("authenticated", new LinkedHashMap<String, Object>());
                } else {
                    client.del(AUTHENTICATED);
                    client.sendEvent("unauthenticated", new LinkedHashMap<String, Object>());
                }
            }
        });
        namespace.addEventListener("subscribe", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map request, com.corundumstudio.socketio.AckRequest ack) {
                if (!client.has(AUTHENTICATED)) {
                    client.sendEvent("unauthenticated", new LinkedHashMap<String, Object>());
                    return;
                }
                String room = room(request);
                if (room == null) {
                    return;
                }
                client.joinRoom(room);
                List<Map<String, Object>> matching = new ArrayList<>();
                synchronized (tags) {
                    for (Map<String, Object> tag : tags.values()) {
                        if (roomsOf(tag).contains(room)) {
                            matching.add(tag);
                        }
                    }
                    client.sendEvent("assets", matching);
                }
            }
        });
    }

    public int getPort() {
        return server.getConfiguration().getPort();
    }

    /** The base URI for the app's tags setting (system property meridian.tagsBaseUri). */
    public String getBaseUri() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        if (mover != null) {
            mover.shutdownNow();
        }
        server.stop();
    }

    /** Moves a tag to x, y now and sends "asset_update" to its subscribers. */
    public void moveTag(String mac, double x, double y) {
        synchronized (tags) {
            Map<String, Object> tag = tags.get(mac);
            Map<String, Object> location = tag != null ? location(tag) : null;
            if (location == null) {
                return;
            }
            location.put("x", x);
            location.put("y", y);
            calculation(tag).put("timestamp", System.currentTimeMillis() / 1000.0);
            for (String room : roomsOf(tag)) {
                namespace.getRoomOperations(room).sendEvent("asset_update", tag);
            }
        }
    }

    /** Removes a tag and sends "asset_delete" to its subscribers. */
    public void removeTag(String mac) {
        synchronized (tags) {
            Map<String, Object> tag = tags.remove(mac);
            if (tag == null) {
                return;
            }
            Map<String, Object> deleted = new LinkedHashMap<>();
            deleted.put("mac", mac);
            for (String room : roomsOf(tag)) {
                namespace.getRoomOperations(room).sendEvent("asset_delete", deleted);
            }
        }
    }

    /** One step of every tag along a circle of 20 map units around where it started. */
    private void moveAll() {
        step++;
        List<String> macs;
        synchronized (tags) {
            macs = new ArrayList<>(tags.keySet());
        }
        for (String mac : macs) {
            double[] origin = origins.get(mac);
            if (origin != null) {
                double angle = step * Math.PI / 6;
                moveTag(mac, origin[0] + 20 * Math.cos(angle), origin[1] + 20 * Math.sin(angle));
            }
        }
    }

    /**
     * Token mode: {"locationID", "token"}; header mode: {"locationID", "authentication": {"token",
     * "user_type", "user_email"}}. Valid when the location has tags here and the token is one of the
     * data set's tokens.
     */
    @SuppressWarnings("unchecked")
    private boolean isValid(Map<String, Object> auth) {
        Object token = auth.get("token");
        if (auth.get("authentication") instanceof Map) {
            Map<String, Object> authentication = (Map<String, Object>) auth.get("authentication");
            token = authentication.get("token");
            if (authentication.get("user_email") == null) {
                return false;
            }
        }
        String locationId = String.valueOf(auth.get("locationID"));
        boolean knownLocation = false;
        synchronized (tags) {
            for (Map<String, Object> tag : tags.values()) {
                Map<String, Object> location = location(tag);
                knownLocation |= location != null && locationId.equals(location.get("location_id"));
            }
        }
        return knownLocation && token != null && tokens.contains(String.valueOf(token));
    }

    private static String room(Map<String, Object> request) {
        Object locationId = request.get("locationID");
        if (request.get("mapID") != null) {
            return "map:" + locationId + "/" + request.get("mapID");
        }
        if (request.get("tagMac") != null) {
            return "mac:" + locationId + "/" + request.get("tagMac");
        }
        return null;
    }

    /** The rooms whose subscribers get this tag: its map's and its MAC's. */
    private static Set<String> roomsOf(Map<String, Object> tag) {
        Set<String> rooms = new HashSet<>();
        Map<String, Object> location = location(tag);
        if (location != null) {
            rooms.add("map:" + location.get("location_id") + "/" + location.get("map_id"));
            rooms.add("mac:" + location.get("location_id") + "/" + tag.get("mac"));
        }
        return rooms;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> calculation(Map<String, Object> tag) {
        Object calculations = tag.get("calculations");
        if (!(calculations instanceof Map)) {
            return null;
        }
        Object calculation = ((Map<String, Object>) calculations).get("default");
        return calculation instanceof Map ? (Map<String, Object>) calculation : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> location(Map<String, Object> tag) {
        Map<String, Object> calculation = calculation(tag);
        Object location = calculation != null ? calculation.get("location") : null;
        return location instanceof Map ? (Map<String, Object>) location : null;
    }

    private static double num(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static int freePort() {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the stand-in alone: java ... TagStreamServer [port]. */
    public static void main(String[] args) throws InterruptedException {
        TagStreamServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("tags stream on " + s.getBaseUri() + PATH + " namespace " + NAMESPACE);
        Thread.currentThread().join();
    }
}
