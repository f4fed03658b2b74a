/*
 * Stand-in for Grafika's FullFrameRect (com.android.grafika.gles), not served by any package
 * registry. A plain stand-in of the full-frame textured rectangle: it hands out a texture name
 * and draws nothing.
 */
package com.android.grafika.gles;

import android.opengl.GLES20;

public class FullFrameRect {
    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        return textures[0];
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }

    public void release(boolean doEglCleanup) {
        program = null;
    }
}
