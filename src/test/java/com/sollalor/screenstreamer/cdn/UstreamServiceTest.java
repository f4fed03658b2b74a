/*
 * Drives the app's Ustream code against a StandInServer, where sign-in takes an account and
 * password instead of a browser page. signedIn logs in with UstreamClient.passwordLogin and the
 * app's credentials, then stores the token with putToken. streamer binds UstreamControlService at
 * index 3 and waits for the RTMP address. The sign-in tests fill the text1 and text2 fields of the
 * dialog CdnConfigActivity shows and press its positive button. The other tests compare the app's
 * address, title and viewer count with the server's user record.
 */
package com.sollalor.screenstreamer.cdn;

import static com.sollalor.screenstreamer.cdn.StandInUser.bind;
import static com.sollalor.screenstreamer.cdn.StandInUser.open;
import static com.sollalor.screenstreamer.cdn.StandInUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.sollalor.libs.UstreamLib.UstreamClient;
import com.sollalor.libs.UstreamLib.json.UstreamToken;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.UstreamApi;

/** Ustream through the app's own classes against the services' stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class UstreamServiceTest {

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    private UstreamApi.User signedIn(String account) {
        // Uses the same credentials as UstreamSignInFragment, so the server treats this as the app
        // signing in.
        UstreamToken.putToken(app, UstreamClient.passwordLogin(
                UstreamSignInFragment.getUstreamCredentials(), account, "secret"));
        return server.ustream.user(account);
    }

    /** Ready to stream: the control service has fetched the channel's address. */
    private CdnFactory streamer() throws Exception {
        // Index 3 is the same cdn_index the sign-in tests start CdnConfigActivity with.
        CdnFactory client = bind(UstreamControlService.class, 3);
        waitUntil(() -> client.getRtmpUrl() != null);
        return client;
    }

    @Test
    public void signInWithAccountAndPasswordCreatesTheAccount() throws Exception {
        Intent intent = new Intent(app, CdnConfigActivity.class)
                .putExtra("cdn_index", 3).putExtra("cdn_action", 2301);
        CdnConfigActivity activity = Robolectric.buildActivity(CdnConfigActivity.class, intent).setup().get();
        // setup shows the sign-in AlertDialog at once, so the latest dialog is that one; text1
        // takes the account and text2 the password.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText("ustreamer");
        ((EditText) dialog.findViewById(android.R.id.text2)).setText("pa55word");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The server had no "ustreamer" before this test, so finding it shows the sign-in created
        // it. A second login with another password then gets "invalid_grant", showing the account
        // kept "pa55word".
        assertEquals("ustreamer", server.ustream.user("ustreamer").username);
        // the account now holds that password
        assertEquals("invalid_grant", UstreamClient.passwordLogin(
                UstreamSignInFragment.getUstreamCredentials(), "ustreamer", "other").error);
    }

    @Test
    public void aWrongPasswordOpensTheSignInAgainWithItsReason() throws Exception {
        // Creates "known" first, so the login below is refused for its password instead of making
        // a new account.
        signedIn("known");
        Intent intent = new Intent(app, CdnConfigActivity.class)
                .putExtra("cdn_index", 3).putExtra("cdn_action", 2301);
        Robolectric.buildActivity(CdnConfigActivity.class, intent).setup();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) first.findViewById(android.R.id.text1)).setText("known");
        ((EditText) first.findViewById(android.R.id.text2)).setText("wrong");
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused login opens a new dialog, so the wait ends as soon as the latest dialog is no
        // longer the first one.
        waitUntil(() -> ShadowDialog.getLatestDialog() != first);

        View again = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // TestDevice.showing looks through the new dialog's views for the sign-in error text.
        assertNotNull(TestDevice.showing(again, app.getString(R.string.cdn_sign_in_error_input)));
    }

    @Test
    public void theChannelsBroadcastAddressReachesTheStreamer() throws Exception {
        UstreamApi.User user = signedIn("uploader");

        String url = streamer().getRtmpUrl();

        assertTrue(url, url.startsWith("rtmp://" + user.channelId + ".fme.ustream.tv/ustreamVideo/"
                + user.channelId + "?streamingKey=" + user.streamingKey + "&broadcaster/live"));
    }

    @Test
    public void titleEditReachesTheChannel() throws Exception {
        UstreamApi.User user = signedIn("retitled");
        CdnFactory client = streamer();

        client.updateCdnSetting2(1, "Late night build");
        // updateCdnSetting2 returns before the server changes, so the test polls the server's
        // record before reading the title back from the app.
        waitUntil(() -> user.title.equals("Late night build"));

        assertEquals("Late night build", client.getCdnTitle());
    }

    @Test
    public void viewerCountComesBack() throws Exception {
        UstreamApi.User user = signedIn("popular");
        CdnFactory client = streamer();

        open(user.url());
        open(user.url());
        open(user.url());

        // Three opens of the channel page are three viewers.
        assertEquals(3, client.getStatusBundle().getInt("viewers"));
    }
}
