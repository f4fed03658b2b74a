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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start: the splash screen's checks and where they lead. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        TestDevice.installPlayServices();
    }

    private SplashActivity start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return splash;
    }

    private static String nextActivity(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstStartOnWifiOpensTheWizard() {
        TestDevice.setNetwork(ConnectivityManager.TYPE_WIFI);
        SplashActivity splash = start();
        assertEquals(WizardActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void afterTheTourTheStartOpensThePortal() {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).markTourComplete();
        TestDevice.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(PortalPageActivity.class.getName(), nextActivity(start()));
    }

    @Test
    public void afterAnUpgradeTheWizardShowsAgain() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.default_preference_file), Context.MODE_PRIVATE).edit()
                .putBoolean("pref_tour_complete", true).putInt("pref_app_version", 29).commit();
        TestDevice.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(WizardActivity.class.getName(), nextActivity(start()));
    }

    @Test
    public void withoutNetworkTheStartStopsAtTheDisconnectedDialog() {
        TestDevice.setNetwork(null);
        SplashActivity splash = start();
        assertNull(nextActivity(splash));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.o111_dialog_message_network_disconnected),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onMobileDataTheStartAsksFirstAndGoesOnWhenToldTo() {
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
