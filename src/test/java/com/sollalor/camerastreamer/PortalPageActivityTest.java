/*
 * Tests PortalPageActivity's mode list under Robolectric. Each test lays out the list at one
 * entry, checks the entry's title, taps it and reads which activity was started next. The
 * screen-mode entry leads to CheckRuntimePermissionActivity until write storage, record audio,
 * read phone state and overlay drawing are granted, and then to MultipleSignInActivity. The last
 * test replays the permission screen's RESULT_OK and expects the portal to go on to sign-in.
 */
package com.sollalor.camerastreamer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.cdn.MultipleSignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** The portal: each mode leads to its screen, or first to the permissions it needs. */
@RunWith(RobolectricTestRunner.class)
public class PortalPageActivityTest {

    /**
     * These fields are static so a test can reuse the portal and started intent from its last
     * tapEntry call, for example to feed a result back.
     */
    private static PortalPageActivity portal;
    private static Intent next;

    /** Shows the portal paged to the entry at position, checks its title and taps it. */
    private static String tapEntry(int position, int title) {
        // A new portal is built on every call.
        portal = Robolectric.buildActivity(PortalPageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = portal.findViewById(R.id.recycler_view);
        // Scrolling alone creates no view holders. The explicit 720x1000 measure and layout are
        // what make findViewHolderForAdapterPosition return a holder instead of null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        View entry = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.fake_container);
        assertEquals(portal.getString(title), ((TextView) entry.findViewById(android.R.id.text1)).getText().toString());
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The next started intent names the screen the tap led to; its class name is returned for
        // comparison.
        next = shadowOf(portal).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void usbCameraEntryOpensUsbCameraStreaming() {
        assertEquals(UvcStreamActivity.class.getName(), tapEntry(2, R.string.app_name));
    }

    @Test
    public void screenEntryWithoutPermissionsAsksForThem() {
        // No permissions are granted by default, so tapping entry 1 goes to the permission check.
        assertEquals(CheckRuntimePermissionActivity.class.getName(),
                tapEntry(1, R.string.app_portal_activity_entry_to_o111_title));
    }

    @Test
    public void screenEntryWithPermissionsButNoServiceSignedInOpensSignIn() {
        // These three permissions together with overlay drawing are the ones granted here, after
        // which tapping entry 1 goes to MultipleSignInActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(MultipleSignInActivity.class.getName(),
                tapEntry(1, R.string.app_portal_activity_entry_to_o111_title));
    }

    @Test
    public void screenEntryGoesOnOnceThePermissionsAreGranted() {
        tapEntry(1, R.string.app_portal_activity_entry_to_o111_title);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);

        // Replays the permission screen's result using its own starting intent, after the
        // permissions have been granted in the meantime.
        shadowOf(portal).receiveResult(next, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MultipleSignInActivity.class.getName(),
                shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
    }
}
