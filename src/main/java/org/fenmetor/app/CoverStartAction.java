package org.fenmetor.app;

import android.os.IBinder;
import android.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import core.ResultHelper;

/**
 * Kind 0 starts an ICoverService it is given; kind 1 first wraps a raw IBinder. Both paths
 * otherwise do the same.
 */
public final class CoverStartAction implements Function0 {
    public final int kind;
    public final CoverController controller;
    public final Ref.BooleanRef started;
    public final Object binder;
    public final Function1 then;

    public CoverStartAction(CoverController coverController, ICoverService iCoverService, Ref.BooleanRef booleanRef, Function1 function1) {
        this.kind = 0;
        this.controller = coverController;
        this.binder = iCoverService;
        this.started = booleanRef;
        this.then = function1;
    }

    public CoverStartAction(IBinder iBinder, CoverServiceConnection coverServiceConnection, CoverController coverController, Ref.BooleanRef booleanRef, Function1 function1) {
        this.kind = 1;
        this.binder = iBinder;
        this.controller = coverController;
        this.started = booleanRef;
        this.then = function1;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Object result;
        Throwable error;
        boolean ok;
        switch (this.kind) {
            case 0:
                CoverController coverController = this.controller;
                ICoverService iCoverService = (ICoverService) this.binder;
                Ref.BooleanRef booleanRef = this.started;
                Function1 function1 = this.then;
                try {
                    // start() is a remote call and may throw.
                    result = Boolean.valueOf(iCoverService.start(coverController.binder));
                } catch (Throwable th) {
                    result = kotlin.ResultKt.createFailure(th);
                }
                error = ResultHelper.exceptionOrNull(result);
                if (error != null) {
                    Log.w("FenmeTor", "covers: helper start failed", error);
                }
                ok = ((Boolean) (result instanceof kotlin.Result.Failure ? Boolean.FALSE : result)).booleanValue();
                // The controller keeps the service only when start() returned true.
                if (ok) {
                    coverController.service = iCoverService;
                }
                // Runs on success and failure alike, passing ok.
                CoverController.postToMain(coverController, booleanRef, function1, ok);
                return kotlin.Unit.INSTANCE;
            default:
                IBinder iBinder = (IBinder) this.binder;
                CoverController coverController2 = this.controller;
                Ref.BooleanRef booleanRef2 = this.started;
                Function1 function12 = this.then;
                // asInterface gives the local object in the same process, otherwise a proxy.
                ICoverService iCoverService2 = ICoverService.Stub.asInterface(iBinder);
                try {
                    result = Boolean.valueOf(iCoverService2.start(coverController2.binder));
                } catch (Throwable th2) {
                    result = kotlin.ResultKt.createFailure(th2);
                }
                error = ResultHelper.exceptionOrNull(result);
                if (error != null) {
                    // The log message differs from kind 0, telling the two paths apart.
                    Log.w("FenmeTor", "covers: start failed", error);
                }
                ok = ((Boolean) (result instanceof kotlin.Result.Failure ? Boolean.FALSE : result)).booleanValue();
                if (ok) {
                    coverController2.service = iCoverService2;
                }
                CoverController.postToMain(coverController2, booleanRef2, function12, ok);
                return kotlin.Unit.INSTANCE;
        }
    }
}
