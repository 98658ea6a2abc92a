/*
 * Builds an engine through PhoneStateHandler.createEngine on a background-priority thread. Under
 * the shared lock, it then either closes the engine when the cancelled flag is set, or stores it
 * with the full flag as a Pair in slot. A failed build is logged and leaves slot untouched.
 */
package org.fenmetor.app;

import android.os.Process;
import android.util.Log;

import kotlin.Pair;
import kotlin.jvm.internal.Ref;

/** Builds a new engine in the background and hands it over through [slot], unless the load was
 * cancelled in the meantime. */
public final class ModelLoader implements Runnable {
    public final Object lock;
    public final Ref.BooleanRef cancelled;
    public final Ref.ObjectRef slot;
    public final FilterService svc;
    public final boolean full;

    public ModelLoader(FilterService svc, boolean full, Object pendingLock,
                       Ref.BooleanRef cancelled, Ref.ObjectRef slot) {
        this.svc = svc;
        this.full = full;
        this.lock = pendingLock;
        this.cancelled = cancelled;
        this.slot = slot;
    }

    @Override public void run() {
        FilterService svc = this.svc;
        boolean full = this.full;
        Object lock = this.lock;
        Ref.BooleanRef cancelled = this.cancelled;
        Ref.ObjectRef slot = this.slot;

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Engine engine;
        try {
            engine = PhoneStateHandler.createEngine(svc, 2, full, 4);
        } catch (Throwable t) {
            Log.e("FenmeTor", "filter: model reload failed", t);
            return;
        }
        // Checking cancelled and writing slot under the same lock makes the two steps one atomic
        // step for any other code that holds that lock.
        synchronized (lock) {
            // A load cancelled while building still closes the engine it made instead of dropping
            // it.
            if (cancelled.element) engine.close();
            else slot.element = new Pair(engine, (Boolean)(full));
        }
    }
}
