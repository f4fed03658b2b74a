package com.sollalor.libs.GoogleYouTubeLibs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test seam at the HTTP transport: every http(s) connection of this JVM (the app's
 * HttpURLConnection calls and google-http-client's NetHttpTransport alike) is answered by the
 * current {@link Server}, and each request is recorded. Nothing reaches the network.
 */
public final class FakeGoogleHttp {

    public static final class Request {
        public final String method;
        public final String url;
        public final String body;
        public final String authorization;

        Request(String method, String url, String body, String authorization) {
            this.method = method;
            this.url = url;
            this.body = body;
            this.authorization = authorization;
        }
    }

    public static final class Reply {
        final int code;
        final String json;

        public Reply(int code, String json) {
            this.code = code;
            this.json = json;
        }
    }

    public interface Server {
        Reply answer(Request request);
    }

    public static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private static volatile Server server;
    private static boolean installed;

    private FakeGoogleHttp() {
    }

    public static synchronized void serve(Server s) {
        if (!installed) {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!"http".equals(protocol) && !"https".equals(protocol)) {
                        return null;
                    }
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) {
                            return new Connection(u);
                        }

                        @Override
                        protected URLConnection openConnection(URL u, Proxy p) {
                            return new Connection(u);
                        }
                    };
                }
            });
            installed = true;
        }
        requests.clear();
        server = s;
    }

    private static final class Connection extends HttpURLConnection {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final Map<String, String> headers = new HashMap<>();
        private Reply reply;

        Connection(URL u) {
            super(u);
        }

        @Override
        public void setRequestProperty(String key, String value) {
            headers.put(key, value);
        }

        @Override
        public void addRequestProperty(String key, String value) {
            headers.put(key, value);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }

        private synchronized Reply reply() throws IOException {
            if (reply == null) {
                Request request = new Request(getRequestMethod(), url.toString(),
                        new String(out.toByteArray(), StandardCharsets.UTF_8), headers.get("Authorization"));
                requests.add(request);
                Server s = server;
                reply = (s != null) ? s.answer(request) : null;
                if (reply == null) {
                    throw new IOException("no server for " + url);
                }
            }
            return reply;
        }

        @Override
        public int getResponseCode() throws IOException {
            return reply().code;
        }

        @Override
        public String getResponseMessage() throws IOException {
            return reply().code < 400 ? "OK" : "Error";
        }

        @Override
        public InputStream getInputStream() throws IOException {
            Reply r = reply();
            if (r.code >= 400) {
                throw new IOException("HTTP " + r.code);
            }
            return new ByteArrayInputStream(r.json.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public InputStream getErrorStream() {
            return (reply != null && reply.code >= 400)
                    ? new ByteArrayInputStream(reply.json.getBytes(StandardCharsets.UTF_8)) : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return Collections.singletonMap("Content-Type",
                    Collections.singletonList("application/json; charset=UTF-8"));
        }

        @Override
        public String getHeaderField(String name) {
            return "content-type".equalsIgnoreCase(name) ? "application/json; charset=UTF-8" : null;
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return n == 0 ? "Content-Type" : null;
        }

        @Override
        public String getHeaderField(int n) {
            return n == 0 ? "application/json; charset=UTF-8" : null;
        }
    }
}
