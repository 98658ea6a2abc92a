package org.fenmetor.app;

/**
 * Only stores the given SetupBridge; nothing else happens here.
 */
public final class ControllerHolder {
    public final SetupBridge controller;

    public ControllerHolder(SetupBridge controller) {
        this.controller = controller;
    }
}
