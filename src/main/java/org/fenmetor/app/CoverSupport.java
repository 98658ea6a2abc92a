package org.fenmetor.app;

import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.util.AppUtils;
import kotlin.io.ByteStreamsKt;

/**
 * The cover helper as the rest of the app sees it: whether it runs, whether the app relies on it
 * (helper mode), the dumps it may serve, and the one setting it writes from the shell.
 */
public final class CoverSupport {
    /** The system services whose dumps the helper hands out (VolumeMuter reads both). */
    public static final Set<String> AUDIO_SERVICE_NAMES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("media.audio_policy", "audio")));
    /** Runs the helper's dump reads, one at a time. */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    /** The last dump read handed to the executor. */
    public static volatile Future pending;

    public static boolean isHelperRunning() {
        return CoverHelper.currentService() != null;
    }

    /** Helper mode: the app's grants come through the helper, so it is restarted when it is down. */
    public static boolean isHelperModeOn(Context ctx) {
        return ctx.getSharedPreferences("wireless_setup", Context.MODE_PRIVATE).getBoolean("helper_mode", false);
    }

    public static void setHelperMode(Context ctx, boolean on) {
        ctx.getSharedPreferences("wireless_setup", Context.MODE_PRIVATE).edit().putBoolean("helper_mode", on).apply();
    }

    /** Helper mode is on but the cover helper is not running, so the originals cannot be muted through it. */
    public static boolean isHelperMissing(Context ctx) {
        return isHelperModeOn(ctx) && !isHelperRunning();
    }

    /** Setup is done for muting the originals: DUMP is granted, or the cover helper does it. */
    public static boolean isMuteSetUp(Context ctx) {
        return AppUtils.hasDumpPermission(ctx) || isHelperModeOn(ctx);
    }

    /** Whether other apps' originals can be muted now: DUMP is granted, or the cover helper runs. */
    public static boolean canMuteOriginals(Context ctx) {
        return AppUtils.hasDumpPermission(ctx) || isHelperRunning();
    }

    /** Whether this process started less than 10 s ago, when a running helper may not have reported in yet. */
    public static boolean isProcessYoung() {
        return SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime() < 10000L;
    }

    /** Run in the helper (the shell user, no Context): writes the global notification-text setting. */
    public static boolean setScreenShareProtection(String value) throws java.io.IOException, InterruptedException {
        java.lang.Process process = new ProcessBuilder("/system/bin/settings", "put", "global",
                ScreenShareSetting.KEY, value).redirectErrorStream(true).start();
        ByteStreamsKt.readBytes(process.getInputStream());
        return process.waitFor() == 0;
    }
}
