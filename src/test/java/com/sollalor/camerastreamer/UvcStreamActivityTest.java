/*
 * Tests UvcStreamActivity under Robolectric, with and without a USB video camera. The
 * attached-camera test selects a custom RTMP address, enables the personal ending, binds
 * CustomControlService, adds a permitted UVC device and an AAC encoder, and then goes through a
 * full cycle. The button is enabled, a click is followed by the countdown and the elapsed time,
 * and a second click plays the ending before the start icon comes back. waitUntil polls on real
 * time while idling the main looper, and idleFor moves the looper clock past the ending. With no
 * camera, the disconnect tip shows and a click shows no connecting progress.
 */
package com.sollalor.camerastreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sollalor.averstreamerapp.O110Settings;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.cdn.CdnFactory;
import com.sollalor.screenstreamer.cdn.CustomControlService;
import com.sollalor.screenstreamer.cdn.CustomRtmpStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The USB camera (BU110) screen, without and with a USB video camera attached. */
@RunWith(RobolectricTestRunner.class)
public class UvcStreamActivityTest {

    /**
     * Polls up to 500 times with 20 ms sleeps (about 10 s), idling the main looper each time. It
     * asserts at the end, so a timeout fails the test.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void attachedCameraStreamsWithTheCountdownAndStopsAfterTheEnding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CustomRtmpStore store = CustomRtmpStore.create(app);
        store.selectToken(store.addToken("mine", "rtmp://media.example/live", "key1"));
        new CdnFactory(app).setSwitchState(79110, 99);
        // Turning on the personal ending is what makes the second click play the ending picture
        // before the stream stops.
        O110Settings.getInstance(app).setPersonalEndingEnabled(true);
        Intent bind = new Intent(app, CustomControlService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CustomControlService.class),
                Robolectric.buildService(CustomControlService.class, bind).create().get().onBind(bind));
        // a USB video-class camera (misc class 0xEF, subclass 2), allowed for the app
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825, 0xEF, 0x02, 0x01,
                "Logi", "Webcam", "1.0", new UsbConfiguration[0], "0001", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // The true argument grants the app permission for the device, so no permission prompt
        // stands between the screen and the camera.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(camera, true);
        // the phone's AAC encoder, its input buffers large enough for a capture buffer
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(
                64 * 1024, 64 * 1024, (in, out) -> out.put(in)));

        // The controller is kept so the activity can be destroyed at the end of the test.
        ActivityController<UvcStreamActivity> screen = Robolectric.buildActivity(UvcStreamActivity.class).setup();
        UvcStreamActivity activity = screen.get();
        View button = activity.findViewById(R.id.button_stream);
        // The button becomes enabled only once the attached camera is ready.
        waitUntil(button::isEnabled);
        assertEquals(View.GONE, activity.findViewById(R.id.uvc_camera_disconnect_tip).getVisibility());

        // the stream goes live once the countdown has run: the elapsed time shows
        button.performClick();
        TextView elapsed = activity.findViewById(R.id.text_cdnName);
        // The elapsed time appears only after the countdown. A value such as "0:00:03" shows the
        // stream is live and counting.
        waitUntil(() -> elapsed.getText().toString().startsWith("0:00:"));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_circlebar).getVisibility());
        assertEquals(R.drawable.func1_btn_stop, shadowOf(button.getBackground()).getCreatedFromResId());

        // stopping plays the ending picture for 8 s: the stream runs on, its elapsed time hidden
        waitUntil(button::isEnabled);
        button.performClick();
        waitUntil(() -> elapsed.getText().length() == 0);
        // One real second later the stop icon is still shown, which means the stream goes on
        // during the ending.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.func1_btn_stop, shadowOf(button.getBackground()).getCreatedFromResId());
        // Moving the looper clock 9 s takes it past the 8 s ending, after which the start icon has
        // to return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        waitUntil(() -> shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.func1_btn_stream);
        screen.pause().stop().destroy(); // its microphone meter would run on
    }

    @Test
    public void withoutAnAttachedCameraTheDisconnectTipShowsAndNoStreamStarts() {
        UvcStreamActivity activity = Robolectric.buildActivity(UvcStreamActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        TextView tip = activity.findViewById(R.id.uvc_camera_disconnect_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(activity.getString(R.string.uvc_no_camera), tip.getText().toString());

        // the stream button does nothing without a camera: no connecting progress shows
        activity.findViewById(R.id.button_stream).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The click did nothing visible: the connecting progress stays GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_progress).getVisibility());
    }
}
