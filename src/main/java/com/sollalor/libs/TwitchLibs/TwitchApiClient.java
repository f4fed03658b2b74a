/*
 * Talks to the Twitch kraken REST API and keeps the OAuth token and the chosen ingest server in
 * the private preferences file "twitch". getCredentialStore and createAuthorizationFlow give
 * TwitchAuthFragment what it needs to authorize, and the token it saves is read back before every
 * request. The GET and PUT helpers add that token, the client id and the v5 Accept header. Each
 * fetch method parses the reply into a json type, or returns null after logging an IOException.
 * getIngestUrl combines the ingest list, the stored ingest and a resource string into a publish
 * URL.
 */
package com.sollalor.libs.TwitchLibs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sollalor.libs.TwitchLibs.json.TwitchBadges;
import com.sollalor.libs.TwitchLibs.json.TwitchChannel;
import com.sollalor.libs.TwitchLibs.json.TwitchIngest;
import com.sollalor.libs.TwitchLibs.json.TwitchIngests;
import com.sollalor.libs.TwitchLibs.json.TwitchStreams;
import com.sollalor.libs.TwitchLibs.json.TwitchToken;
import com.sollalor.libs.TwitchLibs.json.TwitchUser;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.gson.Gson;
import com.wuman.android.auth.AuthorizationFlow;
import com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class TwitchApiClient {

    /**
     * One transport and one JSON factory serve every instance, the credential store and the
     * authorization flow.
     */
    private static final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();

    /** Global instance of the JSON factory. */
    private static final JsonFactory jsonFactory = new JacksonFactory();

    private static final String[] SCOPES = {"user_read", "channel_read", "channel_editor", "chat_login"};

    private final Context context;
    private final TwitchClientConfig config;

    public TwitchApiClient(Context context, TwitchClientConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Uses the name "twitch", which is also the preferences file that holds the saved token and
     * ingest.
     */
    SharedPreferencesCredentialStore getCredentialStore(Context context) {
        return createCredentialStore(context, "twitch");
    }

    private SharedPreferencesCredentialStore createCredentialStore(Context context, String name) {
        return new SharedPreferencesCredentialStore(
                context, name, jsonFactory);
    }

    /**
     * Builds a flow with the kraken authorize URL and token endpoint, the client id and secret
     * sent as request parameters, bearer-header access and the scopes above. Credentials persist
     * in the given store.
     */
    AuthorizationFlow createAuthorizationFlow(SharedPreferencesCredentialStore store) {

        return new AuthorizationFlow.Builder(BearerToken.authorizationHeaderAccessMethod(),
                httpTransport,
                jsonFactory,
                new GenericUrl("https://api.twitch.tv/kraken/oauth2/token"),
                new ClientParametersAuthentication(config.getClientId(), config.getClientSecret()),
                config.getClientId(),
                "https://api.twitch.tv/kraken/oauth2/authorize")
                .setScopes(Arrays.asList(SCOPES))
                .setCredentialStore(store)
                .build();
    }

    public static TwitchToken getStoredToken(Context context) {

        return loadToken(context, "twitch");
    }

    /**
     * The name picks the preferences file, but the key is always "twitch". A null context or a
     * missing value gives null; otherwise Gson parses the stored JSON.
     */
    public static TwitchToken loadToken(Context context, String name) {

        if (context == null) {
            Log.e("TwitchAPI", "no context");
            return null;
        }

        String tokenJson;
        Gson gson = new Gson();
        SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (settings == null || !settings.contains("twitch")) {
            Log.w("TwitchAPI", "no preference");
            return null;
        }

        tokenJson = settings.getString("twitch", null);
        if (tokenJson == null) {
            Log.e("TwitchAPI", "not in preference");
            return null;
        }

        return gson.fromJson(tokenJson, TwitchToken.class);
    }

    public TwitchToken getToken() {
        return getStoredToken(context);
    }

    /**
     * A null ingest is written as an empty string, which removes the key, so getIngest then falls
     * back to the default.
     */
    public static void saveIngest(Context context, TwitchIngest ingest) {

        if (ingest != null) {
            Gson gson = new Gson();
            String json_cache = gson.toJson(ingest);
            saveIngestJson(context, json_cache);
        } else {
            saveIngestJson(context, "");
        }
    }

    public static void saveIngestJson(Context context, String ing) {

        if (context == null) {
            Log.e("TwitchAPI", "no context");
            return;
        }

        SharedPreferences settings = context.getSharedPreferences("twitch", Context.MODE_PRIVATE);
        if (settings == null) {
            Log.w("TwitchAPI", "no preference");
            return;
        }
        SharedPreferences.Editor editor = settings.edit();

        if (ing == null || ing.isEmpty()) {
            editor.remove("twitch_ingest");
        } else {
            editor.putString("twitch_ingest", ing);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so
        // getIngest sees the change immediately.
        editor.apply();
    }

    /**
     * A null context, a missing key or an empty value each yields TwitchIngest.getDefault();
     * otherwise the stored JSON is parsed.
     */
    public static TwitchIngest getIngest(Context context) {

        String json_cache;
        if (context == null) {
            Log.e("TwitchAPI", "no context");
            return TwitchIngest.getDefault();
        }

        SharedPreferences settings = context.getSharedPreferences("twitch", Context.MODE_PRIVATE);
        if (settings == null || !settings.contains("twitch_ingest")) {
            Log.w("TwitchAPI", "no preference");
            return TwitchIngest.getDefault();
        }
        json_cache = settings.getString("twitch_ingest", null);
        if (json_cache == null || json_cache.isEmpty()) {
            Log.e("TwitchAPI", "not in preference");
            return TwitchIngest.getDefault();
        }

        Gson gson = new Gson();
        return gson.fromJson(json_cache, TwitchIngest.class);
    }

    /**
     * Synchronized, so requests through one client run one at a time. Only a read timeout is set.
     * An HTTP error status makes getInputStream throw IOException instead of returning the error
     * body.
     */
    private synchronized String httpGetWithTimeout(
            String request, int timeout, String encode)
            throws IOException {

        // The token is re-read on every call, so a newly saved token applies at once. With none
        // stored, the request goes out without an Authorization header.
        TwitchToken token = getStoredToken(context);

        URL url = new URL(request);
        URLConnection conn = url.openConnection();
        conn.setReadTimeout(timeout);
        if (token != null) {
            conn.setRequestProperty("Authorization", "OAuth " + token.access_token);
        }
        conn.setRequestProperty("Client-ID", config.getClientId());
        // This Accept value selects version 5 of the kraken API.
        conn.setRequestProperty("Accept", "application/vnd.twitchtv.v5+json");
        InputStream in = new BufferedInputStream(conn.getInputStream());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int count;
        byte[] buffer = new byte[512];
        try {
            // Reads 512-byte chunks until -1 marks the end of the stream; the finally block closes
            // the stream even when a read fails.
            while ((count = in.read(buffer)) != -1) {
                baos.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        // Decoding only after the whole body is read keeps multi-byte characters intact when they
        // are split across chunks.
        return new String(baos.toByteArray(), encode);
    }

    private synchronized String httpGet(String request) throws IOException {
        return httpGetWithTimeout(request, 10000, "utf-8");
    }

    /**
     * Unlike the GET path, this expects a stored token, also sets a 10 s connect timeout, and
     * returns error bodies as text.
     */
    private synchronized String httpPut(String request, String body) throws IOException {

        TwitchToken token = getStoredToken(context);

        InputStream in;
        URL url = new URL(request);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Authorization", "OAuth " + token.access_token);
        conn.setRequestProperty("Client-ID", config.getClientId());
        conn.setRequestProperty("Accept", "application/vnd.twitchtv.v5+json");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/json");
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
        out.write(body);
        out.close();

        // From status 400 up, the body comes from getErrorStream, so an error reply is returned
        // rather than thrown.
        if (conn.getResponseCode() >= 400) {
            in = new BufferedInputStream(conn.getErrorStream());
        } else {
            in = new BufferedInputStream(conn.getInputStream());
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int count;
        byte[] buffer = new byte[512];
        try {
            while ((count = in.read(buffer)) != -1) {
                baos.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        return new String(baos.toByteArray(), "utf-8");
    }

    public TwitchUser fetchUser() {

        try {
            String res = httpGet("https://api.twitch.tv/kraken/user");
            return TwitchUser.parse(res);

        } catch (IOException e) {
            Log.e("TwitchAPI", "get user: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Makes up to three GET attempts. An IOException is logged and the next attempt starts at
     * once; null follows three failures.
     */
    public TwitchChannel fetchChannel() {

        for (int retry = 0; retry < 3; retry++) {
            try {
                String res = httpGet("https://api.twitch.tv/kraken/channel");
                if (res == null) {
                    Thread.sleep(100);
                    continue;
                }
                return TwitchChannel.parse(res);

            } catch (IOException e) {
                Log.e("TwitchAPI", "get user channel: " + e.getMessage());
                e.printStackTrace();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private String getChannelUrl(TwitchChannel channel) {
        return "https://api.twitch.tv/kraken/channel"
                .concat("s/").concat(String.valueOf(channel._id));
    }

    /**
     * Backslashes go first, because the other order would double the backslash just added before
     * each quote. Example: a"b\ becomes a\"b\\.
     */
    private static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A title alone picks the status template, a game alone the game template, and both or neither
     * the combined one. Missing values are filled from the current channel, so with neither given
     * the current status and game are sent back, or "title" and an empty game when those are null.
     * Returns the updated channel, or null on a failed fetch, an error reply or an IOException.
     */
    public TwitchChannel updateChannel(String title, String gameName, int Uuid) {

        final String template_both = "{\"channel\":{\"status\":\"@title\",\"game\":\"@game\"}}";
        final String template_game = "{\"channel\":{\"game\":\"@game\"}}";
        final String template_title = "{\"channel\":{\"status\":\"@title\"}}";

        String template;

        if (gameName == null) {

            if (title == null) {
                template = template_both;

            } else {
                template = template_title;
            }

        } else if (title == null) {
            template = template_game;

        } else {
            template = template_both;
        }

        // The current channel supplies the id for the PUT URL as well as the fallback values.
        TwitchChannel channel = fetchChannel();
        if (channel == null) {
            Log.e("TwitchAPI", "unable to get channel. no update");
            return null;
        }

        if (title == null) {
            title = channel.status;
        }

        if (title == null) {
            title = "title";
        }

        if (gameName == null) {
            gameName = channel.game;
        }

        if (gameName == null) {
            gameName = "";
        }

        // Escaping after the fallbacks covers values taken from the channel too, keeping the body
        // valid JSON when any value holds quotes or backslashes.
        title = escapeJson(title);
        gameName = escapeJson(gameName);

        String body = template.replace("@title", title).replace("@game", gameName);

        try {
            String url = getChannelUrl(channel);
            String res = httpPut(url, body);
            // Because httpPut returns error bodies, a reply that starts with an "error" member is
            // treated as a failure and not parsed.
            if (res != null && res.startsWith("{\"error\"")) {
                Log.e("TwitchAPI", "error update: " + res);
                return null;
            }

            return TwitchChannel.parse(res);

        } catch (IOException e) {
            Log.e("TwitchAPI", "update channel: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    public TwitchIngests fetchIngests() {

        try {
            String res = httpGet("https://api.twitch.tv/kraken/ingests");
            return TwitchIngests.parse(res);

        } catch (IOException e) {
            Log.e("TwitchAPI", "get ingestion list: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    public String getIngestUrl(TwitchChannel channel) {

        if (channel == null || channel.stream_key == null) {
            Log.e("TwitchAPI", "invalid channel");
            return null;
        }

        int i;
        TwitchIngests ingests = fetchIngests();
        if (ingests == null || ingests.ingests == null || ingests.ingests.size() <= 0) {
            Log.e("TwitchAPI", "invalid ingests list");
            // An unfetched or empty list falls back to a fixed live.twitch.tv URL built with the
            // stream key.
            return String.format("rtmp://live.twitch.tv/app/%s", channel.stream_key);
        }

        TwitchIngest ingest_default = getIngest(context);
        TwitchIngest ingest = null;

        for (i = 0; i < ingests.ingests.size(); i++) {
            // Excluding the default keeps getIngest's fallback, returned when nothing is stored,
            // from being chosen by this pass.
            if (ingests.ingests.get(i).equals(ingest_default)
                    && ingests.ingests.get(i).availability > 0d
                    && !ingests.ingests.get(i).equals(TwitchIngest.getDefault())) {
                return ingests.ingests.get(i).url_template.replace(
                        "{stream_key}", channel.stream_key);
            }
        }

        // The next pass matches this as a substring of each url_template.
        String twitch_default_ingestion_server =
                context.getString(Res.StringRes.twitch_default_ingestion_server);

        for (i = 0; i < ingests.ingests.size(); i++) {
            if (ingests.ingests.get(i).url_template.contains(twitch_default_ingestion_server)) {
                return ingests.ingests.get(i).url_template.replace(
                        "{stream_key}", channel.stream_key);
            }
        }

        for (i = 0; i < ingests.ingests.size(); i++) {
            if (ingests.ingests.get(i)._default) {
                return ingests.ingests.get(i).url_template.replace(
                        "{stream_key}", channel.stream_key);
            }
        }

        // The list is known to be non-empty here, so index size-1 is valid.
        i = ingests.ingests.size() - 1;
        ingest = ingests.ingests.get(i);

        return ingest.url_template.replace("{stream_key}", channel.stream_key);
    }

    /**
     * channelId is appended to the URL as given, without encoding.
     */
    public TwitchStreams fetchStream(String channelId) {

        try {
            String url = "https://api.twitch.tv/kraken/streams/" + channelId;
            String res = httpGet(url);
            return TwitchStreams.parse(res);

        } catch (IOException e) {
            Log.e("TwitchAPI", "get stream: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    public TwitchStreams fetchChannelStream(TwitchChannel channel) {
        return fetchStream(String.valueOf(channel._id));
    }

    public TwitchBadges fetchBadges(String channelId) {

        try {
            String url = "https://api.twitch.tv/kraken/chat/" + channelId + "/badges";
            String res = httpGet(url);
            return TwitchBadges.parse(res);

        } catch (IOException e) {
            Log.e("TwitchAPI", "get channel badges: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }
}
