/*
 * Exercises MultipleSignInActivity under Robolectric in app mode 79111, with the tour marked
 * complete and an empty Binder answering binds to ServiceScreenStreamer. setUp seeds the default
 * preferences with service 0 in cdn_set and on switch 79111. The sign-out test keeps that state;
 * the sign-in test clears it. Each test reads the CdnConfigActivity intent the screen starts and
 * feeds back an OK result with the same index and action. It then runs the looper with idle and
 * checks what CdnFactory reports.
 */
package com.sollalor.screenstreamer.cdn;

import static com.sollalor.screenstreamer.pref.SettingsScreens.idle;
import static com.sollalor.screenstreamer.pref.SettingsScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.StreamerApplication;
import com.sollalor.screenstreamer.ui.GameListActivity;
import com.sollalor.util.WizardHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The sign-in screen of screen streaming: after a sign-out from the settings, and a new sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MultipleSignInActivityTest {

    private StreamerApplication app;

    @Before
    public void setUp() {
        app = (StreamerApplication) RuntimeEnvironment.getApplication();
        // The mode number matches the suffix of the cdn_switch_79111 key written below and the
        // switch the assertions read.
        app.setAppMode(79111);
        AppSettings.getInstance(app).markTourComplete();
        // commit writes synchronously, so the activities built afterwards already read this
        // signed-in state.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("cdn_set", new HashSet<>(Arrays.asList("0")))
                .putInt("cdn_switch_79111", 0)
                .commit();
        // Binds from the screens to ServiceScreenStreamer connect to this empty Binder, so nothing
        // needs the streaming service itself to run.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceScreenStreamer.class), new Binder());
    }

    @Test
    public void signOutFromTheSettingsSignsOutOfTheCurrentService() {
        MultipleSignInActivity signIn = Robolectric.buildActivity(MultipleSignInActivity.class,
                WizardHelper.getO111SignOutIntent(app)).setup().get();
        // Runs pending main-looper work so the start of CdnConfigActivity has been recorded before
        // it is read.
        idle();

        Intent config = shadowOf(signIn).getNextStartedActivity();
        assertEquals(CdnConfigActivity.class.getName(), config.getComponent().getClassName());
        assertEquals(0, config.getIntExtra("cdn_index", -1));
        assertEquals(2302, config.getIntExtra("cdn_action", 0));

        // Delivers the config screen's answer as if it had returned OK for index 0 with action
        // 2302, the same pair it was started with.
        shadowOf(signIn).receiveResult(config, Activity.RESULT_OK,
                new Intent().putExtra("cdn_index", 0).putExtra("cdn_action", 2302));
        idle();

        assertFalse(CdnFactory.checkAuthorized(app, 0));
        // After the sign-out, service 0 is no longer authorized and the switch for mode 79111 is
        // expected back at -1.
        assertEquals(-1, new CdnFactory(app).getSwitchState(79111));
    }

    @Test
    public void signingInToAServiceChoosesItAndOpensScreenStreaming() {
        // Removing both keys starts the screen with nothing signed in or chosen, unlike the state
        // setUp wrote.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .remove("cdn_set").remove("cdn_switch_79111").commit();
        MultipleSignInActivity signIn = Robolectric.buildActivity(MultipleSignInActivity.class,
                WizardHelper.getO111SignInIntent(app)).setup().get();
        // The service list is a PreferenceFragment in android.R.id.custom; tap clicks the
        // preference keyed cdn_out_twitch in it.
        PreferenceFragment list = (PreferenceFragment) signIn.getFragmentManager().findFragmentById(android.R.id.custom);

        tap(list, "cdn_out_twitch");
        Intent config = shadowOf(signIn).getNextStartedActivity();
        assertEquals(2301, config.getIntExtra("cdn_action", 0));
        shadowOf(signIn).receiveResult(config, Activity.RESULT_OK,
                new Intent().putExtra("cdn_index", 0).putExtra("cdn_action", 2301));
        idle();

        // The OK result for index 0 has put that index on switch 79111.
        assertEquals(0, new CdnFactory(app).getSwitchState(79111));
        // The screen then starts GameListActivity and finishes itself.
        Intent main = shadowOf(signIn).getNextStartedActivity();
        assertEquals(GameListActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(signIn.isFinishing());
    }
}
