/*
 * Exercises the headers and preference screens of O111SettingsActivity against the values stored
 * through O111Settings. setUp puts the app in mode 79111 with Twitch signed in and chosen, then
 * builds the activity from createIntent. Each test opens a header through SettingsScreens, taps a
 * preference, and works the dialog it opens. It then reads back both O111Settings and the
 * preference summary. The tests cover the service header, bitrate presets, a custom bitrate with
 * its key-frame interval, resolution changes online and offline, the landscape lock and the ending
 * picture.
 */
package com.sollalor.screenstreamer.ui;

import static com.sollalor.screenstreamer.pref.SettingsScreens.idle;
import static com.sollalor.screenstreamer.pref.SettingsScreens.openHeader;
import static com.sollalor.screenstreamer.pref.SettingsScreens.shownFragment;
import static com.sollalor.screenstreamer.pref.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.Spinner;

import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.libs.GoogleYouTubeLibs.YouTubeBitRate;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.cdn.CdnChooseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

/** The screen-streaming settings: service, video quality and personalisation headers. */
@RunWith(RobolectricTestRunner.class)
public class O111SettingsActivityTest {

    /**
     * Set again for each test in setUp. Robolectric gives each test a fresh application, so
     * settings written by one test are not seen by the next.
     */
    private StreamerApplication app;
    private O111SettingsActivity settings;

    @Before
    public void setUp() {
        app = (StreamerApplication) RuntimeEnvironment.getApplication();
        app.setAppMode(79111);
        // signed in to Twitch, which streams
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("cdn_set", new HashSet<>(Arrays.asList("0")))
                .putInt("cdn_switch_79111", 0)
                .commit();
        settings = Robolectric.buildActivity(O111SettingsActivity.class,
                O111SettingsActivity.createIntent(app, "ScreenStreamerService")).setup().get();
    }

    @Test
    public void serviceHeaderNamesTheCurrentServiceAndOpensTheServiceList() {
        // Idled first so that anything setup() posted has run before the header list is read.
        idle();
        ListView headers = settings.getListView();
        android.preference.PreferenceActivity.Header service =
                (android.preference.PreferenceActivity.Header) headers.getAdapter().getItem(0);
        // Header 0 is the service header, and its summary must be the name of the chosen service.
        assertEquals(app.getString(R.string.cdn_twitch), String.valueOf(service.summary));

        headers.performItemClick(null, 0, headers.getAdapter().getItemId(0));
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(CdnChooseActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bitrateChosenInTheDialogIsSavedForTheStream() {
        PreferenceFragment quality = shownFragment(openHeader(settings,
                app.getString(R.string.title_preference_header_video_quality), O111SettingsActivity.class));

        tap(quality, "pref_video_bitrate");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView presets = dialog.findViewById(android.R.id.list);
        presets.getAdapter().getView(1, null, presets).performClick(); // "Maximum"
        // Nothing is checked until the positive button is pressed and the looper idled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        O111Settings stored = O111Settings.getInstance(app);
        // The stored bitrate is the preset in kbps times 1024. For a preset maximum of 4500, the
        // bitrate is 4608000 and the summary reads "4500 kbps".
        int maximum = YouTubeBitRate.getBitRate(stored.getVideoResolutionSmallestWidth()).getMaximum();
        assertEquals(maximum * 1024, stored.getVideoBitrate());
        // Choosing a preset leaves bandwidth control off and the bitrate marked as not custom.
        assertFalse(stored.getBandwidthControlEnabled());
        assertFalse(stored.isCustomVideoBitrate());
        assertEquals(maximum + " kbps", String.valueOf(quality.findPreference("pref_video_bitrate").getSummary()));
    }

    @Test
    public void newResolutionResetsTheBitrateToItsOwnValue() {
        PreferenceFragment quality = shownFragment(openHeader(settings,
                app.getString(R.string.title_preference_header_video_quality), O111SettingsActivity.class));

        tap(quality, "pref_video_resolution");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView resolutions = dialog.getListView();
        resolutions.getAdapter().getView(0, null, resolutions).performClick(); // "1080p"
        idle();

        O111Settings stored = O111Settings.getInstance(app);
        assertEquals("1080p", stored.getVideoResolution());
        // A new resolution replaces whatever bitrate was set with the value YouTubeBitRate gives
        // for 1080, times 1024.
        assertEquals(YouTubeBitRate.getBitRate(1080).getAvtValue() * 1024, stored.getVideoBitrate());
        assertEquals("1080p", String.valueOf(quality.findPreference("pref_video_resolution").getSummary()));
    }

    @Test
    public void customBitrateFromTheAdvancedViewIsSavedWithItsKeyFrameInterval() {
        PreferenceFragment quality = shownFragment(openHeader(settings,
                app.getString(R.string.title_preference_header_video_quality), O111SettingsActivity.class));

        tap(quality, "pref_video_bitrate");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView presets = dialog.findViewById(android.R.id.list);
        presets.getAdapter().getView(4, null, presets).performClick(); // "Custom" opens the advanced view
        ((Spinner) dialog.findViewById(R.id.adv_config_video_bitrate)).setSelection(0); // the highest
        ((Spinner) dialog.findViewById(R.id.adv_config_iframe_interval)).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // back to the presets
        // The first press leaves the advanced view and the second saves, so both presses are
        // needed for anything to be stored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // saves
        idle();

        O111Settings stored = O111Settings.getInstance(app);
        int iframeMax = app.getResources().getInteger(R.integer.default_preference_video_iframe);
        assertTrue(stored.isCustomVideoBitrate());
        assertFalse(stored.getBandwidthControlEnabled());
        assertEquals(YouTubeBitRate.getBitRate(stored.getVideoResolutionSmallestWidth()).getMaximum() * 1024,
                stored.getVideoBitrate());
        assertEquals(iframeMax - 1, stored.getVideoIFrame());
    }

    @Test
    public void resolutionIsKeptWhenOffline() {
        PreferenceFragment quality = shownFragment(openHeader(settings,
                app.getString(R.string.title_preference_header_video_quality), O111SettingsActivity.class));
        String before = O111Settings.getInstance(app).getVideoResolution();
        // With no active network the app treats the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        tap(quality, "pref_video_resolution");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView resolutions = dialog.getListView();
        resolutions.getAdapter().getView(0, null, resolutions).performClick(); // "1080p"
        idle();

        // Offline, the choice is dropped: the old resolution stays and a dialog shows the
        // network-disconnected message instead.
        assertEquals(before, O111Settings.getInstance(app).getVideoResolution());
        assertEquals(app.getString(R.string.o111_dialog_message_network_disconnected),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void landscapeLockToggleIsSaved() {
        PreferenceFragment personal = shownFragment(openHeader(settings,
                app.getString(R.string.title_preference_header_personalization), O111SettingsActivity.class));
        // The lock starts off, so a single tap must turn it on both in the checkbox and in
        // O111Settings.
        assertFalse(O111Settings.getInstance(app).isLandscapeLockEnabled());

        tap(personal, "pref_personal_landscape_lock");

        assertTrue(((CheckBoxPreference) personal.findPreference("pref_personal_landscape_lock")).isChecked());
        assertTrue(O111Settings.getInstance(app).isLandscapeLockEnabled());
    }

    @Test
    public void endingPictureFromTheGalleryIsKeptAsItsFile() {
        PreferenceFragment personal = shownFragment(openHeader(settings,
                app.getString(R.string.title_preference_header_personalization), O111SettingsActivity.class));
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.MediaColumns.DISPLAY_NAME, "ending.png");
        // The row goes into Robolectric's MediaStore so that querying the returned URI yields a
        // DATA path.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);

        // The fragment's result handler is called directly, as if a gallery picker had returned
        // picked, and no picker activity is started.
        personal.onActivityResult(31234, Activity.RESULT_OK, new Intent().setData(picked));

        // the path of the file that the gallery keeps for it
        try (Cursor file = app.getContentResolver().query(picked, new String[] {MediaStore.MediaColumns.DATA},
                null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(file.getString(0), O111Settings.getInstance(app).getPersonalEndingFile());
        }
    }
}
