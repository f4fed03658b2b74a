/*
 * Lays out and draws a OneTextView whose text is already within its maximum length. It then checks
 * that drawing neither asks for another draw nor changes the text.
 */
package com.sollalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen streamer's one-line chat text, cut down while it is wider than its bar. */
@RunWith(RobolectricTestRunner.class)
public class OneTextViewTest {

    @Test
    public void aLineTooShortToCutIsDrawnOnceAndLeftAsItIs() {
        OneTextView view = new OneTextView(RuntimeEnvironment.getApplication());
        view.setBaseText("Ann: hi");
        view.setText("Ann: hi");
        // "Ann: hi" is 7 characters against a maximum of 10, so there is nothing to cut.
        view.setMaxLength(10);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 40);
        // Cleared after measure and layout so that the check below sees only invalidations caused
        // by draw itself.
        shadowOf(view).clearWasInvalidated();

        view.draw(new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)));

        // No invalidation from draw means the view schedules no further pass for a line that needs
        // no cutting.
        assertFalse(shadowOf(view).wasInvalidated());
        assertEquals("Ann: hi", view.getText().toString());
    }
}
