/*
 * Stand-in for librenroren_transport, the native peer-to-peer runtime behind
 * site.renroren.android.transport.NativeTransport and NativeGame (tests and the start command only).
 * Every `external` is forwarded to a static method of the Kotlin class site.renroren.stubs.TransportStandIn,
 * which does the work; a Kotlin exception stays pending and is thrown to the caller.
 * FindClass runs per call: it resolves through the loader of NativeTransport/NativeGame (Robolectric's sandbox).
 */
#include <jni.h>

#define STAND_IN "site/renroren/stubs/TransportStandIn"

static jclass standIn(JNIEnv *env) { return (*env)->FindClass(env, STAND_IN); }

static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = standIn(env);
    if (*cls == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define CALL(kind, fallback, name, sig, ...) do { \
        jclass cls; \
        jmethodID id = method(env, &cls, name, sig); \
        if (id == NULL) return fallback; \
        return (*env)->CallStatic##kind##Method(env, cls, id, ##__VA_ARGS__); \
    } while (0)

#define CALL_VOID(name, sig, ...) do { \
        jclass cls; \
        jmethodID id = method(env, &cls, name, sig); \
        if (id != NULL) (*env)->CallStaticVoidMethod(env, cls, id, ##__VA_ARGS__); \
    } while (0)

#define T(name) Java_site_renroren_android_transport_NativeTransport_##name
#define G(name) Java_site_renroren_android_transport_NativeGame_##name

JNIEXPORT void JNICALL T(initialize)(JNIEnv *env, jobject self, jobject context) {
    (void) self;
    CALL_VOID("initialize", "(Landroid/content/Context;)V", context);
}

JNIEXPORT jboolean JNICALL T(networkChange)(JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    CALL(Boolean, JNI_FALSE, "networkChange", "(J)Z", handle);
}

JNIEXPORT jstring JNICALL T(metadata)(JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    CALL(Object, NULL, "metadata", "(J)Ljava/lang/String;", handle);
}

JNIEXPORT jlong JNICALL T(start)(JNIEnv *env, jobject self, jstring config) {
    (void) self;
    CALL(Long, 0, "start", "(Ljava/lang/String;)J", config);
}

JNIEXPORT jstring JNICALL T(endpointId)(JNIEnv *env, jobject self, jstring secretHex) {
    (void) self;
    CALL(Object, NULL, "endpointId", "(Ljava/lang/String;)Ljava/lang/String;", secretHex);
}

JNIEXPORT jstring JNICALL T(generateSecretKey)(JNIEnv *env, jobject self) {
    (void) self;
    CALL(Object, NULL, "generateSecretKey", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL T(decodeDescriptor)(JNIEnv *env, jobject self, jstring encoded) {
    (void) self;
    CALL(Object, NULL, "decodeDescriptor", "(Ljava/lang/String;)Ljava/lang/String;", encoded);
}

JNIEXPORT void JNICALL T(stop)(JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    CALL_VOID("stop", "(J)V", handle);
}

JNIEXPORT jlong JNICALL G(connect)(JNIEnv *env, jobject self, jlong runtime, jstring config, jobject listener) {
    (void) self;
    CALL(Long, 0, "gameConnect", "(JLjava/lang/String;Lsite/renroren/android/transport/GameListener;)J",
        runtime, config, listener);
}

JNIEXPORT jboolean JNICALL G(sendInput)(JNIEnv *env, jobject self, jlong game, jint port, jboolean connected,
        jint buttons, jlong controllerGeneration, jfloatArray axes, jfloatArray motion, jlong motionTimestampNs,
        jboolean hasRotationRate, jfloatArray pointer, jboolean pointerVisible, jboolean pointerPressed) {
    (void) self;
    CALL(Boolean, JNI_FALSE, "gameSendInput", "(JIZIJ[F[FJZ[FZZ)Z", game, port, connected, buttons,
        controllerGeneration, axes, motion, motionTimestampNs, hasRotationRate, pointer, pointerVisible,
        pointerPressed);
}

JNIEXPORT jboolean JNICALL G(sendCommand)(JNIEnv *env, jobject self, jlong game, jstring json) {
    (void) self;
    CALL(Boolean, JNI_FALSE, "gameSendCommand", "(JLjava/lang/String;)Z", game, json);
}

JNIEXPORT jboolean JNICALL G(requestKeyframe)(JNIEnv *env, jobject self, jlong game) {
    (void) self;
    CALL(Boolean, JNI_FALSE, "gameRequestKeyframe", "(J)Z", game);
}

JNIEXPORT jstring JNICALL G(statistics)(JNIEnv *env, jobject self, jlong game) {
    (void) self;
    CALL(Object, NULL, "gameStatistics", "(J)Ljava/lang/String;", game);
}

JNIEXPORT void JNICALL G(stop)(JNIEnv *env, jobject self, jlong game) {
    (void) self;
    CALL_VOID("gameStop", "(J)V", game);
}
