package org.fenmetor.app;

/** What a remote source gets from the setup screen: the bridge, and a way to push its state to the UI. */
public final class SourceHost {
    public final SetupBridge bridge;

    public SourceHost(SetupBridge bridge) {
        this.bridge = bridge;
    }

    public final void pushState() {
        bridge.pushState();
    }
}
