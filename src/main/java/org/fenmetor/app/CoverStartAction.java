/*
 * Starts a cover service by passing it the controller's binder, then hands the true or false
 * outcome to CoverController.postToMain together with the shared done flag and the onApplied
 * callback. Kind 0 wraps a service object already in hand. Kind 1 wraps a raw IBinder and converts
 * it with ICoverService.Stub.asInterface only when invoked. Both paths log any throwable from
 * start as a warning and count it as false. Only a true result makes the service the controller's
 * current one.
 */
package org.fenmetor.app;

import android.os.IBinder;
import android.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import core.ResultHelper;

public final class CoverStartAction implements Function0 {
    /**
     * Set by the constructor that was used, and chooses the branch in invoke: 0 for a service
     * object, 1 for a raw binder.
     */
    public final int kind;
    public final CoverController controller;
    public final Ref.BooleanRef done;
    /**
     * Holds an ICoverService for kind 0 and an IBinder for kind 1, and invoke casts it to match
     * kind.
     */
    public final Object binder;
    public final Function1 onApplied;

    public CoverStartAction(CoverController controller, ICoverService service, Ref.BooleanRef done, Function1 onApplied) {
        this.kind = 0;
        this.controller = controller;
        this.binder = service;
        this.done = done;
        this.onApplied = onApplied;
    }

    public CoverStartAction(IBinder binder, CoverServiceConnection connection, CoverController controller, Ref.BooleanRef done, Function1 onApplied) {
        this.kind = 1;
        this.binder = binder;
        this.controller = controller;
        this.done = done;
        this.onApplied = onApplied;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Object result;
        Throwable error;
        boolean ok;
        switch (this.kind) {
            case 0:
                CoverController controller = this.controller;
                ICoverService service = (ICoverService) this.binder;
                Ref.BooleanRef done = this.done;
                Function1 onApplied = this.onApplied;
                try {
                    // A throwable from start is stored as a Result failure rather than thrown, so
                    // the callback below is still posted.
                    result = Boolean.valueOf(service.start(controller.binder));
                } catch (Throwable failure) {
                    result = kotlin.ResultKt.createFailure(failure);
                }
                error = ResultHelper.exceptionOrNull(result);
                if (error != null) {
                    Log.w("FenmeTor", "covers: helper start failed", error);
                }
                // A failure counts as false, so an exception and a plain false reply lead to the
                // same outcome.
                ok = ((Boolean) (result instanceof kotlin.Result.Failure ? Boolean.FALSE : result)).booleanValue();
                if (ok) {
                    // The controller only takes the service after a successful start, so a failed
                    // start leaves its current service as it was.
                    controller.service = service;
                }
                // This is posted on both success and failure, so onApplied always learns the
                // outcome.
                CoverController.postToMain(controller, done, onApplied, ok);
                return kotlin.Unit.INSTANCE;
            default:
                IBinder binder = (IBinder) this.binder;
                CoverController connectionController = this.controller;
                Ref.BooleanRef connectionDone = this.done;
                Function1 connectionCallback = this.onApplied;
                // The binder is wrapped at invoke time, and the wrapped interface is what gets
                // stored on success.
                ICoverService userService = ICoverService.Stub.asInterface(binder);
                try {
                    result = Boolean.valueOf(userService.start(connectionController.binder));
                } catch (Throwable failure) {
                    result = kotlin.ResultKt.createFailure(failure);
                }
                error = ResultHelper.exceptionOrNull(result);
                if (error != null) {
                    Log.w("FenmeTor", "covers: start failed", error);
                }
                ok = ((Boolean) (result instanceof kotlin.Result.Failure ? Boolean.FALSE : result)).booleanValue();
                if (ok) {
                    connectionController.service = userService;
                }
                CoverController.postToMain(connectionController, connectionDone, connectionCallback, ok);
                return kotlin.Unit.INSTANCE;
        }
    }
}
