/*
 * Broadcast receiver that asks the Restarter instance for this context to restart. Any Throwable
 * is caught and passed to ResultKt.createFailure, whose result is discarded.
 */
package org.fenmetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import kotlin.ResultKt;

public final class RestartReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        try { Restarter.Companion.getInstance(context).restart(); } catch (Throwable t) { ResultKt.createFailure(t); }
    }
}
