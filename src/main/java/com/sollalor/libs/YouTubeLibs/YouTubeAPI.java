/*
 * Static helpers that store OAuth tokens and send authorized HTTP calls for the YouTube request
 * classes. A token is kept as Gson JSON under the key "youtube" in a private SharedPreferences
 * file, which is also named "youtube" by default. getToken reads it, putToken writes it, and
 * refreshToken reads it, refreshes it through YouTubeToken.refresh and writes it back. Each HTTP
 * method opens a connection with makeHttpRequest, adds a Bearer header, writes an optional JSON or
 * form body, and reads the reply through readHttpResponse. The default timeouts are 3000 ms, and
 * replies are decoded as UTF-8 by default.
 */
package com.sollalor.libs.YouTubeLibs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class YouTubeAPI {
    /** Global instance of the HTTP transport. */
    public static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();

    /** Global instance of the JSON factory. */
    public static final JsonFactory JSON_FACTORY = new JacksonFactory();

    public static YouTubeToken getToken(Context context) {
        return getToken(context, "youtube");
    }

    public static YouTubeToken getToken(Context context, String preferenceName) {
        if (context == null) {
            return null;
        }

        SharedPreferences storage = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // A missing entry gives a logged warning and null. A stored value that Gson cannot parse
        // is caught below and also gives null rather than an exception.
        if (storage != null && storage.contains("youtube")) {
            final String key = "youtube";
            String token_json = storage.getString(key, null);
            if (token_json == null) {
                Log.e("YouTubeAPI", "not in preference");
                return null;
            }
            try {
                return new Gson().fromJson(token_json, YouTubeToken.class);
            } catch (Exception e) {
                Log.e("YouTubeAPI", "getToken: " + e.getMessage());
                return null;
            }

        } else {
            Log.w("YouTubeAPI", "no key");
            return null;
        }
    }

    public static void putToken(Context context, YouTubeToken result) {
        putToken(context, "youtube", result);
    }

    public static void putToken(Context context, String preferenceName, YouTubeToken result) {
        // Unlike getToken, this has no null check, so context must not be null. apply updates the
        // in-memory preferences at once and writes to disk in the background, so a getToken right
        // after this already sees the new value.
        SharedPreferences storage = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        storage.edit().putString("youtube", gson.toJson(result)).apply();
    }

    public static YouTubeToken refreshToken(Context context, String preferenceName, YouTubeOAuth2 key) {
        // Returns null when nothing is stored, so a refresh needs a token saved earlier with
        // putToken.
        YouTubeToken token = YouTubeAPI.getToken(context, preferenceName);
        if (token == null) {
            Log.w("YouTubeAPI", "no token");
            return null;
        }
        // key must not be null, and only its client id is used. If the refresh yields null,
        // nothing is written and null is returned.
        token = YouTubeToken.refresh(token, key.getClientId());
        if (token != null) {
            Gson gson = new Gson();
            SharedPreferences storage = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            // The refreshed token is written only when an entry still exists. If the entry is gone
            // by now, the refreshed token is not saved and null is returned.
            if (storage != null && storage.contains("youtube")) {
                storage.edit().putString("youtube", gson.toJson(token)).apply();
            } else {
                Log.w("YouTubeAPI", "no key");
                return null;
            }
        }
        return token;
    }

    public static YouTubeToken refreshToken(Context context, YouTubeOAuth2 key) {
        return refreshToken(context, "youtube", key);
    }

    public static boolean isTokenValid(YouTubeToken token) {
        // Worked case: with expiration_time_millis of 1000 and the clock at 999, the token is
        // valid. At 1000 or later it is not, because the comparison is strict.
        return (token != null) && (token.expiration_time_millis > System.currentTimeMillis());
    }

    /**
     * timeout is in milliseconds and covers both connecting and reading. A null method leaves
     * HttpURLConnection at its default of GET, which doHttpGet relies on.
     */
    private static HttpURLConnection makeHttpRequest(String url, String method, int timeout) throws IOException {
        URL url_ = new URL(url);
        HttpURLConnection http = (HttpURLConnection) url_.openConnection();
        http.setConnectTimeout(timeout);
        http.setReadTimeout(timeout);
        if (method != null) {
            http.setRequestMethod(method);
        }

        return http;
    }

    /**
     * The body must be written before getResponseCode, because that call sends the request. The
     * writer uses the platform default charset.
     */
    private static int writeHttpJsonBody(HttpURLConnection http, String jsonBody) throws IOException {
        http.setDoInput(true);
        http.setDoOutput(true);
        http.setUseCaches(false);
        http.setRequestProperty("Content-Type", "application/json");
        BufferedWriter httpRequestBodyWriter = new BufferedWriter(new OutputStreamWriter(http.getOutputStream()));
        httpRequestBodyWriter.write(jsonBody);
        httpRequestBodyWriter.close();

        return http.getResponseCode();
    }

    private static int writeHttpFormBody(HttpURLConnection http, Map<String, String> map) throws IOException {
        http.setDoInput(true);
        http.setDoOutput(true);
        http.setUseCaches(false);
        StringBuffer params = getRequestData(map, "UTF-8");
        // Content-Length is set from this byte array, so it counts bytes rather than characters.
        byte[] data = params.toString().getBytes();
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.setRequestProperty("Content-Length", String.valueOf(data.length));
        OutputStream outStream = http.getOutputStream();
        outStream.write(data);
        outStream.close();
        return http.getResponseCode();
    }

    /**
     * Joins the entries as key=value pairs separated by '&'. Only the values are URL-encoded, so
     * {a: "x y"} with UTF-8 gives a=x+y. Removing the trailing '&' throws on an empty map. That
     * exception, or one from a null value or an unknown encoding, is caught and printed, and
     * whatever was built so far is returned.
     */
    public static StringBuffer getRequestData(Map<String, String> map, String encode) {
        StringBuffer stringBuffer = new StringBuffer();

        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                stringBuffer.append(entry.getKey())
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), encode))
                        .append("&");
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stringBuffer;
    }

    private static String readHttpResponse(HttpURLConnection http, String encoding) throws HttpErrorException, IOException {
        // read response
        InputStream responseStream;
        // For a status of 400 or more the body is read from getErrorStream, because getInputStream
        // throws for such codes.
        int responseCode = http.getResponseCode();
        if (responseCode >= 400) {
            responseStream = new BufferedInputStream(http.getErrorStream());
        } else {
            responseStream = new BufferedInputStream(http.getInputStream());
        }
        ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int read;

        try {
            while (true) {
                read = responseStream.read(buffer);
                if (read != -1) {
                    responseBody.write(buffer, 0, read);
                } else {
                    break;
                }
            }
        } finally {
            responseStream.close();
        }
        // An error status with an empty body is not thrown. It falls through and is returned as an
        // empty string.
        if (responseCode >= 400 && responseBody.size() > 0) {
            throw new HttpErrorException(responseBody.toString());
        }

        // All the bytes are decoded together, so a multi-byte character split across two 512-byte
        // reads is still decoded correctly.
        return new String(responseBody.toByteArray(), encoding);
    }

    public static String doHttpGet(YouTubeToken token, String in_url, int timeout, String encode) throws HttpErrorException, IOException {
        HttpURLConnection http = makeHttpRequest(in_url, null, timeout);
        // token must not be null. Its access_token becomes the Bearer credential, as in every
        // helper below.
        http.setRequestProperty("Authorization", "Bearer " + token.access_token);
        return readHttpResponse(http, encode);
    }

    public static String doHttpGet(YouTubeToken token, String in_url) throws HttpErrorException, IOException {
        return doHttpGet(token, in_url, 3000, "utf-8");
    }

    public static String doHttpPost(YouTubeToken token, String in_url, String jsonBody, int timeout, String encode) throws HttpErrorException, IOException {
        HttpURLConnection http = makeHttpRequest(in_url, "POST", timeout);
        http.setRequestProperty("Authorization", "Bearer " + token.access_token);
        // With a null or empty body, connect and getResponseCode send the POST with no content.
        // The bind and transition requests take this path because they pass an empty string.
        if (jsonBody != null && !jsonBody.isEmpty()) {
            writeHttpJsonBody(http, jsonBody);
        } else {
            http.connect();
            http.getResponseCode();
        }
        return readHttpResponse(http, encode);
    }

    public static String doHttpPost(YouTubeToken token, String in_url, Map<String, String> fields, int timeout, String encode) throws HttpErrorException, IOException {
        HttpURLConnection http = makeHttpRequest(in_url, "POST", timeout);
        http.setRequestProperty("Authorization", "Bearer " + token.access_token);
        // A null map sends the POST with no body. An empty map still goes to writeHttpFormBody.
        if (fields != null) {
            writeHttpFormBody(http, fields);
        } else {
            http.connect();
            http.getResponseCode();
        }
        return readHttpResponse(http, encode);
    }

    public static String doHttpPost(YouTubeToken token, String in_url, String jsonBody) throws HttpErrorException, IOException {
        return doHttpPost(token, in_url, jsonBody, 3000, "utf-8");
    }

    public static String doHttpPost(YouTubeToken token, String in_url, Map<String, String> fields) throws HttpErrorException, IOException {
        return doHttpPost(token, in_url, fields, 3000, "utf-8");
    }

    public static int doHttpDelete(YouTubeToken token, String in_url, int timeout, String encode) throws IOException {
        HttpURLConnection http = makeHttpRequest(in_url, "DELETE", timeout);
        http.setRequestProperty("Authorization", "Bearer " + token.access_token);
        int responseCode;
        // The connection is closed in finally even if getResponseCode throws. The body is never
        // read, and the status code is the only result.
        try {
            http.connect();
            responseCode = http.getResponseCode();
        } finally {
            http.disconnect();
        }
        return responseCode;
    }

    public static int doHttpDelete(YouTubeToken token, String in_url) throws IOException {
        return doHttpDelete(token, in_url, 3000, "utf-8");
    }


    public static String doHttpPut(YouTubeToken token, String in_url, String jsonBody, int timeout, String encode) throws HttpErrorException, IOException {
        HttpURLConnection http = makeHttpRequest(in_url, "PUT", timeout);
        http.setRequestProperty("Authorization", "Bearer " + token.access_token);
        writeHttpJsonBody(http, jsonBody);

        return readHttpResponse(http, encode);
    }

    public static String doHttpPut(YouTubeToken token, String in_url, String jsonBody) throws HttpErrorException, IOException {
        return doHttpPut(token, in_url, jsonBody, 3000, "utf-8");
    }

} // YouTubeAPI
