/*
 * Rebuilds the screen blur's native vision models and swaps them into the shared ScreenBlur. A
 * task records the blur flags at creation and whether the filter was just switched on. When it
 * runs, it does nothing unless those flags still equal the blur's current flags, so a task queued
 * before a later flag change is dropped. Otherwise it closes the old Vision, loads four models,
 * records whether loading failed and applies the tile and strictness settings. It then installs
 * the new Vision and, on a fresh start, reattaches the capture surface.
 */
package org.fenmetor.app;

import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;

public final class BlurModelReloader implements Runnable {

    public final ScreenBlur screenBlur;
    public final int flags;
    public final boolean switchedOn;

    public BlurModelReloader(ScreenBlur screenBlur, int flags, boolean switchedOn) {
        this.screenBlur = screenBlur;
        this.flags = flags;
        this.switchedOn = switchedOn;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ScreenBlur blur = screenBlur;
        if (blur.flags == flags) {
            boolean freshStart = switchedOn;
            if (freshStart) {
                blur.decided = false;
                blur.covered = false;
                // A fresh start clears the decision state and gives the covers one second of
                // uptime; for example, uptime 50000 gives a deadline of 51000.
                blur.coverDeadline = SystemClock.uptimeMillis() + 1000;
            }
            Vision vision = blur.vision;
            if (vision != null) {
                // The old Vision is closed before the new models load, so the old and new model
                // sets are never open together.
                vision.close();
            }
            FilterService service = blur.service;
            // This is read after the fresh-start reset, so a fresh start always loads with covered
            // false.
            boolean covered = blur.covered;
            long handle = Vision.load(ModelAssets.getModelPath(service, "blur_person.onnx"), ModelAssets.getModelPath(service, "blur_gender.onnx"),
                    ModelAssets.getModelPath(service, "blur_nsfw.onnx"), ModelAssets.getModelPath(service, "blur_seg.onnx"), flags, covered);
            Vision loaded = new Vision();
            loaded.nativePtr = handle;
            // A zero handle counts as status -1. Both a failed allocation and any nonzero native
            // status therefore set modelsFailed, and the new Vision is installed below either way.
            blur.modelsFailed = (handle == 0L ? -1 : Vision.status(handle)) != 0;
            if (blur.modelsFailed) {
                long currentHandle = loaded.nativePtr;
                Log.e("FenmeTor", "blur models: " + (currentHandle == 0L ? "no memory" : Vision.error(currentHandle)));
            }
            if (blur.tilesTakeTurns) {
                loaded.resetTiles();
            }
            // Strictness indexes SMOOTHING_WEIGHTS directly, so it must lie within that array's
            // bounds.
            loaded.setMaleClear(AppSettings.SMOOTHING_WEIGHTS[blur.settings.getBlurStrictness()]);
            blur.vision = loaded;
            blur.failStreak = 0;
            if (freshStart) {
                try {
                    VirtualDisplay virtualDisplay = blur.virtualDisplay;
                    if (virtualDisplay != null) {
                        ImageReader imageReader = blur.imageReader;
                        // With no ImageReader the display gets a null surface. Any throw here is
                        // caught and its result dropped, so the rest of the reload has already
                        // taken effect.
                        virtualDisplay.setSurface(imageReader != null ? imageReader.getSurface() : null);
                    }
                } catch (Throwable failure) {
                    kotlin.ResultKt.createFailure(failure);
                }
            }
        }
    }
}
