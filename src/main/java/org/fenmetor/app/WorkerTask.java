/*
 * Runs one job on a ScreenBlur, chosen by kind. 0 releases the display, reader and vision; 1 tears
 * down the overlay; 2 processes the latest image; 3 re-pushes cached rects; 4 detaches the surface
 * and resets vision and failure state; 5 pushes an empty rect set; 7 restarts the cover decision;
 * 6 and any other kind resize.
 */
package org.fenmetor.app;

import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.SystemClock;

/** One of several small jobs on the blur, chosen by [kind]: teardown, capture, overlay pushes and resets. */
public final class WorkerTask implements Runnable {
    public final int kind;
    public final ScreenBlur blur;

    public WorkerTask(ScreenBlur blur, int kind) {
        this.kind = kind;
        this.blur = blur;
    }

    @Override public void run() {
        switch (this.kind) {
            case 0: {
                ScreenBlur blur = this.blur;
                // Each release has its own try, so a throw from the display still lets the reader
                // close.
                try {
                    VirtualDisplay display = blur.virtualDisplay;
                    if (display != null) display.release();
                } catch (Throwable ignored) { } // best effort
                try {
                    ImageReader reader = blur.imageReader;
                    if (reader != null) reader.close();
                } catch (Throwable ignored) { } // best effort
                Vision vision = blur.vision;
                if (vision != null) vision.close();
                // After closing, vision is set to null, so later checks of the field see no
                // instance rather than a closed one.
                blur.vision = null;
                return;
            }
            case 1: this.blur.overlay.tearDown(); return;
            case 2: {
                ScreenBlur blur = this.blur;
                blur.scheduled = false;
                ImageReader reader = blur.imageReader;
                if (reader != null) blur.processLatestImage(reader);
                return;
            }
            case 3: {
                ScreenBlur blur = this.blur;
                // Re-pushes only while the blur is not released and flags is positive. It reuses
                // the overlay's own cached rects, count, snapshot, mode and edge strip.
                if (!blur.released && blur.flags > 0) {
                    BlurOverlayController overlay = blur.overlay;
                    overlay.pushRects(overlay.cachedRects, overlay.rectCount, overlay.snapshot, overlay.drawMode, overlay.edgeStrip);
                }
                return;
            }
            case 4: {
                ScreenBlur blur = this.blur;
                blur.frameCount++;
                try {
                    VirtualDisplay display = blur.virtualDisplay;
                    if (display != null) display.setSurface(null);
                } catch (Throwable ignored) { } // best effort
                Vision vision = blur.vision;
                if (vision != null) vision.close();
                blur.vision = null;
                // Clearing modelsFailed and failStreak with vision lets the next attempt start
                // from a fresh streak.
                blur.modelsFailed = false;
                blur.failStreak = 0;
                return;
            }
            case 5: {
                ScreenBlur blur = this.blur;
                // Passes the samples array with a count of 0 and a null snapshot, so none of its
                // rects are used.
                blur.overlay.pushRects(blur.detections.samples, 0, null, 0, true);
                return;
            }
            case 6: ScreenBlur.resizeIfNeeded(this.blur); return;
            case 7: {
                ScreenBlur blur = this.blur;
                blur.decided = false;
                blur.covered = false;
                // The deadline is one second past uptimeMillis, a clock that does not advance in
                // deep sleep; at uptime 5000 it becomes 6000.
                blur.coverDeadline = SystemClock.uptimeMillis() + 1000L;
                return;
            }
            default: ScreenBlur.resizeIfNeeded(this.blur); return;
        }
    }
}
