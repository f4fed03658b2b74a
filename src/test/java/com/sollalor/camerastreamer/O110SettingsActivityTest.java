/*
 * Tests O110SettingsActivity under Robolectric on three paths. A title edited in
 * EditorTitleActivity is pushed to the Twitch user held by StandInServer. A service picked in
 * CdnChooseActivity is saved, shown in the header list and returned as the activity result. A
 * resolution picked in the video-quality screen is saved and summarised. Each test calls open,
 * which writes the signed-in set and the switch state into default preferences and registers the
 * given control-service binders before the activity is built. Screens the settings start are
 * finished by hand, and their results are passed back through returnTo.
 */
package com.sollalor.camerastreamer;

import static com.sollalor.screenstreamer.pref.SettingsScreens.idle;
import static com.sollalor.screenstreamer.pref.SettingsScreens.openHeader;
import static com.sollalor.screenstreamer.pref.SettingsScreens.shownFragment;
import static com.sollalor.screenstreamer.pref.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.libs.TwitchLibs.json.TwitchToken;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.cdn.CdnChooseActivity;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.cdn.CustomControlService;
import com.sollalor.screenstreamer.cdn.CustomRtmpStore;
import com.sollalor.screenstreamer.cdn.FacebookControlService;
import com.sollalor.screenstreamer.cdn.TwitchControlService;
import com.sollalor.screenstreamer.ui.EditorTitleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import standin.StandInServer;
import standin.TwitchApi;

/**
 * The camera settings, opened from the USB camera screen's settings button: the broadcast title,
 * the streaming service and the video quality.
 */
@RunWith(RobolectricTestRunner.class)
public class O110SettingsActivityTest {

    private StreamerApplication app;

    @Before
    public void setUp() {
        app = (StreamerApplication) RuntimeEnvironment.getApplication();
        // The app mode set here matches the "cdn_switch_79110" preference key that open writes.
        app.setAppMode(79110);
    }

    /** Signed in to the services, cdn chosen for the camera; Android binds the given control services. */
    @SafeVarargs
    private final O110SettingsActivity open(int cdn, String signedIn, Class<? extends Service>... controls) {
        // signedIn is a comma list, so "5,99" becomes the set {"5","99"}. commit() writes
        // synchronously, so the values are in place before the activity reads them during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("cdn_set", new HashSet<>(Arrays.asList(signedIn.split(","))))
                .putInt("cdn_switch_79110", cdn)
                .commit();
        // Each control-service binder is registered by component name, so any bind intent aimed at
        // that component gets it.
        for (Class<? extends Service> control : controls) {
            Intent bind = new Intent(app, control);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, control),
                    Robolectric.buildService(control, bind).create().get().onBind(bind));
        }
        return Robolectric.buildActivity(O110SettingsActivity.class).setup().get();
    }

    /** Hands the result of a screen that the settings started back to them. */
    private static void returnTo(Activity settings, Activity screen) {
        // The started screen's own intent is passed as the request intent so the result matches
        // the settings' pending request. The idle then runs whatever the settings post in
        // response.
        shadowOf(settings).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();
    }

    @Test
    public void editedTitleReachesTheChannel() throws Exception {
        StandInServer server = StandInServer.start();
        // The OAuth authorize request is sent to StandInServer. Redirects are turned off so that
        // the Location header, which carries the token in its fragment, can be read directly.
        HttpURLConnection signIn = (HttpURLConnection) new URL("https://api.twitch.tv/kraken/oauth2/authorize"
                + "?response_type=token&redirect_uri=http://localhost/Callback&login=camtitler").openConnection();
        signIn.setInstanceFollowRedirects(false);
        // The fragment has query syntax, so adding a leading "?" lets Uri parse access_token out
        // of it.
        String token = Uri.parse("?" + Uri.parse(signIn.getHeaderField("Location")).getEncodedFragment())
                .getQueryParameter("access_token");
        // The token is stored as Gson JSON under the "twitch" key of the "twitch" preferences,
        // where the app's Twitch code is expected to read it.
        app.getSharedPreferences("twitch", Context.MODE_PRIVATE).edit()
                .putString("twitch", new Gson().toJson(new TwitchToken(token))).commit();
        TwitchApi.User user = server.twitch.userOf(token);
        // The server-side channel status is set before the settings open, so the title they load
        // can be recognised.
        user.status = "Feeding time";
        O110SettingsActivity settings = open(0, "0", TwitchControlService.class);
        // The title loads behind a progress dialog; the header opens once it is in.
        for (int i = 0; i < 500 && !"Feeding time".equals(O110Settings.getInstance(app).getCachedCdnTitle(0)); i++) {
            Thread.sleep(10);
        }
        idle();

        EditorTitleActivity editor = openHeader(settings, app.getString(R.string.window_broadcast_title),
                EditorTitleActivity.class);
        ((EditText) editor.findViewById(R.id.editor_modify_description_ok)).setText("Birds at the feeder");
        editor.findViewById(R.id.button_modify_description_ok).performClick();
        returnTo(settings, editor);

        // The new title reaches the server on a worker thread, so user.status is polled for up to
        // 5 s.
        for (int i = 0; i < 500 && !"Birds at the feeder".equals(user.status); i++) {
            Thread.sleep(10);
        }
        assertEquals("Birds at the feeder", user.status);
        assertEquals("Birds at the feeder", O110Settings.getInstance(app).getCachedCdnTitle(0));
    }

    @Test
    public void chosenServiceIsShownAndHandedBackToTheCameraScreen() {
        CustomRtmpStore store = CustomRtmpStore.create(app);
        store.selectToken(store.addToken("mine", "rtmp://media.example/live", "key1"));
        // The settings start on switch state 5 while 5 and 99 are both signed in, so the change to
        // 99 comes only from the chooser tap.
        O110SettingsActivity settings = open(5, "5,99", FacebookControlService.class, CustomControlService.class);

        CdnChooseActivity chooser = openHeader(settings, app.getString(R.string.title_preference_header_cdn),
                CdnChooseActivity.class);
        // The chooser's preferences sit in the fragment at android.R.id.custom, and the entry is
        // tapped by its key.
        tap((PreferenceFragment) chooser.getFragmentManager().findFragmentById(android.R.id.custom),
                "cdn_in_custom_rtmp");
        // Pressing back sets the chooser's result, and returnTo then hands that result to the
        // settings.
        chooser.onBackPressed();
        returnTo(settings, chooser);

        assertEquals(99, new CdnFactory(app).getSwitchState(79110));
        ListView headers = settings.getListView();
        // Header index 1 is the streaming-service header, and its summary must be the name for
        // switch state 99.
        PreferenceActivity.Header service = (PreferenceActivity.Header) headers.getAdapter().getItem(1);
        assertEquals(new CdnFactory(app).getCdnName(99), String.valueOf(service.summary));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The new switch state is also returned to the camera screen in the "new_cdn" extra; -1 is
        // only the fallback if the extra is missing.
        assertEquals(99, shadowOf(settings).getResultIntent().getIntExtra("new_cdn", -1));
    }

    @Test
    public void resolutionIsSavedForTheCameraStream() {
        O110SettingsActivity settings = open(99, "99", CustomControlService.class);
        // Opening the quality header starts another O110SettingsActivity, and shownFragment takes
        // its displayed fragment.
        PreferenceFragment quality = shownFragment(openHeader(settings,
                app.getString(R.string.title_preference_header_video_quality), O110SettingsActivity.class));

        tap(quality, "preference_resolution");
        ListView resolutions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        resolutions.getAdapter().getView(0, null, resolutions).performClick(); // "1920x1080"
        idle();

        assertEquals("1920x1080", O110Settings.getInstance(app).getVideoResolution());
        // The smallest width is the smaller side of the chosen size: 1920x1080 gives 1080.
        assertEquals(1080, O110Settings.getInstance(app).getVideoResolutionSmallestWidth());
        assertEquals("1920x1080", String.valueOf(quality.findPreference("preference_resolution").getSummary()));
    }
}
