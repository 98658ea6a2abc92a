package org.fenmetor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

/** The system setting that shows notification text while the screen is shared (API 35+), as the filter sets it. */
public final class ScreenShareSetting {
    static final String KEY = "disable_screen_share_protections_for_apps_and_notifications";
    /** Whether notification text shows in the running filter's capture, read when it started; null when not running. */
    public static volatile Boolean shownAtStart;
    /** Set when the system ignores the notification-text setting. */
    public static volatile boolean ignoredBySystem;

    /** Whether notification text shows while the screen is shared. */
    public static boolean isShown(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), KEY, 0) == 1;
    }

    /** Shows (1) or hides (0) notification text while the screen is shared: directly, or through the helper. */
    public static boolean write(Context ctx, int value) {
        try {
            if (ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED) {
                return Settings.Global.putInt(ctx.getContentResolver(), KEY, value);
            }
            ICoverService helper = CoverHelper.currentService();
            return helper != null && helper.putScreenShareProtection(value);
        } catch (Exception e) {
            return false;
        }
    }

    /** Hides notification text again if the filter showed it. */
    public static void restore(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("screen_share", 0);
        if (prefs.getBoolean("changed_by_waaiya", false) && write(ctx, 0)) {
            prefs.edit().remove("changed_by_waaiya").commit();
        }
    }
}
