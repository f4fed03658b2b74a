/*
 * Stand-in for the GStreamer Android SDK's Java entry point (org.freedesktop.gstreamer.GStreamer).
 * The media engine is not rebuilt here: the native stand-in libraries (stubs/native) are loaded by
 * the app's own wrappers, so init has nothing to set up.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {
    public static void init(Context context) throws Exception {
    }
}
