/*
 * Runs Facebook sign-in, live video creation, viewer counts and sign-out through
 * CdnConfigActivity, FacebookControlService and the Facebook SDK, with a StandInServer started
 * before each test to answer them. signedIn skips the SDK's screens: it fetches the OAuth dialog
 * URL with open and makes the token from the redirect the current AccessToken. logInOnTheSdksPage
 * instead runs FacebookActivity, lets its WebView's client see the redirect and relays the result
 * back to the host. liveVideo binds the control service and waits for its ready callback. Each
 * asynchronous step is awaited with waitUntil rather than a single looper idle.
 */
package com.sollalor.screenstreamer.cdn;

import static com.sollalor.screenstreamer.cdn.StandInUser.bind;
import static com.sollalor.screenstreamer.cdn.StandInUser.open;
import static com.sollalor.screenstreamer.cdn.StandInUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import standin.FacebookGraph;
import standin.StandInServer;

/** Facebook through the app's own classes and the Facebook SDK against the stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class FacebookServiceTest {

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, whose facebook side holds the users, tokens and live
        // videos the asserts read.
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Signed in on the stand-in's login dialog; the token is current, as the SDK leaves it. */
    private FacebookGraph.User signedIn(String login, String scope) throws Exception {
        // The string open returns is handled as the redirect URI; the login and scope parameters
        // choose the user and the granted permissions.
        String redirect = open("https://m.facebook.com/v3.2/dialog/oauth?redirect_uri=fbconnect://success"
                + "&scope=" + scope + "&login=" + login);
        String token = Uri.parse("?" + Uri.parse(redirect).getEncodedFragment()).getQueryParameter("access_token");
        FacebookGraph.User user = server.facebook.user(login);
        // The scope string is split on commas into the granted permissions; the remaining
        // AccessToken fields are left null.
        AccessToken.setCurrentAccessToken(new AccessToken(token, FacebookSdk.getApplicationId(), user.id,
                Arrays.asList(scope.split(",")), null, null, null, null, null));
        return user;
    }

    /** The SDK's login screen: the user signs in on its page; its result goes back to the host. */
    private static void logInOnTheSdksPage(CdnConfigActivity host) throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda keep the intent; waitUntil polls until the host
        // has started an activity for a result.
        waitUntil(() -> (started[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class,
                started[0].intent);
        // The calling activity is set before setup, so FacebookActivity sees the host as its
        // caller while it is created.
        shadowOf(controller.get()).setCallingActivity(host.getComponentName());
        FacebookActivity login = controller.setup().get();
        WebView[] page = new WebView[1];
        // Waits until the newest dialog holds a WebView that has loaded a URL, searching its decor
        // view.
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            page[0] = dialog == null ? null : findWebView(dialog.getWindow().getDecorView());
            return page[0] != null && shadowOf(page[0]).getLastLoadedUrl() != null;
        });
        // The page's URL is fetched from the server, and the redirect it answers with is given to
        // the WebView's client as if the page had navigated there.
        String redirect = open(shadowOf(page[0]).getLastLoadedUrl());
        shadowOf(page[0]).getWebViewClient().shouldOverrideUrlLoading(page[0], redirect);
        waitUntil(login::isFinishing);
        // Once FacebookActivity finishes, its result code and intent go back to the host as the
        // answer to the intent it started.
        shadowOf(host).receiveResult(started[0].intent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void signInGrantsProfileThenPublishing() throws Exception {
        // a normal permission of the manifest, which Android grants at install
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Index 5 with 2301 asks for Facebook sign-in.
        Intent intent = new Intent(app, CdnConfigActivity.class)
                .putExtra("cdn_index", 5).putExtra("cdn_action", 2301);
        CdnConfigActivity activity = Robolectric.buildActivity(CdnConfigActivity.class, intent).setup().get();

        // Two logins run on the SDK's page: the first ends when the display name is stored, the
        // second is the one after which the activity finishes, and by then the user holds
        // publish_video.
        logInOnTheSdksPage(activity);
        waitUntil(() -> new CdnFactory(app).getDisplayName(5) != null);
        logInOnTheSdksPage(activity);
        waitUntil(activity::isFinishing);

        // The server's user whose name, publishing permission and id the app ended up with.
        FacebookGraph.User user = server.facebook.user("Stand-in Streamer");
        assertEquals(user.name, new CdnFactory(app).getDisplayName(5));
        assertTrue(user.permissions.contains("publish_video"));
        assertEquals(user.id, AccessToken.getCurrentAccessToken().getUserId());
    }

    /** Asks the control service for a live video, as the post dialog does before streaming. */
    private CdnFactory liveVideo() throws Exception {
        // A client bound to FacebookControlService for index 5; configure gives it the ready
        // callback, the privacy SELF and the description, and updateCdnSetting2(502, null) starts
        // the request.
        CdnFactory client = bind(FacebookControlService.class, 5);
        boolean[] ready = {false};
        FacebookControlService.configure(() -> ready[0] = true, "SELF", "Live from the couch");
        client.updateCdnSetting2(502, null);
        waitUntil(() -> ready[0]);
        return client;
    }

    @Test
    public void theLiveVideosStreamAddressReachesTheStreamer() throws Exception {
        FacebookGraph.User user = signedIn("fbcaster", "public_profile,publish_video");

        String url = liveVideo().getRtmpUrl();

        // The first live video the server created for this user.
        Map<String, String> video = user.liveVideos.values().iterator().next();
        assertEquals(video.get("stream_url"), url);
        assertEquals("Live from the couch", video.get("description"));
    }

    @Test
    public void viewerCountComesBack() throws Exception {
        FacebookGraph.User user = signedIn("fbwatched", "public_profile,publish_video");
        CdnFactory client = liveVideo();

        // Each open of the video's permalink is one viewing on the server, so two opens should
        // come back as 2 viewers in the status bundle.
        String page = user.liveVideos.values().iterator().next().get("permalink_url");
        open(page);
        open(page);

        waitUntil(() -> client.getStatusBundle().getInt("viewers") == 2);
    }

    @Test
    public void signOutRevokesTheAppOnTheServer() throws Exception {
        FacebookGraph.User user = signedIn("fbleaver", "public_profile,publish_video");
        String token = AccessToken.getCurrentAccessToken().getToken();
        // Index 5 with 2302 asks for Facebook sign-out.
        Intent intent = new Intent(app, CdnConfigActivity.class)
                .putExtra("cdn_index", 5).putExtra("cdn_action", 2302);
        CdnConfigActivity activity = Robolectric.buildActivity(CdnConfigActivity.class, intent).setup().get();

        waitUntil(activity::isFinishing);

        // The server no longer accepts the token, the user's permissions are empty and the SDK
        // holds no current token.
        assertFalse(server.facebook.isValid(token));
        assertTrue(user.permissions.isEmpty());
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
