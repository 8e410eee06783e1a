/*
 * Stand-in for the location-sharing server (path /api/locationsharing/v1). Keeps in memory the users (key,
 * password, name, photo), their friendships, invites, sharing state and last posted locations, and computes
 * every answer from them. Calls on /users/{key}/... need "Authorization: Basic key:password" of that user;
 * otherwise 401 {"error_code": "invalid_credentials", "message": "Invalid username/password"}.
 * Invite share URLs deep-link back into the app: <scheme>://meridian/sharing/locations/<appId>/invite/<inviteKey>, the
 * scheme being the app's (setting stubs.urlScheme, default "portal"). Photo URLs point at the stand-in's TLS
 * port, as the app loads photos over https.
 */
package com.valrorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationSharingHandler implements HttpHandler {

    static final String PATH = "/api/locationsharing/v1";

    static final class Account {
        final String key;
        final String password;
        String fullName;
        byte[] photo;
        int photoVersion;
        boolean sharing;
        JSONObject location;
        final Set<String> friends = new LinkedHashSet<>();

        Account(String key, String password) {
            this.key = key;
            this.password = password;
        }
    }

    static final class Invite {
        final String key;
        final String owner;
        final String appId;

        Invite(String key, String owner, String appId) {
            this.key = key;
            this.owner = owner;
            this.appId = appId;
        }
    }

    private final Map<String, Account> users = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(PATH + "/users")) {
                fail(ex, 404, "not_found", "Not found");
                return;
            }
            String[] p = path.substring((PATH + "/users").length()).replaceAll("^/+", "").split("/");
            String method = ex.getRequestMethod();
            if (p.length == 1 && p[0].isEmpty()) {
                if (method.equals("POST"))
                    createUser(ex);
                else
                    fail(ex, 405, "method_not_allowed", "Method not allowed");
                return;
            }
            String key = p[0];
            if (p.length == 2 && p[1].equals("photo.jpg") && method.equals("GET")) {
                Account a = users.get(key);
                if (a == null || a.photo == null)
                    fail(ex, 404, "not_found", "No photo");
                else
                    StubServer.send(ex, 200, "image/jpeg", a.photo);
                return;
            }
            Account me = authenticate(ex, key);
            if (me == null) {
                fail(ex, 401, "invalid_credentials", "Invalid username/password");
                return;
            }
            String what = p.length > 1 ? p[1] : "";
            route(ex, method, me, what, p);
        } catch (JSONException e) {
            fail(ex, 400, "bad_request", "Malformed request: " + e.getMessage());
        }
    }

    private void route(HttpExchange ex, String method, Account me, String what, String[] p) throws IOException, JSONException {
        JSONObject body = method.equals("GET") || method.equals("DELETE") ? new JSONObject() : json(ex);
        switch (what + " " + method + " " + p.length) {
            case " PUT 1":
                if (body.has("full_name"))
                    me.fullName = body.optString("full_name");
                StubServer.send(ex, 200, userJson(ex, me, false));
                return;
            case " DELETE 1":
                deleteUser(me);
                StubServer.send(ex, 200, new JSONObject());
                return;
            case "photo POST 2":
                me.photo = Base64.getDecoder().decode(body.getString("photo"));
                me.photoVersion++;
                StubServer.send(ex, 200, userJson(ex, me, false));
                return;
            case "photo DELETE 2":
                me.photo = null;
                StubServer.send(ex, 200, userJson(ex, me, false));
                return;
            case "friends GET 2":
                JSONArray friends = new JSONArray();
                for (String f : me.friends)
                    friends.put(friendJson(ex, users.get(f)));
                StubServer.send(ex, 200, StubServer.list(friends));
                return;
            case "friends DELETE 3":
                Account friend = users.get(p[2]);
                if (friend == null || !me.friends.contains(friend.key)) {
                    fail(ex, 404, "friend_not_found", "Not a friend");
                    return;
                }
                me.friends.remove(friend.key);
                friend.friends.remove(me.key);
                StubServer.send(ex, 200, new JSONObject());
                return;
            case "invites POST 2":
                Invite invite = new Invite(token(8), me.key, body.optString("app_id", ""));
                invites.put(invite.key, invite);
                StubServer.send(ex, 200, inviteJson(invite));
                return;
            case "invites GET 2":
                JSONArray mine = new JSONArray();
                for (Invite i : invites.values())
                    if (i.owner.equals(me.key))
                        mine.put(inviteJson(i));
                StubServer.send(ex, 200, StubServer.list(mine));
                return;
            case "invites DELETE 2":
                invites.values().removeIf(i -> i.owner.equals(me.key));
                StubServer.send(ex, 200, new JSONObject());
                return;
            case "invites POST 4":
                if (p[3].equals("accept")) {
                    acceptInvite(ex, me, p[2]);
                    return;
                }
                break;
            case "sharing PUT 2":
                me.sharing = body.getBoolean("sharing");
                StubServer.send(ex, 200, new JSONObject().put("sharing", me.sharing));
                return;
            case "location POST 2":
                if (!me.sharing) {
                    fail(ex, 409, "not_sharing", "Location sharing is off");
                    return;
                }
                me.location = new JSONObject()
                        .put("app_id", body.getString("app_id"))
                        .put("map_id", body.getString("map_id"))
                        .put("x", body.getDouble("x"))
                        .put("y", body.getDouble("y"))
                        .put("timestamp", System.currentTimeMillis());
                StubServer.send(ex, 200, new JSONObject());
                return;
            default:
                break;
        }
        fail(ex, 404, "not_found", "Not found");
    }

    private void createUser(HttpExchange ex) throws IOException, JSONException {
        JSONObject body = json(ex);
        String name = body.optString("full_name", "").trim();
        if (name.isEmpty()) {
            fail(ex, 400, "full_name_required", "A full name is required");
            return;
        }
        Account a = new Account(token(8), token(12));
        a.fullName = name;
        users.put(a.key, a);
        StubServer.send(ex, 200, userJson(ex, a, true));
    }

    private void deleteUser(Account me) {
        for (String f : me.friends) {
            Account friend = users.get(f);
            if (friend != null)
                friend.friends.remove(me.key);
        }
        invites.values().removeIf(i -> i.owner.equals(me.key));
        users.remove(me.key);
    }

    private void acceptInvite(HttpExchange ex, Account me, String inviteKey) throws IOException, JSONException {
        Invite invite = invites.get(inviteKey);
        Account owner = invite != null ? users.get(invite.owner) : null;
        if (owner == null) {
            fail(ex, 404, "invite_not_found", "No such invitation");
        } else if (owner == me) {
            fail(ex, 400, "own_invite", "This is your own invitation");
        } else if (me.friends.contains(owner.key)) {
            fail(ex, 409, "already_friends", "Already friends");
        } else {
            me.friends.add(owner.key);
            owner.friends.add(me.key);
            StubServer.send(ex, 200, friendJson(ex, owner));
        }
    }

    /** The user named in the path when the Basic credentials are that user's. */
    private Account authenticate(HttpExchange ex, String key) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        if (colon < 0)
            return null;
        Account a = users.get(key);
        return a != null && a.key.equals(credentials.substring(0, colon)) && a.password.equals(credentials.substring(colon + 1)) ? a : null;
    }

    private JSONObject userJson(HttpExchange ex, Account a, boolean withPassword) throws JSONException {
        JSONObject json = new JSONObject().put("key", a.key).put("full_name", a.fullName).put("photo_url", photoUrl(ex, a));
        if (withPassword)
            json.put("password", a.password);
        return json;
    }

    /** A friend as others see them: the location only while they share it. */
    private JSONObject friendJson(HttpExchange ex, Account a) throws JSONException {
        JSONObject json = new JSONObject().put("key", a.key).put("full_name", a.fullName)
                .put("photo_url", photoUrl(ex, a)).put("sharing", a.sharing);
        if (a.sharing && a.location != null)
            json.put("location", a.location);
        return json;
    }

    private JSONObject inviteJson(Invite i) throws JSONException {
        String scheme = System.getProperty("stubs.urlScheme", "portal");
        return new JSONObject().put("key", i.key)
                .put("share_url", scheme + "://meridian/sharing/locations/" + i.appId + "/invite/" + i.key);
    }

    private static Object photoUrl(HttpExchange ex, Account a) {
        return a.photo == null ? JSONObject.NULL : StubServer.tlsBase(ex) + PATH + "/users/" + a.key + "/photo.jpg?v=" + a.photoVersion;
    }

    private static JSONObject json(HttpExchange ex) throws IOException, JSONException {
        String body = StubServer.body(ex);
        return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void fail(HttpExchange ex, int status, String code, String message) throws IOException {
        try {
            StubServer.send(ex, status, new JSONObject().put("error_code", code).put("message", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
