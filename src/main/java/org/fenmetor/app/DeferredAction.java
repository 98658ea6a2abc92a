package org.fenmetor.app;

/** SetupBridge's posted work: kind 0 restarts the cover helper (then pushes), any other kind pushes the state. */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final SetupBridge bridge;

    public DeferredAction(int kind, SetupBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            WirelessSetup.tryRestartHelper(bridge.activity);
        }
        bridge.pushState();
    }
}
