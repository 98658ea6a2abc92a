package org.fenmetor.app;

/**
 * Pushes one value into the owner's vision when run; a null vision makes it a no-op.
 */
public final class VisionFloatUpdater implements Runnable {
    public final float value;
    public final ScreenBlur owner;

    public VisionFloatUpdater(ScreenBlur owner, float value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        Vision vision = this.owner.vision;
        if (vision != null) {
            vision.setMaleClear(this.value);
        }
    }
}
