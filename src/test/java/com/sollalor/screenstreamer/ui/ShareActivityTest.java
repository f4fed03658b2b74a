/*
 * Checks the sharing path from ShareHelper to ShareActivity. Each test installs a share target in
 * Robolectric's package manager, builds the relay intent with
 * ShareHelper.createShareIntentWithExtras, starts ShareActivity with it and inspects what happens
 * next. An exported chat target gets an ACTION_SEND text/plain intent with the subject and text,
 * and a target that is not exported gets nothing. For the Facebook package, the activity instead
 * shows a post dialog, and sending it must add an entry to the user's feed on StandInServer's
 * Graph endpoint.
 */
package com.sollalor.screenstreamer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceScreenStreamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import standin.FacebookGraph;
import standin.StandInServer;

/**
 * Sharing the broadcast link: ShareHelper's relay intent, ShareActivity's ACTION_SEND, and the
 * Facebook post that ShareActivity offers for a Facebook target.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Used by both chat tests, and its package is compared with the package of the sent intent.
     */
    private static final ComponentName TARGET = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");

    /** A chat app that takes text/plain ACTION_SEND; exported or not. */
    private static ResolveInfo installShareTarget(boolean exported) {
        return installShareTarget(TARGET, exported);
    }

    private static ResolveInfo installShareTarget(ComponentName target, boolean exported) {
        Application app = RuntimeEnvironment.getApplication();
        // The returned ActivityInfo is the registered one, so setting exported here changes what
        // the package manager reports for the target.
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        activity.exported = exported;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // text/plain is well formed, so this only turns the checked exception into a test
            // failure.
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
        // The ResolveInfo carries only activityInfo, which is what ShareHelper receives as the
        // chosen target.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = activity;
        return info;
    }

    private static ShareActivity open(ResolveInfo target) {
        Application app = RuntimeEnvironment.getApplication();
        // The subject, text and link given here are what the asserts later expect on the sent
        // intent or in the Facebook post.
        Intent relay = ShareHelper.createShareIntentWithExtras(app, "My stream", "My stream rtmp://watch.example/1",
                target, "https://watch.example/1");
        return Robolectric.buildActivity(ShareActivity.class, relay).setup().get();
    }

    private static Intent share(ResolveInfo target) {
        // Null when ShareActivity starts no activity, which the test for a target that is not
        // exported relies on.
        return shadowOf(open(target)).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheLinkToTheChosenApp() {
        Intent send = share(installShareTarget(true));

        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The target may be set either as a package or as a full component, so either form passes.
        assertEquals(TARGET.getPackageName(), send.getPackage() != null ? send.getPackage() : send.getComponent().getPackageName());
        assertEquals("My stream", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My stream rtmp://watch.example/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTargetThatIsNotExportedGetsNothing() {
        assertNull(share(installShareTarget(false)));
    }

    @Test
    public void facebookTargetPostsTheLinkToTheFeedThroughTheGraph() throws Exception {
        StandInServer server = StandInServer.start();
        // after the post the share returns to the game through the streamer service
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, ServiceScreenStreamer.class);
        ServiceController<ServiceScreenStreamer> streamer = Robolectric.buildService(ServiceScreenStreamer.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceScreenStreamer.class),
                streamer.get().onBind(bind));
        // signed in with publishing permission on the stand-in's login dialog, as the SDK keeps it
        HttpURLConnection login = (HttpURLConnection) new URL("https://m.facebook.com/v3.2/dialog/oauth"
                + "?redirect_uri=fbconnect://success&scope=publish_actions&login=fbsharer").openConnection();
        // Redirects are not followed, so the Location header of the login response can be read.
        login.setInstanceFollowRedirects(false);
        // The token comes back in the fragment of the Location. Prefixing "?" lets Uri parse that
        // fragment as a query, so "access_token=abc&expires_in=60" yields "abc".
        String token = Uri.parse("?" + Uri.parse(login.getHeaderField("Location")).getEncodedFragment())
                .getQueryParameter("access_token");
        FacebookGraph.User user = server.facebook.user("fbsharer");
        // Making the token current with publish_actions lets the share proceed as a user who may
        // post.
        AccessToken.setCurrentAccessToken(new AccessToken(token, FacebookSdk.getApplicationId(), user.id,
                Arrays.asList("public_profile", "publish_actions"), null, null, null, null, null));
        try {
            open(installShareTarget(new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity"), true));
            AlertDialog post = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) post.findViewById(R.id.editText_facebook_describe)).setText("Come and watch");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the button is enabled after 1.5 s
            post.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // The post completes asynchronously, so the test idles the looper and sleeps 10 ms up
            // to 500 times (about 5 s) until the feed has an entry.
            for (int i = 0; i < 500 && user.feed.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Only the first feed entry is checked: its message must be the text typed into the
            // dialog, and its link the URL passed to ShareHelper.
            assertEquals("Come and watch", user.feed.get(0).get("message"));
            assertEquals("https://watch.example/1", user.feed.get(0).get("link"));
        } finally {
            // the SDK's token and the service's windows would outlive this test
            AccessToken.setCurrentAccessToken(null);
            streamer.destroy();
        }
    }
}
