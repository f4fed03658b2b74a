/*
 * Stand-in for Grafika's WindowSurface (com.android.grafika.gles), not served by any package
 * registry. A plain stand-in of a GL window surface: it keeps the Surface it was given and draws
 * nothing.
 */
package com.android.grafika.gles;

import android.view.Surface;

public class WindowSurface {
    private final EglCore eglCore;
    private Surface surface;
    private final boolean releaseSurface;
    private long presentationTime;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    public void makeCurrent() {
    }

    public boolean swapBuffers() {
        return surface != null;
    }

    public void setPresentationTime(long nsecs) {
        presentationTime = nsecs;
    }

    public void release() {
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
