package org.fenmetor.app;

import android.content.pm.PackageManager;

import rikka.shizuku.Shizuku;

/**
 * The bridge's Shizuku permission-result listener, called on the main thread. A grant asked for by
 * the blur setup goes on with that setup; any other answer is shown.
 */
public final class PermissionResultListener implements Shizuku.OnRequestPermissionResultListener {
    public final SetupBridge bridge;

    public PermissionResultListener(SetupBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onRequestPermissionResult(int requestCode, int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED && bridge.blurPermissionAsked) {
            bridge.startShizukuBlur();
        } else {
            bridge.blurPermissionAsked = false;
            bridge.pushState();
        }
    }
}
