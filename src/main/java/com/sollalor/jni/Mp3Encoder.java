/*
 * Loads MicDSP when the class is initialized and exposes its native MP3 encoder methods.
 */
package com.sollalor.jni;

public class Mp3Encoder {
    static {
        System.loadLibrary("MicDSP");
    }

    public native void init(int inSamplerate, int inChannel, int outBitrate);
    public native byte[] encode(short[] buffer_l, int samples);
    public native void destroy();
}
