package org.fenmetor.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

import app.task.SwitchTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import rikka.shizuku.Shizuku;

/**
 * Shizuku as the setup sees it: its status, and runs of SetupService (the grants) as a Shizuku
 * user service, each logged to the "setup_log" prefs and answered once on the main thread.
 */
public final class ShizukuSetup {
    public static final String SHIZUKU_PACKAGE = "moe.shizuku.privileged.api";
    public static final int REQUEST_CODE = 6;
    /** A run that has not answered by then ends as "timeout". */
    public static final long TIMEOUT_MS = 20000L;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /** Told (on the main thread) each time a run has answered. */
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    public static ShizukuStatus getStatus(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(SHIZUKU_PACKAGE, 0);
        } catch (Throwable e) {
            return ShizukuStatus.NOT_INSTALLED;
        }
        if (!Shizuku.pingBinder()) {
            return ShizukuStatus.NOT_RUNNING;
        }
        try {
            if (Shizuku.isPreV11() || Shizuku.getVersion() < 11) {
                return ShizukuStatus.TOO_OLD;
            }
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                return ShizukuStatus.READY;
            }
            // Shizuku answers true once the user has denied: it asks no more.
            return Shizuku.shouldShowRequestPermissionRationale() ? ShizukuStatus.DENIED_PERMANENTLY : ShizukuStatus.NEEDS_PERMISSION;
        } catch (Throwable e) {
            return ShizukuStatus.NOT_RUNNING;
        }
    }

    /** Asks Shizuku for its permission; the answer reaches the permission-result listeners. */
    public static void requestPermission() throws RemoteException {
        Shizuku.requestPermission(REQUEST_CODE);
    }

    /** The grants setup (DUMP, PROJECT_MEDIA, WRITE_SECURE_SETTINGS). */
    public static void runSetup(Context ctx, Function0 ok, Function1 fail) {
        runTask(ctx, "Shizuku setup", ok, fail, new adb.pairing.PairingFunction(4));
    }

    public static void observe(Context ctx, Function0 ok, Function1 fail) {
        runSetup(ctx, ok, fail);
    }

    /**
     * Binds SetupService and runs action(ISetupService) on a worker thread. ok runs when every
     * line of the output says "exit 0", otherwise fail gets the text; both on the main thread.
     */
    public static void runTask(Context ctx, String tag, Function0 ok, Function1 fail, Function1 action) {
        long startMs = SystemClock.elapsedRealtime();
        Ref.BooleanRef done = new Ref.BooleanRef();
        Function1 onResult = text -> {
            if (succeeded((String) text)) {
                ok.invoke();
            } else {
                fail.invoke(text);
            }
            for (Object listener : listeners) ((Function0) listener).invoke();
            return Unit.INSTANCE;
        };
        Shizuku.UserServiceArgs args = new Shizuku.UserServiceArgs(new ComponentName(ctx.getPackageName(), SetupService.class.getName()));
        args.daemon(false);
        args.version(1);
        args.processNameSuffix("setup");
        try {
            Shizuku.bindUserService(args, new SetupConnection(ctx, tag, startMs, done, onResult, action, args));
        } catch (Throwable e) {
            finish(ctx, tag, startMs, done, onResult, "Shizuku: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            return;
        }
        handler.postDelayed(() -> {
            if (!done.element) finish(ctx, tag, startMs, done, onResult, "timeout");
        }, TIMEOUT_MS);
    }

    public static boolean succeeded(String text) {
        boolean any = false;
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            if (!line.contains(" -> exit 0")) return false;
            any = true;
        }
        return any;
    }

    /** Logs the run in "setup_log", then hands text to onResult on the main thread unless done already was. */
    public static void finish(Context ctx, String tag, long startMs, Ref.BooleanRef done, Function1 onResult, String text) {
        ctx.getSharedPreferences("setup_log", Context.MODE_PRIVATE).edit().putString("route", tag)
            .putLong("at", System.currentTimeMillis()).putLong("ms", SystemClock.elapsedRealtime() - startMs)
            .putString("text", StringsKt.take(StringsKt.trim(text).toString(), 2000)).apply();
        handler.post(new SwitchTask(done, onResult, text, 0));
    }
}
