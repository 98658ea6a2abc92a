package org.fenmetor.app;

/**
 * Pushes one value into the blur's vision when run; a null vision makes it a no-op.
 */
public final class VisionFloatUpdater implements Runnable {
    public final float value;
    public final ScreenBlur blur;

    public VisionFloatUpdater(ScreenBlur blur, float value) {
        this.blur = blur;
        this.value = value;
    }

    @Override
    public final void run() {
        Vision vision = this.blur.vision;
        if (vision != null) {
            vision.setMaleClear(this.value);
        }
    }
}
