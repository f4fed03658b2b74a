/*
 * Adds the tutorial's elapsed milliseconds to an analytics bundle as cost.
 */
package com.sollalor.screenstreamer.fragment

import android.os.Bundle

internal class TutorialCostLogger(private val time: Long): (Bundle) -> Unit {
    override fun invoke(p1: Bundle) {
        p1.putLong("cost", time)
    }
}
