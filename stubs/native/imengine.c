/*
 * Stand-in for the app's own native audio engine, libimengine (the JNI side of
 * org.fenmetor.app.Engine). The real library runs the voice/music ONNX models; those models
 * can't be had, so this one stands in for engine and models together: it loads whatever the model
 * path, names itself "pass-through stand-in" and passes the audio through unchanged, with no
 * latency, no run errors and no singing detected.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int mono;
    int policy;
} engine_t;

static engine_t *eng(jlong handle) { return (engine_t *) (intptr_t) handle; }

JNIEXPORT jlong JNICALL Java_org_fenmetor_app_Engine_nativeCreate(JNIEnv *env, jclass cls,
        jstring specPath, jstring backendPath, jint channels, jint sampleRate, jboolean quant,
        jint flags) {
    return (jlong) (intptr_t) calloc(1, sizeof(engine_t));
}

static void pass(JNIEnv *env, jfloatArray in, jfloatArray out) {
    jsize n = (*env)->GetArrayLength(env, in);
    jsize m = (*env)->GetArrayLength(env, out);
    jfloat *buf = (*env)->GetFloatArrayElements(env, in, NULL);
    (*env)->SetFloatArrayRegion(env, out, 0, n < m ? n : m, buf);
    (*env)->ReleaseFloatArrayElements(env, in, buf, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_org_fenmetor_app_Engine_nativeProcess(JNIEnv *env, jclass cls,
        jlong handle, jfloatArray in, jfloatArray out, jint channels) {
    pass(env, in, out);
}

JNIEXPORT jint JNICALL Java_org_fenmetor_app_Engine_nativeProcessHops(JNIEnv *env, jclass cls,
        jlong handle, jfloatArray in, jfloatArray out, jint channels) {
    pass(env, in, out);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_org_fenmetor_app_Engine_nativeFailed(JNIEnv *env, jclass cls,
        jlong handle) {
    return handle == 0;
}

JNIEXPORT jlong JNICALL Java_org_fenmetor_app_Engine_nativeRunErrors(JNIEnv *env, jclass cls,
        jlong handle) {
    return 0;
}

JNIEXPORT void JNICALL Java_org_fenmetor_app_Engine_nativeSetPolicy(JNIEnv *env, jclass cls,
        jlong handle, jint policy) {
    if (handle != 0) eng(handle)->policy = policy;
}

JNIEXPORT jboolean JNICALL Java_org_fenmetor_app_Engine_nativeSetMono(JNIEnv *env, jclass cls,
        jlong handle, jboolean mono) {
    if (handle == 0) return JNI_FALSE;
    eng(handle)->mono = mono;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_org_fenmetor_app_Engine_nativeLatency(JNIEnv *env, jclass cls,
        jlong handle) {
    return 0;
}

JNIEXPORT jint JNICALL Java_org_fenmetor_app_Engine_nativeAlignedLatency(JNIEnv *env, jclass cls,
        jlong handle) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_org_fenmetor_app_Engine_nativeModelName(JNIEnv *env, jclass cls,
        jlong handle) {
    return handle == 0 ? NULL : (*env)->NewStringUTF(env, "pass-through stand-in");
}

/* No singing detector either: never reports singing. */
JNIEXPORT jint JNICALL Java_org_fenmetor_app_Engine_nativeDetectorStatus(JNIEnv *env, jclass cls,
        jlong handle, jfloatArray scores) {
    return 0;
}

JNIEXPORT void JNICALL Java_org_fenmetor_app_Engine_nativeDestroy(JNIEnv *env, jclass cls,
        jlong handle) {
    free(eng(handle));
}
