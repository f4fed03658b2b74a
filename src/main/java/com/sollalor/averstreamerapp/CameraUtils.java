package com.sollalor.averstreamerapp;

import android.hardware.Camera;
import android.util.Log;

import com.sollalor.util.AVerLog;

import java.util.List;
import java.util.Locale;

/**
 * Camera-related utility functions.
 */
public class CameraUtils {
    private static final String TAG = "CameraUtils";
    private static final boolean DEBUG = true;

    /**
     * Attempts to find a preview size that matches the provided width and height (which
     * specify the dimensions of the encoded video).  If it fails to find a match it uses
     * the closest supported size, or else the preferred preview size for video.
     */
    public static IAVerStreamer.Size choosePreviewSize(Camera.Parameters parms, int width, int height) {
        Log.v(TAG, String.format("choose preview size %dx%d", width, height));
        Camera.Size ppsfv = parms.getPreferredPreviewSizeForVideo();
        // 0x0 asks for the camera's preferred video size; without one, 0x0 goes through the search
        // below.
        if (null != ppsfv && 0 == width && 0 == height) {
            parms.setPreviewSize(ppsfv.width, ppsfv.height);
            return new IAVerStreamer.Size(ppsfv.width, ppsfv.height);
        } else {
            int match = Integer.MAX_VALUE;
            int bestIndex = -1;
            List<Camera.Size> sizes = parms.getSupportedPreviewSizes();
            for (int i = 0; i < sizes.size(); ++i) {
                Camera.Size size = sizes.get(i);
                if (size.width == width && size.height == height) {
                    parms.setPreviewSize(width, height);
                    AVerLog.i(String.format(Locale.US, "Use preview size %dx%d", size.width, size.height));
                    Log.v(TAG, String.format("Use preview size %dx%d", size.width, size.height));
                    return new IAVerStreamer.Size(width, height);
                }
                // Width difference counts a quarter as much as height; for 1280x720, 1920x720
                // scores 160 and beats 1280x960 at 240.
                int current = (Math.abs(size.width - width) >> 2) + Math.abs(size.height - height);
                // Strict less-than keeps the earliest size among equal scores.
                if (current < match) {
                    match = current;
                    bestIndex = i;
                }
            }

            // bestIndex stays -1 only when the supported list is empty.
            if (bestIndex >= 0) {
                Camera.Size size = sizes.get(bestIndex);
                AVerLog.i(String.format(Locale.US, "Use similar preview size %dx%d", size.width, size.height));
                parms.setPreviewSize(size.width, size.height);
                Log.v(TAG, String.format("Use similar preview size %dx%d", size.width, size.height));
                return new IAVerStreamer.Size(size.width, size.height);
            } else {
                AVerLog.w("Unable to set preview size to " + width + "x" + height);
                Log.w(TAG, String.format("Unable to set preview size to %dx%d", width, height));
                // failed to find similar one, use preferred size
                if (null != ppsfv) {
                    AVerLog.i(String.format(Locale.US, "Use camera preferred preview size %dx%d", ppsfv.width, ppsfv.height));
                    parms.setPreviewSize(ppsfv.width, ppsfv.height);
                    Log.v(TAG, String.format("Use camera preferred preview size %dx%d", ppsfv.width, ppsfv.height));
                    return new IAVerStreamer.Size(ppsfv.width, ppsfv.height);
                }
            }
        }
        // Reached only with no supported sizes and no preferred size; the preview size is left
        // unchanged.
        return new IAVerStreamer.Size(0, 0);
    }

    /**
     * Attempts to find a fixed preview frame rate that matches the desired frame rate.
     *
     * @return The expected frame rate, in thousands of frames per second.
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parms, int desiredThousandFps) {
        List<int[]> supported = parms.getSupportedPreviewFpsRange();

        for (int[] entry : supported) {
            // Accepts only fixed ranges (min equal to max) matching exactly; values are in
            // thousandths, so 30 fps is 30000.
            if ((entry[0] == entry[1]) && (entry[0] == desiredThousandFps)) {
                parms.setPreviewFpsRange(entry[0], entry[1]);
                return entry[0];
            }
        }

        int[] tmp = new int[2];
        parms.getPreviewFpsRange(tmp);

        // The fallback applies no range to parms, so the camera keeps its current range, whose
        // maximum is reported.
        int guess = tmp[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
        AVerLog.d("Couldn't find match for " + desiredThousandFps + ", using " + guess);
        Log.d(TAG, String.format("Couldn't find match for %d, using %d", desiredThousandFps, guess));
        return guess;
    }

    /**
     * Check supporting zoom.
     *
     * @param mCam
     * @return true if supporting
     */
    public static boolean supportZoom(Camera mCam) {
        if (null != mCam) {
            Camera.Parameters params = mCam.getParameters();
            return params.isZoomSupported();
        }
        return false;
    }

    /**
     * Check supporting focus.
     *
     * @param mCam
     * @return true if supporting
     */
    public static boolean supportFocus(Camera mCam) {
        if (null != mCam) {
            Camera.Parameters params = mCam.getParameters();
            // Focus counts as supported when at least one focus area is allowed.
            return params.getMaxNumFocusAreas() > 0;
        }
        return false;
    }
}
