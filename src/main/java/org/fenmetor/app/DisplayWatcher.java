/*
 * Reacts only to changes of the default display; added and removed events are ignored. Each change
 * posts a WorkerTask of kind 6 to the blur's workerHandler, so the follow-up runs on that
 * handler's thread rather than inside the display callback.
 */
package org.fenmetor.app;

import android.hardware.display.DisplayManager;
import android.view.Display;

/** Posts a blur task to the worker when the default display changes. */
public final class DisplayWatcher implements DisplayManager.DisplayListener {
    public final ScreenBlur blur;

    public DisplayWatcher(ScreenBlur blur) {
        this.blur = blur;
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int displayId) {
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int displayId) {
        if (displayId != Display.DEFAULT_DISPLAY) {
            return;
        }
        ScreenBlur screenBlur = blur;
        screenBlur.workerHandler.post(new WorkerTask(screenBlur, 6));
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int displayId) {
    }
}
