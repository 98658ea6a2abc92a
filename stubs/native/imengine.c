/*
 * Stand-in for the app's own native audio engine, libimengine (the JNI side of
 * org.fenmetor.app.Engine). The real library runs the voice/music ONNX models; those models
 * are not shipped, so this one passes the audio through unchanged and reports the models
 * missing: the engine counts as failed unless its voice model file exists.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int failed;
    int mono;
    int policy;
    char name[64];
} engine_t;

static engine_t *eng(jlong handle) { return (engine_t *) (intptr_t) handle; }

JNIEXPORT jlong JNICALL Java_org_fenmetor_app_Engine_nativeCreate(JNIEnv *env, jclass cls,
        jstring specPath, jstring backendPath, jint channels, jint sampleRate, jboolean quant,
        jint flags) {
    engine_t *e = calloc(1, sizeof(engine_t));
    FILE *model = NULL;
    if (specPath != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, specPath, NULL);
        model = fopen(path, "rb");
        const char *base = strrchr(path, '/');
        snprintf(e->name, sizeof e->name, "%s", base ? base + 1 : path);
        (*env)->ReleaseStringUTFChars(env, specPath, path);
    }
    if (model != NULL) fclose(model);
    e->failed = model == NULL;
    if (e->failed) snprintf(e->name, sizeof e->name, "missing");
    return (jlong) (intptr_t) e;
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
    return handle == 0 || eng(handle)->failed;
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
    return handle == 0 ? NULL : (*env)->NewStringUTF(env, eng(handle)->name);
}

/* No detector model either: never reports singing. */
JNIEXPORT jint JNICALL Java_org_fenmetor_app_Engine_nativeDetectorStatus(JNIEnv *env, jclass cls,
        jlong handle, jfloatArray scores) {
    return 0;
}

JNIEXPORT void JNICALL Java_org_fenmetor_app_Engine_nativeDestroy(JNIEnv *env, jclass cls,
        jlong handle) {
    free(eng(handle));
}
