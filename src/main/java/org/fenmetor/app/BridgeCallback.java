package org.fenmetor.app;

import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * SetupBridge's callbacks, run on the main thread. Kinds 0 (a part's state changed) and 2 (the Shizuku
 * status changed) push the state; 1 ends the setup run and 3 the blur setup run with success.
 */
public final class BridgeCallback implements Function0<Unit>, Runnable {
    public final int kind;
    public final SetupBridge bridge;

    public BridgeCallback(int kind, SetupBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final Unit invoke() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run();
        } else {
            bridge.mainHandler.post(this);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            bridge.setupBusy = false;
            bridge.setupError = null;
        } else if (kind == 3) {
            bridge.blurSetupBusy = false;
            bridge.blurError = null;
        }
        bridge.pushState();
    }
}
