package org.fenmetor.app;

import kotlin.jvm.functions.Function0;

/**
 * Lets TileStartActivity wait for the cover helper before it asks for capture consent. It runs
 * once: when the helper reports in through [task], or when the 6 s timeout posts it.
 */
public final class CoverStarter implements Runnable {
    public final TileStartActivity activity;
    /** Joins CoverHelper.listeners; runs the starter on the main thread once the helper runs. */
    public final Function0 task;
    public boolean done;

    public CoverStarter(TileStartActivity activity) {
        this.activity = activity;
        this.task = () -> {
            if (CoverSupport.isHelperRunning()) activity.runOnUiThread(this);
            return kotlin.Unit.INSTANCE;
        };
    }

    @Override
    public void run() {
        if (done) return;
        done = true;
        CoverHelper.listeners.remove(task);
        activity.getWindow().getDecorView().removeCallbacks(this);
        activity.startScreenCapture();
    }
}
