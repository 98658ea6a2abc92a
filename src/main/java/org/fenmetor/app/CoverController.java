/*
 * When CoverHelper already has an ICoverService, start runs CoverStartAction on a background
 * thread. Otherwise it binds a Shizuku user service described by serviceConfig through a
 * CoverServiceConnection and posts a SwitchTask to the main handler 8000 ms later. One
 * Ref.BooleanRef per start call is shared by those callbacks and by postToMain, which hands the
 * applied flag to ResultRunnable on the main looper. stop clears the service field and passes the
 * old reference to CoverLifecycleTask on its own thread.
 */
package org.fenmetor.app;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import kotlin.jvm.functions.Function1;
import rikka.shizuku.Shizuku;
import kotlin.jvm.internal.Ref;
import app.task.SwitchTask;
import kotlin.concurrent.ThreadsKt;

// Starts and stops the cover service, through the Waaiya helper when it is available,
// otherwise as a Shizuku user service.
public final class CoverController {
    /**
     * Bound to the main looper, so every runnable posted here, including results from postToMain,
     * runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Shizuku.UserServiceArgs serviceConfig;
    public final Binder binder = new Binder();
    public volatile ICoverService service;
    public volatile boolean healthCheckPending;
    public volatile boolean unhealthy;
    public CoverServiceConnection connection;
    public String status;

    public CoverController(FilterService filter) {
        Shizuku.UserServiceArgs serviceConfig = new Shizuku.UserServiceArgs(new ComponentName(filter.getPackageName(), CoverService.class.getName()));
        serviceConfig.daemon(false);
        serviceConfig.processNameSuffix("covers");
        serviceConfig.version(15);
        this.serviceConfig = serviceConfig;
        // Empty until start records which path it took.
        this.status = "";
    }

    // Binds the cover helper and reports on the main thread whether it was applied.
    public final void start(Function1 onApplied) {
        Ref.BooleanRef completed = new Ref.BooleanRef();
        IBinder waaiyaHelper = CoverHelper.binder;
        ICoverService service = CoverHelper.currentService();
        if (service != null) {
            this.status = "Waaiya helper";
            // Kotlin's thread helper: the thread is started at once, is not a daemon and keeps the
            // default priority; the return skips the Shizuku bind entirely.
            ThreadsKt.thread(true, false, null, "im-covers-start", -1, new CoverStartAction(this, service, completed, onApplied));
            return;
        }
        this.status = "Shizuku";
        CoverServiceConnection connection = new CoverServiceConnection(this, completed, onApplied);
        this.connection = connection;
        try {
            // A throwing bind reports false on the main thread and returns before the delayed
            // SwitchTask is posted.
            Shizuku.bindUserService(this.serviceConfig, connection);
        } catch (Throwable t) {
            Log.w("FenmeTor", "covers: bind failed", t);
            postToMain(this, completed, onApplied, false);
            return;
        }
        // Posted only after a successful bind call, sharing the completed flag with the connection
        // so both see the same instance.
        this.mainHandler.postDelayed(new SwitchTask(this, completed, onApplied, 8), 8000L);
    }

    public final void stop() {
        ICoverService service = this.service;
        // Cleared before the worker starts, so code reading the field afterwards sees null while
        // the old service goes to CoverLifecycleTask.
        this.service = null;
        ThreadsKt.thread(true, false, null, "im-covers-stop", -1, new CoverLifecycleTask(this, service, 1));
    }

    /**
     * Returns Handler.post's result, which is false when the runnable could not be queued.
     */
    public static final boolean postToMain(CoverController controller, Ref.BooleanRef done, Function1 onApplied, boolean applied) {
        return controller.mainHandler.post(new ResultRunnable(done, onApplied, applied));
    }
}
