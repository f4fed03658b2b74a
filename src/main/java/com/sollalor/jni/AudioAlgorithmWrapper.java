package com.sollalor.jni;

import java.nio.ByteBuffer;

/**
 * Wrapper of the native audio algorithm library.
 * Providing functions of volume adjusting and muting.
 */
public class AudioAlgorithmWrapper {

    static {
        // Same library as AVerStreamWraper; loading it again in the same class loader is ignored.
        System.loadLibrary("AVerStreammingApp");
    }

    public static native long adjustVolume(ByteBuffer buffer, int bytes, int multiplier);

    public static native void setVolumeMultiplier(double multiplier, int channel);

    public static native void setMute(boolean bMute);
}
