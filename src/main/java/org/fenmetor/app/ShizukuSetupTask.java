/*
 * Runs one setup step against a Shizuku user service and reports its text outcome. invoke wraps
 * the binder as ISetupService, calls action with it, expects a String back and logs success or
 * failure. It then unbinds the user service described by args and turns any failure into a line
 * starting with "Shizuku: ". The result goes to ShizukuSetup.finish together with context, tag,
 * startMs, done and onResult.
 */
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

public final class ShizukuSetupTask implements Function0 {
    public final IBinder binder;

    public final Shizuku.UserServiceArgs args;

    public final Context context;

    public final Ref.BooleanRef done;
    public final Function1 onResult;
    public final String tag;
    public final long startMs;

    public final Function1 action;

    public ShizukuSetupTask(SetupConnection connection, Function1 action, IBinder binder, Shizuku.UserServiceArgs args, SetupConnection connection2, Context context, String tag, long startMs, Ref.BooleanRef done, Function1 onResult) {
        this.action = action;
        this.binder = binder;
        this.args = args;
        this.context = context;
        this.tag = tag;
        this.startMs = startMs;
        this.done = done;
        this.onResult = onResult;
    }

    @Override
    public final Object invoke() {
        Object result;
        try {
            ISetupService asInterface = ISetupService.Stub.asInterface(this.binder);
            Intrinsics.checkNotNullExpressionValue(asInterface, "asInterface(...)");
            // A non-String return fails this cast and is handled like any other failure.
            result = (String) this.action.invoke(asInterface);
        } catch (Throwable t) {
            result = kotlin.ResultKt.createFailure(t);
        }
        if (!(result instanceof kotlin.Result.Failure)) {
            Log.i("FenmeTor", "shizuku setup:\n" + ((String) result));
        }
        Throwable failure = ResultHelper.exceptionOrNull(result);
        if (failure != null) {
            Log.w("FenmeTor", "shizuku setup failed", failure);
        }
        try {
            // Unbinding happens on success and failure alike, and its own errors are discarded.
            Shizuku.unbindUserService(this.args, null, true);
        } catch (Throwable ignored) {
            kotlin.ResultKt.createFailure(ignored);
        }
        Throwable cause = ResultHelper.exceptionOrNull(result);
        if (cause != null) {
            String message = cause.getMessage();
            // A null message falls back to the class name: an IllegalStateException without a
            // message gives "Shizuku: IllegalStateException".
            result = "Shizuku: " + (message == null ? cause.getClass().getSimpleName() : message);
        }
        String text = (String) result;
        ShizukuSetup.finish(this.context, this.tag, this.startMs, this.done, this.onResult, text);
        return kotlin.Unit.INSTANCE;
    }
}
