/*
 * Routes a dialog button click to the tile service by the action fixed at construction: 0 saves
 * that the notification text was explained and then calls enableOrRequestPermission(false), 1
 * opens the setup screen, and any other value turns notification text off.
 */
package org.fenmetor.app;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final ScreenShareTileService service;

    public DialogClickListener(ScreenShareTileService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override  // DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // The clicked button index is not used; the action alone decides what happens.
        ScreenShareTileService service = this.service;
        switch (action) {
            case 0:
                Intrinsics.checkNotNullParameter(service, "context");
                service.getSharedPreferences("settings", 0).edit()
                        .putBoolean("notification_text_explained", true).apply();
                service.enableOrRequestPermission(false);
                return;
            case 1:
                service.openSetupScreen();
                return;
            default:
                service.setNotificationTextEnabled(false);
                return;
        }
    }
}
