/*
 * Drives the About screens of two settings activities as a user would, through SettingsScreens: it
 * opens the About header, taps a row, and then checks what the tap produced. In app mode 2417, the
 * open-source row of AppSettingsActivity must show a dialog containing the Apache License text. In
 * app mode 79111, the terms row of O111SettingsActivity must start an ACTION_VIEW intent for the
 * terms URL resource.
 */
package com.sollalor.screenstreamer.pref;

import static com.sollalor.screenstreamer.pref.SettingsScreens.openHeader;
import static com.sollalor.screenstreamer.pref.SettingsScreens.shownFragment;
import static com.sollalor.screenstreamer.pref.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;

import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.ui.O111SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** About: the open source licences of the app settings, the terms link of screen streaming. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    @Test
    public void openSourceRowShowsTheLicenceText() {
        StreamerApplication app = (StreamerApplication) RuntimeEnvironment.getApplication();
        // The mode is set before buildActivity, so the activity starts in it.
        app.setAppMode(2417);
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();

        PreferenceFragment about = shownFragment(openHeader(settings,
                app.getString(R.string.title_preference_about_app), AppSettingsActivity.class));
        tap(about, "pref_about_open_source");

        // getLatestAlertDialog gives the last dialog shown, so the check assumes the tap opened
        // nothing after the licence dialog.
        CharSequence licence = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertTrue(licence.toString().contains("Apache License"));
    }

    @Test
    public void termsRowOpensTheTermsPage() {
        StreamerApplication app = (StreamerApplication) RuntimeEnvironment.getApplication();
        app.setAppMode(79111);
        O111SettingsActivity settings = Robolectric.buildActivity(O111SettingsActivity.class).setup().get();

        // openHeader returns either this same activity, when the About screen replaces the list in
        // place, or a new one built from the started intent, and the terms intent is read from
        // whichever it returns.
        O111SettingsActivity aboutScreen = openHeader(settings,
                app.getString(R.string.title_preference_about_app), O111SettingsActivity.class);
        tap(shownFragment(aboutScreen), "pref_about_privacy");

        Intent terms = shadowOf(aboutScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(app.getString(R.string.url_terms_and_conditions), terms.getDataString());
    }
}
