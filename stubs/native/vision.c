/*
 * Stand-in for the natives of org.fenmetor.app.Vision, the app's own screen detector, which is not
 * in the tree. No blur models are shipped, so every detector it loads reports them missing
 * (status 1) and finds nothing. It is linked into the stand-in libimengine.so with the other
 * C files of stubs/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int status;
    int flags;
    jboolean covers_visible;
    float male_clear;
} vision;

#define V(h) ((vision *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_org_fenmetor_app_Vision_load(JNIEnv *env, jclass cls, jstring person,
        jstring gender, jstring nsfw, jstring seg, jint flags, jboolean covers_visible) {
    vision *v = calloc(1, sizeof *v);
    if (v == NULL) return 0;
    v->status = 1; /* the models are missing */
    v->flags = flags;
    v->covers_visible = covers_visible;
    return (jlong) (intptr_t) v;
}

JNIEXPORT jint JNICALL Java_org_fenmetor_app_Vision_status(JNIEnv *env, jclass cls, jlong h) {
    return V(h)->status;
}

JNIEXPORT jstring JNICALL Java_org_fenmetor_app_Vision_error(JNIEnv *env, jclass cls, jlong h) {
    return (*env)->NewStringUTF(env, V(h)->status ? "models missing: no blur models are installed" : "");
}

JNIEXPORT void JNICALL Java_org_fenmetor_app_Vision_setCoversVisible(JNIEnv *env, jclass cls, jlong h,
        jboolean visible) {
    V(h)->covers_visible = visible;
}

JNIEXPORT jint JNICALL Java_org_fenmetor_app_Vision_processFrame(JNIEnv *env, jclass cls, jlong h,
        jobject rgba, jint width, jint height, jint row_stride, jdouble time_ms, jboolean full_sample,
        jfloatArray rects, jintArray thumb, jint tiles_high, jint tiles_wide) {
    return 0; /* no models, no detections */
}

JNIEXPORT void JNICALL Java_org_fenmetor_app_Vision_nativeResetTiles(JNIEnv *env, jclass cls, jlong h) {
}

JNIEXPORT void JNICALL Java_org_fenmetor_app_Vision_nativeSetMaleClear(JNIEnv *env, jclass cls, jlong h,
        jfloat value) {
    V(h)->male_clear = value;
}

JNIEXPORT void JNICALL Java_org_fenmetor_app_Vision_nativeClose(JNIEnv *env, jclass cls, jlong h) {
    free(V(h));
}
