package org.fenmetor.app;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import rikka.shizuku.Shizuku;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import core.ResultHelper;

/**
 * Runs an action against the setup service behind the binder, logs the output, and reports a text
 * result.
 */
public final class ShizukuSetupTask implements Function0 {
    public final IBinder binder;

    public final Shizuku.UserServiceArgs config;

    public final Context context;

    public final Ref.BooleanRef callback;
    public final Function1 onResult;
    public final String tag;
    public final long timeoutMillis;

    public final Function1 action;

    /**
     * Both connection arguments are accepted but not stored.
     */
    public ShizukuSetupTask(SetupConnection connection, Function1 function1, IBinder iBinder, Shizuku.UserServiceArgs args, SetupConnection connection2, Context context, String str, long j, Ref.BooleanRef boolRef, Function1 function13) {
        this.action = function1;
        this.binder = iBinder;
        this.config = args;
        this.context = context;
        this.tag = str;
        this.timeoutMillis = j;
        this.callback = boolRef;
        this.onResult = function13;
    }

    @Override
    public final Object invoke() {
        Object r;
        // Any exception from the action is caught, so the calls below always run.
        try {
            ISetupService asInterface = ISetupService.Stub.asInterface(this.binder);
            Intrinsics.checkNotNullExpressionValue(asInterface, "asInterface(...)");
            r = (String) this.action.invoke(asInterface);
        } catch (Throwable t) {
            r = kotlin.ResultKt.createFailure(t);
        }
        if (!(r instanceof kotlin.Result.Failure)) {
            Log.i("FenmeTor", "shizuku setup:\n" + ((String) r));
        }
        Throwable th = ResultHelper.exceptionOrNull(r);
        if (th != null) {
            Log.w("FenmeTor", "shizuku setup failed", th);
        }
        // Runs whether or not the action failed, and its own failure is ignored.
        try {
            Shizuku.unbindUserService(this.config, null, true);
        } catch (Throwable th2) {
            kotlin.ResultKt.createFailure(th2);
        }
        // A failure becomes readable text. A message-less IllegalStateException, for example,
        // gives "Shizuku: IllegalStateException".
        Throwable th3 = ResultHelper.exceptionOrNull(r);
        if (th3 != null) {
            String message = th3.getMessage();
            r = "Shizuku: " + (message == null ? th3.getClass().getSimpleName() : message);
        }
        String str = (String) r;
        // Always called, with either the action's output or the failure text.
        ShizukuSetup.finish(this.context, this.tag, this.timeoutMillis, this.callback, this.onResult, str);
        return kotlin.Unit.INSTANCE;
    }
}
