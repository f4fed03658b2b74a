/*
 * Fills an analytics bundle's content_type with the fragment's capture source key and subject
 * name, joined by an underscore.
 */
package com.sollalor.screenstreamer.fragment

import android.os.Bundle

internal class TutorialCompleteLogger(
    private val fragment: CameraFragment): (Bundle) -> Unit {
    override fun invoke(p1: Bundle) {
        p1.putString("content_type",
            fragment.mainViewModel().captureSource().key() + "_" +
                    fragment.mainViewModel().subjectType().name
        )
    }
}
