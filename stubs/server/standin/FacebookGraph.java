/*
 * Stand-in for the streaming services' servers: Facebook (the login dialog on m.facebook.com,
 * which approves at once, and the Graph API on graph.facebook.com as the Facebook SDK calls it:
 * me, me/permissions, me/live_videos, me/feed, a live video's fields). Part of StandInServer.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users, tokens, posts and live videos live only in memory. Tokens never expire: they stay valid
 * until DELETE me/permissions removes them, whereas Facebook's access tokens lapse after their
 * lifetime.
 */
public final class FacebookGraph {
    /** A Facebook user, the permissions the app holds and what the app posted. */
    public static final class User {
        public final String id;
        public final String name;
        public final Set<String> permissions = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
        public final List<Map<String, String>> feed = new java.util.concurrent.CopyOnWriteArrayList<>();
        public final Map<String, Map<String, String>> liveVideos = new ConcurrentHashMap<>();

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String link() {
            return "https://www.facebook.com/" + id;
        }
    }

    private final StandInServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();

    FacebookGraph(StandInServer server) {
        this.server = server;
    }

    public User user(String name) {
        return users.get(name);
    }

    /** True while the token is valid (sign-out revokes the user's tokens). */
    public boolean isValid(String token) {
        return tokens.containsKey(token);
    }

    StandInServer.Reply handle(StandInServer.Req req) {
        // Graph paths carry an optional version: /v2.7/me/live_videos.
        String p = req.path.replaceFirst("^/v\\d+\\.\\d+", "");
        if (req.host.equals("m.facebook.com")) {
            return p.equals("/dialog/oauth") ? login(req) : null;
        }
        Map<String, String> f = req.params();
        String[] seg = p.replaceFirst("^/", "").split("/");
        User user = tokens.get(String.valueOf(req.token()));
        if (user == null) {
            // The SDK asks for its app's settings with the app token; they hold no more than the id.
            if (seg.length == 1 && req.method.equals("GET") && !seg[0].equals("me")) {
                // Answers any single-segment GET other than me without checking any token, unlike
                // the Graph API, which rejects a request that has no valid app or user token.
                return StandInServer.Reply.json(200, Map.of("id", seg[0]));
            }
            return error(400, "OAuthException", 190, "Error validating access token: "
                    + "The session has been invalidated.");
        }
        String what = req.method + " " + (seg[0].equals("me") ? "me" : "{id}")
                + (seg.length > 1 ? "/" + seg[1] : "");
        switch (what) {
            case "GET me": {
                Map<String, Object> me = new LinkedHashMap<>();
                me.put("id", user.id);
                me.put("name", user.name);
                me.put("link", user.link());
                return StandInServer.Reply.json(200, fields(me, f.getOrDefault("fields", "id,name")));
            }
            case "GET me/permissions": {
                List<Map<String, String>> data = new ArrayList<>();
                for (String perm : user.permissions) {
                    data.add(Map.of("permission", perm, "status", "granted"));
                }
                return StandInServer.Reply.json(200, Map.of("data", data));
            }
            case "DELETE me/permissions":
                user.permissions.clear();
                tokens.values().removeIf(u -> u == user);
                return StandInServer.Reply.json(200, Map.of("success", true));
            case "POST me/live_videos": {
                if (!user.permissions.contains("publish_video")) {
                    return error(403, "OAuthException", 200, "Requires publish_video permission");
                }
                String id = server.newId();
                String key = id + "?s_ps=1&a=" + server.newToken("");
                Map<String, String> video = new LinkedHashMap<>();
                video.put("id", id);
                video.put("stream_url", "rtmp://live-api.facebook.com:80/rtmp/" + key);
                video.put("secure_stream_url", "rtmps://live-api-s.facebook.com:443/rtmp/" + key);
                video.put("description", f.getOrDefault("description", ""));
                video.put("privacy", f.getOrDefault("privacy", "{\"value\":\"SELF\"}"));
                video.put("permalink_url", "https://www.facebook.com/" + user.id + "/videos/" + id + "/");
                user.liveVideos.put(id, video);
                Map<String, String> rv = new LinkedHashMap<>();
                rv.put("id", id);
                rv.put("stream_url", video.get("stream_url"));
                rv.put("secure_stream_url", video.get("secure_stream_url"));
                return StandInServer.Reply.json(200, rv);
            }
            case "POST me/feed": {
                if (f.get("message") == null && f.get("link") == null) {
                    return error(400, "OAuthException", 100, "Missing message or attachment");
                }
                Map<String, String> post = new LinkedHashMap<>();
                post.put("id", user.id + "_" + server.newId());
                post.put("message", f.getOrDefault("message", ""));
                post.put("link", f.getOrDefault("link", ""));
                post.put("privacy", f.getOrDefault("privacy", ""));
                user.feed.add(post);
                return StandInServer.Reply.json(200, Map.of("id", post.get("id")));
            }
            case "GET {id}": {
                Map<String, String> video = user.liveVideos.get(seg[0]);
                if (video == null) {
                    return error(400, "GraphMethodException", 100, "Unsupported get request.");
                }
                Map<String, Object> rv = new LinkedHashMap<>(video);
                rv.put("live_views", server.viewers(video.get("permalink_url")));
                return StandInServer.Reply.json(200, fields(rv, f.getOrDefault("fields", "id")));
            }
            default:
                return error(400, "GraphMethodException", 100, "Unsupported " + req.method.toLowerCase()
                        + " request.");
        }
    }

    /** The login dialog: the user signs in and grants what the app asks for. */
    private StandInServer.Reply login(StandInServer.Req req) {
        String name = req.query.getOrDefault("login", "Stand-in Streamer");
        User user = users.computeIfAbsent(name, n -> new User(server.newId(), n));
        List<String> asked = Arrays.asList(req.query.getOrDefault("scope", "public_profile").split(","));
        user.permissions.add("public_profile");
        user.permissions.addAll(asked);
        String token = server.newToken("EAA");
        tokens.put(token, user);
        String payload = "{\"algorithm\":\"HMAC-SHA256\",\"issued_at\":" + System.currentTimeMillis() / 1000
                + ",\"user_id\":\"" + user.id + "\"}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The first part of signed_request is the token itself, Base64URL-encoded, not the
        // HMAC-SHA256 signature of the payload that Facebook puts there, so a client that checks
        // it with the app secret would reject it.
        String signed = b64.encodeToString(token.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        String redirect = req.query.getOrDefault("redirect_uri", "fbconnect://success");
        // denied_scopes is always empty and granted_scopes holds every permission asked for, since
        // this dialog cannot decline any, unlike Facebook's.
        StringBuilder to = new StringBuilder(redirect).append("#access_token=").append(token)
                .append("&expires_in=5183999&signed_request=").append(signed)
                .append("&granted_scopes=").append(StandInServer.encode(String.join(",", user.permissions)))
                .append("&denied_scopes=&graph_domain=facebook");
        for (String echo : new String[]{"state", "e2e"}) {
            if (req.query.containsKey(echo)) {
                to.append('&').append(echo).append('=').append(StandInServer.encode(req.query.get(echo)));
            }
        }
        return StandInServer.Reply.redirect(to.toString());
    }

    private static Map<String, Object> fields(Map<String, Object> all, String fields) {
        Map<String, Object> rv = new LinkedHashMap<>();
        rv.put("id", all.get("id"));
        for (String name : fields.split(",")) {
            if (all.containsKey(name.trim())) {
                rv.put(name.trim(), all.get(name.trim()));
            }
        }
        return rv;
    }

    private static StandInServer.Reply error(int code, String type, int fbCode, String message) {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("message", message);
        inner.put("type", type);
        inner.put("code", fbCode);
        return StandInServer.Reply.json(code, Map.of("error", inner));
    }
}
