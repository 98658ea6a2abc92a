package org.fenmetor.app;

/**
 * The bridge's Shizuku binder-dead listener: the Shizuku status shown is refreshed.
 */
public final class ControllerHolder implements rikka.shizuku.Shizuku.OnBinderDeadListener {
    public final SetupBridge bridge;

    public ControllerHolder(SetupBridge bridge) {
        this.bridge = bridge;
    }

    /** Called on the main thread. */
    @Override
    public final void onBinderDead() {
        bridge.pushState();
    }
}
