/*
 * Carries the prayer-time SMS auto-reply along with a few app-wide helpers. When a call rings
 * during a prayer window, handlePhoneState stores the ringing number and ring start in the
 * "worship" preferences. It then schedules a check, either as an exact alarm to WorshipReceiver or
 * as a delayed main-thread task. sendPrayerSms later reads that state back and picks an
 * SmsDecision. On SEND it texts the caller, records the number against the current window,
 * prepends a log line and clears the ring keys. Any non-ringing call state also clears those keys
 * and cancels the alarm. The other methods signal overlay and filter changes, build the native
 * Engine, and probe roaming and the SMS permission.
 */
package org.fenmetor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import kotlin.collections.CollectionsKt;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import actions.ActionTask;
import app.task.TaskRunnable;
import app.util.AppUtils;
import kotlin.collections.ArraysKt;
import kotlin.sequences.SequencesKt;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Pair;
import core.ResultHelper;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import nav.Screens;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class PhoneStateHandler {

    public static final String[] PHONE_PERMISSIONS = {
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CALL_LOG"
    };
    /**
     * sendPrayerSms is synchronized on its instance, so checks made through this shared object run
     * one at a time.
     */
    public static final PhoneStateHandler INSTANCE = new PhoneStateHandler();


    /**
     * Its single entry must be granted before sendPrayerSms can decide SEND.
     */
    public static final String[] SMS_PERMISSIONS =
            {"android.permission.SEND_SMS"};


    /**
     * ActionTask(7) is posted to the blur handler only on a real change; setting the current state
     * again does nothing.
     */
    public static final void setOverlayState(OverlayState state) {
        if (ScreenBlur.overlayState != state) {
            ScreenBlur.overlayState = state;
            ScreenBlur.mainHandler.post(new ActionTask(7));
        }
    }


    /**
     * STARTING and MODEL_FAILED count as active along with FILTERING.
     */
    public static boolean isFilterActive() {
        return FilterService.state == FilterState.STARTING || FilterService.state == FilterState.FILTERING
                || FilterService.state == FilterState.MODEL_FAILED;
    }

    // Each line of "sms_log" is "<epoch millis>|<number>".
    public static ArrayList readSmsLog(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        String log = context.getSharedPreferences("worship", 0).getString("sms_log", "");
        // A missing log reads as one empty line, which has no '|' and so yields an empty list.
        Iterable lines = SequencesKt.toList(StringsKt.lineSequence(log != null ? log : ""));
        ArrayList entries = new ArrayList<>();
        for (String line : (Iterable<String>) lines) {
            Intrinsics.checkNotNullParameter(line, "<this>");
            // The first '|' splits the line: "42|555" gives (42, "555") and "42|a|b" gives (42,
            // "a|b"). "|555" is skipped because the separator must sit past index 0, and a
            // non-numeric time also drops the line.
            int separator = line.indexOf('|', 0);
            Pair entry = null;
            if (separator > 0) {
                String timePart = line.substring(0, separator);
                Intrinsics.checkNotNullExpressionValue(timePart, "substring(...)");
                Long time = StringsKt.toLongOrNull(timePart);
                if (time != null) {
                    String numberPart = line.substring(separator + 1);
                    Intrinsics.checkNotNullExpressionValue(numberPart, "substring(...)");
                    entry = new Pair(time, numberPart);
                }
            }
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    public static void showPrayerSmsNotification(Context context, String number) {
        // Any failure while building or posting the notification is caught and dropped.
        try {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    "worship", context.getString(R.string.notif_channel_worship),
                    NotificationManager.IMPORTANCE_LOW));
            Intent settingsIntent = Screens.intentFor(context, "settings");
            // With no settings screen intent, the notification has no tap action.
            PendingIntent contentIntent = settingsIntent != null ? PendingIntent.getActivity(context, 7300,
                    settingsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : null;
            String template = context.getString(R.string.worship_sms_notification);
            Intrinsics.checkNotNullExpressionValue(template, "getString(...)");
            String text = template.replace("{number}", number);
            // The id is fixed, so each new reply notice replaces the previous one.
            notificationManager.notify(7303,
                    new Notification.Builder(context, "worship")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(context.getString(R.string.worship_sms_title))
                            .setContentText(text)
                            .setStyle(new Notification.BigTextStyle().bigText(text))
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build());
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }

    public static void notifyFilterChanged() {
        // Posts ActionTask(2) to the filter service's main handler, so it runs on that handler's
        // thread rather than the caller's.
        FilterService.mainHandler.post(new ActionTask(2));
    }

    public static void handlePhoneState(Context context, String callState, String number, BroadcastReceiver.PendingResult pendingResult) throws IOException {
        SharedPreferences worshipPrefs = context.getSharedPreferences("worship", 0);
        // Only RINGING starts or keeps a check; every other call state goes to the cleanup branch.
        if (Intrinsics.areEqual(callState, TelephonyManager.EXTRA_STATE_RINGING)) {
            AppSettings settings = new AppSettings(context, 0);
            long now = System.currentTimeMillis();
            SharedPreferences prefs = (SharedPreferences) settings.prefs;
            // Exits early when auto-reply is off, the number is unknown or no prayer window is
            // open now; the broadcast is still finished.
            if (!prefs.getBoolean("prayer_sms_reply", false) || number == null
                    || findPrayerWindowStart(context, settings, now) == null) {
                if (pendingResult != null) {
                    pendingResult.finish();
                }
                return;
            }
            // Keep the original ring start while the same number keeps ringing.
            long ringSince;
            if (Intrinsics.areEqual(worshipPrefs.getString("ring_number", null), number)) {
                ringSince = worshipPrefs.getLong("ring_since", now);
            } else {
                ringSince = now;
            }
            worshipPrefs.edit().putString("ring_number", number).putLong("ring_since", ringSince).apply();
            // The delay setting is clamped to 3..60 seconds and counted from the ring start: delay
            // 5 with ringSince 1000 gives 6000, and a stored 90 acts as 60.
            long checkAt = RangesKt.coerceIn(prefs.getInt("prayer_sms_delay_seconds", 5), 3, 60) * 1000L + ringSince;
            if (WorshipAlarms.canScheduleExact(context)) {
                try {
                    // Request code 5 with the SMS_CHECK action identifies this alarm, so a
                    // repeated ring replaces the pending one and the cleanup branch can cancel it.
                    context.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, checkAt,
                            PendingIntent.getBroadcast(context, 5,
                                    new Intent(context, WorshipReceiver.class).setAction("org.fenmetor.app.worship.SMS_CHECK"),
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                } catch (Throwable e) {
                    // A failure to schedule is caught and ignored, and the handler fallback is not
                    // used in that case.
                    ResultKt.createFailure(e);
                }
                // With an alarm set, the broadcast can finish now; the check arrives later as a
                // new broadcast.
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                // pendingResult is passed to the task rather than finished on this path.
                TaskRunnable taskRunnable = new TaskRunnable(24, pendingResult, context);
                // Without exact alarms, check in-process after at most 9 seconds.
                long delay = checkAt - now;
                // Example: now 2000 and checkAt 6000 give 4000 ms. A ring start already 10 seconds
                // old with delay 5 gives -5000, which runs at once as 0.
                if (delay < 0L) {
                    delay = 0L;
                } else if (delay > 9000L) {
                    delay = 9000L;
                }
                handler.postDelayed(taskRunnable, delay);
            }
        } else {
            // Clears the ring so a later check sees NOT_RINGING, and cancels any pending check
            // alarm built with the same request code and action.
            worshipPrefs.edit().remove("ring_number").remove("ring_since").apply();
            context.getSystemService(AlarmManager.class).cancel(PendingIntent.getBroadcast(context, 5,
                    new Intent(context, WorshipReceiver.class).setAction("org.fenmetor.app.worship.SMS_CHECK"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            if (pendingResult != null) {
                pendingResult.finish();
            }
        }
    }

    public static Engine createEngine(Context context, int engineMode, boolean voiceSinging, int defaults) {
        int genderMuteLevel = 0;
        // Bit 8 of defaults means voiceSinging was left at its default.
        if ((defaults & 8) != 0) {
            voiceSinging = false;
        }
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPrefs = context.getSharedPreferences("settings", 0);
        String gender = sharedPrefs.getString("gender", "");
        // A null gender reads as empty; level 5 needs gender "man" and the mute_women_singing
        // flag, else the level stays 0.
        if ((gender != null ? gender : "").equals("man") && sharedPrefs.getBoolean("mute_women_singing", false)) {
            genderMuteLevel = 5;
        }
        // Models are extracted before the detector file is looked up; a missing detector passes
        // null.
        ModelAssets.extractModels(context);
        File filesDir = context.getFilesDir();
        File modelsDir = new File(filesDir, "models");
        File detectorFile = new File(modelsDir, "detector.onnx");
        String detectorPath = null;
        if (!detectorFile.exists()) {
            detectorFile = null;
        }
        if (detectorFile != null) {
            detectorPath = detectorFile.getAbsolutePath();
        }
        String modelPath;
        if (voiceSinging) {
            ModelAssets.extractModels(context);
            File filesDirVoice = context.getFilesDir();
            File modelsDirVoice = new File(filesDirVoice, "models");
            File voiceFile = new File(modelsDirVoice, "voice_singing.onnx");
            // When voice singing is unavailable the file is deleted, and its path is passed on
            // either way.
            if (!ModelAssets.isVoiceSingingAvailable(context)) {
                voiceFile.delete();
            }
            modelPath = voiceFile.getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue(modelPath, "getAbsolutePath(...)");
        } else {
            // Without voice singing, the path returned by extractModels is the model used.
            modelPath = ModelAssets.extractModels(context);
        }
        // The native handle is stored on a fresh Engine wrapper.
        long nativeHandle = Engine.create(engineMode, genderMuteLevel, modelPath, detectorPath);
        Engine engine = new Engine();
        engine.nativeHandle = nativeHandle;
        return engine;
    }

    public static int getMutedSingingLevel(AppSettings settings) {
        // Uses the same rule as createEngine, read through AppSettings.
        return settings.getGender().equals("man")
                && ((SharedPreferences) settings.prefs).getBoolean("mute_women_singing", false) ? 5 : 0;
    }


    public static boolean isRoaming(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Object result;
        try {
            // Any throw, including from a missing service, yields false instead of an error.
            result = context.getSystemService(TelephonyManager.class).isNetworkRoaming();
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        return (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
    }


    public static boolean hasSmsPermission(UiActivity uiActivity) {
        Intrinsics.checkNotNullParameter(uiActivity, "ctx");
        Object result;
        try {
            // Checks that SEND_SMS is declared in this package's manifest, not that it is granted;
            // a lookup failure gives false.
            String[] requestedPermissions = uiActivity.getPackageManager().getPackageInfo(
                    uiActivity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            result = requestedPermissions != null && ArraysKt.contains(requestedPermissions, "android.permission.SEND_SMS");
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        return (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
    }


    // Start of the latest prayer window that contains nowMillis, or null.
    public static Long findPrayerWindowStart(Context ctx, AppSettings appSettings, long nowMillis) throws IOException {
        // No resolvable place means no prayer window.
        Place place = CityParser.resolveLocation(appSettings.getPrayerPlace(), RemoteModules.loadRegistry(ctx));
        if (place == null) {
            return null;
        }
        Instant now = Instant.ofEpochMilli(nowMillis);
        Intrinsics.checkNotNullExpressionValue(now, "ofEpochMilli(...)");
        // The scan returns the last entry in this list's order whose window contains now.
        List windows = WorshipAlarms.dailyPrayers(now, place, appSettings.getPrayerMethod(), appSettings.getPrayerAsr());
        int muteMinutes = appSettings.getPrayerSilentMinutes();
        // Walks backwards from the end. With starts 1000 and 5000, 2 silent minutes and now 7000,
        // 5000 matches since 5000 <= 7000 < 125000. With 0 silent minutes nothing matches and null
        // is returned.
        ListIterator iterator = windows.listIterator(windows.size());
        Object found;
        long start;
        do {
            if (!iterator.hasPrevious()) {
                found = null;
                break;
            }
            found = iterator.previous();
            start = ((TimestampedName) found).timestamp;
        } while (start > nowMillis || nowMillis >= muteMinutes * 60000L + start);
        TimestampedName window = (TimestampedName) found;
        return window != null ? Long.valueOf(window.timestamp) : null;
    }

    public synchronized void sendPrayerSms(Context context) throws IOException {
        SharedPreferences worshipPrefs = context.getSharedPreferences("worship", 0);
        AppSettings settings = new AppSettings(context, 0);
        long now = System.currentTimeMillis();
        RingingState ringing = null;
        // Ring state is read back from the keys handlePhoneState wrote; without ring_number the
        // decision is NOT_RINGING.
        String ringNumber = worshipPrefs.getString("ring_number", null);
        if (ringNumber != null) {
            ringing = new RingingState(ringNumber, worshipPrefs.getLong("ring_since", now));
        }
        Long window = findPrayerWindowStart(context, settings, now);
        // Numbers already answered belong to the current prayer window only.
        Set sent;
        // Sent numbers count only when sms_window matches this window, so the same caller can be
        // answered again in the next prayer.
        if (window != null && worshipPrefs.getLong("sms_window", 0L) == window.longValue()) {
            sent = common.CommaSeparated.parseSet(worshipPrefs.getString("sms_sent", ""));
        } else {
            sent = EmptySet.INSTANCE;
        }
        boolean enabled = ((SharedPreferences) settings.prefs).getBoolean("prayer_sms_reply", false)
                && context.checkSelfPermission(SMS_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
        // Uses the same 3..60 clamp as handlePhoneState.
        int delaySeconds = RangesKt.coerceIn(((SharedPreferences) settings.prefs).getInt("prayer_sms_delay_seconds", 5), 3, 60);
        boolean roaming = isRoaming(context);
        SmsDecision decision;
        // Checks run in a fixed order and the first failing one names the decision, so a disabled
        // reply reports OFF even outside prayer time.
        if (!enabled) {
            decision = SmsDecision.OFF;
        } else if (ringing == null) {
            decision = SmsDecision.NOT_RINGING;
        } else if (now - ringing.since < delaySeconds * 1000L - 500) {
            decision = SmsDecision.TOO_EARLY;
        } else if (window == null) {
            decision = SmsDecision.OUTSIDE_PRAYER;
        } else {
            String normalized = AppUtils.normalizeNumber(ringing.number);
            if (normalized == null) {
                decision = SmsDecision.NO_NUMBER;
            } else if (sent.contains(normalized)) {
                decision = SmsDecision.ALREADY_SENT;
            } else if (roaming) {
                decision = SmsDecision.ROAMING;
            } else {
                decision = SmsDecision.SEND;
            }
        }
        Log.i("WorshipSms", "check: " + decision);
        if (decision != SmsDecision.SEND) {
            return;
        }
        // Same value as the normalized ringing number, which the NO_NUMBER branch has ruled out
        // being null.
        String number = AppUtils.normalizeNumber(ringNumber);
        Intrinsics.checkNotNull(number);
        Context localized = LocaleHelper.wrapContext(context);
        SharedPreferences prefs = (SharedPreferences) settings.prefs;
        String text = "";
        String savedText = prefs.getString("prayer_sms_text", "");
        if (savedText != null) {
            text = savedText;
        }
        // A blank saved text falls back to the localized default.
        if (StringsKt.isBlank(text)) {
            text = localized.getString(R.string.worship_sms_default);
            Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
        }
        Object sendResult;
        try {
            // From API 31 the SmsManager comes from the system service; older versions use the
            // default instance.
            SmsManager manager = Build.VERSION.SDK_INT >= 31 ? context.getSystemService(SmsManager.class)
                    : SmsManager.getDefault();
            // divideMessage splits long text into parts that are sent as one multipart message.
            manager.sendMultipartTextMessage(number, null, manager.divideMessage(text), null, null);
            sendResult = Unit.INSTANCE;
        } catch (Throwable e) {
            sendResult = ResultKt.createFailure(e);
        }
        Throwable error = ResultHelper.exceptionOrNull(sendResult);
        if (error != null) {
            Log.w("WorshipSms", "send", error);
        }
        // On failure nothing is recorded and the ring keys stay in place.
        if (sendResult instanceof Result.Failure) {
            return;
        }
        SharedPreferences.Editor editor = worshipPrefs.edit();
        Intrinsics.checkNotNull(window);
        SharedPreferences.Editor windowEditor = editor.putLong("sms_window", window);
        // Insertion order is kept and the new number goes last; an existing entry is not
        // duplicated.
        AbstractCollection updatedSent = new LinkedHashSet<>(MapsKt.mapCapacity(sent.size() + 1));
        updatedSent.addAll(sent);
        updatedSent.add(number);
        SharedPreferences.Editor sentEditor = windowEditor.putString("sms_sent",
                String.join(",", updatedSent));
        List newEntry = CollectionsKt.listOf(now + "|" + number);
        ArrayList oldEntries = readSmsLog(context);
        ArrayList oldLines = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(oldEntries, 10));
        // Old entries are rebuilt from parsed pairs, so malformed lines are dropped on each
        // rewrite.
        for (Pair entry : (ArrayList<Pair>) oldEntries) {
            Object time = entry.getFirst();
            Object sentTo = entry.getSecond();
            oldLines.add(time + "|" + sentTo);
        }
        // Newest first, at most 20 entries kept.
        sentEditor.putString("sms_log", String.join("\n", CollectionsKt.take(CollectionsKt.plus(newEntry, oldLines), 20)))
                .remove("ring_number").remove("ring_since").apply();
        // Posted only after a successful send, using the localized context.
        showPrayerSmsNotification(localized, number);
    }
}
