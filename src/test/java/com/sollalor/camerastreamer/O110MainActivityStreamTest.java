/*
 * Runs O110MainActivityWithUvc under Robolectric and checks three things: that the stream button
 * starts and stops streaming, that the camera chooser switches to the front camera, and that
 * nothing streams when no service is chosen. setUp works in a fixed order. It registers two shadow
 * cameras, a selected custom RTMP token and a switch state first. Next it registers the service
 * binders, so the activity's bindService calls resolve when the activity is built. It emits the
 * preview surface change last, once the activity's views exist. The streamer field is an AIDL
 * proxy over the same binder the activity gets, so its isStreaming and getCameraSource show what
 * the activity did. Work that runs off the main thread is observed by polling through await.
 */
package com.sollalor.camerastreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.TextView;

import com.sollalor.averstreamerapp.AIDLCameraStreamer;
import com.sollalor.averstreamerapp.IAVerStreamer;
import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ServiceCameraStreamer;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.cdn.CustomControlService;
import com.sollalor.screenstreamer.cdn.CustomRtmpStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone camera (O110) screen bound to ServiceCameraStreamer: the preview opens the camera,
 * the stream button starts the stream on the chosen service's RTMP address and stops it, and the
 * camera chooser switches to the front camera.
 */
@RunWith(RobolectricTestRunner.class)
public class O110MainActivityStreamTest {
    private Application app;
    /**
     * Proxy over the ServiceCameraStreamer binder that the activity is also bound to, so the tests
     * can read the service's own state.
     */
    private AIDLCameraStreamer streamer;
    private O110MainActivityWithUvc activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Camera ids 0 (back) and 1 (front) are the values the tests later compare with
        // getLastOpenedCameraId.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);

        // the custom RTMP address is the service chosen for the camera mode
        CustomRtmpStore store = CustomRtmpStore.create(app);
        // addToken returns the token that selectToken needs, so the new entry becomes the selected
        // custom address.
        store.selectToken(store.addToken("mine", "rtmp://media.example/live", "key1"));
        // noStreamStartsWithoutAChosenService overwrites this with -1 before it builds its own
        // activity.
        new CdnFactory(app).setSwitchState(79110, 99);

        // Android would start the bound services; here their binders are handed to bindService.
        bind(CustomControlService.class, Robolectric.buildService(CustomControlService.class).create().get()
                .onBind(new Intent(app, CustomControlService.class)));
        // One ServiceCameraStreamer instance supplies the binder that is both registered for
        // binding and wrapped as the test's proxy, so both sides talk to the same service.
        IBinder binder = Robolectric.buildService(ServiceCameraStreamer.class).create().get()
                .onBind(new Intent(app, ServiceCameraStreamer.class));
        bind(ServiceCameraStreamer.class, binder);
        streamer = AIDLCameraStreamer.Stub.asInterface(binder);

        // setup() runs the activity's lifecycle up to resume, so both binders must already be
        // registered by this point.
        activity = Robolectric.buildActivity(O110MainActivityWithUvc.class).setup().get();
        idle();
        SurfaceView preview = activity.findViewById(R.id.camera_preview);
        // The 720x1280 surface change is sent only after setup, because the preview's fake holder
        // exists only once the layout is inflated.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Both cameras report an orientation of 90.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * The binder is registered for this exact intent, so it is returned only when the activity
     * binds with an intent equal to new Intent(app, service).
     */
    private void bind(Class<?> service, IBinder binder) {
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 5 s) for the service's worker threads. */
    private static void await(Condition condition) throws Exception {
        // Deadline of 5000 ms. Each pass idles the main looper so callbacks posted from worker
        // threads run, then sleeps 20 ms. A timeout returns silently, so callers assert
        // afterwards.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // A final idle flushes anything posted after the condition became true.
        idle();
    }

    /**
     * Unlike a plain supplier, holds() may throw, which lets conditions make remote calls on the
     * AIDL proxy.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    @Test
    public void streamButtonStartsAndStopsTheStreamOnTheChosenServiceAddress() throws Exception {
        await(() -> ShadowCamera.getLastOpenedCameraId() == 0);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        TextView button = activity.findViewById(R.id.button_stream);
        button.performClick();
        // The button label changes to the stop text once the stream has started, so it is polled
        // instead of asserting right after the click.
        await(() -> button.getText().equals(app.getString(R.string.O110_stop_stream)));
        assertTrue(streamer.isStreaming());
        assertEquals(app.getString(R.string.O110_stop_stream), button.getText());
        assertEquals("rtmp://media.example/live/key1", O110Settings.getInstance(app).getStreamUrl());

        // Stopping is asserted without polling, so the second click must end streaming and reset
        // the label before performClick returns.
        button.performClick();
        assertFalse(streamer.isStreaming());
        assertEquals(app.getString(R.string.O110_start_stream), button.getText());
    }

    @Test
    public void cameraChooserSwitchesToTheFrontCamera() throws Exception {
        await(() -> ShadowCamera.getLastOpenedCameraId() == 0);

        activity.findViewById(R.id.button_change_camera).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the chooser row with id model2 is expected to open camera id 1 and to record
        // Camera_Facing_Front both in O110Settings and in the service.
        chooser.findViewById(R.id.model2).performClick();
        await(() -> ShadowCamera.getLastOpenedCameraId() == 1);

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(IAVerStreamer.EnumVideoSource.Camera_Facing_Front, O110Settings.getInstance(app).getVideoSource());
        assertEquals(IAVerStreamer.EnumVideoSource.Camera_Facing_Front.toValue(), streamer.getCameraSource());
        assertFalse(chooser.isShowing());
    }

    @Test
    public void noStreamStartsWithoutAChosenService() throws Exception {
        // The switch state -1 is written before a second activity is built, so that activity
        // starts with no service chosen; the setUp activity still exists alongside it.
        new CdnFactory(app).setSwitchState(79110, -1);
        O110MainActivityWithUvc unbound = Robolectric.buildActivity(O110MainActivityWithUvc.class).setup().get();
        idle();

        unbound.findViewById(R.id.button_stream).performClick();
        // There is no state change to poll for, so a fixed 200 ms pause gives any asynchronous
        // start time to show before the check.
        Thread.sleep(200);
        assertFalse(streamer.isStreaming());
    }
}
