/*
 * Stand-in for the app's servers (the content/config API, the organization's login/token/user-info/logout
 * endpoints and the SSO provider), on 127.0.0.1 with the JDK's HTTP server. It answers from the data set in
 * stubs/server/data (organization.json, locations.json, tags.json) and from what the app wrote (sessions), and
 * builds absolute URLs in its answers from the address it was reached at. Run: StubServer.main([port]) prints the
 * base URL; the app is pointed at it through the setting meridian.apiBaseUri (Meridian.getAPIBaseUri()).
 * Lists are paged as {"results": [...], "next": <url or null>}.
 * The same routes are also served over TLS on a second port (self-signed certificate for 127.0.0.1 in
 * stubs/server/data/stub-tls.p12, trusted by this JVM once the stand-in starts), because the app upgrades the
 * organization's URLs (login, logout, user info) and the content's (images, web pages, links) to https; "{tlsbase}"
 * in the data becomes that base URL.
 */
package com.valrorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {

    private final HttpServer http;
    private final HttpsServer https;
    private final StubData data;
    /** The TLS base URL of each running stand-in, by its plain HTTP server. */
    private static final Map<HttpServer, String> TLS_BASES = new ConcurrentHashMap<>();

    private StubServer(HttpServer http, HttpsServer https, StubData data) {
        this.http = http;
        this.https = https;
        this.data = data;
    }

    /** Starts on 127.0.0.1 at the given port (0 = a free port). */
    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            StubServer server = new StubServer(http, https, StubData.load(dataDir()));
            server.registerRoutes();
            http.setExecutor(Executors.newFixedThreadPool(4));
            https.setExecutor(Executors.newFixedThreadPool(2));
            http.start();
            https.start();
            TLS_BASES.put(http, "https://127.0.0.1:" + https.getAddress().getPort());
            return server;
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("Cannot start the stand-in server", e);
        }
    }

    private void registerRoutes() {
        route("/api/", new ContentApi(data));
        OrgAuth auth = new OrgAuth(data);
        route("/org/", auth);
        route("/sso/", auth);
        route("/images/", StubServer::image);
        route("/web/", StubServer::webPage);
        // ---- other stand-in handlers (stubs/server/com/valrorio/stubs/*) register here, one line each ----
        route("/api/analytics/3.0/", new AnalyticsApi());
        route(LocationSharingHandler.PATH + "/", new LocationSharingHandler());
        route("/api/campaigns/", new CampaignsHandler(data));
        route("/terms/", new TermsHandler(data));
    }

    /**
     * The TLS context of the stand-in's certificate; this JVM (the app under test) trusts it from now on, as a
     * device would trust the certificate authority of its servers.
     */
    private static SSLContext tls() throws IOException, java.security.GeneralSecurityException {
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        char[] password = "stubpass".toCharArray();
        try (InputStream in = new java.io.FileInputStream(new File(dataDir(), "stub-tls.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    /** Serves every path under pathPrefix with the handler (the longest matching prefix wins), over HTTP and TLS. */
    public void route(String pathPrefix, HttpHandler handler) {
        https.createContext(pathPrefix, exchange -> serve(handler, exchange));
        http.createContext(pathPrefix, exchange -> serve(handler, exchange));
    }

    private static void serve(HttpHandler handler, HttpExchange exchange) {
        try {
            handler.handle(exchange);
        } catch (Exception e) {
            try {
                send(exchange, 500, new JSONObject().put("error", String.valueOf(e)));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public StubData data() {
        return data;
    }

    public void stop() {
        TLS_BASES.remove(http);
        http.stop(0);
        https.stop(0);
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(server.baseUrl());
    }

    static File dataDir() {
        return new File(System.getProperty("stubs.data", "stubs/server/data"));
    }

    // ---- helpers for all handlers ----

    /** The base URL the client used to reach this server (absolute URLs in answers are built from it). */
    public static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return (ex instanceof HttpsExchange ? "https://" : "http://") + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    /** The TLS base URL of the stand-in the client reached. */
    public static String tlsBase(HttpExchange ex) {
        return ex instanceof HttpsExchange ? base(ex) : TLS_BASES.get(ex.getHttpContext().getServer());
    }

    public static Map<String, String> query(HttpExchange ex) {
        return decode(ex.getRequestURI().getRawQuery());
    }

    /** The fields of a form (or JSON object) body. */
    public static Map<String, String> form(HttpExchange ex) throws IOException {
        String body = body(ex);
        if (body.trim().startsWith("{")) {
            Map<String, String> fields = new LinkedHashMap<>();
            try {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    fields.put(k, json.optString(k));
                }
            } catch (JSONException e) {
                return fields;
            }
            return fields;
        }
        return decode(body);
    }

    public static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** The token of an "Authorization: Bearer <token>" header, or null. */
    public static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    public static Map<String, String> decode(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Sends JSON (JSONObject/JSONArray); "{base}" in the data becomes this server's base URL. */
    public static void send(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().replace("{tlsbase}", tlsBase(ex)).replace("{base}", base(ex)).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void error(HttpExchange ex, int status, String message) throws IOException {
        try {
            send(ex, status, new JSONObject().put("error", message).put("error_description", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** One page of a list: ?page=N (from 1) and ?page_size (default pageSize); "next" links the following page. */
    public static JSONObject page(HttpExchange ex, JSONArray all, int pageSize) throws JSONException {
        Map<String, String> q = query(ex);
        int page = Math.max(1, parseInt(q.get("page"), 1));
        int size = Math.max(1, parseInt(q.get("page_size"), pageSize));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++)
            results.put(all.get(i));
        Object next = JSONObject.NULL;
        if (page * size < all.length()) {
            q.put("page", String.valueOf(page + 1));
            StringBuilder url = new StringBuilder(base(ex)).append(ex.getRequestURI().getRawPath());
            char sep = '?';
            for (Map.Entry<String, String> e : q.entrySet()) {
                url.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
                sep = '&';
            }
            next = url.toString();
        }
        return new JSONObject().put("results", results).put("next", next).put("count", all.length());
    }

    public static JSONObject list(JSONArray all) throws JSONException {
        return new JSONObject().put("results", all).put("next", JSONObject.NULL).put("count", all.length());
    }

    static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A small solid PNG for any image path; its colour comes from the name. */
    private static void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = (name.hashCode() & 0x7f7f7f) + 0x404040;
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /** A plain HTML page for any /web/ path (web pages, menus, sign-up), titled after its name. */
    private static void webPage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String title = path.substring(path.lastIndexOf('/') + 1).replace(".html", "").replaceAll("[^A-Za-z0-9]", " ");
        String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
