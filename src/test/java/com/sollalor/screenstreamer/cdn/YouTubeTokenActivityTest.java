package com.sollalor.screenstreamer.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sollalor.libs.GoogleYouTubeLibs.FakeGoogleHttp;
import com.sollalor.libs.YouTubeLibs.YouTubeAPI;
import com.sollalor.libs.YouTubeLibs.YouTubeToken;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * YouTube sign-in's return leg: the browser's redirect opens YouTubeTokenActivity, which trades
 * the code at Google's token endpoint (answered by FakeGoogleHttp) and stores the token that the
 * YouTube requests use.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTokenActivityTest {

    private Intent redirect(String code) {
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/auth"),
                Uri.parse("https://accounts.google.com/o/oauth2/token"), null);
        AuthorizationRequest request = new AuthorizationRequest.Builder(config, "cid", "code",
                Uri.parse("http://localhost/Callback")).setScope("profile").build();
        AuthorizationResponse response = new AuthorizationResponse.Builder(request)
                .setState(request.state).setAuthorizationCode(code).build();
        Intent intent = response.toIntent();
        intent.setClass(RuntimeEnvironment.getApplication(), YouTubeTokenActivity.class);
        return intent;
    }

    private ActivityController<YouTubeTokenActivity> runUntilFinished(Intent intent) throws InterruptedException {
        ActivityController<YouTubeTokenActivity> controller =
                Robolectric.buildActivity(YouTubeTokenActivity.class, intent).setup();
        // the code exchange runs on a background thread and answers on the main looper
        for (int i = 0; i < 500 && !controller.get().isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    @Test
    public void redirectCodeIsExchangedAndTokenStored() throws Exception {
        FakeGoogleHttp.serve(new FakeGoogleHttp.Server() {
            @Override
            public FakeGoogleHttp.Reply answer(FakeGoogleHttp.Request r) {
                return new FakeGoogleHttp.Reply(200, "{\"access_token\":\"at-1\",\"refresh_token\":\"rt-1\","
                        + "\"expires_in\":3600,\"token_type\":\"Bearer\"}");
            }
        });

        ActivityController<YouTubeTokenActivity> controller = runUntilFinished(redirect("code-1"));

        assertTrue(controller.get().isFinishing());
        assertEquals(1, FakeGoogleHttp.requests.size());
        FakeGoogleHttp.Request exchange = FakeGoogleHttp.requests.get(0);
        assertEquals("https://accounts.google.com/o/oauth2/token", exchange.url);
        assertTrue(exchange.body.contains("grant_type=authorization_code"));
        assertTrue(exchange.body.contains("code=code-1"));

        Context context = RuntimeEnvironment.getApplication();
        YouTubeToken token = YouTubeAPI.getToken(context);
        assertNotNull(token);
        assertEquals("at-1", token.access_token);
        assertEquals("rt-1", token.refresh_token);
        assertTrue(YouTubeAPI.isTokenValid(token));
    }

    @Test
    public void refusedCodeStoresNoToken() throws Exception {
        FakeGoogleHttp.serve(new FakeGoogleHttp.Server() {
            @Override
            public FakeGoogleHttp.Reply answer(FakeGoogleHttp.Request r) {
                return new FakeGoogleHttp.Reply(400, "{\"error\":\"invalid_grant\"}");
            }
        });

        ActivityController<YouTubeTokenActivity> controller = runUntilFinished(redirect("stale"));

        assertTrue(controller.get().isFinishing());
        assertNull(YouTubeAPI.getToken(RuntimeEnvironment.getApplication()));
    }
}
