/*
 * Stand-in for the media engine's microphone DSP library (libMicDSP, loaded by
 * com.sollalor.jni.Mp3Encoder). The engine is not rebuilt here: this library only loads.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
