package org.fenmetor.app;

import android.app.ActivityManager;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.content.AttributionSource;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs in the cover helper process (the shell user, API 31+). Hands the helper's CoverService to
 * the app through CoverHelperProvider's "covers" call, again each time the app's process is new,
 * and ends the helper once its APK is gone (the app was updated or removed).
 */
public final class CoverHelperWatchdog implements Function0 {
    public final File apk;
    public final CoverService service;
    public final int version;
    /** The app's provider after an accepted handshake; its death means the app process went. */
    public IBinder provider;

    public CoverHelperWatchdog(File apk, CoverService service, int version) {
        this.apk = apk;
        this.service = service;
        this.version = version;
    }

    @Override
    public final Object invoke() {
        while (apk.exists()) {
            IBinder provider = this.provider;
            // A new app process is only waited for, never started from here.
            if ((provider == null || !provider.isBinderAlive()) && isAppRunning()) {
                this.provider = handOver();
            }
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                return Unit.INSTANCE;
            }
        }
        Log.i("FenmeTor", "cover helper: " + apk + " is gone, exiting");
        System.exit(0);
        return Unit.INSTANCE;
    }

    public static boolean isAppRunning() {
        try {
            for (ActivityManager.RunningAppProcessInfo info : ActivityManager.getService().getRunningAppProcesses()) {
                if (CoverHelperProvider.PACKAGE.equals(info.processName)) return true;
            }
        } catch (Throwable e) {
            Log.w("FenmeTor", "cover helper: cannot list processes", e);
        }
        return false;
    }

    /** One handshake: the provider's binder when the app accepted the helper, otherwise null. */
    public final IBinder handOver() {
        Bundle extras = new Bundle();
        extras.putBinder("binder", service);
        extras.putInt("version", version);
        String authority = CoverHelperProvider.AUTHORITY;
        IBinder token = new Binder();
        try {
            IActivityManager manager = ActivityManager.getService();
            ContentProviderHolder holder = manager.getContentProviderExternal(authority, UserHandle.myUserId(), token, "waaiya-helper");
            if (holder == null || holder.provider == null) return null;
            try {
                AttributionSource source = new AttributionSource.Builder(Process.myUid()).setPackageName("com.android.shell").build();
                Bundle reply = holder.provider.call(source, authority, "covers", null, extras);
                return reply == null ? null : holder.provider.asBinder();
            } finally {
                manager.removeContentProviderExternalAsUser(authority, token, UserHandle.myUserId());
            }
        } catch (Throwable e) {
            Log.w("FenmeTor", "cover helper: handshake failed", e);
            return null;
        }
    }
}
