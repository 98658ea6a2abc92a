package org.fenmetor.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * SetupBridge's failure callbacks for a Shizuku run, called on the main thread with the failure
 * text: kind 0 ends the setup run (setupBusy), kind 1 the blur setup run (blurSetupBusy).
 */
public final class BridgeFailureCallback implements Function1 {
    public final int kind;
    public final SetupBridge bridge;

    public BridgeFailureCallback(int kind, SetupBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final Object invoke(Object text) {
        if (kind == 0) {
            bridge.setupBusy = false;
            bridge.setupError = SetupBridge.errorFor((String) text, false, "failed");
        } else {
            bridge.blurSetupBusy = false;
            bridge.blurError = SetupBridge.errorFor((String) text, false, "failed");
        }
        bridge.pushState();
        return Unit.INSTANCE;
    }
}
