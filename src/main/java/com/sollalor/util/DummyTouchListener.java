/*
 * Consumes every touch event, so the view it is attached to stops touches from being handled
 * further.
 */
package com.sollalor.util;

import android.view.MotionEvent;
import android.view.View;

public class DummyTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        return true;
    }
}
