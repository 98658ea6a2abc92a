package r1;

// The app's own helpers.
public final class a_2 {
    private static final String SCREEN_SHARE = "disable_screen_share_protections_for_apps_and_notifications";
    /** Whether notification text shows in the running filter's capture, read when it started; null when not running. */
    public static volatile Boolean b;
    /** Set when the system ignores the notification-text setting. */
    public static volatile boolean a_3;

    /** Whether notification text shows while the screen is shared (API 35+). */
    public static boolean C(android.content.Context ctx) {
        return android.provider.Settings.Global.getInt(ctx.getContentResolver(), SCREEN_SHARE, 0) == 1;
    }

    /** Shows (1) or hides (0) notification text while the screen is shared: directly, or through the helper. */
    public static boolean D(android.content.Context ctx, int value) {
        try {
            if (ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0) {
                return android.provider.Settings.Global.putInt(ctx.getContentResolver(), SCREEN_SHARE, value);
            }
            org.fenmetor.app.ICoverService helper = org.fenmetor.app.CoverHelper.currentService();
            return helper != null && helper.putScreenShareProtection(value);
        } catch (Exception e) {
            return false;
        }
    }

    /** Hides notification text again if the filter showed it. */
    public static void I(android.content.Context ctx) {
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("screen_share", 0);
        if (prefs.getBoolean("changed_by_waaiya", false) && D(ctx, 0)) {
            prefs.edit().remove("changed_by_waaiya").commit();
        }
    }
}
