/*
 * Callback that CircleBar calls when a non-looping countdown passes its last frame.
 */
package com.sollalor.util;

public interface CircleBarListener {

    public void onCountDownFinish();

}
