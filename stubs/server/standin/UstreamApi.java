/*
 * Stand-in for the streaming services' servers: Ustream (www.ustream.tv/oauth2/token password
 * sign-in; api.ustream.tv users/self/channels, channel details and update, broadcasting
 * authorization). Part of StandInServer. The first sign-in of a user name creates the account
 * with that password; later sign-ins must give the same one.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UstreamApi {
    /** A Ustream user with one channel. */
    public static final class User {
        public final String username;
        final String password;
        public final String channelId;
        public final String streamingKey;
        public volatile String title;
        public volatile String description = "";
        public volatile String tags = "";

        User(String username, String password, String channelId, String streamingKey) {
            this.username = username;
            this.password = password;
            this.channelId = channelId;
            this.streamingKey = streamingKey;
            this.title = username + "'s channel";
        }

        public String url() {
            return "https://www.ustream.tv/channel/" + channelId;
        }
    }

    private final StandInServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();

    UstreamApi(StandInServer server) {
        this.server = server;
    }

    public User user(String username) {
        return users.get(username);
    }

    StandInServer.Reply handle(StandInServer.Req req) {
        String p = req.path;
        if (p.equals("/oauth2/token") && req.method.equals("POST")) {
            Map<String, String> f = req.params();
            if (!"password".equals(f.get("grant_type"))) {
                return oauthError("unsupported_grant_type");
            }
            String name = f.get("username");
            String password = f.get("password");
            if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
                return oauthError("invalid_request");
            }
            User user = users.computeIfAbsent(name, n -> new User(n, password, server.newId(),
                    server.newToken("sk")));
            if (!user.password.equals(password)) {
                return oauthError("invalid_grant");
            }
            String token = server.newToken("us");
            tokens.put(token, user);
            Map<String, Object> rv = new LinkedHashMap<>();
            rv.put("access_token", token);
            rv.put("token_type", "bearer");
            // The token stays valid here for as long as the server runs, and this lifetime is
            // never enforced. Under OAuth 2.0, expires_in is the number of seconds before the
            // token expires.
            rv.put("expires_in", 86400);
            rv.put("scope", f.getOrDefault("scope", ""));
            return StandInServer.Reply.json(200, rv);
        }
        User user = tokens.get(String.valueOf(req.token()));
        if (user == null) {
            return StandInServer.Reply.json(401, "{\"error\":\"invalid_token\","
                    + "\"error_description\":\"The access token provided is invalid.\"}");
        }
        if (p.equals("/users/self/channels.json")) {
            Map<String, Object> channel = new LinkedHashMap<>();
            channel.put("id", user.channelId);
            channel.put("title", user.title);
            channel.put("url", user.url());
            channel.put("status", server.viewers(user.url()) > 0 ? "live" : "offline");
            channel.put("owner", Map.of("id", user.channelId, "username", user.username));
            channel.put("default", true);
            channel.put("broadcast_urls", new String[]{"rtmp://" + user.channelId + ".fme.ustream.tv/ustreamVideo/"
                    + user.channelId});
            channel.put("authority", Map.of("reason", "own"));
            return StandInServer.Reply.json(200, Map.of("channels", Map.of(user.channelId, channel)));
        }
        String prefix = "/channels/" + user.channelId;
        if (p.equals(prefix + "/authorizations/broadcasting.json")) {
            Map<String, Object> rv = new LinkedHashMap<>();
            rv.put("broadcast_url", "rtmp://" + user.channelId + ".fme.ustream.tv");
            rv.put("streaming_key", user.streamingKey);
            return StandInServer.Reply.json(200, rv);
        }
        if (p.equals(prefix + ".json")) {
            if (req.method.equals("PUT")) {
                Map<String, String> f = req.params();
                if (f.get("title") == null || f.get("title").isEmpty()) {
                    return StandInServer.Reply.json(400, "{\"error\":\"invalid_request\","
                            + "\"error_description\":\"title is required\"}");
                }
                user.title = f.get("title");
                user.description = f.getOrDefault("description", user.description);
                user.tags = f.getOrDefault("tags", user.tags);
                return StandInServer.Reply.json(204, "");
            }
            Map<String, Object> channel = new LinkedHashMap<>();
            channel.put("id", user.channelId);
            channel.put("title", user.title);
            channel.put("description", user.description);
            channel.put("stats", Map.of("viewer", server.viewers(user.url())));
            return StandInServer.Reply.json(200, Map.of("channel", channel));
        }
        if (p.startsWith("/channels/")) {
            return StandInServer.Reply.json(403, "{\"error\":\"forbidden\","
                    + "\"error_description\":\"Not the owner of this channel.\"}");
        }
        return null;
    }

    private static StandInServer.Reply oauthError(String error) {
        return StandInServer.Reply.json(400, "{\"error\":\"" + error + "\"}");
    }
}
