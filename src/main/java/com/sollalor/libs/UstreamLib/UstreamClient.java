/*
 * Talks to the Ustream REST API. passwordLogin trades client credentials plus a user's name and
 * password for a token, and a UstreamClient holds that token. api() returns a helper whose methods
 * build URLs, send requests through UstreamHttp and map the JSON replies to model classes with
 * Gson. The read methods log any failure and return null, while updateChannel returns the HTTP
 * status, or 0 on failure.
 */
package com.sollalor.libs.UstreamLib;

import android.util.Log;

import com.sollalor.libs.UstreamLib.json.UstreamChannelDetails;
import com.sollalor.libs.UstreamLib.json.UstreamPublishKey;
import com.sollalor.libs.UstreamLib.json.UstreamToken;
import com.sollalor.libs.UstreamLib.json.UstreamUserChannel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UstreamClient {
    private UstreamToken token;

    public UstreamToken getToken() {
        return token;
    }

    public UstreamClient(UstreamToken token) {
        this.token = token;
    }

    /**
     * Posts a password grant to the OAuth2 token endpoint and parses the reply body as a token. On
     * an IOException the message is also parsed as a token, because UstreamHttp puts an error
     * reply's body into that message, so an error reply can still come back as a UstreamToken
     * object. Returns null when nothing parses.
     */
    public static UstreamToken passwordLogin(UstreamCredentials credentials, String username, String password) {
        String url = "https://www.ustream.tv/oauth2/token";
        Map<String, String> fields = new HashMap<>();
        fields.put("grant_type", "password");
        fields.put("client_id", credentials.getClientId());
        fields.put("client_secret", credentials.getClientSecret());
        fields.put("username", username);
        fields.put("password", password);
        fields.put("scope", "broadcaster offline");

        UstreamHttp.encodeForm(fields, "UTF-8").toString();
        Gson gson = new Gson();

        try {
            UstreamHttp.HttpResponse rsp = UstreamHttp.post(credentials, url, fields);

            if (rsp != null) {
                if (rsp.body != null) {
                    return gson.fromJson(rsp.body, UstreamToken.class);
                }
            }
        } catch (IOException e) {
            Log.e("Ustream", "UstreamToken: " + e.getMessage());
            e.printStackTrace();

            try {
                return gson.fromJson(e.getMessage(), UstreamToken.class);
            } catch (JsonSyntaxException e2) {
                Log.e("Ustream", "JsonSyntaxException error token: " + e2.getMessage());
                e.printStackTrace();
            }
        } catch (JsonSyntaxException e) {
            Log.e("Ustream", "JsonSyntaxException: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each call returns a new helper, and that helper reads the token from this client on every
     * request.
     */
    public UstreamApi api() {
        return new UstreamApi(this);
    }

    public static class UstreamApi {
        private final UstreamClient client;
        private Gson gson = new Gson();

        UstreamApi(UstreamClient client) {
            this.client = client;
        }

        UstreamToken getToken() {
            return client.getToken();
        }

        private String buildUrl(String path) {
            String host = "https://api.ustream.tv";
            String rv = host.concat(!path.startsWith("/") ? String.format("/%s", path) : path).replace("FORMAT", "json");

            return rv;
        }

        /**
         * Fetches the channels of the token's user; a null or empty body is logged and gives null.
         */
        public UstreamUserChannel getUserChannel() {
            String url = buildUrl("users/self/channels.FORMAT");

            try {
                String body = UstreamHttp.get(getToken(), url);

                if (body == null || body.isEmpty()) {
                    Log.e("Ustream", "empty body");
                    return null;
                }

                // "default" workaround
                body = body.replace("\"default\":", "\"_default\":");

                return gson.fromJson(body, UstreamUserChannel.class);
            } catch (IOException e) {
                Log.e("Ustream", "GET: " + e.getMessage());
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                Log.e("Ustream", "JsonSyntaxException: " + e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        public UstreamPublishKey getPublishKey(String channelId) {
            String url = buildUrl("channels/CHANNEL_ID/authorizations/broadcasting.FORMAT").replace("CHANNEL_ID", channelId);

            try {
                String body = UstreamHttp.get(getToken(), url);

                if (body == null || body.isEmpty()) {
                    Log.e("Ustream", "empty body");
                    return null;
                }

                return gson.fromJson(body, UstreamPublishKey.class);
            } catch (IOException e) {
                Log.e("Ustream", "GET: " + e.getMessage());
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                Log.e("Ustream", "JsonSyntaxException: " + e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Requests the full detail level by passing false for abridged.
         */
        public UstreamChannelDetails getChannelDetails(String channelId) {
            return fetchChannelDetails(channelId, false);
        }

        /**
         * Get channel details for a given channel ID
         *
         * @param channelId channel ID
         * @param abridged fetch minimal channel details
         * @return the channel details, or null on failure
         */
        public UstreamChannelDetails fetchChannelDetails(String channelId, boolean abridged) {
            String url = buildUrl("channels/CHANNEL_ID.FORMAT").replace("CHANNEL_ID", channelId);

            // Appended after the id substitution, so the query string follows the .json suffix.
            if (abridged) {
                url = url.concat("?detail_level=minimal");
            }

            try {
                String body = UstreamHttp.get(getToken(), url);

                if (body == null || body.isEmpty()) {
                    Log.e("Ustream", "empty body");
                    return null;
                }

                return gson.fromJson(body, UstreamChannelDetails.class);
            } catch (IOException e) {
                Log.e("Ustream", "GET: " + e.getMessage());
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                Log.e("Ustream", "JsonSyntaxException: " + e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Sends the title, plus description and tags only when they are non-null, as a form PUT
         * and returns the HTTP status code. An IOException is logged and turned into 0;
         * UstreamHttp also raises one for a 4xx or 5xx reply that carries a body.
         */
        public int updateChannel(String channelId, String title, String description, String tags) {
            String url = buildUrl("channels/CHANNEL_ID.FORMAT").replace("CHANNEL_ID", channelId);
            Map<String, String> fields = new HashMap<>();

            fields.put("title", title);
            if (description != null) {
                fields.put("description", description);
            }
            if (tags != null) {
                fields.put("tags", tags);
            }

            try {
                UstreamHttp.HttpResponse rsp = UstreamHttp.put(getToken(), url, fields);

                Log.d("Ustream", "response code: " + rsp.code);
                return rsp.code;
            } catch (IOException e) {
                Log.e("Ustream", "PUT: " + e.getMessage());
                e.printStackTrace();
                return 0;
            }
        }
    }
}
