package org.fenmetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The prayer alarms' receiver: the wake (TICK), the notices' "end now" and "unmute now" actions, the SMS
 * reply's check, the call state, and the system events that move the clock or drop alarms (boot, time and
 * time-zone changes, an app update), which reschedule. The work runs off the main thread, one broadcast at a
 * time, while the broadcast is kept open.
 */
public final class WorshipReceiver extends BroadcastReceiver {

    private static final String TAG = "WorshipReceiver";

    /** Runs the receiver's work, one broadcast at a time. */
    public static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "im-worship");
        thread.setDaemon(true);
        return thread;
    });

    /** Works out the prayer alarms again, e.g. after a prayer setting changed. */
    public static void reschedule(Context context) {
        Context app = context.getApplicationContext();
        WORKER.execute(() -> run(app, "org.fenmetor.app.worship.TICK", null, null));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult pending = goAsync();
        // The work outlives onReceive, so it holds the application rather than the receiver's context.
        Context app = context.getApplicationContext();
        WORKER.execute(() -> run(app, String.valueOf(intent.getAction()), intent, pending));
    }

    private static void run(Context context, String action, Intent intent, PendingResult pending) {
        try {
            switch (action) {
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                    // handlePhoneState finishes the broadcast itself, or hands it to the in-process check.
                    try {
                        PhoneStateHandler.handlePhoneState(context, intent.getStringExtra(TelephonyManager.EXTRA_STATE),
                                intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER), pending);
                    } catch (IOException e) {
                        Log.w(TAG, action, e);
                        if (pending != null) pending.finish();
                    }
                    return;
                case "org.fenmetor.app.worship.SMS_CHECK":
                    PhoneStateHandler.INSTANCE.sendPrayerSms(context);
                    break;
                case "org.fenmetor.app.worship.END_SILENT":
                    WorshipAlarms.INSTANCE.endSilence(context);
                    break;
                case "org.fenmetor.app.worship.UNMUTE":
                    WorshipAlarms.INSTANCE.endMute(context);
                    break;
                case "org.fenmetor.app.worship.TICK":
                case Intent.ACTION_BOOT_COMPLETED:
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_TIMEZONE_CHANGED:
                case Intent.ACTION_MY_PACKAGE_REPLACED:
                    WorshipAlarms.INSTANCE.reschedule(context);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            Log.w(TAG, action, e);
        }
        if (pending != null) pending.finish();
    }
}
