package org.fenmetor.app;

import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;

public final class BlurModelReloader implements Runnable {

    public final ScreenBlur controller;
    public final int generation;
    public final boolean forceSurface;

    public BlurModelReloader(ScreenBlur screenBlur, int i, boolean z) {
        this.controller = screenBlur;
        this.generation = i;
        this.forceSurface = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ScreenBlur screenBlur = controller;
        if (screenBlur.flags == generation) {
            boolean z = forceSurface;
            if (z) {
                screenBlur.decided = false;
                screenBlur.covered = false;
                screenBlur.coverDeadline = SystemClock.uptimeMillis() + 1000;
            }
            Vision vision = screenBlur.vision;
            if (vision != null) {
                vision.close();
            }
            FilterService service = screenBlur.service;
            boolean covered = screenBlur.covered;
            long handle = Vision.load(ModelAssets.getModelPath(service, "blur_person.onnx"), ModelAssets.getModelPath(service, "blur_gender.onnx"),
                    ModelAssets.getModelPath(service, "blur_nsfw.onnx"), ModelAssets.getModelPath(service, "blur_seg.onnx"), generation, covered);
            Vision vision2 = new Vision();
            vision2.nativePtr = handle;
            screenBlur.paused = (handle == 0L ? -1 : Vision.status(handle)) != 0;
            if (screenBlur.paused) {
                long currentHandle = vision2.nativePtr;
                Log.e("FenmeTor", "blur models: " + (currentHandle == 0L ? "no memory" : Vision.error(currentHandle)));
            }
            if (screenBlur.tilesTakeTurns) {
                vision2.resetTiles();
            }
            vision2.setMaleClear(AppSettings.SMOOTHING_WEIGHTS[screenBlur.prefsHolder.getBlurStrictness()]);
            screenBlur.vision = vision2;
            screenBlur.failStreak = 0;
            if (z) {
                try {
                    VirtualDisplay virtualDisplay = screenBlur.virtualDisplay;
                    if (virtualDisplay != null) {
                        ImageReader imageReader = screenBlur.imageReader;
                        virtualDisplay.setSurface(imageReader != null ? imageReader.getSurface() : null);
                    }
                } catch (Throwable th) {
                    kotlin.ResultKt.createFailure(th);
                }
            }
        }
    }
}
