/*
 * Drives the app's Twitch code against a StandInServer: page sign-in, the ingest address, title
 * edits, viewer counts and IRC chat. signedIn takes an access token from the implicit-grant
 * redirect's fragment and writes it into the "twitch" preferences as Gson JSON. streamer then
 * binds TwitchControlService at index 0 and waits for the RTMP address. The chat test adds
 * separate TwitchIrcClient connections for a viewer and for the streamer's own login. The viewer
 * is held in a field so that tearDown closes it even when an assertion fails.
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
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.sollalor.callback.CdnClient;
import com.sollalor.callback.MemberInfo;
import com.sollalor.libs.TwitchLibs.TwitchApiClient;
import com.sollalor.libs.TwitchLibs.irc.TwitchIrcClient;
import com.sollalor.libs.TwitchLibs.json.TwitchToken;
import com.sollalor.screenstreamer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;
import standin.TwitchApi;

/** Twitch through the app's own classes against the services' stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class TwitchServiceTest {

    private StandInServer server;
    private Application app;
    /**
     * Set only by the chat test, so it stays null elsewhere, which tearDown checks.
     */
    private TwitchIrcClient viewer;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (viewer != null) {
            // Disconnect first, then dispose, the same order the chat test uses for its second
            // client.
            viewer.disconnect();
            viewer.dispose();
        }
    }

    /** A Twitch account signed in on the stand-in's page, its token kept as the app keeps it. */
    private TwitchApi.User signedIn(String login) throws Exception {
        String token = token(login);
        // The token goes straight into the preferences file and key both named "twitch" as JSON of
        // a TwitchToken; commit makes it readable before streamer binds.
        app.getSharedPreferences("twitch", Context.MODE_PRIVATE).edit()
                .putString("twitch", new Gson().toJson(new TwitchToken(token))).commit();
        // The server finds the account by its token; this is the record that later title edits and
        // page visits change.
        return server.twitch.userOf(token);
    }

    private static String token(String login) throws Exception {
        // response_type=token asks for the implicit grant, so the token comes back in the
        // redirect's fragment instead of its query.
        String redirect = open("https://api.twitch.tv/kraken/oauth2/authorize?response_type=token"
                + "&redirect_uri=http://localhost/Callback&login=" + login);
        // Prefixing "?" turns the fragment into a query getQueryParameter can read, e.g. a
        // fragment "access_token=abc&scope=x" yields "abc".
        return Uri.parse("?" + Uri.parse(redirect).getEncodedFragment()).getQueryParameter("access_token");
    }

    /** Ready to stream: the control service has loaded the channel and its ingest address. */
    private static CdnFactory streamer() throws Exception {
        // Index 0 is the same cdn_index the sign-in test starts CdnConfigActivity with.
        CdnFactory client = bind(TwitchControlService.class, 0);
        waitUntil(() -> client.getRtmpUrl() != null);
        return client;
    }

    @Test
    public void signInStoresTheAccountsTokenAndTitlesItsChannel() throws Exception {
        Intent intent = new Intent(app, CdnConfigActivity.class)
                .putExtra("cdn_index", 0).putExtra("cdn_action", 2301);
        CdnConfigActivity activity = Robolectric.buildActivity(CdnConfigActivity.class, intent).setup().get();

        signInOnPage(activity);
        waitUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TwitchApi.User user = server.twitch.userOf(TwitchApiClient.getStoredToken(app).access_token);
        assertEquals("streamer", user.name);
        // Sign-in titles the channel with the default broadcast-name string, filled with the
        // display name and an empty second argument, then trimmed.
        assertEquals(app.getString(R.string.title_youtube_default_broadcast_name, user.displayName, "").trim(),
                user.status);
        assertEquals(user.displayName, new CdnFactory(app).getDisplayName(0));
    }

    @Test
    public void theChannelsIngestAddressReachesTheStreamer() throws Exception {
        TwitchApi.User user = signedIn("ingester");

        assertEquals("rtmp://live.twitch.tv/app/" + user.streamKey, streamer().getRtmpUrl());
    }

    @Test
    public void titleEditReachesTheChannel() throws Exception {
        TwitchApi.User user = signedIn("titler");
        CdnFactory client = streamer();

        // Quotes and a percent sign check that the title reaches the server unchanged by JSON or
        // URL encoding.
        client.updateCdnSetting2(1, "Speedrun \"any%\" tonight");
        // The first non-null status on the server record is taken as the edit's arrival.
        waitUntil(() -> user.status != null);

        assertEquals("Speedrun \"any%\" tonight", user.status);
        assertEquals(user.status, client.getCdnTitle());
    }

    @Test
    public void viewerCountComesBack() throws Exception {
        TwitchApi.User user = signedIn("watched");
        CdnFactory client = streamer();

        // Each open of the public page adds one viewer, so two opens read back as 2.
        open(user.url());
        open(user.url());

        assertEquals(2, client.getStatusBundle().getInt("viewers"));
    }

    @Test
    public void chatLinesGoBothWays() throws Exception {
        signedIn("chatter");
        CdnFactory client = streamer();
        List<String> streamerHeard = new CopyOnWriteArrayList<>();
        // Collects what the control service reports through onMemberJoined as "uid: role";
        // onMessage is left empty.
        client.setChatListener(new CdnClient.ChatListener() {
            @Override
            public void onMemberJoined(String channel, MemberInfo member) {
                streamerHeard.add(member.uid + ": " + member.role);
            }

            @Override
            public void onMessage(String channel, String message) {
            }
        });
        // Waits until the control service's own chat connection has joined #chatter before any
        // viewer speaks.
        waitUntil(() -> server.chat.members("#chatter").contains("chatter"));

        // A separate IRC connection as "fan", with its own token from the server's sign-in.
        viewer = new TwitchIrcClient("fan", new TwitchToken(token("fan")));
        List<String> viewerHeard = new CopyOnWriteArrayList<>();
        viewer.setMessageListener((channel, user, message) -> viewerHeard.add(user.displayName + ": " + message));
        viewer.connect();
        viewer.joinTwitchChannel("chatter");
        // The message is sent only once the server lists fan in the channel.
        waitUntil(() -> server.chat.members("#chatter").contains("fan"));
        viewer.sendMessage("#chatter", "hello from the audience");
        waitUntil(() -> !streamerHeard.isEmpty());

        // A second connection under the streamer's login sends the reply; the wait for three
        // members covers it joining beside the two present.
        TwitchIrcClient streamer = new TwitchIrcClient("chatter", new TwitchToken(token("chatter")));
        streamer.connect();
        streamer.joinTwitchChannel("chatter");
        waitUntil(() -> server.chat.members("#chatter").size() == 3);
        streamer.sendMessage("#chatter", "thanks for watching");
        waitUntil(() -> !viewerHeard.isEmpty());
        streamer.disconnect();
        streamer.dispose();

        // Names come back as the server's display names, so the logins "fan" and "chatter" appear
        // as "Fan" and "Chatter".
        assertEquals("Fan: hello from the audience", streamerHeard.get(0));
        assertEquals("Chatter: thanks for watching", viewerHeard.get(0));
    }
}
