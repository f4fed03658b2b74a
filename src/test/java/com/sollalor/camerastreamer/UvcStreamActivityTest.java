package com.sollalor.camerastreamer;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The USB camera (BU110) screen when no USB camera is attached. */
@RunWith(RobolectricTestRunner.class)
public class UvcStreamActivityTest {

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
        assertEquals(View.GONE, activity.findViewById(R.id.layout_progress).getVisibility());
    }
}
