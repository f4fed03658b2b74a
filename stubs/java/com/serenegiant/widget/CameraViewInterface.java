/*
 * Stand-in for libcommon's CameraViewInterface (com.serenegiant.widget), not served by any
 * package registry: a camera preview view and the callback that hears about its surface.
 */
package com.serenegiant.widget;

import android.view.Surface;

import com.serenegiant.encoder.IVideoEncoder;

public interface CameraViewInterface {
    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }

    void setCallback(Callback callback);

    Surface getSurface();

    void setVideoEncoder(IVideoEncoder encoder);
}
