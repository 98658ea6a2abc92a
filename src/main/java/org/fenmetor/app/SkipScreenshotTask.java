/*
 * Packages one later call of applySkipScreenshot on a BlurOverlayController, with a fixed
 * OverlayHolder, as a Runnable.
 */
package org.fenmetor.app;

public final class SkipScreenshotTask implements Runnable {
    /**
     * run() switches on kind; any value other than 0 or 1, such as 7, takes the default branch.
     */
    public final int kind;
    public final OverlayHolder payload;
    public final BlurOverlayController target;

    public SkipScreenshotTask(BlurOverlayController target, OverlayHolder payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Every kind calls applySkipScreenshot with the same payload, so kind does not change the
        // outcome.
        switch (kind) {
            case 0:
                target.applySkipScreenshot(payload);
                return;
            case 1:
                target.applySkipScreenshot(payload);
                return;
            default:
                target.applySkipScreenshot(payload);
        }
    }
}
