/*
 * Wraps HttpURLConnection for the Ustream client: openConnection sets timeouts and the method,
 * postForm writes a URL-encoded form body, and readResponse collects the reply. get and put send a
 * bearer token, while post sends Basic authorization built from the client secret. A reply with
 * status 400 or above and a non-empty body surfaces as an IOException whose message is that body.
 */
package com.sollalor.libs.UstreamLib;

import android.util.Log;

import com.sollalor.libs.UstreamLib.json.UstreamToken;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

class UstreamHttp {
    /**
     * Pairs the status code with the body text from readResponse, which is empty for any status
     * other than 200 or an error.
     */
    public static class HttpResponse {
        public int code;
        public String body;

        public HttpResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * The same timeout in milliseconds applies to connecting and to reading; a null method keeps
     * the connection's default, GET.
     */
    private static HttpURLConnection openConnection(String url, String method, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        if (method != null) {
            conn.setRequestMethod(method);
        }

        return conn;
    }

    /**
     * Writing the body and then asking for the status sends the request, so this must run before
     * the reply is read. Content-Length is the byte count of the encoded form.
     */
    private static int postForm(HttpURLConnection conn, Map<String, String> fields) throws IOException {
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        byte[] post_data = encodeForm(fields, "UTF-8").toString().getBytes();
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", String.valueOf(post_data.length));

        OutputStream output = conn.getOutputStream();
        output.write(post_data);
        output.close();

        // web response code
        return conn.getResponseCode();
    }

    /**
     * Joins key=value pairs with '&' in the map's iteration order, encoding only the values in the
     * given charset; e.g. {a="x y"} gives a=x+y. On an empty map, dropping the trailing '&'
     * throws, which is caught and leaves an empty buffer.
     */
    public static StringBuffer encodeForm(Map<String, String> fields,
                                          String encode) {
        StringBuffer sb = new StringBuffer();

        try {
            Iterator<Map.Entry<String, String>> it = fields.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), encode));
                sb.append("&");
            }
            sb.deleteCharAt(sb.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb;
    }

    /**
     * Reads the error stream for 400 and above and the normal stream only for exactly 200, in
     * 512-byte chunks; any other status, such as 204 or 302, returns an empty string.
     */
    private static String readResponse(HttpURLConnection conn, String charset) throws IOException {
        int code = conn.getResponseCode();
        BufferedInputStream input = null;

        if (code >= 400) {
            // connection error
            input = new BufferedInputStream(conn.getErrorStream());
        } else if (code == 200) {
            // connection ok
            input = new BufferedInputStream(conn.getInputStream());
        } else {
            // other codes: no body is read
            return "";
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        int sizeRead = 0;
        byte[] buffer = new byte[512];

        try {
            while ((sizeRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, sizeRead);
            }
        } finally {
            input.close();
        }

        // An error body becomes the message of an IOException, which passwordLogin then parses as
        // JSON; an error with an empty body is returned as an empty string instead.
        if (code >= 400 && output.size() > 0) {
          Log.w("UstreamHttpRequest", String.format("GET response code = %d", code));
          throw new IOException(output.toString());
        }

        return new String(output.toByteArray(), charset);
    }

    public static String get(UstreamToken token, String url, int timeout, String charset) throws IOException {
        HttpURLConnection conn = openConnection(url, null, timeout);
        conn.setRequestProperty("Authorization", "Bearer " + token.access_token);
        conn.setRequestProperty("Content-Type", "application/json");
        return readResponse(conn, charset);
    }

    /**
     * Uses a 3000 ms timeout and UTF-8.
     */
    public static String get(UstreamToken token, String url) throws IOException {
        return get(token, url, 3000, "utf-8");
    }

    public static HttpResponse post(UstreamCredentials credentials, String url, Map<String, String> fields) throws IOException {
        HttpURLConnection conn = openConnection(url, "POST", 3000);
        int code;

        conn.setRequestProperty("Authorization", "Basic " + credentials.getClientSecret());

        if (fields != null) {
            code = postForm(conn, fields);
        } else {
            // Body-less request
            conn.connect();
            code = conn.getResponseCode();
        }

        // Runs after the status is known; for an error with a body this throws, so post never
        // returns such a response.
        String content = readResponse(conn, "utf-8");
        return new HttpResponse(code, content);
    }

    public static HttpResponse put(UstreamToken token, String url, Map<String, String> fields, int timeout, String charset) throws IOException {
        HttpURLConnection conn = openConnection(url, "PUT", timeout);
        int code;

        conn.setRequestProperty("Authorization", "Bearer " + token.access_token);

        if (fields != null) {
            code = postForm(conn, fields);
        } else {
            // Body-less request
            conn.connect();
            code = conn.getResponseCode();
        }

        String content = readResponse(conn, charset);
        return new HttpResponse(code, content);
    }

    /**
     * Uses 3000 ms and UTF-8, as get does.
     */
    public static HttpResponse put(UstreamToken token, String url, Map<String, String> fields) throws IOException {
        return put(token, url, fields, 3000, "utf-8");
    }

}
