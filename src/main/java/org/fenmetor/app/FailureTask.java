package org.fenmetor.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * SetupBridge's failure callbacks for a Shizuku run, called on the main thread with the failure
 * text: kind 0 ends the setup run (blurBusy), kind 1 the blur setup run (shizukuBusy).
 */
public final class FailureTask implements Function1 {
    public final int kind;
    public final SetupBridge bridge;

    public FailureTask(int kind, SetupBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final Object invoke(Object text) {
        if (kind == 0) {
            bridge.blurBusy = false;
            bridge.pendingError = SetupBridge.errorFor((String) text, false, "failed");
        } else {
            bridge.shizukuBusy = false;
            bridge.lastError = SetupBridge.errorFor((String) text, false, "failed");
        }
        bridge.pushState();
        return Unit.INSTANCE;
    }
}
