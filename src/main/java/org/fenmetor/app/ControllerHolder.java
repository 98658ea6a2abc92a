package org.fenmetor.app;

/**
 * The bridge's Shizuku binder-dead listener: the Shizuku status shown is refreshed.
 */
public final class ControllerHolder implements rikka.shizuku.Shizuku.OnBinderDeadListener {
    public final SetupBridge controller;

    public ControllerHolder(SetupBridge controller) {
        this.controller = controller;
    }

    /** Called on the main thread. */
    @Override
    public final void onBinderDead() {
        controller.pushState();
    }
}
