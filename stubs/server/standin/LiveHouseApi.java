/*
 * Stand-in for the streaming services' servers: LiveHouse.in (OAuth authorization page and token
 * endpoint with code and refresh grants; API v1 user/me, channels/list, channel update,
 * broadcast_address, live_info). Part of StandInServer.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers LiveHouse.in OAuth and API v1 calls from in-memory maps: the authorize page creates a
 * user and a one-use code, the token endpoint trades a code or refresh token for a new token pair,
 * and the API calls find the user by access token.
 */
public final class LiveHouseApi {
    /** A LiveHouse.in user with one channel. */
    public static final class User {
        public final long id;
        public final String username;
        public final String channelId;
        public final String streamKey;
        public final long createdAt = System.currentTimeMillis() / 1000;
        public volatile String title;
        public volatile long updatedAt = createdAt;

        User(long id, String username, String channelId, String streamKey) {
            this.id = id;
            this.username = username;
            this.channelId = channelId;
            this.streamKey = streamKey;
            this.title = username;
        }

        public String url() {
            return "https://livehouse.in/channel/" + channelId;
        }
    }

    private final StandInServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> codes = new ConcurrentHashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private final Map<String, User> refreshTokens = new ConcurrentHashMap<>();

    LiveHouseApi(StandInServer server) {
        this.server = server;
    }

    public User user(String username) {
        return users.get(username);
    }

    StandInServer.Reply handle(StandInServer.Req req) {
        String p = req.path;
        if (p.equals("/oauth/authorize")) {
            String name = req.query.getOrDefault("login", "streamer");
            User user = users.computeIfAbsent(name, n -> new User(Long.parseLong(server.newId()), n,
                    server.newToken("ch"), server.newToken("key")));
            String code = server.newToken("code");
            codes.put(code, user);
            return StandInServer.approve(req, code, null);
        }
        // No client_id, client secret or redirect_uri is checked here, unlike an OAuth token
        // endpoint, which authenticates the client and matches the redirect.
        if (p.equals("/oauth/token") && req.method.equals("POST")) {
            Map<String, String> f = req.params();
            User user;
            if ("authorization_code".equals(f.get("grant_type"))) {
                user = codes.remove(String.valueOf(f.get("code")));
            } else if ("refresh_token".equals(f.get("grant_type"))) {
                user = refreshTokens.remove(String.valueOf(f.get("refresh_token")));
            } else {
                return error(400, "unsupported_grant_type", "The grant type is not supported.");
            }
            if (user == null) {
                return error(400, "invalid_grant", "The provided authorization grant is invalid.");
            }
            String access = server.newToken("lh");
            String refresh = server.newToken("lr");
            tokens.put(access, user);
            refreshTokens.put(refresh, user);
            Map<String, Object> rv = new LinkedHashMap<>();
            rv.put("access_token", access);
            rv.put("token_type", "bearer");
            // Tokens in this stub never expire, whatever expires_in says.
            rv.put("expires_in", 7200);
            rv.put("refresh_token", refresh);
            rv.put("scope", f.getOrDefault("scope", "public"));
            rv.put("created_at", System.currentTimeMillis() / 1000);
            return StandInServer.Reply.json(200, rv);
        }
        User user = tokens.get(String.valueOf(req.token()));
        if (user == null) {
            return error(401, "invalid_token", "The access token is invalid.");
        }
        if (p.equals("/api/v1/user/me")) {
            Map<String, Object> rv = new LinkedHashMap<>();
            rv.put("id", user.id);
            rv.put("username", user.username);
            rv.put("email", user.username + "@livehouse.in");
            rv.put("created_at", user.createdAt);
            rv.put("channel", Map.of("url", user.url()));
            return StandInServer.Reply.json(200, rv);
        }
        if (p.equals("/api/v1/channels/list")) {
            Map<String, Object> channel = new LinkedHashMap<>();
            channel.put("id", user.channelId);
            channel.put("created_at", user.createdAt);
            channel.put("name", user.title);
            channel.put("url", user.url());
            channel.put("description", "");
            return StandInServer.Reply.json(200, Map.of("channels", List.of(channel)));
        }
        String prefix = "/api/v1/channel/" + user.channelId;
        if (p.equals(prefix) && req.method.equals("PUT")) {
            Map<String, String> f = req.params();
            if (f.get("title") != null) {
                user.title = f.get("title");
                user.updatedAt = System.currentTimeMillis() / 1000;
            }
            Map<String, Object> channel = new LinkedHashMap<>();
            channel.put("updated_at", user.updatedAt);
            channel.put("title", user.title);
            channel.put("description", "");
            return StandInServer.Reply.json(200, Map.of("channel", channel));
        }
        if (p.equals(prefix + "/broadcast_address")) {
            return StandInServer.Reply.json(200, Map.of("url", "rtmp://rtmp.livehouse.in/live/" + user.streamKey));
        }
        if (p.equals(prefix + "/live_info")) {
            Map<String, Object> channel = new LinkedHashMap<>();
            int viewers = server.viewers(user.url());
            channel.put("broadcast_start", viewers > 0 ? user.updatedAt : 0);
            channel.put("viewers", viewers);
            return StandInServer.Reply.json(200, Map.of("channel", channel));
        }
        if (p.startsWith("/api/v1/channel/")) {
            return error(403, "forbidden", "Not the owner of this channel.");
        }
        return null;
    }

    private static StandInServer.Reply error(int code, String error, String description) {
        Map<String, Object> rv = new LinkedHashMap<>();
        rv.put("error", error);
        rv.put("error_description", description);
        return StandInServer.Reply.json(code, rv);
    }
}
