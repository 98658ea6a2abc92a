/*
 * Holds the shared state of wireless-debugging pairing and the helpers the UI uses around it. The
 * current SetupStatus lives in a volatile field: setStatus replaces it and posts an ActionTask to
 * the main thread, and isBusy reads it to decide whether a pairing is underway. Start, cancel and
 * code requests go to WirelessSetupService as intents with their own actions. tryRestartHelper
 * checks API level, busy state, helper presence, saved pairing, the wireless-debugging setting and
 * a cooldown before quietly starting that service. The other helpers build the grant command, read
 * settings and network state, and choose the body text for a phase and note.
 */
package org.fenmetor.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

import adb.pairing.AdbCrypto;
import adb.pairing.PairingPhase;
import adb.pairing.PairingStatus;
import actions.ActionTask;
import core.ResultHelper;

/** State and helpers for pairing the app with the device's own wireless-debugging adb. */
public final class WirelessSetup {
    public static final WirelessSetup INSTANCE = new WirelessSetup();
    /**
     * Null until the first setStatus; read without locking from any thread.
     */
    public static volatile SetupStatus status;
    public static final LinkedHashSet observers = new LinkedHashSet<>();
    /**
     * Bound to the main looper, so posted status notifications run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Restart attempts are throttled to one per this interval.
    private static final long RESTART_COOLDOWN_MS = 180000;
    // SystemClock.elapsedRealtime() of the last attempt, 0 while none ran since the app started.
    public static long lastRestartTime = 0;
    public static volatile boolean restartInProgress = false;

    /** The shell command that grants the app DUMP, PROJECT_MEDIA and WRITE_SECURE_SETTINGS. */
    public static String buildGrantCommand(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String pkg = ctx.getPackageName();
        Intrinsics.checkNotNullExpressionValue(pkg, "getPackageName(...)");
        // Each step sends stderr to stdout and echoes its exit status under a label (dump=,
        // project_media=, secure_settings=), so one output shows which step failed; the steps are
        // joined with ";", so a failing step does not stop the later ones.
        return "cmd package grant " + pkg + " android.permission.DUMP 2>&1; echo \"dump=$?\"; cmd appops set " + pkg + " PROJECT_MEDIA allow 2>&1; echo \"project_media=$?\"; cmd package grant " + pkg + " android.permission.WRITE_SECURE_SETTINGS 2>&1; echo \"secure_settings=$?\"";
    }

    public static File keyFile(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // The no-backup directory is left out of automatic backups.
        return new File(ctx.getNoBackupFilesDir(), "adb");
    }

    /**
     * RFC 5705 keying material of the pairing's TLS connection: from the platform's TLS (Conscrypt), or from
     * Conscrypt's own class where it is the JVM's TLS provider.
     */
    public static byte[] exportKeyingMaterial(javax.net.ssl.SSLSocket socket, String label, int length) {
        try {
            // The platform SSLSockets API, present from API 29, is tried first; sockets it does
            // not support fall back to reflection on org.conscrypt.Conscrypt. Both pass a null
            // context value.
            if (android.net.ssl.SSLSockets.isSupportedSocket(socket)) {
                return android.net.ssl.SSLSockets.exportKeyingMaterial(socket, label, null, length);
            }
            return (byte[]) Class.forName("org.conscrypt.Conscrypt").getMethod("exportKeyingMaterial",
                    javax.net.ssl.SSLSocket.class, String.class, byte[].class, int.class).invoke(null, socket, label, null, length);
        } catch (Exception e) {
            // Any failure, including a missing class or method, ends as IllegalStateException with
            // the socket in the message.
            throw new IllegalStateException("no keying material from " + socket, e);
        }
    }

    public static void log(String msg, Throwable cause) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        String line = "wireless setup: " + msg;
        // Without a cause the line is logged at info level; with one it becomes a warning carrying
        // the stack trace.
        if (cause == null) {
            Log.i("FenmeTor", line);
        } else {
            Log.w("FenmeTor", line, cause);
        }
    }

    /** Whether a wlan interface that is up has an address that is neither link-local nor loopback.
     *  True when the interfaces cannot be read.
     */
    public static boolean hasWifiAddress() {
        Object result;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            Intrinsics.checkNotNullExpressionValue(interfaces, "getNetworkInterfaces(...)");
            ArrayList<NetworkInterface> list = Collections.list(interfaces);
            Intrinsics.checkNotNullExpressionValue(list, "list(...)");
            boolean found = false;
            // The labelled break leaves both loops at the first address that qualifies.
            search:
            for (NetworkInterface iface : list) {
                if (iface.isUp() && !iface.isLoopback()) {
                    String name = iface.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    if (name.startsWith("wlan")) {
                        Enumeration<InetAddress> addresses = iface.getInetAddresses();
                        Intrinsics.checkNotNullExpressionValue(addresses, "getInetAddresses(...)");
                        ArrayList<InetAddress> addressList = Collections.list(addresses);
                        Intrinsics.checkNotNullExpressionValue(addressList, "list(...)");
                        for (InetAddress address : addressList) {
                            if (!address.isLinkLocalAddress() && !address.isLoopbackAddress()) {
                                found = true;
                                break search;
                            }
                        }
                    }
                }
            }
            result = found;
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        // Any exception while reading the interfaces makes the result true instead of false.
        return (Boolean) (result instanceof kotlin.Result.Failure ? Boolean.TRUE : result);
    }

    public static boolean isDevelopmentSettingsEnabled(UiActivity ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // A missing setting reads as 0, so it counts as off.
        return Settings.Global.getInt(ctx.getContentResolver(), "development_settings_enabled", 0) == 1;
    }

    /** Opens the wireless-debugging toggle, or the device info screen while developer options are off. */
    public static void openDeveloperSettings(UiActivity ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Object outcome = kotlin.Unit.INSTANCE;
        if (isDevelopmentSettingsEnabled(ctx)) {
            // The fragment args key asks Settings to jump to the wireless debugging toggle; this
            // branch returns without trying the general settings screen when it fails.
            Intent direct = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS").putExtra(":settings:fragment_args_key", "toggle_adb_wireless").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intrinsics.checkNotNullExpressionValue(direct, "addFlags(...)");
            try {
                ctx.startActivity(direct);
            } catch (Throwable th) {
                outcome = kotlin.ResultKt.createFailure(th);
            }
            return;
        }
        Intent about = new Intent("android.settings.DEVICE_INFO_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intrinsics.checkNotNullExpressionValue(about, "addFlags(...)");
        try {
            ctx.startActivity(about);
        } catch (Throwable th) {
            outcome = kotlin.ResultKt.createFailure(th);
        }
        // Only a failure to open device info falls back to the general Settings screen; a failure
        // there is swallowed.
        if (outcome instanceof kotlin.Result.Failure) {
            try {
                ctx.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable th) {
                kotlin.ResultKt.createFailure(th);
            }
        }
    }

    /** Whether a pairing has been saved. */
    public static boolean isPaired(ContextWrapper ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Mode 0 is MODE_PRIVATE; a missing key reads as not paired.
        return ctx.getSharedPreferences("wireless_setup", 0).getBoolean("paired", false);
    }

    /** Sets the status and posts the change to the main thread. */
    public static void setStatus(SetupStatus value) {
        status = value;
        // The field is written before the post, so the posted task can already read the new value.
        mainHandler.post(new ActionTask(9));
    }

    /**
     * Quietly restarts the helper service when a pairing exists and nothing else is in progress.
     * True when the service was started.
     */
    public static boolean tryRestartHelper(Activity ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Wireless debugging needs API 30; the restart is also skipped while a pairing runs, when
        // CoverSupport reports the helper is not missing, or when no pairing is saved.
        if (Build.VERSION.SDK_INT < 30 || isBusy() || !CoverSupport.isHelperMissing(ctx) || !isPaired(ctx)) {
            return false;
        }
        // Wireless debugging switched off stays off; null (nothing readable) passes through.
        if (Intrinsics.areEqual(readAdbWifiEnabled(ctx), Boolean.FALSE)) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        // A value of 0 means no attempt yet. For example, a last try at 100000 ms and now at
        // 200000 ms give 100000, below 180000, so the restart is refused.
        if (lastRestartTime != 0 && now - lastRestartTime < RESTART_COOLDOWN_MS) {
            return false;
        }
        // Stamped before the start call, so a failing start still counts for the cooldown.
        lastRestartTime = now;
        Object started;
        try {
            // The quiet extra rides on the START action; startForegroundService needs API 26,
            // which the API 30 check already ensures.
            started = ctx.startForegroundService(
                    new Intent(ctx, WirelessSetupService.class).setAction("org.fenmetor.app.wsetup.START").putExtra("quiet", true));
        } catch (Throwable th) {
            started = kotlin.ResultKt.createFailure(th);
        }
        Throwable failure = ResultHelper.exceptionOrNull(started);
        if (failure != null) {
            log("cannot restart the helper", failure);
        }
        return !(started instanceof kotlin.Result.Failure);
    }

    /** The wireless-debugging switch; null when it cannot be read. */
    public static Boolean readAdbWifiEnabled(ContextWrapper ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Object setting;
        try {
            // The default -1 marks an absent setting, so an absent and an unreadable setting both
            // give null; 1 means on, and any other non-negative value means off.
            setting = Settings.Global.getInt(ctx.getContentResolver(), "adb_wifi_enabled", -1);
        } catch (Throwable th) {
            setting = kotlin.ResultKt.createFailure(th);
        }
        Integer value = (Integer) (setting instanceof kotlin.Result.Failure ? null : setting);
        if (value == null || value.intValue() < 0) {
            return null;
        }
        return value.intValue() == 1;
    }

    /**
     * Cancels a pairing in progress.
     */
    public static void cancelSetup(UiActivity ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // The cancel intent is sent only while isBusy holds; otherwise the call does nothing.
        if (isBusy()) {
            ctx.startService(new Intent(ctx, WirelessSetupService.class).setAction("org.fenmetor.app.wsetup.CANCEL"));
        }
    }

    /**
     * Whether a pairing is underway.
     */
    public static boolean isBusy() {
        SetupStatus current = status;
        PairingPhase pairingPhase = current != null ? current.phase : null;
        // WAITING, PAIRING and CONNECTING count as busy; a null status or any other phase does
        // not.
        return pairingPhase == PairingPhase.WAITING || pairingPhase == PairingPhase.PAIRING || pairingPhase == PairingPhase.CONNECTING;
    }

    /** Hands a pairing code to the service; false when the code does not parse. */
    public static boolean submitCode(UiActivity ctx, String code) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // A code for which AdbCrypto.parseAddress returns null is rejected before any intent is
        // sent.
        if (AdbCrypto.parseAddress(code) == null) return false;
        ctx.startService(new Intent(ctx, WirelessSetupService.class).setAction("org.fenmetor.app.wsetup.CODE").putExtra("code", code));
        return true;
    }

    /** The string shown under the wireless setup title for this phase and note. */
    public static int bodyResource(Context ctx, PairingPhase phase, PairingStatus note, String detail) {
        // PAIRING and CONNECTING share one text, DONE tells VIA_HELPER apart, FAILED maps each
        // note, and any other phase maps by note with a generic waiting text as the fallback.
        switch (phase) {
            case PAIRING:
            case CONNECTING:
                return R.string.wsetup_body_connecting;
            case DONE:
                return note == PairingStatus.VIA_HELPER ? R.string.wsetup_body_done_helper : R.string.wsetup_body_done;
            case FAILED:
                switch (note) {
                    case PAIRING_FAILED: return R.string.wsetup_body_pairing_failed;
                    case NOT_PAIRED: return R.string.wsetup_body_not_paired;
                    case CONNECT_FAILED: return R.string.wsetup_body_connect_failed;
                    case TIMEOUT: return R.string.wsetup_body_timeout;
                    case GRANT_FAILED:
                        // A grant failure whose detail reads as a permission denial gets
                        // vendor-specific text for two ROM vendors; any other vendor or detail
                        // gets the generic grant-failed text.
                        if (detail != null && SystemHelpers.isPermissionDenial(detail)) {
                            if (SystemHelpers.getRomVendor() == RomVendor.XIAOMI) return R.string.wsetup_body_refused_xiaomi;
                            if (SystemHelpers.getRomVendor() == RomVendor.COLOROS) return R.string.wsetup_body_refused_coloros;
                        }
                        return R.string.wsetup_body_grant_failed;
                    default: return R.string.wsetup_body_failed;
                }
            default:
                switch (note) {
                    case OPEN_PAIRING_DIALOG: return R.string.wsetup_body_open_dialog;
                    case ENTER_CODE: return R.string.wsetup_body_enter_code;
                    case CODE_WAITING_FOR_DIALOG: return R.string.wsetup_body_code_waiting;
                    case WRONG_CODE: return R.string.wsetup_body_wrong_code;
                    case WAITING_FOR_CONNECT_PORT: return R.string.wsetup_body_connect_port;
                    default: return R.string.wsetup_body_waiting;
                }
        }
    }
}
