package org.fenmetor.app;

import java.nio.ByteBuffer;

/**
 * Thin wrapper over the native screen detector (person, gender, nudity and segmentation models);
 * {@link #close} frees it. The natives live in the app's libimengine.
 */
public final class Vision {

    static {
        System.loadLibrary("imengine");
    }

    /** Zero means no detector: close() resets it to zero, so calling close() twice frees once. */
    public long nativePtr;

    /**
     * Loads the four blur models (a null path is a missing model) for the flags (1 women, 2 nudity)
     * and returns a handle, or 0 when out of memory; status() tells whether the models loaded.
     */
    public static native long load(String person, String gender, String nsfw, String seg, int flags, boolean coversVisible);

    /** 0 when the detector is ready; anything else means its models are missing or failed. */
    public static native int status(long handle);

    public static native String error(long handle);

    /** Whether the covers show in the capture, so the detector can ignore its own covers. */
    public static native void setCoversVisible(long handle, boolean visible);

    /**
     * Detects on one RGBA frame: writes 5 floats per rect (left, top, right, bottom as fractions,
     * then a type) into rects and the tile colours into thumb; returns the count, or -(count+1)
     * when the pass ended early.
     */
    public static native int processFrame(long handle, ByteBuffer rgba, int width, int height, int rowStride, double timeMs, boolean fullSample, float[] rects, int[] thumb, int tilesHigh, int tilesWide);

    private static native void nativeResetTiles(long handle);

    private static native void nativeSetMaleClear(long handle, float value);

    private static native void nativeClose(long handle);

    public final void resetTiles() {
        if (nativePtr != 0) nativeResetTiles(nativePtr);
    }

    public final void setMaleClear(float value) {
        if (nativePtr != 0) nativeSetMaleClear(nativePtr, value);
    }

    public final void close() {
        if (nativePtr != 0) {
            nativeClose(nativePtr);
            nativePtr = 0;
        }
    }
}
