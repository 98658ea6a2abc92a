package org.fenmetor.app;

import rikka.shizuku.Shizuku;

/**
 * The bridge's Shizuku permission-result listener, called on the main thread. A grant asked for by
 * the blur setup goes on with that setup; any other answer is shown.
 */
public final class ActivityResultDispatcher implements Shizuku.OnRequestPermissionResultListener {
    public final SetupBridge bridge;

    public ActivityResultDispatcher(SetupBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onRequestPermissionResult(int requestCode, int grantResult) {
        if (grantResult == 0 && bridge.checkingShizuku) {
            bridge.startShizukuBlur();
        } else {
            bridge.checkingShizuku = false;
            bridge.pushState();
        }
    }
}
