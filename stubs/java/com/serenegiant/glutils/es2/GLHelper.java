/*
 * Stand-in for libcommon's GLHelper (com.serenegiant.glutils.es2), not served by any package
 * registry: the texture deletion that the app calls.
 */
package com.serenegiant.glutils.es2;

import android.opengl.GLES20;

public final class GLHelper {
    private GLHelper() {
    }

    public static void deleteTex(int hTex) {
        GLES20.glDeleteTextures(1, new int[] {hTex}, 0);
    }
}
