/*
 * Stand-in for libcommon's EGLBase (com.serenegiant.glutils), not served by any package registry.
 * GL rendering is plain here: the EGL context and its window surfaces hold no EGL objects.
 */
package com.serenegiant.glutils;

public class EGLBase {

    /** A shared EGL context. */
    public interface IContext {
    }

    /** A window surface of this EGL context. */
    public interface IEglSurface {
        void makeCurrent();

        void swap();

        void release();
    }

    private boolean released;

    public static EGLBase createFrom(IContext sharedContext, boolean withDepthBuffer, boolean isRecordable) {
        return new EGLBase();
    }

    /** The surface is a Surface, SurfaceHolder or SurfaceTexture. */
    public IEglSurface createFromSurface(Object surface) {
        return new IEglSurface() {
            @Override
            public void makeCurrent() {
            }

            @Override
            public void swap() {
            }

            @Override
            public void release() {
            }
        };
    }

    public void release() {
        released = true;
    }
}
