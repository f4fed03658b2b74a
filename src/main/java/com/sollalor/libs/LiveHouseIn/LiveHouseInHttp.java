/*
 * Performs the service's HTTP requests over HttpURLConnection and returns the response bodies as
 * strings. Each public method opens a connection with equal connect and read timeouts, sets JSON
 * headers and a bearer header, optionally writes a JSON body, then reads the reply through
 * _readBody. An error status with a body surfaces as an IOException whose message is that body,
 * which callers parse back as JSON. The short overloads use 3000 ms and UTF-8.
 */
package com.sollalor.libs.LiveHouseIn;

import android.util.Log;

import com.sollalor.libs.LiveHouseIn.json.LiveHouseInToken;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class LiveHouseInHttp {

    /**
     * The same timeout is used for connecting and for reading; a null requestMethod leaves
     * HttpURLConnection's default, GET.
     */
    private static HttpURLConnection _openConnection(String targetUrl, String requestMethod,
                                                     int timeoutMilliseconds) throws IOException {
        URL url = new URL(targetUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setConnectTimeout(timeoutMilliseconds);
        con.setReadTimeout(timeoutMilliseconds);

        if (requestMethod != null) {
            con.setRequestMethod(requestMethod);
        }

        return con;
    }

    /**
     * Enables output and marks the body as JSON. Closing the writer finishes the upload, and
     * asking for the response code is what sends the request and waits for the status.
     */
    private static int _writeBody(HttpURLConnection con, String body) throws IOException {
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);

        con.setRequestProperty("Content-Type", "application/json");

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
        writer.write(body);
        writer.close();

        return con.getResponseCode();
    }

    private static String _readBody(HttpURLConnection con, String charsetName) throws IOException {

        final int responseCode = con.getResponseCode();

        // Statuses of 400 and above are read from the error stream, because getInputStream throws
        // for them.
        BufferedInputStream isToRead = (responseCode >= 400) ?
                new BufferedInputStream(con.getErrorStream()) :
                new BufferedInputStream(con.getInputStream());
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        byte[] buffer = new byte[512];
        int length;
        try {
            while ((length = isToRead.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
        } finally {
            isToRead.close();
        }

        // A non-empty error body becomes the exception message and is decoded with the platform
        // charset, not charsetName. An error with an empty body falls through and returns an empty
        // string.
        if (responseCode >= 400 && result.size() > 0) {
            throw new IOException(result.toString());
        }

        return new String(result.toByteArray(), charsetName);
    }

    public static String get(LiveHouseInToken token,
                             String targetUrl,
                             int timeoutMilliseconds,
                             String charsetName) throws IOException {
        HttpURLConnection con;

        con = _openConnection(targetUrl, null, timeoutMilliseconds);

        // token is dereferenced here, so GET requires a non-null token, unlike post.
        con.setRequestProperty("Authorization", "Bearer " + token.access_token);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("Content-Type", "application/json");

        return _readBody(con, charsetName);
    }

    public static String get(LiveHouseInToken token, String targetUrl) throws IOException {
        return get(token, targetUrl, 3000, "utf-8");
    }

    public static String post(LiveHouseInToken token, String targetUrl, String body,
                              int timeoutMilliseconds, String charsetName) throws IOException {

        HttpURLConnection con;

        con = _openConnection(targetUrl, "POST", timeoutMilliseconds);

        // A null token or access token leaves out Authorization; token refresh depends on this
        // when it posts with a cleared access token.
        if (token != null && token.access_token != null) {
            con.setRequestProperty("Authorization", "Bearer " + token.access_token);
        }

        con.setRequestProperty("Accept", "application/json");

        int _responseCode;
        if (body != null && !body.isEmpty()) {
            _responseCode = _writeBody(con, body);
        } else {
            // With no body, connect sends the request without writing any output.
            con.connect();
            _responseCode = con.getResponseCode();
        }

        Log.d("AvtHttpRequest", "response code: " + _responseCode);

        return _readBody(con, charsetName);
    }

    public static String post(LiveHouseInToken token, String targetUrl, String body) throws IOException {
        return post(token, targetUrl, body, 3000, "utf-8");
    }

    public static String put(LiveHouseInToken token, String targetUrl, String body,
                             int timeoutMilliseconds, String charsetName) throws IOException {
        HttpURLConnection con;

        con = _openConnection(targetUrl, "PUT", timeoutMilliseconds);

        con.setRequestProperty("Authorization", "Bearer " + token.access_token);
        con.setRequestProperty("Accept", "application/json");

        int _responseCode = _writeBody(con, body);
        Log.d("AvtHttpRequest", "response code: " + _responseCode);

        return _readBody(con, charsetName);
    }

    public static String put(LiveHouseInToken token, String targetUrl, String body) throws IOException {
        return put(token, targetUrl, body, 3000, "utf-8");
    }
}
