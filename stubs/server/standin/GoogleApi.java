/*
 * Stand-in for the streaming services' servers: Google sign-in (accounts.google.com OAuth 2.0
 * authorization page and token endpoint) and the YouTube Data API v3 on www.googleapis.com
 * (channels, liveBroadcasts insert/list/update/delete/bind/transition, liveStreams
 * insert/list/delete, videos list/update/getRating). Part of StandInServer. The stand-in takes no
 * RTMP: a live stream counts as receiving ("active") once it is bound to a broadcast.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accounts, codes, tokens, broadcasts and streams live only in memory. account() makes a new
 * account with a fresh channel for any login_hint, instead of asking for an existing Google
 * account.
 */
public final class GoogleApi {
    /** A Google account with its YouTube channel. */
    public static final class Account {
        public final String email;
        public final String channelId;

        Account(String email, String channelId) {
            this.email = email;
            this.channelId = channelId;
        }
    }

    private final StandInServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> codes = new ConcurrentHashMap<>();
    private final Map<String, Account> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Account> refreshTokens = new ConcurrentHashMap<>();
    /** Broadcasts and streams by id, in insertion order. */
    private final Map<String, JsonObject> broadcasts = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, JsonObject> streams = new ConcurrentHashMap<>();

    GoogleApi(StandInServer server) {
        this.server = server;
    }

    public Account account(String email) {
        return accounts.computeIfAbsent(email, e -> new Account(e, "UC" + server.newToken("")));
    }

    /** The live stream of this id as the API stores it, or null. */
    public JsonObject stream(String id) {
        return streams.get(id);
    }

    /** The broadcast of this id as the API stores it, or null. */
    public JsonObject broadcast(String id) {
        return broadcasts.get(id);
    }

    StandInServer.Reply handle(StandInServer.Req req) {
        String p = req.path;
        if (req.host.equals("accounts.google.com")) {
            if (p.equals("/o/oauth2/auth")) {
                String code = server.newToken("4/");
                codes.put(code, account(req.query.getOrDefault("login_hint", "streamer@gmail.com")));
                return StandInServer.approve(req, code, null);
            }
            if (p.equals("/o/oauth2/token") && req.method.equals("POST")) {
                return token(req.params());
            }
            return null;
        }
        Account account = accessTokens.get(String.valueOf(req.token()));
        if (account == null) {
            return error(401, "authError", "Invalid Credentials");
        }
        synchronized (this) {
            switch (req.method + " " + p) {
                case "GET /youtube/v3/channels":
                    JsonObject channel = new JsonObject();
                    channel.addProperty("kind", "youtube#channel");
                    channel.addProperty("id", account.channelId);
                    JsonObject snippet = new JsonObject();
                    snippet.addProperty("title", account.email.replaceFirst("@.*", ""));
                    channel.add("snippet", snippet);
                    return list("youtube#channelListResponse", List.of(channel));
                case "POST /youtube/v3/liveBroadcasts":
                    return insertBroadcast(account, req.json());
                case "GET /youtube/v3/liveBroadcasts":
                    return list("youtube#liveBroadcastListResponse", listBroadcasts(account, req.query));
                case "PUT /youtube/v3/liveBroadcasts":
                    return updateBroadcast(account, req.json(), req.query.getOrDefault("part", ""));
                case "DELETE /youtube/v3/liveBroadcasts":
                    if (owned(account, req.query.get("id")) == null) {
                        return error(404, "liveBroadcastNotFound", "Live broadcast not found");
                    }
                    broadcasts.remove(req.query.get("id"));
                    return StandInServer.Reply.json(204, "");
                case "POST /youtube/v3/liveBroadcasts/bind":
                    return bind(account, req.query.get("id"), req.query.get("streamId"));
                case "POST /youtube/v3/liveBroadcasts/transition":
                    return transition(account, req.query.get("id"), req.query.get("broadcastStatus"));
                case "POST /youtube/v3/liveStreams":
                    return insertStream(account, req.json());
                case "GET /youtube/v3/liveStreams":
                    List<JsonObject> found = new ArrayList<>();
                    for (String id : ids(req.query.get("id"))) {
                        JsonObject s = streams.get(id);
                        if (s != null && account.channelId.equals(s.getAsJsonObject("snippet")
                                .get("channelId").getAsString())) {
                            found.add(s);
                        }
                    }
                    return list("youtube#liveStreamListResponse", found);
                case "DELETE /youtube/v3/liveStreams":
                    // Deletes a stream of any channel, since no owner check is made here; YouTube
                    // only deletes streams of the caller's own channel.
                    if (streams.remove(String.valueOf(req.query.get("id"))) == null) {
                        return error(404, "liveStreamNotFound", "Live stream not found");
                    }
                    return StandInServer.Reply.json(204, "");
                case "GET /youtube/v3/videos":
                    List<JsonObject> videos = new ArrayList<>();
                    for (String id : ids(req.query.get("id"))) {
                        JsonObject b = broadcasts.get(id);
                        if (b != null) {
                            videos.add(video(b));
                        }
                    }
                    return list("youtube#videoListResponse", videos);
                case "PUT /youtube/v3/videos":
                    JsonObject v = req.json();
                    JsonObject b = owned(account, v.has("id") ? v.get("id").getAsString() : null);
                    if (b == null) {
                        return error(404, "videoNotFound", "Video not found");
                    }
                    if (v.has("snippet")) {
                        // Merges the sent snippet fields into the stored snippet and ignores the
                        // part parameter and any other parts, whereas YouTube's videos.update
                        // replaces the whole part and clears fields the request leaves out.
                        merge(b.getAsJsonObject("snippet"), v.getAsJsonObject("snippet"));
                    }
                    return StandInServer.Reply.json(200, video(b).toString());
                case "GET /youtube/v3/videos/getRating":
                    List<JsonObject> ratings = new ArrayList<>();
                    for (String id : ids(req.query.get("id"))) {
                        JsonObject r = new JsonObject();
                        r.addProperty("videoId", id);
                        // Always reports no rating, whatever the user did; YouTube returns the
                        // caller's own like or dislike.
                        r.addProperty("rating", "none");
                        ratings.add(r);
                    }
                    return list("youtube#videoGetRatingResponse", ratings);
                default:
                    return null;
            }
        }
    }

    private StandInServer.Reply token(Map<String, String> f) {
        Account account;
        String refresh;
        if ("authorization_code".equals(f.get("grant_type"))) {
            account = codes.remove(String.valueOf(f.get("code")));
            refresh = server.newToken("1/");
            if (account != null) {
                refreshTokens.put(refresh, account);
            }
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            account = refreshTokens.get(String.valueOf(f.get("refresh_token")));
            refresh = null;
        } else {
            return oauthError("unsupported_grant_type");
        }
        if (account == null) {
            return oauthError("invalid_grant");
        }
        String access = server.newToken("ya29.");
        accessTokens.put(access, account);
        Map<String, Object> rv = new LinkedHashMap<>();
        rv.put("access_token", access);
        // expires_in is only reported: entries in accessTokens are never dropped, unlike Google's
        // access tokens, which stop working after that hour.
        rv.put("expires_in", 3600);
        if (refresh != null) {
            rv.put("refresh_token", refresh);
        }
        rv.put("token_type", "Bearer");
        return StandInServer.Reply.json(200, rv);
    }

    private StandInServer.Reply insertBroadcast(Account account, JsonObject body) {
        JsonObject b = body.deepCopy();
        String id = server.newToken("");
        b.addProperty("kind", "youtube#liveBroadcast");
        b.addProperty("id", id);
        JsonObject snippet = child(b, "snippet");
        // Only the title is required here; YouTube also requires snippet.scheduledStartTime when a
        // broadcast is inserted.
        if (!snippet.has("title")) {
            return error(400, "invalidTitle", "Title is required");
        }
        snippet.addProperty("channelId", account.channelId);
        snippet.addProperty("publishedAt", StandInServer.isoNow());
        JsonObject status = child(b, "status");
        status.addProperty("lifeCycleStatus", "created");
        if (!status.has("privacyStatus")) {
            status.addProperty("privacyStatus", "private");
        }
        child(b, "contentDetails");
        broadcasts.put(id, b);
        return StandInServer.Reply.json(200, b.toString());
    }

    private List<JsonObject> listBroadcasts(Account account, Map<String, String> q) {
        List<JsonObject> rv = new ArrayList<>();
        List<String> wanted = q.containsKey("id") ? ids(q.get("id")) : null;
        String filter = q.getOrDefault("broadcastStatus", "all");
        synchronized (broadcasts) {
            for (JsonObject b : broadcasts.values()) {
                String life = b.getAsJsonObject("status").get("lifeCycleStatus").getAsString();
                boolean match = wanted != null ? wanted.contains(b.get("id").getAsString())
                        : filter.equals("all")
                        || filter.equals("active") && (life.equals("live") || life.equals("testing"))
                        || filter.equals("completed") && life.equals("complete")
                        || filter.equals("upcoming") && (life.equals("created") || life.equals("ready"));
                if (match && owned(account, b.get("id").getAsString()) != null) {
                    rv.add(b);
                }
            }
        }
        return rv;
    }

    private StandInServer.Reply updateBroadcast(Account account, JsonObject body, String part) {
        JsonObject b = owned(account, body.has("id") ? body.get("id").getAsString() : null);
        if (b == null) {
            return error(404, "liveBroadcastNotFound", "Live broadcast not found");
        }
        for (String name : part.split(",")) {
            if (body.has(name) && body.get(name).isJsonObject()) {
                JsonObject update = body.getAsJsonObject(name).deepCopy();
                // What the server owns stays the server's.
                update.remove("lifeCycleStatus");
                update.remove("boundStreamId");
                update.remove("channelId");
                // Merges field by field and keeps values the request omits, whereas YouTube's
                // liveBroadcasts.update replaces each named part and clears what the request
                // leaves out.
                merge(child(b, name), update);
            }
        }
        return StandInServer.Reply.json(200, b.toString());
    }

    private StandInServer.Reply bind(Account account, String id, String streamId) {
        JsonObject b = owned(account, id);
        if (b == null) {
            return error(404, "liveBroadcastNotFound", "Live broadcast not found");
        }
        JsonObject details = child(b, "contentDetails");
        JsonObject status = b.getAsJsonObject("status");
        if (streamId == null) {
            details.remove("boundStreamId");
            status.addProperty("lifeCycleStatus", "created");
            return StandInServer.Reply.json(200, b.toString());
        }
        JsonObject s = streams.get(streamId);
        if (s == null) {
            return error(404, "liveStreamNotFound", "Stream not found");
        }
        details.addProperty("boundStreamId", streamId);
        details.addProperty("boundStreamLastUpdateTimeMs", StandInServer.isoNow());
        if (status.get("lifeCycleStatus").getAsString().equals("created")) {
            status.addProperty("lifeCycleStatus", "ready");
        }
        child(s, "status").addProperty("streamStatus", "active");
        return StandInServer.Reply.json(200, b.toString());
    }

    /** ready -> testing -> live -> complete; ready -> live when no monitor stream is asked. */
    private StandInServer.Reply transition(Account account, String id, String to) {
        JsonObject b = owned(account, id);
        if (b == null) {
            return error(404, "liveBroadcastNotFound", "Live broadcast not found");
        }
        JsonObject status = b.getAsJsonObject("status");
        String from = status.get("lifeCycleStatus").getAsString();
        if (from.equals(to)) {
            return error(403, "redundantTransition", "Redundant transition");
        }
        List<String> allowed;
        switch (String.valueOf(to)) {
            case "testing":
                allowed = Arrays.asList("ready");
                break;
            case "live":
                allowed = Arrays.asList("ready", "testing");
                break;
            case "complete":
                allowed = Arrays.asList("ready", "testing", "live");
                break;
            default:
                return error(400, "invalidValue", "Invalid value for broadcastStatus");
        }
        if (!allowed.contains(from)) {
            return error(403, "invalidTransition", "Invalid transition");
        }
        status.addProperty("lifeCycleStatus", to);
        JsonObject snippet = child(b, "snippet");
        if (to.equals("live")) {
            snippet.addProperty("actualStartTime", StandInServer.isoNow());
        } else if (to.equals("complete")) {
            snippet.addProperty("actualEndTime", StandInServer.isoNow());
        }
        return StandInServer.Reply.json(200, b.toString());
    }

    private StandInServer.Reply insertStream(Account account, JsonObject body) {
        JsonObject s = body.deepCopy();
        String id = server.newToken("");
        s.addProperty("kind", "youtube#liveStream");
        s.addProperty("id", id);
        child(s, "snippet").addProperty("channelId", account.channelId);
        JsonObject ingestion = child(child(s, "cdn"), "ingestionInfo");
        ingestion.addProperty("ingestionAddress", "rtmp://a.rtmp.youtube.com/live2");
        ingestion.addProperty("backupIngestionAddress", "rtmp://b.rtmp.youtube.com/live2?backup=1");
        ingestion.addProperty("streamName", server.newToken("key-"));
        child(s, "status").addProperty("streamStatus", "ready");
        streams.put(id, s);
        return StandInServer.Reply.json(200, s.toString());
    }

    /** The video of a broadcast: its snippet, statistics and, once live, the viewers now. */
    private JsonObject video(JsonObject b) {
        String id = b.get("id").getAsString();
        String life = b.getAsJsonObject("status").get("lifeCycleStatus").getAsString();
        int viewers = server.viewers("https://www.youtube.com/watch?v=" + id);
        JsonObject v = new JsonObject();
        v.addProperty("kind", "youtube#video");
        v.addProperty("id", id);
        JsonObject snippet = b.getAsJsonObject("snippet").deepCopy();
        snippet.addProperty("liveBroadcastContent", life.equals("live") ? "live" : "none");
        v.add("snippet", snippet);
        JsonObject stats = new JsonObject();
        stats.addProperty("viewCount", String.valueOf(viewers));
        // Likes, dislikes and comments are fixed at zero; only the view count follows
        // server.viewers.
        stats.addProperty("likeCount", "0");
        stats.addProperty("dislikeCount", "0");
        stats.addProperty("commentCount", "0");
        v.add("statistics", stats);
        JsonObject details = new JsonObject();
        for (String key : new String[]{"scheduledStartTime", "actualStartTime", "actualEndTime"}) {
            if (snippet.has(key)) {
                details.add(key, snippet.get(key));
            }
        }
        if (life.equals("live")) {
            details.addProperty("concurrentViewers", String.valueOf(viewers));
        }
        v.add("liveStreamingDetails", details);
        return v;
    }

    private JsonObject owned(Account account, String id) {
        JsonObject b = id == null ? null : broadcasts.get(id);
        if (b == null || !account.channelId.equals(b.getAsJsonObject("snippet").get("channelId").getAsString())) {
            return null;
        }
        return b;
    }

    private static List<String> ids(String csv) {
        return csv == null ? List.of() : Arrays.asList(csv.split(","));
    }

    private static JsonObject child(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonObject()) {
            o.add(name, new JsonObject());
        }
        return o.getAsJsonObject(name);
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            into.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    private static StandInServer.Reply list(String kind, List<JsonObject> items) {
        JsonObject rv = new JsonObject();
        rv.addProperty("kind", kind);
        JsonObject page = new JsonObject();
        // Every item goes on one page, with no nextPageToken and no maxResults limit, while
        // YouTube splits longer lists into pages of five items by default.
        page.addProperty("totalResults", items.size());
        page.addProperty("resultsPerPage", items.size());
        rv.add("pageInfo", page);
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        rv.add("items", array);
        return StandInServer.Reply.json(200, rv.toString());
    }

    private static StandInServer.Reply error(int code, String reason, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("domain", code == 401 ? "global" : "youtube.liveBroadcast");
        e.addProperty("reason", reason);
        e.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(e);
        JsonObject inner = new JsonObject();
        inner.add("errors", errors);
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject rv = new JsonObject();
        rv.add("error", inner);
        return StandInServer.Reply.json(code, rv.toString());
    }

    private static StandInServer.Reply oauthError(String error) {
        return StandInServer.Reply.json(400, "{\"error\":\"" + error + "\",\"error_description\":\"Bad Request\"}");
    }
}
