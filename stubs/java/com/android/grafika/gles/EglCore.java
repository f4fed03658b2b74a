/*
 * Stand-in for Grafika's EglCore (com.android.grafika.gles), which is not served by any package
 * registry. Grafika is a GL renderer: this plain stand-in holds no EGL display or context, it only
 * keeps the members the app calls so the app's code runs.
 */
package com.android.grafika.gles;

import android.opengl.EGLContext;

public final class EglCore {
    /** Asks for a config that a video encoder surface can use. */
    public static final int FLAG_RECORDABLE = 0x01;

    private final int flags;
    private boolean released;

    public EglCore(EGLContext sharedContext, int flags) {
        this.flags = flags;
    }

    public void release() {
        released = true;
    }
}
