/*
 * Stand-in for the media engine library libAVerStreammingApp (the GStreamer RTMP pipeline behind
 * com.sollalor.jni.AVerStreamWraper, and the PCM volume work behind
 * com.sollalor.jni.AudioAlgorithmWrapper). It builds no pipeline and opens no connection: it keeps
 * the pipeline description it is given, counts the buffers and bytes the app sends, and reports
 * an RTMP status and send bitrates computed from them. The volume functions scale and mute 16-bit
 * PCM for real. The engine has one pipeline per process, so every wrapper instance shares it.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RTMP_STATUS_NORMAL 0
#define RTMP_STATUS_TASK_NOT_START 0x600A0002
#define RTMP_STATUS_RTMP_URL_ERROR ((jint) 0xE00C0008)

/* Sent bytes are kept in 100 ms slots; rates are taken over the last 2 s. */
#define SLOT_MS 100
#define SLOTS 20

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *pipeline;
static char *location;
static int running;
static jint status = RTMP_STATUS_NORMAL;
static jint previewMode;
static jlong videoPts, audioPts;
static long long startMs;
static long long videoBuffers, audioBuffers, totalBytes;
static long long slotTime[SLOTS];
static long long slotBytes[SLOTS];

static double volumeMultiplier = 1.0;
static int muted;

static long long nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static char *copyString(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* The RTMP sink's location must be rtmp://host/app...; a pipeline without one (tcp, appsink) has
 * nothing to check. */
static int locationIsValid(const char *p) {
    const char *loc = strstr(p, "rtmpsink");
    if (loc == NULL) return 1;
    loc = strstr(loc, "location=");
    if (loc == NULL) return 0;
    loc += strlen("location=");
    if (*loc == '\'' || *loc == '"') loc++;
    if (strncmp(loc, "rtmp://", 7) != 0) return 0;
    loc += 7;
    const char *slash = strchr(loc, '/');
    return slash != NULL && slash > loc && slash[1] != '\0' && slash[1] != ' ' && slash[1] != '\'';
}

static void countSent(JNIEnv *env, jint size, int video) {
    if (size <= 0) return;
    pthread_mutex_lock(&lock);
    if (!running) {
        status = RTMP_STATUS_TASK_NOT_START;
    } else {
        long long slot = nowMs() / SLOT_MS;
        int i = (int) (slot % SLOTS);
        if (slotTime[i] != slot) {
            slotTime[i] = slot;
            slotBytes[i] = 0;
        }
        slotBytes[i] += size;
        totalBytes += size;
        if (video) videoBuffers++; else audioBuffers++;
    }
    pthread_mutex_unlock(&lock);
}

/* Bits per second over the last 2 s (or since start, when younger). */
static double recentBitrate(void) {
    double rate = 0;
    pthread_mutex_lock(&lock);
    if (running) {
        long long now = nowMs();
        long long slot = now / SLOT_MS;
        long long bytes = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (slot - slotTime[i] < SLOTS) bytes += slotBytes[i];
        }
        long long span = now - startMs;
        if (span > SLOTS * SLOT_MS) span = SLOTS * SLOT_MS;
        if (span < SLOT_MS) span = SLOT_MS;
        rate = bytes * 8.0 * 1000.0 / span;
    }
    pthread_mutex_unlock(&lock);
    return rate;
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_init(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    running = 0;
    status = RTMP_STATUS_NORMAL;
    videoBuffers = audioBuffers = totalBytes = 0;
    memset(slotTime, 0, sizeof slotTime);
    memset(slotBytes, 0, sizeof slotBytes);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_setPipeline(JNIEnv *env, jobject thiz, jstring p) {
    char *copy = copyString(env, p);
    pthread_mutex_lock(&lock);
    free(pipeline);
    pipeline = copy;
    status = (pipeline == NULL || pipeline[0] == '\0' || !locationIsValid(pipeline))
            ? RTMP_STATUS_RTMP_URL_ERROR : RTMP_STATUS_NORMAL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_start(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (pipeline == NULL) {
        status = RTMP_STATUS_TASK_NOT_START;
    } else if (status != RTMP_STATUS_RTMP_URL_ERROR) {
        running = 1;
        startMs = nowMs();
        status = RTMP_STATUS_NORMAL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_stop(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    running = 0;
    if (status != RTMP_STATUS_RTMP_URL_ERROR) status = RTMP_STATUS_NORMAL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_setLocation(JNIEnv *env, jobject thiz, jstring loc) {
    char *copy = copyString(env, loc);
    pthread_mutex_lock(&lock);
    free(location);
    location = copy;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_sendVideoBuffer___3BI(JNIEnv *env, jobject thiz, jbyteArray buf, jint len) {
    if (buf == NULL || len > (*env)->GetArrayLength(env, buf)) return;
    countSent(env, len, 1);
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_sendVideoBuffer__ILjava_nio_ByteBuffer_2II(JNIEnv *env, jobject thiz, jint index, jobject buffer, jint offset, jint size) {
    if (buffer == NULL) return;
    countSent(env, size, 1);
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_sendAudioBuffer___3BI(JNIEnv *env, jobject thiz, jbyteArray buf, jint len) {
    if (buf == NULL || len > (*env)->GetArrayLength(env, buf)) return;
    countSent(env, len, 0);
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_sendAudioBuffer__ILjava_nio_ByteBuffer_2II(JNIEnv *env, jobject thiz, jint index, jobject buffer, jint offset, jint size) {
    if (buffer == NULL) return;
    countSent(env, size, 0);
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_nativeSurfaceInit(JNIEnv *env, jobject thiz, jobject surface) {
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_nativeSurfaceFinalize(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_setVideoPts(JNIEnv *env, jobject thiz, jlong pts) {
    pthread_mutex_lock(&lock);
    videoPts = pts;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_setAudioPts(JNIEnv *env, jobject thiz, jlong pts) {
    pthread_mutex_lock(&lock);
    audioPts = pts;
    pthread_mutex_unlock(&lock);
}

/* Each buffer is sent as soon as it arrives, so slot 0 is always free and nothing is queued. */
JNIEXPORT jint JNICALL Java_com_sollalor_jni_AVerStreamWraper_getFreeVideoBufferId(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sollalor_jni_AVerStreamWraper_getFreeAudioBufferId(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sollalor_jni_AVerStreamWraper_getBufferFreeRate(JNIEnv *env, jobject thiz) {
    return 100;
}

JNIEXPORT jdouble JNICALL Java_com_sollalor_jni_AVerStreamWraper_getAverageSendBitrate(JNIEnv *env, jobject thiz) {
    double rate = 0;
    pthread_mutex_lock(&lock);
    if (running) {
        long long span = nowMs() - startMs;
        if (span < SLOT_MS) span = SLOT_MS;
        rate = totalBytes * 8.0 * 1000.0 / span;
    }
    pthread_mutex_unlock(&lock);
    return rate;
}

JNIEXPORT jdouble JNICALL Java_com_sollalor_jni_AVerStreamWraper_getSendBitrate(JNIEnv *env, jobject thiz) {
    return recentBitrate();
}

/* The stand-in passes on every byte it takes in, so what it receives is what it sends. */
JNIEXPORT jdouble JNICALL Java_com_sollalor_jni_AVerStreamWraper_getRecvBitrate(JNIEnv *env, jobject thiz) {
    return recentBitrate();
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AVerStreamWraper_setPreviewMode(JNIEnv *env, jobject thiz, jint mode) {
    pthread_mutex_lock(&lock);
    previewMode = mode;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_sollalor_jni_AVerStreamWraper_getPreviewMode(JNIEnv *env, jobject thiz) {
    return previewMode;
}

JNIEXPORT jint JNICALL Java_com_sollalor_jni_AVerStreamWraper_getRtmpStatus(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    jint s = status;
    pthread_mutex_unlock(&lock);
    return s;
}

/*
 * AudioAlgorithmWrapper. adjustVolume scales (or, when muted, silences) the 16-bit PCM samples
 * between the buffer position and limit it is given, in place, and returns the level of the result
 * in dB of full scale above one step (0 for silence, about 90 for a full-scale signal).
 */
JNIEXPORT jlong JNICALL Java_com_sollalor_jni_AudioAlgorithmWrapper_adjustVolume(JNIEnv *env, jclass clazz, jobject buffer, jint position, jint limit) {
    if (buffer == NULL || limit <= position || position < 0) return 0;
    jbyteArray array = NULL;
    void *critical = NULL;
    uint8_t *base = (*env)->GetDirectBufferAddress(env, buffer);
    if (base == NULL) {
        jclass cls = (*env)->GetObjectClass(env, buffer);
        jmethodID arrayId = (*env)->GetMethodID(env, cls, "array", "()[B");
        jmethodID offsetId = (*env)->GetMethodID(env, cls, "arrayOffset", "()I");
        array = (jbyteArray) (*env)->CallObjectMethod(env, buffer, arrayId);
        if ((*env)->ExceptionCheck(env) || array == NULL) {
            (*env)->ExceptionClear(env);
            return 0;
        }
        jint arrayOffset = (*env)->CallIntMethod(env, buffer, offsetId);
        if (arrayOffset + limit > (*env)->GetArrayLength(env, array)) return 0;
        critical = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
        if (critical == NULL) return 0;
        base = (uint8_t *) critical + arrayOffset;
    } else if (limit > (*env)->GetDirectBufferCapacity(env, buffer)) {
        return 0;
    }

    pthread_mutex_lock(&lock);
    double multiplier = muted ? 0.0 : volumeMultiplier;
    pthread_mutex_unlock(&lock);

    int16_t *samples = (int16_t *) (base + position);
    int count = (limit - position) / 2;
    double sumSquares = 0;
    for (int i = 0; i < count; i++) {
        double v = samples[i] * multiplier;
        if (v > 32767) v = 32767;
        if (v < -32768) v = -32768;
        samples[i] = (int16_t) lrint(v);
        sumSquares += (double) samples[i] * samples[i];
    }

    if (array != NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, array, critical, 0);
    }
    if (count == 0) return 0;
    double rms = sqrt(sumSquares / count);
    return rms < 1.0 ? 0 : (jlong) (20.0 * log10(rms));
}

/* One gain serves every channel; the app only ever sets channel 0. */
JNIEXPORT void JNICALL Java_com_sollalor_jni_AudioAlgorithmWrapper_setVolumeMultiplier(JNIEnv *env, jclass clazz, jdouble multiplier, jint channel) {
    pthread_mutex_lock(&lock);
    volumeMultiplier = multiplier < 0 ? 0 : multiplier;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sollalor_jni_AudioAlgorithmWrapper_setMute(JNIEnv *env, jclass clazz, jboolean mute) {
    pthread_mutex_lock(&lock);
    muted = mute ? 1 : 0;
    pthread_mutex_unlock(&lock);
}
