/*
 * Builds a plain-text report, one section per line, from static state held by FilterService,
 * ScreenBlur and CoverSupport, from permission checks and from the "setup_log" preferences. The
 * stored log text goes last, appended as it is.
 */
package org.fenmetor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DiagnosticsReport {
    /** The diagnostics text the setup screen shares: this device, the filter and blur state, the last setup run. */
    public static String build(Context ctx) {
        // The version in this header is a literal, so it must be edited by hand to match a
        // release.
        StringBuilder report = new StringBuilder("Waaiya 0.2.12\n");
        report.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT)
                .append("), ROM ").append(SystemHelpers.getRomVendor()).append(' ').append(SystemHelpers.makerGroup.getValue()).append('\n');
        report.append("Filter: ").append(FilterService.state).append(", latency ").append(FilterService.latencyMs)
                .append(" ms, muting ").append(FilterService.permission).append('\n');
        // The stats carry the muter's own snapshot (StatusInfo).
        report.append("Stats: ").append(FilterService.stats).append('\n');
        report.append("Blur: ").append(ScreenBlur.overlayState).append(", ").append(ScreenBlur.lastStatus).append('\n');
        report.append("Helper: mode ").append(CoverSupport.isHelperModeOn(ctx)).append(", running ").append(CoverSupport.isHelperRunning()).append('\n');
        report.append("Granted:");
        // Each name becomes " NAME=true" or " NAME=false" after "Granted:", for example "
        // DUMP=false" when that permission is not held.
        for (String permission : new String[] {"RECORD_AUDIO", "POST_NOTIFICATIONS", "DUMP", "WRITE_SECURE_SETTINGS"}) {
            report.append(' ').append(permission).append('=').append(ctx.checkSelfPermission("android.permission." + permission) == PackageManager.PERMISSION_GRANTED);
        }
        SharedPreferences log = ctx.getSharedPreferences("setup_log", Context.MODE_PRIVATE);
        // With no logged setup run the defaults give "Last setup: none at 0, 0 ms", followed by an
        // empty text line.
        report.append("\nLast setup: ").append(log.getString("route", "none")).append(" at ").append(log.getLong("at", 0L))
                .append(", ").append(log.getLong("ms", 0L)).append(" ms\n").append(log.getString("text", ""));
        return report.toString();
    }
}
