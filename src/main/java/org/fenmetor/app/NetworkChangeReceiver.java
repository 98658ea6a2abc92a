/*
 * Receives broadcasts, and for kind 0 it acts on fix controller commands whose token extra equals
 * FixController.token. "remove" clears hand covers at once. "missed" and "wrong" start a new
 * thread running a TaskRunnable with the target context and the command. Any other value is
 * ignored.
 */
package org.fenmetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.task.TaskRunnable;
import kotlin.jvm.internal.Intrinsics;

/**
 * kind 0 handles fix controller commands with target as a Context. Any other kind does nothing.
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {

    public final int kind;
    public final Object target;

    public NetworkChangeReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override  // BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Object target = this.target;
        switch (kind) {
            case 0:
                // Commands from the fix controller, accepted only with its token.
                Intrinsics.checkNotNullParameter(context, "c");
                Intrinsics.checkNotNullParameter(intent, "i");
                if (Intrinsics.areEqual(intent.getStringExtra("token"), FixController.token)) {
                    String what = intent.getStringExtra("what");
                    if (what != null) {
                        // The target is cast to Context only once a command is present, so kind 0
                        // needs a Context target.
                        Context targetContext = (Context) target;
                        switch (what) {
                            case "missed":
                            case "wrong":
                                break;
                            case "remove":
                                FixController.clearHandCovers();
                                return;
                            default:
                                return;
                        }
                        // The work runs on its own thread, and onReceive returns without waiting
                        // for it.
                        new Thread(new TaskRunnable(this, targetContext, what)).start();
                    }
                }
                return;
        }
    }
}
