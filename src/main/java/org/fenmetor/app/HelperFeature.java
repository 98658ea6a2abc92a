package org.fenmetor.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * A feature that needs the helper even when the grants took: notification text while the screen is shared
 * (API 35+) without WRITE_SECURE_SETTINGS, which the helper writes instead.
 */
public final class HelperFeature {
    private HelperFeature() {
    }

    public static boolean isEnabled(Context ctx) {
        return Build.VERSION.SDK_INT >= 35
                && ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("show_notification_text", false)
                && ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED;
    }
}
