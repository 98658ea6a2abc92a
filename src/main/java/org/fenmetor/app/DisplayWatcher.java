package org.fenmetor.app;

import android.hardware.display.DisplayManager;

/** Posts a blur task to the worker when the default display changes. */
public final class DisplayWatcher implements DisplayManager.DisplayListener {
    public final ScreenBlur service;

    public DisplayWatcher(ScreenBlur screenBlur) {
        this.service = screenBlur;
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int i) {
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int i) {
        if (i != 0) {
            return;
        }
        ScreenBlur screenBlur = service;
        screenBlur.workerHandler.post(new WorkerTask(screenBlur, 6));
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int i) {
    }
}
