/*
 * Once the Shizuku user service connects, its binder goes to a ShizukuSetupTask on a new thread,
 * together with this run's context, tag, start time, done flag, result callback, action and
 * service arguments. A disconnect does nothing here.
 */
package org.fenmetor.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import kotlin.jvm.functions.Function1;
import rikka.shizuku.Shizuku;
import kotlin.jvm.internal.Ref;

import kotlin.concurrent.ThreadsKt;

/** ShizukuSetup's connection to the SetupService user service: once connected, the run's action goes on its own thread. */
public final class SetupConnection implements ServiceConnection {
    public final Context context;
    public final String tag;
    public final long startMs;
    public final Ref.BooleanRef done;
    public final Function1 onResult;
    public final Function1 action;
    public final Shizuku.UserServiceArgs args;

    public SetupConnection(Context context, String tag, long startMs, Ref.BooleanRef done, Function1 onResult, Function1 action, Shizuku.UserServiceArgs args) {
        this.context = context;
        this.tag = tag;
        this.startMs = startMs;
        this.done = done;
        this.onResult = onResult;
        this.action = action;
        this.args = args;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The task starts at once on a non-daemon thread named "im-shizuku-setup" with the default
        // priority (-1), and this callback returns straight away. The connection is passed twice,
        // and the task holds it.
        ThreadsKt.thread(true, false, null, "im-shizuku-setup", -1, new ShizukuSetupTask(this, action, binder, args, this, context, tag, startMs, done, onResult));
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The run's result, or its timeout, still arrives through ShizukuSetup.finish.
    }
}
