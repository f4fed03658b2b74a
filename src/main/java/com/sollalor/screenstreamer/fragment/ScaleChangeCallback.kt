package com.sollalor.screenstreamer.fragment

/** Callback instance used by pinch-to-zoom listener */
internal class ScaleChangeCallback: (Boolean) -> Unit {
    /**
     * True from the start of a pinch until 200 ms after it ends.
     */
    var scaling: Boolean = false

    override fun invoke(p1: Boolean) {
        scaling = p1
    }
}
