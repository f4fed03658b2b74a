/*
 * Drives the app's LiveHouse.in code under Robolectric against a StandInServer that is started
 * before each test. The first test signs in through CdnConfigActivity's page. The others seed a
 * token through signedIn, then bind LiveHouseInControlService through streamer. Each later check
 * compares what the app reports (RTMP address, title, viewer count) with the server's user record
 * for that login.
 */
package com.sollalor.screenstreamer.cdn;

import static com.sollalor.screenstreamer.cdn.StandInUser.bind;
import static com.sollalor.screenstreamer.cdn.StandInUser.open;
import static com.sollalor.screenstreamer.cdn.StandInUser.signInOnPage;
import static com.sollalor.screenstreamer.cdn.StandInUser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.sollalor.libs.LiveHouseIn.LiveHouseInHttp;
import com.sollalor.libs.LiveHouseIn.LiveHouseInOAuth2;
import com.sollalor.libs.LiveHouseIn.json.LiveHouseInToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LiveHouseApi;
import standin.StandInServer;

/** LiveHouse.in through the app's own classes against the services' stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class LiveHouseInServiceTest {

    /**
     * Started fresh in each setUp; its livehouse records are what the assertions compare the app's
     * reports against.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Signed in on the stand-in's page; the code is traded for a token the app then keeps. */
    private LiveHouseApi.User signedIn(String login) throws Exception {
        // open does not follow redirects and returns the Location header, so parsing that
        // redirect's query yields the authorization code directly.
        String code = Uri.parse(open(LiveHouseInOAuth2.AUTHORIZATION_URL + "?response_type=code"
                + "&redirect_uri=https://localhost/Callback&login=" + login)).getQueryParameter("code");
        // The code is posted as hand-built JSON to the token URL; Gson turns the answer into a
        // LiveHouseInToken, and putToken keeps it where the first test reads one back with
        // getToken.
        LiveHouseInToken token = new Gson().fromJson(LiveHouseInHttp.post(null, LiveHouseInOAuth2.TOKEN_URL,
                "{\"grant_type\":\"authorization_code\",\"code\":\"" + code + "\"}"), LiveHouseInToken.class);
        LiveHouseInToken.putToken(app, token);
        return server.livehouse.user(login);
    }

    private CdnFactory streamer() throws Exception {
        // Index 2 is the same cdn_index the page sign-in test uses; bind sets it as the switch
        // value before launching the control service.
        CdnFactory client = bind(LiveHouseInControlService.class, 2);
        // bind only waits for the connection, and the address arrives later from work answering on
        // the main looper. The wait therefore runs the looper until getRtmpUrl is non-null,
        // failing after 3000 rounds of about 10 ms.
        waitUntil(() -> client.getRtmpUrl() != null);
        return client;
    }

    @Test
    public void signInOnThePageTradesTheCodeForTheAccountsToken() throws Exception {
        Intent intent = new Intent(app, CdnConfigActivity.class)
                .putExtra("cdn_index", 2).putExtra("cdn_action", 2301);
        CdnConfigActivity activity = Robolectric.buildActivity(CdnConfigActivity.class, intent).setup().get();

        // Waits for the OAuth dialog's WebView to load a URL, opens that URL against the server
        // and hands the redirect to the page's client; the test then waits for the activity to
        // finish by itself.
        signInOnPage(activity);
        waitUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LiveHouseInToken token = LiveHouseInToken.getToken(app);
        // The display name is the account's e-mail, while the username read through the stored
        // token below is the login "streamer".
        assertEquals("streamer@livehouse.in", new CdnFactory(app).getDisplayName(2));
        // the stored token is one the server issued to that account
        assertEquals("streamer", new com.sollalor.libs.LiveHouseIn.LiveHouseInClient(token)
                .userClient().getMe().username);
    }

    @Test
    public void theChannelsBroadcastAddressReachesTheStreamer() throws Exception {
        LiveHouseApi.User user = signedIn("lhcaster");

        assertEquals("rtmp://rtmp.livehouse.in/live/" + user.streamKey, streamer().getRtmpUrl());
    }

    @Test
    public void titleEditReachesTheChannel() throws Exception {
        LiveHouseApi.User user = signedIn("lhtitle");
        CdnFactory client = streamer();

        client.updateCdnSetting2(1, "Cooking live");
        // updateCdnSetting2 returns before the server sees the change, so the test polls the
        // server's user record; setting index 1 carries the title here.
        waitUntil(() -> user.title.equals("Cooking live"));

        assertEquals("Cooking live", client.getCdnTitle());
    }

    @Test
    public void viewerCountComesBack() throws Exception {
        LiveHouseApi.User user = signedIn("lhwatched");
        CdnFactory client = streamer();

        // One open of the channel's public page is one viewer on the server, read back as 1 in the
        // status bundle.
        open(user.url());

        assertEquals(1, client.getStatusBundle().getInt("viewers"));
    }
}
