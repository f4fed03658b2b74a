/*
 * Marks analytics bundles for screen start events as coming from the notification.
 */
package com.sollalor.screenstreamer

import android.os.Bundle

internal object StartSourceLogger : (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        bundle.addFromNotification()
    }

    fun Bundle.addFromNotification() {
        putString("from", "Notification")
    }
}
