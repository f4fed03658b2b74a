/*
 * Drives the app's YouTube code against a StandInServer, covering AppAuth sign-in through
 * YouTubeTokenActivity and the gaming service's 401 without a token. It also covers the broadcast
 * the control service makes. signedIn exchanges a code with the google-api-client token request
 * and stores a YouTubeToken with an absolute expiry. streamer binds YouTubeControlService at index
 * 1 and waits for state 200. broadcast then finds the server's copy of the broadcast through the
 * "v" parameter of the app's watch URL.
 */
package com.sollalor.screenstreamer.cdn;

import static com.sollalor.screenstreamer.cdn.StandInUser.bind;
import static com.sollalor.screenstreamer.cdn.StandInUser.open;
import static com.sollalor.screenstreamer.cdn.StandInUser.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.gson.JsonObject;
import com.sollalor.libs.YouTubeLibs.YouTube;
import com.sollalor.libs.YouTubeLibs.YouTubeAPI;
import com.sollalor.libs.YouTubeLibs.YouTubeToken;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** YouTube through the app's own classes against the services' stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class YouTubeServiceTest {

    /**
     * Both the hand-made sign-in and the AppAuth configuration use these two URLs.
     */
    private static final String AUTH = "https://accounts.google.com/o/oauth2/auth";
    private static final String TOKEN = "https://accounts.google.com/o/oauth2/token";

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Signed in on the stand-in's page; the code traded for a token that the app keeps. */
    private YouTubeToken signedIn(String email) throws Exception {
        String code = Uri.parse(open(AUTH + "?response_type=code&redirect_uri=http://localhost/Callback"
                + "&login_hint=" + email)).getQueryParameter("code");
        TokenResponse response = new AuthorizationCodeTokenRequest(YouTubeAPI.HTTP_TRANSPORT,
                YouTubeAPI.JSON_FACTORY, new GenericUrl(TOKEN), code).execute();
        // getExpiresInSeconds is relative, so it becomes an absolute time in ms: e.g. 3600 s
        // issued at 1,000,000 ms expires at 4,600,000.
        YouTubeToken token = new YouTubeToken(response.getAccessToken(),
                System.currentTimeMillis() + response.getExpiresInSeconds() * 1000, response.getRefreshToken());
        YouTubeAPI.putToken(app, token);
        return token;
    }

    /** The broadcast that the control service made, as the server keeps it. */
    private JsonObject broadcast(CdnFactory client) {
        // The "v" query parameter of getHttpUrl is the broadcast id the server looks up.
        return server.google.broadcast(Uri.parse(client.getHttpUrl()).getQueryParameter("v"));
    }

    /** Ready to stream: the control service has made the broadcast and bound its stream (200). */
    private CdnFactory streamer() throws Exception {
        List<Integer> states = new CopyOnWriteArrayList<>();
        // Every state the control service reports is collected; streamer is ready once 200 has
        // been among them.
        CdnFactory client = bind(YouTubeControlService.class, 1, (code, data) -> states.add(code));
        waitUntil(() -> states.contains(200));
        return client;
    }

    @Test
    public void signInRedirectCodeBecomesTheAccountsToken() throws Exception {
        // An AppAuth request with client "cid" and response type "code"; the login hint picks the
        // server's account.
        AuthorizationRequest request = new AuthorizationRequest.Builder(new AuthorizationServiceConfiguration(
                Uri.parse(AUTH), Uri.parse(TOKEN), null), "cid", "code", Uri.parse("http://localhost/Callback"))
                .setScope("profile https://www.googleapis.com/auth/youtube").setLoginHint("yt@gmail.com").build();
        // The redirect carrying the code is parsed into the intent AppAuth delivers, then pointed
        // at YouTubeTokenActivity.
        Uri redirect = Uri.parse(open(request.toUri().toString()));
        Intent intent = new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
        intent.setClass(app, YouTubeTokenActivity.class);

        YouTubeTokenActivity activity = Robolectric.buildActivity(YouTubeTokenActivity.class, intent).setup().get();
        waitUntil(activity::isFinishing);

        // Reading the channel with the stored token proves the token belongs to the hinted
        // account.
        YouTube youtube = new YouTube(YouTubeAPI.JSON_FACTORY, YouTubeAPI.getToken(app));
        assertEquals(server.google.account("yt@gmail.com").channelId,
                youtube.channels().list("id").setMine(true).execute().getItems().get(0).getId());
    }

    @Test
    public void theGamingServiceAsksForASignInWhenNoTokenIsKept() throws Exception {
        List<Integer> states = new CopyOnWriteArrayList<>();
        // No token is stored in this test; it passes once 401 arrives and otherwise fails on
        // waitUntil's timeout.
        bind(YouTubeGamingControlService.class, 1, (code, data) -> states.add(code));
        waitUntil(() -> states.contains(401));
    }

    @Test
    public void theBoundStreamsIngestAddressReachesTheStreamer() throws Exception {
        signedIn("ingest@gmail.com");
        CdnFactory client = streamer();

        // The broadcast's boundStreamId leads to the stream; its ingestion address, "/" and stream
        // name together must equal the app's RTMP URL.
        JsonObject stream = server.google.stream(broadcast(client).getAsJsonObject("contentDetails")
                .get("boundStreamId").getAsString());
        JsonObject ingestion = stream.getAsJsonObject("cdn").getAsJsonObject("ingestionInfo");
        assertEquals(ingestion.get("ingestionAddress").getAsString() + "/"
                + ingestion.get("streamName").getAsString(), client.getRtmpUrl());
    }

    @Test
    public void titleEditReachesTheBroadcast() throws Exception {
        signedIn("title@gmail.com");
        CdnFactory client = streamer();

        client.updateCdnSetting2(1, "Live: building a shelf");
        // The title edit is asynchronous, so the test polls the server's broadcast snippet until
        // it carries the new title.
        waitUntil(() -> broadcast(client).getAsJsonObject("snippet").get("title").getAsString()
                .equals("Live: building a shelf"));
    }

    @Test
    public void broadcastGoesLiveAndViewerCountComesBack() throws Exception {
        signedIn("live@gmail.com");
        CdnFactory client = streamer();

        // startLiveBroadcast returns before the server changes, so viewers are counted only after
        // lifeCycleStatus reads "live".
        client.startLiveBroadcast("720p");
        waitUntil(() -> broadcast(client).getAsJsonObject("status").get("lifeCycleStatus").getAsString()
                .equals("live"));
        // Each open of the watch URL counts one viewer, so two opens read back as 2.
        open(client.getHttpUrl());
        open(client.getHttpUrl());

        assertEquals(2, client.getStatusBundle().getInt("viewers"));
    }
}
