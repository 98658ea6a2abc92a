package app.util;

import java.io.InputStream;
import java.io.Reader;

import kotlin.io.ByteStreamsKt;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.RangesKt;

// App helpers. Its kotlin-stdlib members: coerceInInt/clamp coerceIn, maxLong coerceAtLeast, readText, readAllBytes;
// the app's own members sit beside them.
public final class AppUtils {
    public static int coerceInInt(int value, int minimum, int maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    public static int clamp(int value, int minimum, int maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    public static long maxLong(long value, long minimum) {
        return RangesKt.coerceAtLeast(value, minimum);
    }

    public static String readText(Reader reader) {
        return TextStreamsKt.readText(reader);
    }

    public static byte[] readAllBytes(InputStream input) {
        return ByteStreamsKt.readBytes(input);
    }

    /** Whether a link export runs: LinkExportService's thread, until ExportRunnable closes it. */
    public static boolean isLinkExportBusy() {
        return org.fenmetor.app.LinkExportService.worker != null;
    }

    /** Whether DUMP was granted to this app (by adb or the helper's setup). */
    public static boolean hasDumpPermission(android.content.Context context) {
        return context.checkSelfPermission("android.permission.DUMP") == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Whether a shell-side cover layer can start: the helper runs, or Shizuku runs and granted us. */
    public static boolean isCoverReady(android.content.Context context) {
        if (org.fenmetor.app.CoverHelper.currentService() != null) return true;
        return rikka.shizuku.Shizuku.pingBinder() && rikka.shizuku.Shizuku.checkSelfPermission() == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Whether an accessibility service of this app is turned on in the system settings. */
    public static boolean isAccessibilityEnabled(android.content.Context context) {
        String enabled = android.provider.Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
        return enabled != null && enabled.contains(context.getPackageName() + "/");
    }
}
