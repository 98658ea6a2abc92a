package org.fenmetor.app;

import android.os.SystemClock;

/**
 * A deadline stored as "remainingMs,elapsedRealtime,bootCount". It runs on elapsedRealtime, so
 * moving the wall clock does not shorten it; after a reboot it holds the time it had banked.
 */
public final class Countdown {
    public final int boot;
    public final long remainingAtSave;
    public final long savedAt;

    public Countdown(int boot, long remainingAtSave, long savedAt) {
        this.boot = boot;
        this.remainingAtSave = remainingAtSave;
        this.savedAt = savedAt;
    }

    /** Milliseconds left, negative once passed; system is the AppSettings of kind 2 (the boot count). */
    public long remaining(AppSettings system) {
        if (boot != system.getBootCount()) {
            return remainingAtSave;
        }
        return remainingAtSave - (SystemClock.elapsedRealtime() - savedAt);
    }
}
