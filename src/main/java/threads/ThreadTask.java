package threads;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import app.util.AppUtils;
import common.CommaSeparated;

import org.fenmetor.app.CoverHelper;
import org.fenmetor.app.DumpsysParser;
import org.fenmetor.app.FixController;
import org.fenmetor.app.ICoverService;

/**
 * Kind 2 is the foreground-app watcher ("im-fix-foreground"): while FixController.enabled, it
 * reads the window manager's visible apps every 500 ms (with DUMP, or through the helper), hands
 * them and the blur_off_apps list to FixController and lets it switch the covers off or on.
 */
public final class ThreadTask implements Runnable {
    public final Context context;
    public final int kind;

    public ThreadTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            while (FixController.enabled) {
                String dump = null;
                try {
                    ICoverService helper = CoverHelper.currentService();
                    dump = AppUtils.hasDumpPermission(context) ? FixController.readVisibleApps() : helper != null ? readHelperDump(helper) : null;
                } catch (Throwable th) {
                    kotlin.ResultKt.createFailure(th);
                }
                FixController.lastVisible = dump == null ? null : DumpsysParser.parseDumpsys(dump);
                FixController.lastVisibleAt = SystemClock.uptimeMillis();
                FixController.offApps = CommaSeparated.parseSet(context.getSharedPreferences("settings", 0).getString("blur_off_apps", ""));
                FixController.updateOffState();
                Thread.sleep(500L);
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            // Lets the next ScreenBlur.start create a new watcher.
            FixController.foregroundWatcher = null;
        }
    }

    /** The helper's "visible-apps" window dump, read through a pipe. */
    public static String readHelperDump(ICoverService helper) throws Exception {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        try {
            if (!helper.dumpVisibleApps(pipe[1])) return null;
            // Closing this end lets the read below end when the helper's copy is closed.
            pipe[1].close();
            try (FileInputStream in = new FileInputStream(pipe[0].getFileDescriptor())) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            pipe[1].close();
            pipe[0].close();
        }
    }
}
