/*
 * Marks analytics bundles for screen stop events as coming from the notification.
 */
package com.sollalor.screenstreamer

import android.os.Bundle

internal object StopSourceLogger : (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        bundle.addFromNotification()
    }

    fun Bundle.addFromNotification() {
        putString("from", "Notification")
    }
}
