package com.sollalor.libs.GoogleYouTubeLibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollalor.libs.YouTubeLibs.YouTubeAPI;
import com.sollalor.libs.YouTubeLibs.YouTubeOAuth2;
import com.sollalor.libs.YouTubeLibs.YouTubeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * YouTube live set-up through BroadcastMakerV4 and the app's YouTube REST wrapper, answered at
 * the HTTP transport by FakeGoogleHttp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastMakerV4Test {
    private static final String API = "https://www.googleapis.com/youtube/v3/";
    private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void createBroadcastRefreshesExpiredTokenThenInsertsAndBindsStream() {
        YouTubeToken expired = new YouTubeToken("old", 1000L, "refresh-1");
        YouTubeAPI.putToken(context, expired);
        FakeGoogleHttp.serve(new FakeGoogleHttp.Server() {
            @Override
            public FakeGoogleHttp.Reply answer(FakeGoogleHttp.Request r) {
                if (r.url.startsWith(TOKEN_URL)) {
                    return new FakeGoogleHttp.Reply(200, "{\"access_token\":\"new\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
                } else if (r.url.startsWith(API + "liveBroadcasts/bind")) {
                    return new FakeGoogleHttp.Reply(200, "{\"id\":\"B1\",\"contentDetails\":{\"boundStreamId\":\"S1\"}}");
                } else if (r.url.startsWith(API + "liveBroadcasts")) {
                    return new FakeGoogleHttp.Reply(200, "{\"id\":\"B1\",\"snippet\":{\"title\":\"My show\"}}");
                } else if (r.url.startsWith(API + "liveStreams")) {
                    return new FakeGoogleHttp.Reply(200, "{\"id\":\"S1\",\"cdn\":{\"ingestionInfo\":{"
                            + "\"ingestionAddress\":\"rtmp://a.rtmp.youtube.com/live2\",\"streamName\":\"key-1\"}}}");
                }
                return null;
            }
        });

        BroadcastMakerV4 maker = new BroadcastMakerV4(context, new YouTubeOAuth2("cid"), expired, null, "Screen Streamer");
        maker.createBroadcast("My show", "desc", "720p", "unlisted");

        assertEquals("rtmp://a.rtmp.youtube.com/live2/key-1", maker.getRtmpUrl());
        assertEquals("https://www.youtube.com/watch?v=B1", maker.getWatchUrl());
        assertEquals(BroadcastMakerV4.State.ready, maker.getState());

        List<FakeGoogleHttp.Request> requests = new ArrayList<>(FakeGoogleHttp.requests);
        assertEquals(4, requests.size());
        FakeGoogleHttp.Request refresh = requests.get(0);
        assertTrue(refresh.url.startsWith(TOKEN_URL));
        assertTrue(refresh.body.contains("grant_type=refresh_token"));
        assertTrue(refresh.body.contains("refresh_token=refresh-1"));
        assertTrue(refresh.body.contains("client_id=cid"));
        // the refreshed token is stored, keeps its refresh token and is the one the API calls carry
        YouTubeToken stored = YouTubeAPI.getToken(context);
        assertEquals("new", stored.access_token);
        assertEquals("refresh-1", stored.refresh_token);
        assertTrue(YouTubeAPI.isTokenValid(stored));

        FakeGoogleHttp.Request insertBroadcast = requests.get(1);
        assertEquals("POST", insertBroadcast.method);
        assertTrue(insertBroadcast.url.startsWith(API + "liveBroadcasts?"));
        assertEquals("Bearer new", insertBroadcast.authorization);
        assertTrue(insertBroadcast.body.contains("\"My show\""));
        assertTrue(insertBroadcast.body.contains("\"unlisted\""));

        FakeGoogleHttp.Request insertStream = requests.get(2);
        assertTrue(insertStream.url.startsWith(API + "liveStreams?"));
        assertTrue(insertStream.body.contains("\"720p\""));
        assertTrue(insertStream.body.contains("\"rtmp\""));

        FakeGoogleHttp.Request bind = requests.get(3);
        assertTrue(bind.url.startsWith(API + "liveBroadcasts/bind?"));
        assertTrue(bind.url.contains("id=B1"));
        assertTrue(bind.url.contains("streamId=S1"));
        assertEquals("Bearer new", bind.authorization);
    }

    @Test
    public void refusedBroadcastInsertFailsWithoutStream() {
        FakeGoogleHttp.serve(new FakeGoogleHttp.Server() {
            @Override
            public FakeGoogleHttp.Reply answer(FakeGoogleHttp.Request r) {
                return new FakeGoogleHttp.Reply(403, "{\"error\":{\"code\":403,\"message\":\"not enabled\","
                        + "\"errors\":[{\"reason\":\"liveStreamingNotEnabled\",\"message\":\"not enabled\"}]}}");
            }
        });
        final int[] createFailed = {0};
        BroadcastMakerV4 maker = new BroadcastMakerV4(context, new YouTubeOAuth2("cid"),
                new YouTubeToken("tok", System.currentTimeMillis() + 3600000L, "refresh-1"), null, "Screen Streamer");
        maker.registerLiveBroadcastStateCallback(new LiveBroadcastStateListener() {
            @Override public void onTesting() { }
            @Override public void onLive() { }
            @Override public void onCreateFailed() { createFailed[0]++; }
            @Override public void onAbort() { }
        });

        maker.createBroadcast("My show", "desc", "720p", "public");

        assertEquals(1, createFailed[0]);
        assertEquals(BroadcastMakerV4.State.uninitialized, maker.getState());
        assertNull(maker.getRtmpUrl());
        assertNull(maker.getWatchUrl());
        assertEquals(1, FakeGoogleHttp.requests.size());
    }

    @Test
    public void refusedRefreshKeepsStoredToken() {
        YouTubeAPI.putToken(context, new YouTubeToken("old", 1000L, "revoked"));
        FakeGoogleHttp.serve(new FakeGoogleHttp.Server() {
            @Override
            public FakeGoogleHttp.Reply answer(FakeGoogleHttp.Request r) {
                return new FakeGoogleHttp.Reply(400, "{\"error\":\"invalid_grant\"}");
            }
        });

        assertNull(YouTubeAPI.refreshToken(context, new YouTubeOAuth2("cid")));
        assertEquals("old", YouTubeAPI.getToken(context).access_token);
    }
}
