/*
 * Stand-in for the organization's account endpoints and its SSO provider, part of StubServer:
 *   POST /org/{org}/login     grant_type=password (username, password) or refresh_token -> tokens; 401 when wrong
 *   GET  /org/{org}/userinfo  Authorization: Bearer -> the user's profile; 401 for an unknown or ended token
 *   POST /org/{org}/logout    Authorization: Bearer -> ends that session
 *   GET  /sso/authorize       redirect_uri, state, login_hint -> redirect back with a one-time code
 *   POST /sso/token           authorization_code or refresh_token -> tokens (with an id_token signed by a stand-in key)
 *   GET  /sso/userinfo        as /org/{org}/userinfo
 * Users and passwords come from organization.json; sessions are kept in memory.
 */
package com.valrorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class OrgAuth implements HttpHandler {

    private static final int EXPIRES_IN = 3600;

    private final StubData data;
    /** access token -> user id */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** refresh token -> user id */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** SSO code -> user id */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The nonce of each code's authorization request, given back in its id token (AppAuth checks it). */
    private final Map<String, String> nonces = new ConcurrentHashMap<>();

    OrgAuth(StubData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        String action = p[p.length - 1];
        try {
            if (p[1].equals("org") && (p.length != 4 || !p[2].equals(data.organization().optString("id")))) {
                StubServer.error(ex, 404, "Unknown organization");
            } else if (action.equals("login") || action.equals("token")) {
                token(ex);
            } else if (action.equals("userinfo")) {
                String user = sessions.get(String.valueOf(StubServer.bearer(ex)));
                if (user == null)
                    StubServer.error(ex, 401, "Invalid or expired token");
                else
                    StubServer.send(ex, 200, profile(data.user("id", user)));
            } else if (action.equals("logout")) {
                String token = StubServer.bearer(ex);
                boolean ended = token != null && sessions.remove(token) != null;
                StubServer.send(ex, 200, new JSONObject().put("logged_out", ended));
            } else if (action.equals("authorize")) {
                authorize(ex);
            } else {
                StubServer.error(ex, 404, "Not found");
            }
        } catch (JSONException e) {
            StubServer.error(ex, 500, e.toString());
        }
    }

    private void token(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> f = StubServer.form(ex);
        String grant = f.getOrDefault("grant_type", "password");
        String userId = null;
        String nonce = nonces.remove(String.valueOf(f.get("code")));
        if (grant.equals("password")) {
            JSONObject user = data.user("username", f.get("username"));
            if (user != null && user.optString("password").equals(f.get("password")))
                userId = user.getString("id");
        } else if (grant.equals("refresh_token")) {
            userId = refreshTokens.remove(String.valueOf(f.get("refresh_token")));
        } else if (grant.equals("authorization_code")) {
            userId = codes.remove(String.valueOf(f.get("code")));
        }
        // A wrong password, an unknown or already used code or refresh token, and an unsupported
        // grant_type all give 401 here, whereas an OAuth 2.0 token endpoint answers a bad grant
        // with 400 and the error "invalid_grant" or "unsupported_grant_type".
        if (userId == null) {
            StubServer.error(ex, 401, "Invalid username/password");
            return;
        }
        String access = "at-" + UUID.randomUUID(), refresh = "rt-" + UUID.randomUUID();
        sessions.put(access, userId);
        refreshTokens.put(refresh, userId);
        JSONObject answer = new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "Bearer").put("expires_in", EXPIRES_IN);
        if (grant.equals("authorization_code"))
            answer.put("id_token", idToken(ex, data.user("id", userId), f.get("client_id"), nonce));
        StubServer.send(ex, 200, answer);
    }

    /** Sends the browser back to redirect_uri with a code for the login_hint's user (the first user without a hint). */
    private void authorize(HttpExchange ex) throws IOException, JSONException {
        // A code is issued for the login_hint's user, or for the first user, without any sign-in
        // step, whereas an OAuth 2.0 authorization server first has the user authenticate before
        // it redirects back with a code.
        Map<String, String> q = StubServer.query(ex);
        String redirect = q.get("redirect_uri");
        if (redirect == null) {
            StubServer.error(ex, 400, "redirect_uri missing");
            return;
        }
        JSONObject user = q.get("login_hint") != null ? data.user("username", q.get("login_hint")) : null;
        if (user == null)
            user = data.users().getJSONObject(0);
        String code = "code-" + UUID.randomUUID();
        codes.put(code, user.getString("id"));
        if (q.get("nonce") != null)
            nonces.put(code, q.get("nonce"));
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + StubServer.enc(code)
                + (q.get("state") != null ? "&state=" + StubServer.enc(q.get("state")) : "");
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private JSONObject profile(JSONObject user) throws JSONException {
        JSONObject p = StubData.copy(user);
        p.remove("password");
        p.put("sub", p.remove("id"));
        p.put("email", p.remove("username"));
        return p;
    }

    private String idToken(HttpExchange ex, JSONObject user, String clientId, String nonce) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = profile(user).put("iss", StubServer.tlsBase(ex) + "/sso").put("aud", clientId == null ? "" : clientId)
                .put("iat", now).put("exp", now + EXPIRES_IN).putOpt("nonce", nonce);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().replace("{tlsbase}", StubServer.tlsBase(ex)).replace("{base}", StubServer.base(ex)).getBytes(StandardCharsets.UTF_8));
        // a JWT has three parts: signed with the stand-in's own key (the app reads the claims, checks no signature)
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec("stub-sso-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return signed + "." + b64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
