/*
 * Stand-in for the media engine's GStreamer runtime library (libgstreamer_android). The engine is
 * not rebuilt here: this library only loads, so the wrappers that load it before
 * libAVerStreammingApp start as they do on a device.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
