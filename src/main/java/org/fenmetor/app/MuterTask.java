/*
 * Runs one of two background jobs for a VolumeMuter, chosen by kind, and both read and write the
 * muter's shared fields. Kind 0 waits until CoverSupport.canMuteOriginals allows muting, then
 * starts the muter once if it is still active and tells its listener. Any other kind loops while
 * the muter is active. Each sweep refreshes the muter, counts failures and tells the listener only
 * when the (state, exemptUids) pair changed, then waits on wakeups before the next sweep.
 * Throwables escaping invoke are rethrown unchanged.
 */
package org.fenmetor.app;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import core.ResultHelper;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MuterTask implements Function0 {

    public final int kind;
    public final VolumeMuter muter;

    public MuterTask(VolumeMuter muter, int kind) {
        this.kind = kind;
        this.muter = muter;
    }

    @Override
    public final Object invoke() {
        try {
            int kind = this.kind;
            VolumeMuter muter = this.muter;
            switch (kind) {
                case 0: {
                    // Waits for the helper permission, then silences once if still filtering.
                    while (muter.active && !CoverSupport.canMuteOriginals(muter.service)) {
                        // Waits up to 2 seconds or until a wakeup permit arrives; draining
                        // afterwards drops extra permits, so a burst of wakeups costs only one
                        // extra check.
                        muter.wakeups.tryAcquire(2L, TimeUnit.SECONDS);
                        muter.wakeups.drainPermits();
                    }
                    boolean silenced;
                    // active is checked and start is called under the muter's lock, so both happen
                    // as one step against other code that locks the muter.
                    synchronized (muter) {
                        if (muter.active) {
                            muter.lastError = null;
                            muter.start();
                            silenced = true;
                        } else {
                            silenced = false;
                        }
                    }
                    if (silenced) {
                        Log.i("FenmeTor", "muter: permission granted while filtering, silencing now");
                        // The listener is read and called outside the lock.
                        DeferredTask listener = muter.listener;
                        if (listener != null) {
                            listener.invoke();
                        }
                    }
                    return Unit.INSTANCE;
                }
                default:
                    // Negative values raise the thread's scheduling priority on Android.
                    android.os.Process.setThreadPriority(-19);
                    while (true) {
                        boolean active = muter.active;
                        Object result = Unit.INSTANCE;
                        if (!active) {
                            return result;
                        }
                        AccessState stateBefore = muter.state;
                        Set exemptBefore = muter.exemptUids;
                        // Snapshot taken before the sweep; comparing it afterwards decides whether
                        // the listener runs.
                        Pair before = new Pair(stateBefore, exemptBefore);
                        if (!CoverSupport.canMuteOriginals(muter.service)) {
                            // Without permission the sweep is skipped and the failure counters are
                            // left untouched.
                            muter.state = AccessState.NO_PERMISSION;
                            muter.lastError = "Waaiya's helper stopped";
                            AccessState stateAfter = muter.state;
                            Set exemptAfter = muter.exemptUids;
                            if (!before.equals(new Pair(stateAfter, exemptAfter))) {
                                DeferredTask listener = muter.listener;
                                if (listener != null) {
                                    listener.invoke();
                                }
                            }
                            muter.wakeups.tryAcquire(2L, TimeUnit.SECONDS);
                            muter.wakeups.drainPermits();
                            continue;
                        }
                        try {
                            muter.refresh();
                            // A successful refresh resets the run of consecutive failures.
                            // failedSweeps keeps counting every failure.
                            muter.failuresInARow = 0;
                        } catch (Throwable e) {
                            // The throwable is wrapped as a Kotlin failure result, so
                            // exceptionOrNull below yields it, while a successful pass leaves Unit
                            // and yields null.
                            result = ResultKt.createFailure(e);
                        }
                        Throwable error = ResultHelper.exceptionOrNull(result);
                        if (error != null) {
                            muter.lastError = error.toString();
                            muter.failedSweeps++;
                            // Four failures in a row mark the muter as failing.
                            if (++muter.failuresInARow >= 4) {
                                // Failures one to three keep the current state and the fourth in a
                                // row sets FAILING; a later success resets only the counter in
                                // this loop.
                                muter.state = AccessState.FAILING;
                            }
                            Log.w("FenmeTor", "muter: " + error);
                        }
                        AccessState stateAfter = muter.state;
                        Set exemptAfter = muter.exemptUids;
                        // Pair equality compares state and the exempt set by value, so a new set
                        // with the same contents does not notify.
                        if (!before.equals(new Pair(stateAfter, exemptAfter))) {
                            DeferredTask listener = muter.listener;
                            if (listener != null) {
                                listener.invoke();
                            }
                        }
                        // Sweeps repeat every 500 ms unless woken sooner.
                        muter.wakeups.tryAcquire(500L, TimeUnit.MILLISECONDS);
                        muter.wakeups.drainPermits();
                    }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
