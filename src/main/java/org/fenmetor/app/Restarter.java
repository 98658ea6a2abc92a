package org.fenmetor.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

/**
 * What RestartReceiver restarts once the app was updated: the cover helper, which ends when its
 * APK goes. As WirelessSetup.tryRestartHelper does, through a quiet wireless setup, when the app
 * relies on the helper (helper mode), it is down, and a pairing exists.
 */
public final class Restarter {
    public static final Companion Companion = new Companion();
    private static volatile Restarter instance;
    public final ContextWrapper context;

    public Restarter(ContextWrapper context) {
        this.context = context;
    }

    public final boolean restart() {
        if (Build.VERSION.SDK_INT < 30 || WirelessSetup.isBusy() || !CoverSupport.isHelperMissing(context)
                || !WirelessSetup.isPaired(context) || Boolean.FALSE.equals(WirelessSetup.readAdbWifiEnabled(context))) {
            return false;
        }
        context.startForegroundService(new Intent(context, WirelessSetupService.class)
                .setAction("org.fenmetor.app.wsetup.START").putExtra("quiet", true));
        return true;
    }

    public static final class Companion {
        public final Restarter getInstance(Context context) {
            Restarter restarter = instance;
            if (restarter == null) {
                restarter = instance = new Restarter((ContextWrapper) context.getApplicationContext());
            }
            return restarter;
        }
    }
}
