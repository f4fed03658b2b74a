/*
 * Checks that the sign-in return activity, given an authorization response whose code the
 * StandInServer token endpoint refuses, finishes and leaves no YouTube token stored. The test
 * builds an AppAuth request and a matching response, turns the response into an intent aimed at
 * YouTubeTokenActivity, then waits for the activity to finish before reading the token.
 */
package com.sollalor.screenstreamer.cdn;

import static com.sollalor.screenstreamer.cdn.StandInUser.waitUntil;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.sollalor.libs.YouTubeLibs.YouTubeAPI;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** YouTube sign-in's return leg when Google refuses the code (stand-in server, stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTokenActivityTest {

    @Test
    public void refusedCodeFinishesWithoutToken() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AuthorizationRequest request = new AuthorizationRequest.Builder(new AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/auth"),
                Uri.parse("https://accounts.google.com/o/oauth2/token"), null),
                "cid", "code", Uri.parse("http://localhost/Callback")).setScope("profile").build();
        // a code the server never gave (or one already used)
        Intent intent = new AuthorizationResponse.Builder(request).setState(request.state)
                .setAuthorizationCode("4/stale").build().toIntent();
        // toIntent() gives an intent with no component, and setClass points it at
        // YouTubeTokenActivity so Robolectric can start that activity with it.
        intent.setClass(app, YouTubeTokenActivity.class);

        YouTubeTokenActivity activity = Robolectric.buildActivity(YouTubeTokenActivity.class, intent).setup().get();
        // The activity may finish after setup() returns, so the test polls isFinishing through
        // waitUntil instead of asserting at once.
        waitUntil(activity::isFinishing);

        assertNull(YouTubeAPI.getToken(app));
    }
}
