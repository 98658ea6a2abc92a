package tasks;

import android.os.SystemClock;

import org.fenmetor.app.ScreenBlur;
import org.fenmetor.app.Vision;

/**
 * Re-runs detection on the blur's stashed frame copy, on the im-blur thread. stamp is the
 * frameCount when the copy was stashed; a newer frame or a resize since then drops the run.
 */
public final class PostedFrame implements Runnable {
    public final int stamp;
    public final int kind;
    public final ScreenBlur blur;

    public PostedFrame(int stamp, int kind, ScreenBlur blur) {
        this.stamp = stamp;
        this.kind = kind;
        this.blur = blur;
    }

    @Override
    public final void run() {
        ScreenBlur blur = this.blur;
        Vision vision = blur.vision;
        if (blur.released || blur.frameCount != stamp || vision == null) {
            return;
        }
        blur.lastFrameTime = SystemClock.uptimeMillis();
        try {
            // The copy's time moves on by how long it has waited, so the sampling clock keeps going.
            blur.detectFrame(vision, blur.copyBuffer, blur.copyRowStride, blur.copyTimestamp + (SystemClock.uptimeMillis() - blur.copyTime), true);
        } finally {
            blur.lastFrameTime = 0L;
        }
    }
}
