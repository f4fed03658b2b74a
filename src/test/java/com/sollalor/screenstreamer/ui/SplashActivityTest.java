/*
 * Drives SplashActivity under Robolectric through its start-up branches: first run, a finished
 * tour, an upgrade, a newer store version, no network and mobile data. Each test first sets the
 * network type, stored preferences or a remote config value. It then calls start(), which builds
 * the activity and runs the main looper until the splash has started an activity or shown a
 * dialog. The test then checks which activity came next or reads the dialog and presses one of its
 * buttons. The only remote config key any test sets is reset to null after every test.
 */
package com.sollalor.screenstreamer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sollalor.camerastreamer.PortalPageActivity;
import com.sollalor.screenstreamer.AppSettings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;

/** The start: the splash screen's checks and where they lead. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Started anew in setUp before each test. A test that needs a store version writes it into
     * server.remoteConfig before calling start().
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestDevice.installPlayServices();
        server = StandInServer.start();
    }

    @After
    public void clearTheConfig() {
        // Only aNewMajorVersionInTheStoreIsOfferedAndLaterGoesOn sets this key. Clearing it after
        // every test keeps its 2.1.0 from reaching a later test.
        server.remoteConfig.set("google_play_version", null);
    }

    /**
     * Starts the splash and runs it until it moves on or asks (the config fetch answers on the
     * main looper).
     */
    private SplashActivity start() throws InterruptedException {
        // setup() runs create, start and resume, so the splash has already begun its checks when
        // the loop below starts.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The loop stops at the first started activity or shown dialog, or after 100 rounds. Each
        // round moves the looper clock 100 ms and sleeps 20 ms of real time, so the wait is capped
        // at 10 s of looper time. The real sleep lets work on other threads post its result.
        // peekNextStartedActivity leaves the intent in place for nextActivity to take.
        for (int i = 0; i < 100 && shadowOf(splash).peekNextStartedActivity() == null
                && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return splash;
    }

    /**
     * getNextStartedActivity removes the intent it returns, and the intent is reduced to its class
     * name. The result is null when nothing was started, which the dialog tests assert to show the
     * splash stopped and waited.
     */
    private static String nextActivity(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstStartOnWifiOpensTheWizard() throws Exception {
        TestDevice.setNetwork(ConnectivityManager.TYPE_WIFI);
        SplashActivity splash = start();
        assertEquals(WizardActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void afterTheTourTheStartOpensThePortal() throws Exception {
        // This is the first test plus the tour flag set through AppSettings, and that flag alone
        // turns the destination from the wizard into PortalPageActivity.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).markTourComplete();
        TestDevice.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(PortalPageActivity.class.getName(), nextActivity(start()));
    }

    @Test
    public void afterAnUpgradeTheWizardShowsAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Writes the tour flag straight into the preference file together with a stored version of
        // 29. The wizard still opens. These keys must match the ones the app reads; if they
        // didn't, the flag would go unseen and the test would still pass.
        app.getSharedPreferences(app.getString(R.string.default_preference_file), Context.MODE_PRIVATE).edit()
                .putBoolean("pref_tour_complete", true).putInt("pref_app_version", 29).commit();
        TestDevice.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(WizardActivity.class.getName(), nextActivity(start()));
    }

    @Test
    public void aNewMajorVersionInTheStoreIsOfferedAndLaterGoesOn() throws Exception {
        // With a store version of 2.1.0 the splash starts nothing and shows a dialog whose
        // positive button reads the update action.
        server.remoteConfig.set("google_play_version", "2.1.0");
        TestDevice.setNetwork(ConnectivityManager.TYPE_WIFI);
        SplashActivity splash = start();
        assertNull(nextActivity(splash));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.splash_new_version_dialog_action_update),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Back leaves the choice open.
        dialog.onBackPressed();
        // Runs whatever the back press queued before the check, so a dismissal posted to the
        // looper would not be missed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        // Declining the update lets the start carry on to the wizard, as on a first run over
        // Wi-Fi.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WizardActivity.class.getName(), nextActivity(splash));
    }

    @Test
    public void withoutNetworkTheStartStopsAtTheDisconnectedDialog() throws Exception {
        // With a null network the splash starts nothing and shows the disconnected message.
        TestDevice.setNetwork(null);
        SplashActivity splash = start();
        assertNull(nextActivity(splash));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.o111_dialog_message_network_disconnected),
                shadowOf(dialog).getMessage().toString());
        // The positive button finishes the splash; the test asserts nothing about any activity
        // started afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onMobileDataTheStartAsksFirstAndGoesOnWhenToldTo() throws Exception {
        // Unlike Wi-Fi, mobile data makes the splash stop at a dialog, and its positive button
        // lets it continue to the wizard.
        TestDevice.setNetwork(ConnectivityManager.TYPE_MOBILE);
        SplashActivity splash = start();
        assertNull(nextActivity(splash));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.o110_dialog_mobile_network_message),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WizardActivity.class.getName(), nextActivity(splash));
    }
}
