/*
 * Checks how TimerTextView formats seconds and how it counts on the main looper, whose clock
 * Robolectric moves forward with idleFor without any real waiting.
 */
package com.sollalor.screenstreamer.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimerTextViewTest {

    @Test
    public void countsSecondsAsMinutesAndSeconds() {
        TimerTextView view = new TimerTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        view.setTimeInSecond(3725);
        // 3725 s is 62 × 60 = 3720 plus 5, shown as 62:05. Minutes are not folded into hours, and
        // both fields are padded to two digits.
        assertEquals("62:05", view.getTimeString());

        view.start();
        // start() counts from zero, not from the 3725 set above: 2 s of looper time give 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", view.getText().toString());

        view.stop();
        // Two more seconds after stop() leave the text at 00:02, so stop() removes any pending
        // tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", view.getText().toString());
    }

    @Test
    public void startingAgainCountsFromZeroOnce() {
        TimerTextView view = new TimerTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        view.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second start() after 1 s resets the count and leaves a single ticking chain. The next
        // 2 s give 00:02, not 00:03 (count kept) or a faster count from two chains.
        view.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", view.getText().toString());
    }
}
