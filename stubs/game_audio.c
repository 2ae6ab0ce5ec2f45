/*
 * Stand-in for librenroren_game_audio, the Opus decoder feeding a low-latency audio device behind
 * site.renroren.android.games.GameAudioOutput (tests and the start command only).
 * Opus is decoded and encoded by Debian's libopus (48 kHz stereo). The audio device is a stand-in that
 * only counts and measures: it drains at 48 kHz by the monotonic clock, and its fill level gives the
 * underruns, trims, occupancy and latency reported in the sixteen statistics slots.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <opus/opus.h>

#define RATE 48000
#define CHANNELS 2
#define MAX_FRAMES 5760           /* 120 ms, the longest Opus packet */
#define BURST 96                  /* frames per device burst (2 ms) */
#define BUFFER (BURST * 16)       /* device buffer capacity in frames */
#define RESERVE (BURST * 4)       /* fill level the device aims to keep */
#define ENCODE_FRAMES 480         /* 10 ms packets in nativeEncodeForTest */

typedef struct {
    OpusDecoder *decoder;
    int lastFrames;
    /* The stand-in device: frames written since the stream (re)started and when it started. */
    int64_t written;
    int64_t startedNs;
    int running;
    /* Slots as GameAudioOutput.Statistics reads them. */
    int64_t decoded, concealed, failures, underruns, underrunFrames, trimmed, generation;
    float peak, recentPeak;
} Output;

static int64_t nowNs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t) t.tv_sec * 1000000000LL + t.tv_nsec;
}

/* Frames the device has played since its stream started. */
static int64_t played(const Output *o) {
    return o->running ? (nowNs() - o->startedNs) * RATE / 1000000000LL : 0;
}

static int64_t occupancy(const Output *o) {
    int64_t left = o->written - played(o);
    return left > 0 ? left : 0;
}

/* Hands PCM to the device: measures peaks, counts an underrun when it had drained, trims an overfull buffer. */
static void play(Output *o, const float *pcm, int frames) {
    float packetPeak = 0;
    for (int i = 0; i < frames * CHANNELS; i++) {
        float v = fabsf(pcm[i]);
        if (v > packetPeak) packetPeak = v;
    }
    if (packetPeak > o->peak) o->peak = packetPeak;
    o->recentPeak = packetPeak;
    if (!o->running) {
        o->running = 1;
        o->startedNs = nowNs();
        o->written = 0;
    } else {
        int64_t missing = played(o) - o->written;
        if (missing > 0) {
            o->underruns++;
            o->underrunFrames += missing;
            o->written += missing;
        }
    }
    int64_t room = BUFFER - occupancy(o);
    if (frames > room) {
        o->trimmed += frames - (room > 0 ? room : 0);
        frames = room > 0 ? (int) room : 0;
    }
    o->written += frames;
}

static Output *output(jlong handle) { return (Output *) (intptr_t) handle; }

#define A(name) Java_site_renroren_android_games_GameAudioOutput_##name

JNIEXPORT jlong JNICALL A(nativeOpen)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    int error = 0;
    Output *o = calloc(1, sizeof(Output));
    if (o == NULL) return 0;
    o->decoder = opus_decoder_create(RATE, CHANNELS, &error);
    if (error != OPUS_OK || o->decoder == NULL) {
        free(o);
        return 0;
    }
    o->lastFrames = ENCODE_FRAMES;
    o->generation = 1;
    return (jlong) (intptr_t) o;
}

JNIEXPORT void JNICALL A(nativeClose)(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    Output *o = output(handle);
    if (o == NULL) return;
    opus_decoder_destroy(o->decoder);
    free(o);
}

/* Copies length bytes at offset of a direct or array-backed ByteBuffer; NULL with an exception pending otherwise. */
static unsigned char *packetBytes(JNIEnv *env, jobject buffer, jint offset, jint length) {
    unsigned char *copy = malloc(length > 0 ? (size_t) length : 1);
    if (copy == NULL) return NULL;
    unsigned char *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address != NULL) {
        memcpy(copy, address + offset, (size_t) length);
        return copy;
    }
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jmethodID array = (*env)->GetMethodID(env, cls, "array", "()[B");
    jmethodID arrayOffset = (*env)->GetMethodID(env, cls, "arrayOffset", "()I");
    if (array == NULL || arrayOffset == NULL) { free(copy); return NULL; }
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, buffer, array);
    if ((*env)->ExceptionCheck(env)) { free(copy); return NULL; }
    jint base = (*env)->CallIntMethod(env, buffer, arrayOffset);
    (*env)->GetByteArrayRegion(env, bytes, base + offset, length, (jbyte *) copy);
    if ((*env)->ExceptionCheck(env)) { free(copy); return NULL; }
    return copy;
}

/* Conceals lostBefore packets (the last one from the packet's in-band FEC), decodes the packet, plays both. */
JNIEXPORT jint JNICALL A(nativeDecode)(JNIEnv *env, jclass cls, jlong handle, jobject packet, jint offset,
        jint length, jint lostBefore) {
    (void) cls;
    Output *o = output(handle);
    if (o == NULL || packet == NULL || length <= 0) return -1;
    unsigned char *data = packetBytes(env, packet, offset, length);
    if (data == NULL) return -1;
    float pcm[MAX_FRAMES * CHANNELS];
    int lost = lostBefore < 0 ? 0 : lostBefore > 8 ? 8 : lostBefore;
    for (int i = 0; i < lost; i++) {
        int fec = i == lost - 1;
        int frames = opus_decode_float(o->decoder, fec ? data : NULL, fec ? length : 0, pcm, o->lastFrames, fec);
        if (frames > 0) {
            o->concealed++;
            play(o, pcm, frames);
        }
    }
    int frames = opus_decode_float(o->decoder, data, length, pcm, MAX_FRAMES, 0);
    free(data);
    if (frames < 0) {
        o->failures++;
        return -1;
    }
    o->decoded++;
    o->lastFrames = frames;
    play(o, pcm, frames);
    return frames;
}

JNIEXPORT void JNICALL A(nativeReset)(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    Output *o = output(handle);
    if (o == NULL) return;
    opus_decoder_ctl(o->decoder, OPUS_RESET_STATE);
    o->running = 0;
    o->written = 0;
    o->recentPeak = 0;
    o->generation++;
}

JNIEXPORT void JNICALL A(nativeStatistics)(JNIEnv *env, jclass cls, jlong handle, jlongArray out) {
    (void) cls;
    Output *o = output(handle);
    if (o == NULL || out == NULL || (*env)->GetArrayLength(env, out) < 16) return;
    int64_t fill = occupancy(o);
    jlong values[16] = {
        o->decoded, o->concealed, o->failures, o->underruns, o->underrunFrames, o->trimmed,
        fill, RESERVE, BURST, BUFFER,
        0,                                          /* exclusive: the stand-in device is shared */
        1,                                          /* low latency */
        (fill + BURST) * 1000000LL / RATE,          /* output latency in ms x 1000 */
        (jlong) (o->peak * 1000 + 0.5f),
        o->generation,
        (jlong) (o->recentPeak * 1000 + 0.5f),
    };
    (*env)->SetLongArrayRegion(env, out, 0, 16, values);
}

/* Interleaved stereo float PCM at 48 kHz -> 10 ms Opus packets (the last one padded with silence). */
JNIEXPORT jobjectArray JNICALL A(nativeEncodeForTest)(JNIEnv *env, jclass cls, jfloatArray pcm) {
    (void) cls;
    jint samples = (*env)->GetArrayLength(env, pcm);
    int packets = (samples / CHANNELS + ENCODE_FRAMES - 1) / ENCODE_FRAMES;
    jclass bytesClass = (*env)->FindClass(env, "[B");
    if (bytesClass == NULL) return NULL;
    jobjectArray result = (*env)->NewObjectArray(env, packets, bytesClass, NULL);
    if (result == NULL) return NULL;
    int error = 0;
    OpusEncoder *encoder = opus_encoder_create(RATE, CHANNELS, OPUS_APPLICATION_RESTRICTED_LOWDELAY, &error);
    if (error != OPUS_OK) return NULL;
    jfloat *input = (*env)->GetFloatArrayElements(env, pcm, NULL);
    float frame[ENCODE_FRAMES * CHANNELS];
    unsigned char packet[4000];
    for (int p = 0; p < packets; p++) {
        int start = p * ENCODE_FRAMES * CHANNELS;
        int count = samples - start < ENCODE_FRAMES * CHANNELS ? samples - start : ENCODE_FRAMES * CHANNELS;
        memset(frame, 0, sizeof(frame));
        memcpy(frame, input + start, (size_t) count * sizeof(float));
        int size = opus_encode_float(encoder, frame, ENCODE_FRAMES, packet, sizeof(packet));
        if (size < 0) size = 0;
        jbyteArray bytes = (*env)->NewByteArray(env, size);
        if (bytes == NULL) break;
        (*env)->SetByteArrayRegion(env, bytes, 0, size, (jbyte *) packet);
        (*env)->SetObjectArrayElement(env, result, p, bytes);
        (*env)->DeleteLocalRef(env, bytes);
    }
    (*env)->ReleaseFloatArrayElements(env, pcm, input, JNI_ABORT);
    opus_encoder_destroy(encoder);
    return result;
}
