/*
 * Wraps an OAuth token and hands out per-area clients that call the service's REST endpoints and
 * turn JSON replies into model objects with Gson. Each UserClient or ChannelClient made by
 * userClient() or channelClient() keeps a reference to this outer client and reads its token on
 * every request, so a token replaced by refreshToken is also used by clients created earlier.
 * Reads go through BaseClient.get, which calls LiveHouseInHttp.get and records any thrown error
 * body so getJsonError can parse it later. The request methods return null on a missing token, a
 * transport failure or unparseable JSON, except that getBroadcastAddress can return an object
 * carrying the server's error.
 */
package com.sollalor.libs.LiveHouseIn;

import android.content.Context;
import android.util.Log;

import com.sollalor.libs.LiveHouseIn.json.ChannelBroadcastAddress;
import com.sollalor.libs.LiveHouseIn.json.ChannelList;
import com.sollalor.libs.LiveHouseIn.json.ChannelLiveInfo;
import com.sollalor.libs.LiveHouseIn.json.ChannelUpdate;
import com.sollalor.libs.LiveHouseIn.json.JsonError;
import com.sollalor.libs.LiveHouseIn.json.LiveHouseInToken;
import com.sollalor.libs.LiveHouseIn.json.User;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

/**
 * Data and structure of LiveHouse.In API
 */

public class LiveHouseInClient {

    /**
     * Current token, replaced only by a successful refreshToken; when it is null every request
     * method logs and returns null before any network call.
     */
    private LiveHouseInToken token = null;

    public LiveHouseInClient(LiveHouseInToken token) {
        this.token = token;
    }

    /**
     * Asks the token to refresh itself, then persists and adopts the result only if it carries an
     * access token. A reply with a null access_token is an error object parsed from the server's
     * error body, so its error fields are logged; a null reply means the request or the parse
     * failed. Returns true only when the new token was stored, and the old token's access_token
     * has been cleared by refresh in every case.
     */
    public boolean refreshToken(Context context, LiveHouseInOAuth2 oauth2) {

        LiveHouseInToken refreshed = token.refresh(oauth2);
        boolean ret = false;
        if (refreshed != null) {
            if (refreshed.access_token != null) {
                LiveHouseInToken.putToken(context, refreshed);
                this.token = refreshed;
                ret = true;
            }
            else {
                Log.e("LiveHouseIn", "refresh token error: " + refreshed.error);
                Log.e("LiveHouseIn", "  error message: " + refreshed.error_description);
            }
        } else {
            Log.e("LiveHouseIn", "why no refresh token");
        }

        return ret;
    }

    public LiveHouseInToken getToken() {
        return token;
    }

    // C.R.U.D. GET: Read, POST/PUT: Update, DELETE: Delete,

    private static class BaseClient {

        Gson gson = new Gson();
        private LiveHouseInClient client;
        /**
         * Message of the last IOException from get; for HTTP status 400 and above with a body,
         * LiveHouseInHttp throws that body as the message, which is why getJsonError parses it as
         * JSON.
         */
        private String lastErrorMessage;

        BaseClient(LiveHouseInClient client) {
            this.client = client;
        }

        /**
         * Prefixes the path with the service's fixed base address; every caller passes a path
         * starting with a slash.
         */
        String buildUrl(String path) {
            return "https://livehouse.in" + path;
        }

        LiveHouseInToken getToken() {
            return client.getToken();
        }

        /**
         * Clears the previous error first, so the stored message always belongs to this request.
         * Returns the body, or null when the body is empty or the request threw; only the thrown
         * case sets lastErrorMessage. An error status with an empty body arrives as an empty
         * string, so it yields null with no stored error.
         */
        String get(String targetUrl) {
            String jsonString = null;
            try {
                clearError();
                jsonString = LiveHouseInHttp.get(getToken(), targetUrl);

                if (jsonString == null || jsonString.isEmpty()) {
                    Log.e("LiveHouseIn", "empty body");
                    return null;
                }

            } catch (IOException e) {
                Log.e("LiveHouseIn", "GET: " + e.getMessage());
                e.printStackTrace();
                lastErrorMessage = e.getMessage();
            }

            return jsonString;
        }

        /**
         * Turns the stored message into a JsonError; returns null when nothing is stored or the
         * text is not valid JSON.
         */
        protected JsonError getJsonError() {
            if (lastErrorMessage != null && !lastErrorMessage.isEmpty()) {
                // the stored message may be plain text (e.g. a timeout) rather than JSON
                try {
                    return gson.fromJson(lastErrorMessage, JsonError.class);
                } catch (JsonSyntaxException e) {
                    return null;
                }
            }
            else
                return null;
        }

        void clearError() {
            lastErrorMessage = null;
        }
    }

    public static class UserClient extends BaseClient {

        UserClient(LiveHouseInClient client) {
            super(client);
        }

        public User getMe() {
            if (getToken() == null) {
                Log.e("LiveHouseIn", "invalid token");
                return null;
            }

            String targetUrl = buildUrl("/api/v1/user/me");
            String jsonString = get(targetUrl);
            if (jsonString != null) {
                try {
                    return gson.fromJson(jsonString, User.class);
                } catch (JsonSyntaxException e) {
                    Log.e("LiveHouseIn", "me JsonSyntaxException: " + e.getMessage());
                }
            }
            return null;
        }
    }

    public static class ChannelClient extends BaseClient {

        ChannelClient(LiveHouseInClient client) {
            super(client);
        }

        public ChannelLiveInfo getLiveInfo(String cid) {
            if (getToken() == null) {
                Log.e("LiveHouseIn", "invalid token");
                return null;
            }

            // The placeholder is replaced textually with cid as given, so cid "abc" gives the path
            // /api/v1/channel/abc/live_info.
            String targetUrl = buildUrl("/api/v1/channel/:channel_id/live_info");
            targetUrl = targetUrl.replace(":channel_id", cid);

            String jsonString = get(targetUrl);
            if (jsonString != null) {
                try {
                    return gson.fromJson(jsonString, ChannelLiveInfo.class);
                } catch (JsonSyntaxException e) {
                    Log.e("LiveHouseIn", "getLiveInfo JsonSyntaxException: " + e.getMessage());
                }
            }
            return null;
        }

        public ChannelBroadcastAddress getBroadcastAddress(String cid) {
            if (getToken() == null) {
                Log.e("LiveHouseIn", "invalid token");
                return null;
            }

            String targetUrl = buildUrl("/api/v1/channel/:channel_id/broadcast_address");
            targetUrl = targetUrl.replace(":channel_id", cid);

            String jsonString = get(targetUrl);
            if (jsonString != null) {
                try {
                    return gson.fromJson(jsonString, ChannelBroadcastAddress.class);
                } catch (JsonSyntaxException e) {
                    Log.e("LiveHouseIn", "getBroadcastAddress JsonSyntaxException: " + e.getMessage());
                }
            }
            else {
                // Only this method converts a stored server error into its result, copying error
                // and error_description so callers can tell a rejected request from a network
                // failure.
                JsonError error = getJsonError();
                if (error != null) {
                    ChannelBroadcastAddress ret = new ChannelBroadcastAddress();
                    ret.error = error.error;
                    ret.error_description = error.error_description;
                    return ret;
                }
            }
            return null;
        }

        public ChannelList getList() {
            if (getToken() == null) {
                Log.e("LiveHouseIn", "invalid token");
                return null;
            }

            String targetUrl = buildUrl("/api/v1/channels/list");

            String jsonString = get(targetUrl);
            if (jsonString != null) {
                try {
                    return gson.fromJson(jsonString, ChannelList.class);
                } catch (JsonSyntaxException e) {
                    Log.e("LiveHouseIn", "getList JsonSyntaxException: " + e.getMessage());
                }
            }
                return null;
        }

        /**
         * Sends the request as JSON with PUT and parses the reply. Unlike the read methods it
         * bypasses get, so a failure leaves lastErrorMessage untouched and the server's error body
         * reaches only the log.
         */
        public ChannelUpdate update(String cid, ChannelUpdate.Request request) {

            if (getToken() == null) {
                Log.e("LiveHouseIn", "invalid token");
                return null;
            }

            String targetUrl = buildUrl("/api/v1/channel/:channel_id");
            targetUrl = targetUrl.replace(":channel_id", cid);

            try {
                String jsonString = LiveHouseInHttp.put(getToken(), targetUrl, gson.toJson(request));
                try {
                    return gson.fromJson(jsonString, ChannelUpdate.class);
                } catch (JsonSyntaxException e) {
                    Log.e("LiveHouseIn", "update JsonSyntaxException: " + e.getMessage());
                }
            } catch (IOException e) {
                Log.e("LiveHouseIn", "update: " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Each call creates a new client with its own error state, so getJsonError sees only errors
     * from calls made on that same instance.
     */
    public UserClient userClient() {
        return new UserClient(this);
    }

    public ChannelClient channelClient() {
        return new ChannelClient(this);
    }
}
