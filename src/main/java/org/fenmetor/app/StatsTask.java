package org.fenmetor.app;

import android.graphics.Bitmap;

/**
 * Pushes the given rects and snapshot to the host state, unless the blur has been released.
 */
public final class StatsTask implements Runnable {
    public final ScreenBlur blur;
    public final float[] rects;
    public final int count;
    public final Bitmap snapshot;

    public StatsTask(ScreenBlur blur, float[] rects, int count, Bitmap snapshot) {
        this.blur = blur;
        this.rects = rects;
        this.count = count;
        this.snapshot = snapshot;
    }

    @Override public void run() {
        ScreenBlur blur = this.blur;
        float[] rects = this.rects;
        int count = this.count;
        Bitmap snapshot = this.snapshot;

        // Checked when the task runs, so rects queued before a release are dropped.
        if (blur.released) return;
        blur.overlay.pushRects(rects, count, snapshot, blur.coverMode(), false);
    }
}
