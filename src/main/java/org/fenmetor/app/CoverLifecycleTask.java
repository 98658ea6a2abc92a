package org.fenmetor.app;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rikka.shizuku.Shizuku;

/**
 * Kind 1 stops a controller's covers on its own thread: the service drops its layers, and a
 * Shizuku user service (the controller bound one) is unbound and removed.
 */
public final class CoverLifecycleTask implements Function0 {
    public final CoverController controller;
    public final ICoverService service;
    public final int kind;

    public CoverLifecycleTask(CoverController controller, ICoverService service, int kind) {
        this.controller = controller;
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            if (service != null) service.stop();
        } catch (Throwable failure) {
            Log.w("FenmeTor", "covers: stop failed", failure);
        }
        if (controller.connection != null) {
            try {
                Shizuku.unbindUserService(controller.serviceConfig, null, true);
            } catch (Throwable failure) {
                kotlin.ResultKt.createFailure(failure);
            }
        }
        return Unit.INSTANCE;
    }
}
