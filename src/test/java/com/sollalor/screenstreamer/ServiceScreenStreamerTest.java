/*
 * Builds the streaming service with Robolectric, wraps its onBind result as AIDLScreenStreamer,
 * and idles the main looper after each call so that posted work runs. One test shows the
 * full-screen windows, then leaves the service and checks that the control panel window is gone
 * and detached and what the application's mode and multi-window flag then read. The other sends
 * the stop broadcast before any stream exists and checks that nothing is streaming.
 */
package com.sollalor.screenstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sollalor.averstreamerapp.AIDLScreenStreamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wei.mark.standout.ui.Window;

/** The screen-streaming service, driven through its binder as the game list drives it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreenStreamerTest {

    @Test
    public void leaveServiceTakesTheWindowsOffTheScreenAndLeavesScreenMode() throws Exception {
        // No bindService stub is set up here; the test calls onBind directly with an empty Intent.
        ServiceScreenStreamer service = Robolectric.buildService(ServiceScreenStreamer.class).create().get();
        AIDLScreenStreamer streamer = AIDLScreenStreamer.Stub.asInterface(service.onBind(new Intent()));

        streamer.showFullScreenWindow();
        // Idled so any work the call posted runs before the window is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Window controlPanel = service.getWindow(806);
        assertNotNull(controlPanel);
        assertNotNull(controlPanel.getParent());

        streamer.leaveService();
        shadowOf(Looper.getMainLooper()).idle();

        // getWindow returns null once the window is closed, and the saved reference shows it has
        // left the view hierarchy.
        assertNull(service.getWindow(806));
        assertNull(controlPanel.getParent());
        StreamerApplication application = (StreamerApplication) service.getApplication();
        assertEquals(2417, application.getAppMode());
        assertFalse(application.isMultiWindowEnabled());
    }

    @Test
    public void stopBroadcastBeforeTheStreamHasReportedEndsQuietly() throws Exception {
        ServiceScreenStreamer service = Robolectric.buildService(ServiceScreenStreamer.class).create().get();
        AIDLScreenStreamer streamer = AIDLScreenStreamer.Stub.asInterface(service.onBind(new Intent()));

        // Sent with nothing streaming: the test passes when the receiver handles it without
        // throwing and streaming stays false.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.sollalor.screenstreamer.STOP_BROADCAST"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(streamer.isStreaming());
    }
}
