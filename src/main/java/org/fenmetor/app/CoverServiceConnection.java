/*
 * Receives the Shizuku user-service binder on the main thread and passes it to a CoverStartAction
 * on a new thread, so the binder calls that start the covers never block the main thread. done and
 * onApplied are forwarded unchanged for that action to use. A disconnect only clears the
 * controller's service.
 */
package org.fenmetor.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import kotlin.concurrent.ThreadsKt;

/** CoverController's Shizuku user-service connection: a connected CoverService is started off the main thread. */
public final class CoverServiceConnection implements ServiceConnection {
    public final CoverController controller;
    public final Ref.BooleanRef done;
    public final Function1 onApplied;

    public CoverServiceConnection(CoverController controller, Ref.BooleanRef done, Function1 onApplied) {
        this.controller = controller;
        this.done = done;
        this.onApplied = onApplied;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The arguments are start=true, isDaemon=false, no class loader, the name
        // "im-covers-start", and priority -1, which keeps the default.
        ThreadsKt.thread(true, false, null, "im-covers-start", -1, new CoverStartAction(binder, this, controller, done, onApplied));
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // connection itself stays set, so CoverLifecycleTask still unbinds the user service later.
        controller.service = null;
    }
}
