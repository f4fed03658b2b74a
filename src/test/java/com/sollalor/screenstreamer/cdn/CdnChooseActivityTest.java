/*
 * Drives CdnChooseActivity under Robolectric, with signed-in services seeded into default shared
 * preferences and the streamer service's binder replaced by a recording proxy. Each test calls
 * signedIn to write cdn_set and the 79111 switch slot, then open to build and settle the activity,
 * then works the PreferenceFragment that list finds. Outcomes are read from three places:
 * CdnFactory's stored switch state, the activity's result intent, and the AIDL method calls the
 * proxy recorded. The preferences are written before the activity is built, and setUp's binder
 * registration has to be in place before any bind.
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
import android.os.IInterface;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;
import com.sollalor.screenstreamer.ServiceScreenStreamer;
import com.sollalor.screenstreamer.StreamerApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The streaming service list of screen streaming (mode 79111), opened from the settings' service
 * header: switching between signed-in services, signing in to another, and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class CdnChooseActivityTest {

    /** The streamer service's AIDL side, recording the calls that reach it. */
    private static class StreamerBinder extends Binder {
        /**
         * Each entry is a method name, followed by its arguments in Arrays.toString form when
         * there are any: a call with no arguments records as "signOutFromCdn", and signInToCdn(1)
         * records as "signInToCdn[1]".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * A dynamic proxy implementing AIDLScreenStreamer; every call made on it is only recorded
         * and returns null, so no streaming is done.
         */
        final AIDLScreenStreamer streamer = (AIDLScreenStreamer) Proxy.newProxyInstance(
                AIDLScreenStreamer.class.getClassLoader(), new Class<?>[]{AIDLScreenStreamer.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });

        /**
         * Returning the proxy for any descriptor makes the AIDL Stub.asInterface on the client
         * side take its local path and use this proxy directly instead of a remote transaction
         * proxy.
         */
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return streamer;
        }
    }

    private StreamerApplication app;
    private StreamerBinder streamer;

    @Before
    public void setUp() {
        app = (StreamerApplication) RuntimeEnvironment.getApplication();
        // Mode 79111 is screen streaming, whose chosen service lives in the "cdn_switch_79111"
        // preference that signedIn writes.
        app.setAppMode(79111);
        streamer = new StreamerBinder();
        // Robolectric hands this binder to any bindService aimed at ServiceScreenStreamer, so the
        // activity's binding reaches the recording proxy.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceScreenStreamer.class), streamer);
    }

    /**
     * Stores the given service codes as strings in "cdn_set" and current in the 79111 slot; commit
     * writes synchronously, so the values are in place when open builds the activity, and repeated
     * codes collapse in the HashSet.
     */
    private void signedIn(int current, String... cdns) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("cdn_set", new HashSet<>(Arrays.asList(cdns)))
                .putInt("cdn_switch_79111", current)
                .commit();
    }

    private CdnChooseActivity open() {
        // setup() takes the activity through create, start and resume; idle() follows so the tests
        // see the settled screen.
        CdnChooseActivity activity = Robolectric.buildActivity(CdnChooseActivity.class).setup().get();
        idle();
        return activity;
    }

    private static PreferenceFragment list(Activity activity) {
        // The service list is a framework PreferenceFragment placed under android.R.id.custom; the
        // cast fails if something else sits there.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.custom);
    }

    @Test
    public void switchingToAnotherSignedInServiceIsStoredAndHandedToTheStreamer() {
        // Signed in to services 0 and 1, currently streaming through 0.
        signedIn(0, "0", "1");
        CdnChooseActivity activity = open();

        // Tapping the signed-in YouTube row stores its code 1 in the switch slot at once, before
        // the activity closes.
        tap(list(activity), "cdn_in_youtube");
        assertEquals(1, new CdnFactory(app).getSwitchState(79111));

        // The result and the streamer calls only appear after back is pressed: RESULT_OK, old_cdn
        // 0, new_cdn 1, and the streamer first signed out, then signed in to 1, in exactly that
        // order.
        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(10213, result.getIntExtra("cdn_action", 0));
        assertEquals(0, result.getIntExtra("old_cdn", -1));
        assertEquals(1, result.getIntExtra("new_cdn", -1));
        assertEquals(Arrays.asList("signOutFromCdn", "signInToCdn[1]"), streamer.calls);
    }

    @Test
    public void aServiceNotSignedInOpensItsSignInAndIsNotChosen() {
        // Only service 0 is signed in, so Ustream's row is in its signed-out form.
        signedIn(0, "0");
        CdnChooseActivity activity = open();

        tap(list(activity), "cdn_out_ustream");

        // The tap starts CdnConfigActivity for Ustream (index 3) with cdn_action 2301, the sign-in
        // request, and leaves the switch on 0.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CdnConfigActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("cdn_index", -1));
        assertEquals(2301, started.getIntExtra("cdn_action", 0));
        assertEquals(0, new CdnFactory(app).getSwitchState(79111));

        activity.onBackPressed();
        // Nothing was switched, so back reaches the streamer with no calls at all.
        assertTrue(streamer.calls.isEmpty());
    }

    @Test
    public void signingOutOfTheCurrentServiceChoosesTheNextSignedInOne() {
        // Signed in to Twitch (0) and Facebook (5), currently on Twitch.
        signedIn(0, "0", "5");
        CdnChooseActivity activity = open();
        PreferenceFragment fragment = list(activity);
        idle();

        // the row's settings button opens the service's configuration, where the user signs out
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        // Rows are matched by identity with the cdn_in_twitch preference object; the matching
        // row's view is built and its icon2 button clicked.
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference("cdn_in_twitch")) {
                View row = adapter.getView(i, null, rows);
                row.findViewById(android.R.id.icon2).performClick();
            }
        }
        // Opened this way the configuration screen gets only the index, with no cdn_action, unlike
        // the sign-in request above that carried 2301.
        Intent config = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, config.getIntExtra("cdn_index", -1));
        assertFalse(config.hasExtra("cdn_action"));

        // Plays the configuration screen's answer: index 0 with cdn_action 2302, the sign-out,
        // delivered as a RESULT_OK result.
        Intent signedOut = new Intent().putExtra("cdn_index", 0).putExtra("cdn_action", 2302);
        shadowOf(activity).receiveResult(config, Activity.RESULT_OK, signedOut);
        idle();

        assertFalse(CdnFactory.checkAuthorized(app, 0));
        // o111_support_cdn's order: YouTube (not signed in), then Twitch (signed out), then Facebook
        assertEquals(5, new CdnFactory(app).getSwitchState(79111));
        // Signing out of the current service sets a result even without a back press: old_cdn 0,
        // new_cdn 5, and the Facebook row is checked.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra("old_cdn", -1));
        assertEquals(5, result.getIntExtra("new_cdn", -1));
        assertTrue(((com.sollalor.screenstreamer.pref.CdnChooserPreference)
                fragment.findPreference("cdn_in_facebook")).isChecked());
    }
}
