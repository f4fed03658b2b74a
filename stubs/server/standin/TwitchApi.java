/*
 * Stand-in for the streaming services' servers: Twitch's kraken v5 API on api.twitch.tv (OAuth
 * sign-in, user, channel, channel update, streams, ingests, chat badges). Part of StandInServer.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TwitchApi {
    /** A Twitch account with its one channel. */
    public static final class User {
        public final String id;
        public final String name;
        public final String displayName;
        public final String streamKey;
        public volatile String status;
        public volatile String game;
        public final String createdAt = StandInServer.isoNow();
        public volatile String updatedAt = createdAt;

        User(String id, String name, String streamKey) {
            this.id = id;
            this.name = name;
            this.displayName = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            this.streamKey = streamKey;
        }

        public String url() {
            return "https://www.twitch.tv/" + name;
        }
    }

    private final StandInServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private final Map<String, User> codes = new ConcurrentHashMap<>();

    TwitchApi(StandInServer server) {
        this.server = server;
    }

    /** The account of this name; the first sign-in creates it. */
    public User account(String name) {
        return users.computeIfAbsent(name.toLowerCase(),
                n -> new User(server.newId(), n, "live_" + server.newToken("")));
    }

    /** The user a token was issued to, or null. */
    public User userOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    String issueToken(User user) {
        String token = server.newToken("tw");
        tokens.put(token, user);
        return token;
    }

    StandInServer.Reply handle(StandInServer.Req req) {
        String p = req.path;
        if (p.equals("/kraken/oauth2/authorize")) {
            // Any login name signs in here without a password, and an unknown name creates the
            // account, so this is where every User is made; a missing login falls back to
            // "streamer". Real Twitch sign-in makes the user authenticate and does not create
            // accounts.
            User user = account(req.query.getOrDefault("login", "streamer"));
            String code = server.newToken("code");
            codes.put(code, user);
            return StandInServer.approve(req, code, issueToken(user));
        }
        if (p.equals("/kraken/oauth2/token") && req.method.equals("POST")) {
            // Only the one-time code is checked here, while the OAuth 2.0 code exchange on Twitch
            // also checks the client ID, the client secret and the redirect URI. The refresh token
            // returned below is never stored, so it cannot be redeemed here.
            User user = codes.remove(String.valueOf(req.params().get("code")));
            if (user == null) {
                return error(400, "Bad Request", "Invalid authorization code");
            }
            Map<String, Object> rv = new LinkedHashMap<>();
            rv.put("access_token", issueToken(user));
            rv.put("refresh_token", server.newToken("rt"));
            rv.put("scope", req.params().getOrDefault("scope", "").split(" "));
            return StandInServer.Reply.json(200, rv);
        }
        if (p.equals("/kraken/ingests")) {
            return StandInServer.Reply.json(200, ingests());
        }
        if (req.header("Client-ID") == null) {
            return error(400, "Bad Request", "No client id specified");
        }
        User user = userOf(req.token());
        if (user == null) {
            return error(401, "Unauthorized", "invalid oauth token");
        }
        if (p.equals("/kraken/user")) {
            Map<String, Object> rv = new LinkedHashMap<>();
            rv.put("_id", user.id);
            rv.put("name", user.name);
            rv.put("display_name", user.displayName);
            rv.put("type", "user");
            rv.put("created_at", user.createdAt);
            rv.put("updated_at", user.updatedAt);
            rv.put("email", user.name + "@users.twitch.tv");
            rv.put("email_verified", true);
            rv.put("partnered", false);
            rv.put("twitter_connected", false);
            return StandInServer.Reply.json(200, rv);
        }
        if (p.equals("/kraken/channel")) {
            Map<String, Object> rv = channel(user);
            rv.put("stream_key", user.streamKey);
            rv.put("email", user.name + "@users.twitch.tv");
            return StandInServer.Reply.json(200, rv);
        }
        if (p.startsWith("/kraken/channels/") && req.method.equals("PUT")) {
            User target = byId(p.substring("/kraken/channels/".length()));
            if (target == null) {
                return error(404, "Not Found", "Channel does not exist");
            }
            if (target != user) {
                return error(401, "Unauthorized", "Token invalid or missing required scope");
            }
            JsonObject ch = req.json().getAsJsonObject("channel");
            if (ch == null) {
                return error(422, "Unprocessable Entity", "channel is required");
            }
            if (ch.has("status")) {
                user.status = ch.get("status").getAsString();
            }
            if (ch.has("game")) {
                user.game = ch.get("game").getAsString();
            }
            user.updatedAt = StandInServer.isoNow();
            return StandInServer.Reply.json(200, channel(user));
        }
        if (p.startsWith("/kraken/streams/")) {
            User target = byId(p.substring("/kraken/streams/".length()));
            if (target == null) {
                return error(404, "Not Found", "Channel does not exist");
            }
            Map<String, Object> rv = new LinkedHashMap<>();
            int viewers = server.viewers(target.url());
            if (viewers > 0) {
                Map<String, Object> stream = new LinkedHashMap<>();
                // The stream id is derived from the channel id, so channel 7 gives stream 70.
                // created_at reuses the channel's last update time instead of a real stream start
                // time.
                stream.put("_id", Long.parseLong(target.id) * 10);
                stream.put("game", target.game);
                stream.put("viewers", viewers);
                stream.put("created_at", target.updatedAt);
                stream.put("channel", channel(target));
                rv.put("stream", stream);
            } else {
                rv.put("stream", null);
            }
            return StandInServer.Reply.json(200, new com.google.gson.GsonBuilder().serializeNulls()
                    .create().toJson(rv));
        }
        if (p.startsWith("/kraken/chat/") && p.endsWith("/badges")) {
            Map<String, Object> rv = new LinkedHashMap<>();
            for (String type : new String[]{"admin", "broadcaster", "global_mod", "mod", "staff", "turbo"}) {
                Map<String, String> badge = new LinkedHashMap<>();
                badge.put("alpha", "https://www.twitch.tv/badges/" + type + "-alpha.png");
                badge.put("image", "https://www.twitch.tv/badges/" + type + ".png");
                badge.put("svg", "https://www.twitch.tv/badges/" + type + ".svg");
                rv.put(type, badge);
            }
            return StandInServer.Reply.json(200, rv);
        }
        return null;
    }

    private User byId(String id) {
        for (User u : users.values()) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> channel(User user) {
        Map<String, Object> rv = new LinkedHashMap<>();
        rv.put("_id", Long.parseLong(user.id));
        rv.put("name", user.name);
        rv.put("display_name", user.displayName);
        rv.put("status", user.status);
        rv.put("game", user.game);
        rv.put("url", user.url());
        rv.put("broadcaster_language", "en");
        rv.put("language", "en");
        // Language, mature, partner and follower values are fixed in this stub, unlike the live
        // API, which reports each channel's own settings and counts.
        rv.put("mature", false);
        rv.put("partner", false);
        rv.put("created_at", user.createdAt);
        rv.put("updated_at", user.updatedAt);
        rv.put("views", server.viewers(user.url()));
        rv.put("followers", 0);
        return rv;
    }

    /** The one ingest of this stand-in; the JVM's hosts file maps its host to this machine. */
    private Map<String, Object> ingests() {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> ingest = new LinkedHashMap<>();
        ingest.put("_id", 1);
        ingest.put("availability", 1.0);
        ingest.put("default", true);
        ingest.put("name", "Stand-in ingest");
        ingest.put("url_template", "rtmp://live.twitch.tv/app/{stream_key}");
        list.add(ingest);
        Map<String, Object> rv = new LinkedHashMap<>();
        rv.put("ingests", list);
        return rv;
    }

    private static StandInServer.Reply error(int code, String error, String message) {
        Map<String, Object> rv = new LinkedHashMap<>();
        rv.put("error", error);
        rv.put("status", code);
        rv.put("message", message);
        return StandInServer.Reply.json(code, rv);
    }
}
