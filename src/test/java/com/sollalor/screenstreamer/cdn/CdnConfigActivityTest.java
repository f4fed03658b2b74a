/*
 * Opens CdnConfigActivity for one service index at a time, with the app in mode 79111 and services
 * 0, 1 and 5 in cdn_set, then works the screen that activity hosts. openConfig returns the
 * framework PreferenceFragment under android.R.id.custom, while signInShownFor reads the support
 * fragment manager's container_cdn_fragment, so the two helpers look at different kinds of screen
 * in the same activity. choose answers the newest list dialog, so it must follow a tap that opened
 * one. Checks read stored values back through O111Settings, O110Settings and the preferences'
 * summaries.
 */
package com.sollalor.screenstreamer.cdn;

import static com.sollalor.screenstreamer.pref.SettingsScreens.idle;
import static com.sollalor.screenstreamer.pref.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.libs.TwitchLibs.TwitchApiClient;
import com.sollalor.libs.TwitchLibs.json.TwitchIngest;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.pref.AppSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A service's own options, on the configuration screen that a signed-in service's settings button
 * opens: YouTube and Facebook privacy, the Twitch ingest server.
 */
@RunWith(RobolectricTestRunner.class)
public class CdnConfigActivityTest {

    private StreamerApplication app;

    @Before
    public void setUp() {
        app = (StreamerApplication) RuntimeEnvironment.getApplication();
        // Each test starts in screen streaming mode; a test that needs another mode sets it again
        // afterwards.
        app.setAppMode(79111);
        // signed in everywhere, streaming through the custom address, so no service is started
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("cdn_set", new HashSet<>(Arrays.asList("0", "1", "5")))
                .putInt("cdn_switch_79111", 99)
                .commit();
    }

    private PreferenceFragment openConfig(int cdn) {
        Intent intent = new Intent(app, CdnConfigActivity.class).putExtra("cdn_index", cdn);
        // setup() creates, starts and resumes the activity, and idle() lets it finish building the
        // list before the fragment is looked up.
        Activity activity = Robolectric.buildActivity(CdnConfigActivity.class, intent).setup().get();
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.custom);
    }

    /** Picks a row of the list dialog that the tapped preference opened. */
    private static void choose(int row) {
        // The cast fails unless the newest dialog is an AlertDialog, which holds for the list
        // dialogs opened by the privacy preferences.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        // A row view is built from the dialog's own adapter and clicked, and idle() lets the
        // choice be saved and the summary updated before the asserts.
        rows.getAdapter().getView(row, null, rows).performClick();
        idle();
    }

    @Test
    public void ustreamAndLiveHouseInGetTheirOwnSignIn() {
        // CdnFactory's codes: 2 LiveHouse.in, 3 Ustream
        assertTrue(signInShownFor(2) instanceof LiveHouseInFragment);
        assertTrue(signInShownFor(3) instanceof UstreamSignInFragment);
    }

    private Fragment signInShownFor(int cdn) {
        // Without a cdn_action the activity still places the service's own support Fragment in
        // container_cdn_fragment for these two services.
        Intent intent = new Intent(app, CdnConfigActivity.class).putExtra("cdn_index", cdn);
        CdnConfigActivity activity = Robolectric.buildActivity(CdnConfigActivity.class, intent).setup().get();
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_cdn_fragment);
    }

    @Test
    public void inSettingsModeTheScreenIsLightAsItsDarkHeadingNeeds() {
        // Set after setUp's 79111, so this test runs in the settings mode instead.
        app.setAppMode(2417);
        // Index 99 is the custom address, already chosen in setUp.
        Activity activity = openConfig(99).getActivity();

        // isLightTheme defaults to false here when the theme lacks it, so the assert needs the
        // activity's theme to set it true; recycle returns the TypedArray.
        TypedArray theme = activity.obtainStyledAttributes(new int[] {android.R.attr.isLightTheme});
        assertTrue(theme.getBoolean(0, false));
        theme.recycle();
    }

    @Test
    public void youtubePrivacyIsSavedForScreenStreaming() {
        // Index 1 is YouTube.
        PreferenceFragment config = openConfig(1);

        tap(config, "pref_youtube_privacy");
        choose(2); // Private

        // The stored value is the lowercase "private", while the summary shows the list entry
        // "Private".
        assertEquals("private", O111Settings.getInstance(app).getCdnPrivacy(1));
        assertEquals("Private", String.valueOf(config.findPreference("pref_youtube_privacy").getSummary()));
    }

    @Test
    public void facebookPrivacyIsSavedForBothModes() {
        // Index 5 is Facebook.
        PreferenceFragment config = openConfig(5);

        tap(config, "pref_facebook_privacy");
        choose(1); // Friends

        // Facebook's choice is written to both the O111 and O110 settings, the same ALL_FRIENDS
        // value in each, while the summary shows the entry "Friends".
        assertEquals("ALL_FRIENDS", O111Settings.getInstance(app).getCdnPrivacy(5));
        assertEquals("ALL_FRIENDS", O110Settings.getInstance(app).getCdnPrivacy(5));
        assertEquals("Friends", String.valueOf(config.findPreference("pref_facebook_privacy").getSummary()));
    }

    @Test
    public void twitchIngestOpensTheServerListAndShowsTheChosenServer() {
        // Written before openConfig, so the "twitch" preferences already hold a value when the
        // Twitch screen is built.
        app.getSharedPreferences("twitch", Context.MODE_PRIVATE).edit().putString("twitch", "{}").commit();
        PreferenceFragment config = openConfig(0);

        tap(config, "pref_twitch_ingest");
        // The ingest preference opens AppSettingsActivity showing TwitchIngestionFragment through
        // EXTRA_SHOW_FRAGMENT, not a dialog.
        Intent list = shadowOf(config.getActivity()).getNextStartedActivity();
        assertEquals(AppSettingsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(TwitchIngestionFragment.class.getName(),
                list.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        // the server list stores the user's choice
        TwitchIngest tokyo = new TwitchIngest();
        tokyo.name = "Asia: Tokyo";
        tokyo.url_template = "rtmp://live-tyo.twitch.tv/app/{stream_key}";
        // Saving through TwitchApiClient plays the server list's part; the RESULT_OK result then
        // makes the screen show the saved ingest's name as its summary.
        TwitchApiClient.saveIngest(app, tokyo);
        shadowOf(config.getActivity()).receiveResult(list, Activity.RESULT_OK, new Intent());
        idle();

        assertEquals("Asia: Tokyo", String.valueOf(config.findPreference("pref_twitch_ingest").getSummary()));
    }
}
