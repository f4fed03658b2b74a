/*
 * Stand-in for the streaming services' servers (Twitch, YouTube and Google sign-in, Facebook
 * Graph, Ustream, LiveHouse.in) and the app's config server, which no test or run may reach. One HTTPS server on port 443 of
 * this machine's loopback answers every host the app names (the JVM's hosts file maps them here,
 * its trust store holds this server's self-signed certificate) and a line-based IRC server on
 * port 6667 stands in for Twitch chat. State is in memory and changed by the calls; the
 * sign-in pages are plain: they approve at once and hand the app a token for the account.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts and stops the stand-in. Tests call {@link #start()} (same JVM); by hand it runs with
 * {@code java -cp ... standin.StandInServer [keystore] [password]}.
 */
public final class StandInServer {
    /** Keystore password the build gives the certificate (tools/android-prepare.sh). */
    public static final String DEFAULT_PASSWORD = "stand-in";

    private static final String RUNNING = "standin.running";
    private static StandInServer running;

    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicLong ids = new AtomicLong(1000);
    /** Viewers per public watch address (the pages a broadcast is shared with). */
    private final Map<String, Integer> audience = new ConcurrentHashMap<>();

    public final TwitchApi twitch = new TwitchApi(this);
    public final TwitchChat chat;
    public final GoogleApi google = new GoogleApi(this);
    public final FacebookGraph facebook = new FacebookGraph(this);
    public final UstreamApi ustream = new UstreamApi(this);
    public final LiveHouseApi livehouse = new LiveHouseApi(this);
    public final RemoteConfigApi remoteConfig = new RemoteConfigApi();

    private StandInServer(String keystore, char[] password, int httpsPort, int ircPort)
            throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // The loopback address the JVM's hosts file gives the services' hosts (127.0.0.1 unless
        // the build chose another, so that parallel builds don't share the ports).
        InetAddress local = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        try {
            InetAddress mapped = InetAddress.getByName("api.twitch.tv");
            local = mapped.isLoopbackAddress() ? mapped : local;
        } catch (java.net.UnknownHostException e) {
            // no hosts file given: 127.0.0.1
        }
        https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(executor);
        https.createContext("/", this::handle);
        https.start();
        chat = new TwitchChat(this, new InetSocketAddress(local, ircPort));
    }

    /**
     * Starts the stand-in once per JVM (later calls return the running one) with the certificate
     * of the JVM's trust store, on the services' own ports.
     */
    public static synchronized StandInServer start() throws Exception {
        // Robolectric loads this class once per sandbox; the copy of another class loader holds
        // the ports, so it is stopped first.
        Object current = System.getProperties().get(RUNNING);
        if (running != null && current != running) {
            running = null;
        }
        if (current != null && running == null) {
            current.getClass().getMethod("stop").invoke(null);
        }
        if (running == null) {
            String keystore = System.getProperty("javax.net.ssl.trustStore");
            String password = System.getProperty("javax.net.ssl.trustStorePassword", DEFAULT_PASSWORD);
            if (keystore == null) {
                throw new IllegalStateException("javax.net.ssl.trustStore names no keystore");
            }
            running = new StandInServer(keystore, password.toCharArray(), 443, 6667);
            System.getProperties().put(RUNNING, running);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running.chat.close();
            running.executor.shutdownNow();
            System.getProperties().remove(RUNNING);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("javax.net.ssl.trustStore", args[0]);
        }
        if (args.length > 1) {
            System.setProperty("javax.net.ssl.trustStorePassword", args[1]);
        }
        start();
        System.out.println("stand-in listening on " + running.https.getAddress() + " (https) and port 6667 (chat)");
    }

    String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    String newToken(String prefix) {
        return prefix + Long.toString(ids.incrementAndGet() * 7919L, 36)
                + Long.toString(System.nanoTime() & 0xffffff, 36);
    }

    // ---- the audience: each visit of a broadcast's public page counts one viewer ----

    int viewers(String watchUrl) {
        Integer n = audience.get(watchUrl);
        return n == null ? 0 : n;
    }

    /** Every public page answers the same way: the visit is counted, a plain page is returned. */
    private Reply watch(Req req) {
        String url = "https://" + req.host + req.path + (req.rawQuery == null ? "" : "?" + req.rawQuery);
        audience.merge(url, 1, Integer::sum);
        return Reply.html(200, "<html><body>watching " + url + "</body></html>");
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            reply = route(req);
            if (reply == null) {
                reply = Reply.json(404, "{\"error\":\"Not Found\",\"status\":404,\"message\":\""
                        + req.method + " " + req.path + "\"}");
            }
        } catch (RuntimeException | IOException e) {
            reply = Reply.json(400, "{\"error\":\"Bad Request\",\"message\":\""
                    + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private Reply route(Req req) {
        switch (req.host) {
            case "api.twitch.tv":
                return twitch.handle(req);
            case "accounts.google.com":
            case "www.googleapis.com":
                return google.handle(req);
            case "graph.facebook.com":
            case "m.facebook.com":
                return facebook.handle(req);
            case "api.ustream.tv":
                return ustream.handle(req);
            case "firebaseremoteconfig.googleapis.com":
                return remoteConfig.handle(req);
            case "www.ustream.tv":
                return req.path.startsWith("/oauth2/") ? ustream.handle(req) : watch(req);
            case "livehouse.in":
                return req.path.startsWith("/oauth/") || req.path.startsWith("/api/")
                        ? livehouse.handle(req) : watch(req);
            case "www.twitch.tv":
            case "www.youtube.com":
            case "www.facebook.com":
                return watch(req);
            default:
                return null;
        }
    }

    /** One request as the handlers see it. */
    static final class Req {
        final String method;
        final String host;
        final String path;
        final String rawQuery;
        final Map<String, String> query;
        final String contentType;
        final String body;
        final String authorization;
        final HttpExchange exchange;

        Req(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            query = parseForm(rawQuery);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = ct == null ? "" : ct;
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            try (InputStream in = ex.getRequestBody()) {
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            byte[] raw = out.toByteArray();
            if (raw.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(raw)).readAllBytes();
            }
            body = new String(raw, StandardCharsets.UTF_8);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The token of "Authorization: Bearer|OAuth ..." or of the access_token parameter. */
        String token() {
            if (authorization != null) {
                int sp = authorization.indexOf(' ');
                if (sp > 0) {
                    return authorization.substring(sp + 1).trim();
                }
            }
            String t = query.get("access_token");
            return t != null ? t : params().get("access_token");
        }

        /** Form fields of a urlencoded, multipart or JSON body, merged over the query. */
        Map<String, String> params() {
            Map<String, String> all = new LinkedHashMap<>(query);
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                all.putAll(parseForm(body));
            } else if (contentType.startsWith("multipart/form-data")) {
                all.putAll(parseMultipart(contentType, body));
            } else if (body.trim().startsWith("{")) {
                for (Map.Entry<String, com.google.gson.JsonElement> e : json().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        all.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
            return all;
        }

        JsonObject json() {
            return body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        }
    }

    /** One answer. */
    static final class Reply {
        final int code;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Reply(int code, String body, String contentType) {
            this.code = code;
            this.body = body;
            headers.put("Content-Type", contentType);
        }

        static Reply json(int code, String body) {
            return new Reply(code, body, "application/json; charset=utf-8");
        }

        static Reply json(int code, Object body) {
            return json(code, new Gson().toJson(body));
        }

        static Reply html(int code, String body) {
            return new Reply(code, body, "text/html; charset=utf-8");
        }

        static Reply redirect(String location) {
            Reply r = new Reply(302, "", "text/html; charset=utf-8");
            r.headers.put("Location", location);
            return r;
        }
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    static Map<String, String> parseMultipart(String contentType, String body) {
        Map<String, String> map = new LinkedHashMap<>();
        String boundary = "--" + contentType.replaceFirst(".*boundary=", "").replace("\"", "").trim();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            map.put(name, value);
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    /** The sign-in page of an OAuth server: approves at once, back to the client's redirect. */
    static Reply approve(Req req, String code, String accessToken) {
        String redirect = req.query.get("redirect_uri");
        if (redirect == null) {
            return Reply.html(400, "redirect_uri missing");
        }
        String state = req.query.get("state");
        String st = state == null ? "" : "&state=" + encode(state);
        if ("token".equals(req.query.get("response_type"))) {
            return Reply.redirect(redirect + "#access_token=" + encode(accessToken)
                    + "&token_type=bearer&scope=" + encode(req.query.getOrDefault("scope", "")) + st);
        }
        return Reply.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(code) + st);
    }

    static String isoNow() {
        return java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    }
}
