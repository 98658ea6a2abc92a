/*
 * Stand-in for the natives of org.fenmetor.app.Vision, the app's own screen detector, which is not
 * in the tree. The blur models can't be had, so it stands in for detector and models together:
 * every detector loads (status 0) and finds nothing in a frame; it still writes the tile colours
 * (each tile's mean colour) that the covers are drawn from. It is linked into the stand-in
 * libimengine.so with the other C files of stubs/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int flags;
    jboolean covers_visible;
    float male_clear;
} vision;

#define V(h) ((vision *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_org_fenmetor_app_Vision_load(JNIEnv *env, jclass cls, jstring person,
        jstring gender, jstring nsfw, jstring seg, jint flags, jboolean covers_visible) {
    vision *v = calloc(1, sizeof *v);
    if (v == NULL) return 0;
    v->flags = flags;
    v->covers_visible = covers_visible;
    return (jlong) (intptr_t) v;
}

JNIEXPORT jint JNICALL Java_org_fenmetor_app_Vision_status(JNIEnv *env, jclass cls, jlong h) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_org_fenmetor_app_Vision_error(JNIEnv *env, jclass cls, jlong h) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_org_fenmetor_app_Vision_setCoversVisible(JNIEnv *env, jclass cls, jlong h,
        jboolean visible) {
    V(h)->covers_visible = visible;
}

/*
 * The thumb holds tiles_high x tiles_wide colours (ARGB), tiles_high across the frame and tiles_wide
 * down it, row by row; each is the mean of the RGBA pixels under that tile. No detections: returns 0.
 */
JNIEXPORT jint JNICALL Java_org_fenmetor_app_Vision_processFrame(JNIEnv *env, jclass cls, jlong h,
        jobject rgba, jint width, jint height, jint row_stride, jdouble time_ms, jboolean full_sample,
        jfloatArray rects, jintArray thumb, jint tiles_high, jint tiles_wide) {
    const uint8_t *pixels = (*env)->GetDirectBufferAddress(env, rgba);
    jlong size = (*env)->GetDirectBufferCapacity(env, rgba);
    if (pixels == NULL || thumb == NULL || tiles_high <= 0 || tiles_wide <= 0) return 0;
    if ((*env)->GetArrayLength(env, thumb) < tiles_high * tiles_wide) return 0;
    jint *tiles = (*env)->GetIntArrayElements(env, thumb, NULL);
    for (int ty = 0; ty < tiles_wide; ty++) {
        for (int tx = 0; tx < tiles_high; tx++) {
            long sum[3] = {0, 0, 0}, count = 0;
            for (int y = ty * height / tiles_wide; y < (ty + 1) * height / tiles_wide; y++) {
                for (int x = tx * width / tiles_high; x < (tx + 1) * width / tiles_high; x++) {
                    jlong at = (jlong) y * row_stride + x * 4;
                    if (at + 3 > size) continue;
                    for (int c = 0; c < 3; c++) sum[c] += pixels[at + c];
                    count++;
                }
            }
            if (count == 0) count = 1;
            tiles[ty * tiles_high + tx] = (jint) (0xFF000000u | (uint32_t) (sum[0] / count) << 16
                    | (uint32_t) (sum[1] / count) << 8 | (uint32_t) (sum[2] / count));
        }
    }
    (*env)->ReleaseIntArrayElements(env, thumb, tiles, 0);
    return 0;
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
