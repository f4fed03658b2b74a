/*
 * Tests BroadcastMakerV4 and the YouTubeAPI token helpers against StandInServer, which is started
 * before each test and answers the Google URLs the tests call. The first test gets a real refresh
 * token through the authorize page and token endpoint, stores an expired access token, and expects
 * createBroadcast to refresh the token, store the new one and produce an RTMP address. The second
 * expects a refused broadcast to call onCreateFailed once and leave no addresses. The third
 * expects a refused refresh to return null and keep the stored token.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.http.GenericUrl;
import com.sollalor.libs.YouTubeLibs.YouTubeAPI;
import com.sollalor.libs.YouTubeLibs.YouTubeOAuth2;
import com.sollalor.libs.YouTubeLibs.YouTubeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.StandInServer;

/**
 * BroadcastMakerV4's token rule and failure path, through the app's YouTube REST wrapper against
 * the services' stand-in (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastMakerV4Test {
    private static final String AUTH = "https://accounts.google.com/o/oauth2/auth";
    private static final String TOKEN = "https://accounts.google.com/o/oauth2/token";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    /** The refresh token that Google gives an account signing in on its page. */
    private static String refreshTokenOf(String email) throws Exception {
        // The account is chosen by login_hint. With redirects turned off, the authorization code
        // is read from the Location header's query and exchanged at the token endpoint for a
        // refresh token.
        HttpURLConnection page = (HttpURLConnection) new URL(AUTH
                + "?response_type=code&redirect_uri=http://localhost/Callback&login_hint=" + email).openConnection();
        page.setInstanceFollowRedirects(false);
        page.getResponseCode();
        String code = Uri.parse(page.getHeaderField("Location")).getQueryParameter("code");
        return new AuthorizationCodeTokenRequest(YouTubeAPI.HTTP_TRANSPORT, YouTubeAPI.JSON_FACTORY,
                new GenericUrl(TOKEN), code).execute().getRefreshToken();
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheBroadcastIsMade() throws Exception {
        String refreshToken = refreshTokenOf("expired@gmail.com");
        // The expiry is an absolute time in milliseconds, as the second test's currentTimeMillis()
        // + 3600000 shows, so 1000 means one second after the epoch and the token is long expired.
        YouTubeToken expired = new YouTubeToken("ya29.expired", 1000L, refreshToken);
        YouTubeAPI.putToken(context, expired);

        BroadcastMakerV4 maker = new BroadcastMakerV4(context, new YouTubeOAuth2("cid"), expired, null, "Screen Streamer");
        maker.createBroadcast("My show", "desc", "720p", "unlisted");

        assertEquals(BroadcastMakerV4.State.ready, maker.getState());
        assertTrue(maker.getRtmpUrl().startsWith("rtmp://a.rtmp.youtube.com/live2/key-"));
        // the refreshed token is kept for the next start, with the refresh token it came from
        YouTubeToken stored = YouTubeAPI.getToken(context);
        assertNotEquals("ya29.expired", stored.access_token);
        // The stored token must keep the refresh token it was refreshed from, so the next start
        // can refresh it again.
        assertEquals(refreshToken, stored.refresh_token);
        assertTrue(YouTubeAPI.isTokenValid(stored));
    }

    @Test
    public void refusedBroadcastLeavesNoStreamAddress() {
        // A one-element array lets the anonymous listener count callbacks from inside it.
        final int[] createFailed = {0};
        BroadcastMakerV4 maker = new BroadcastMakerV4(context, new YouTubeOAuth2("cid"),
                new YouTubeToken("ya29.revoked", System.currentTimeMillis() + 3600000L, null), null, "Screen Streamer");
        maker.registerLiveBroadcastStateCallback(new LiveBroadcastStateListener() {
            @Override public void onTesting() { }
            @Override public void onLive() { }
            @Override public void onCreateFailed() { createFailed[0]++; }
            @Override public void onAbort() { }
        });

        maker.createBroadcast("My show", "desc", "720p", "public");

        // Exactly one create-failed callback is expected, with the state left at uninitialized and
        // both URLs null.
        assertEquals(1, createFailed[0]);
        assertEquals(BroadcastMakerV4.State.uninitialized, maker.getState());
        assertNull(maker.getRtmpUrl());
        assertNull(maker.getWatchUrl());
    }

    @Test
    public void refusedRefreshKeepsTheStoredToken() {
        // Stores an expired token whose refresh token is refused, so the refresh call has to fail.
        YouTubeAPI.putToken(context, new YouTubeToken("ya29.old", 1000L, "1/revoked"));

        // A failed refresh returns null and must not overwrite the stored access token.
        assertNull(YouTubeAPI.refreshToken(context, new YouTubeOAuth2("cid")));
        assertEquals("ya29.old", YouTubeAPI.getToken(context).access_token);
    }
}
