package app.util;

import java.util.List;

import org.fenmetor.app.MuteOptions;
import org.fenmetor.app.WorshipState;
import org.fenmetor.app.SilencePlan;
import org.fenmetor.app.TimestampedName;

// App helpers.
public final class AppUtils {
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

    /** A phone number as a leading '+' and its digits, e.g. "+49 (30) 123" gives "+4930123"; null when no digit. */
    public static String normalizeNumber(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return null;
        return number.trim().startsWith("+") ? "+" + digits : digits;
    }

    /**
     * What the prayer alarms do now (WorshipAlarms.reschedule). prayers are sorted by time: the prayer is the
     * latest at or before now, next the first after it. A period (silence or media mute) runs from a prayer for
     * its minutes; it starts when its window is open and its prayer isn't the stored last one (so a period the
     * user ended early doesn't come back), ends when its end time is reached or its window closed (option off,
     * length shortened), and is extended when a new prayer or a new length moves its end. An end and a start
     * may come together: the old period is undone before the next one begins.
     */
    public static SilencePlan resolveSchedule(long now, List<TimestampedName> prayers, MuteOptions options,
                                              WorshipState state) {
        TimestampedName prayer = null;
        TimestampedName next = null;
        for (TimestampedName entry : prayers) {
            if (entry.timestamp <= now) {
                prayer = entry;
            } else if (next == null) {
                next = entry;
            }
        }
        boolean[] silent = new boolean[3];
        boolean[] mute = new boolean[3];
        long silentEnd = period(now, prayer, options.silent, options.silentMinutes, state.silentEnd, state.lastPrayer, silent);
        long muteEnd = period(now, prayer, options.mute, options.muteMinutes, state.muteEnd, state.lastPrayer, mute);
        // The prayer is stored as the last one once a period began or moved to it.
        long lastPrayer = silent[0] || silent[2] || mute[0] || mute[2] ? prayer.timestamp : state.lastPrayer;
        long wake = Long.MAX_VALUE;
        for (long t : new long[]{silentEnd, muteEnd, next != null ? next.timestamp : 0L}) {
            if (t > 0L && t < wake) wake = t;
        }
        return new SilencePlan(silent[0], mute[0], silent[1], mute[1], silent[2], mute[2], prayer,
                new WorshipState(silentEnd, muteEnd, lastPrayer), wake == Long.MAX_VALUE ? 0L : wake, next);
    }

    /** One period's new end time (0 for none); flags gets start, end and extended. */
    private static long period(long now, TimestampedName prayer, boolean on, int minutes, long end, long lastPrayer,
                               boolean[] flags) {
        long windowEnd = prayer == null ? 0L : prayer.timestamp + minutes * 60_000L;
        long target = on && now < windowEnd ? windowEnd : 0L;
        flags[1] = end > 0L && (now >= end || target == 0L);
        if (flags[1]) {
            end = 0L;
        }
        if (end > 0L) {
            flags[2] = target != end;
            return target;
        }
        flags[0] = target > 0L && prayer.timestamp != lastPrayer;
        return flags[0] ? target : 0L;
    }

    /** Whether the PROJECT_MEDIA app op is allowed (granted by adb or the helper), so capture starts without asking. */
    public static boolean isMediaProjectOpAllowed(android.content.Context context) {
        android.app.AppOpsManager ops = context.getSystemService(android.app.AppOpsManager.class);
        return ops.unsafeCheckOpNoThrow("android:project_media", android.os.Process.myUid(), context.getPackageName()) == android.app.AppOpsManager.MODE_ALLOWED;
    }
}
