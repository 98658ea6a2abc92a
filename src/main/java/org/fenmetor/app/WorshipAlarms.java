package org.fenmetor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.AppUtils;
import nav.Screens;
import prayer.DailyPrayerTimes;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import kotlin.ranges.RangesKt;

/**
 * Silences (Do Not Disturb) and mutes the phone around prayer times: works out what should be on, applies
 * it, stores the state in SharedPreferences and schedules the next wake.
 */
public final class WorshipAlarms {

    /**
     * Tag for the warnings logged when a system call or notification fails.
     */
    private static final String TAG = "WorshipAlarms";

    private static final String STATE_PREFS = "worship";
    static final String STATE_INTERRUPTION = "silent_set";
    static final String STATE_SILENT_END = "silent_end";
    static final String STATE_MUTE_END = "mute_end";
    static final String STATE_LAST_PRAYER = "last_prayer";
    private static final String STATE_WAKE = "wake";

    /**
     * Distinct request codes keep these PendingIntents apart; the first two share one action and
     * differ only here.
     */
    private static final int REQUEST_WAKE = 0;
    private static final int REQUEST_WAKE_INEXACT = 1;
    private static final int REQUEST_UNMUTE = 2;
    private static final int REQUEST_END_SILENT = 3;

    private static final String ACTION_TICK = "org.fenmetor.app.worship.TICK";
    private static final String ACTION_UNMUTE = "org.fenmetor.app.worship.UNMUTE";
    private static final String ACTION_END_SILENT = "org.fenmetor.app.worship.END_SILENT";

    private static final String CHANNEL_ID = "worship";

    // Notification ids (posting again with the same id replaces the earlier notice); NOTE_SETTINGS is the
    // request code of the tap intent.
    private static final int NOTE_MUTE = 7302;
    private static final int NOTE_SILENCE = 7301;
    private static final int NOTE_SETTINGS = 7300;
    /** Timeout of the notices posted when a silent or mute period ends. */
    private static final long END_NOTE_TIMEOUT_MS = 30L * 60 * 1000;

    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    /** Reads the stored silent end, mute end and last prayer times. */
    public static WorshipState loadState(@NonNull Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        return new WorshipState(p.getLong(STATE_SILENT_END, 0L),
                p.getLong(STATE_MUTE_END, 0L), p.getLong(STATE_LAST_PRAYER, 0L));
    }

    /** Stores [state] for the next run. */
    public static void saveState(@NonNull Context ctx, @NonNull WorshipState state) {
        SharedPreferences p = ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        p.edit()
         .putLong(STATE_SILENT_END, state.silentEnd)
         .putLong(STATE_MUTE_END, state.muteEnd)
         .putLong(STATE_LAST_PRAYER, state.lastPrayer)
         .apply();
    }

    /** Whether exact alarms may be scheduled (always true before Android 12). */
    public static boolean canScheduleExact(@NonNull Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ctx.getSystemService(AlarmManager.class)
                .canScheduleExactAlarms();
    }

    /**
     * Work out what should be silent/muted right now, push that to the system, store it, and arrange to be
     * called again.
     */
    public synchronized void reschedule(@NonNull Context ctx) throws IOException {
        // Time, place and options are read once at the start so every step below uses the same
        // values.
        SharedPreferences prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        // The null check covers a stored null; a missing key already yields "".
        String placeKey = prefs.getString("prayer_place", "");
        Place place = CityParser.resolveLocation(placeKey != null ? placeKey : "",
                RemoteModules.loadRegistry(ctx));
        Instant nowInstant = Instant.ofEpochMilli(now);
        // With no place there are no prayers and both features are off, so the only wake left is a
        // pending end time.
        List<TimestampedName> prayers = place == null ? Collections.emptyList()
                : dailyPrayers(nowInstant, place, // yesterday's, today's and tomorrow's prayers
                        RangesKt.coerceIn(prefs.getInt("prayer_method", 0), 0, 15),
                        RangesKt.coerceIn(prefs.getInt("prayer_asr", 0), 0, 1));

        // Minutes are clamped: silence to 5..90 (default 20), media mute to 1..30 (default 5).
        MuteOptions mute = place == null ? new MuteOptions(false, 0, false, 0) : new MuteOptions(
                prefs.getBoolean("prayer_silent", false),
                RangesKt.coerceIn(prefs.getInt("prayer_silent_minutes", 20), 5, 90),
                prefs.getBoolean("prayer_adhan_mute", false),
                RangesKt.coerceIn(prefs.getInt("prayer_adhan_minutes", 5), 1, 30));
        SilencePlan plan = AppUtils.resolveSchedule(now, prayers, mute, loadState(ctx));
        WorshipState state = plan.state;
        Context localized = LocaleHelper.wrapContext(ctx);
        ZoneId zone = place != null ? place.zone : ZoneId.systemDefault();

        // Ends run before starts: trySilence only acts while the filter is ALL, so restoring first
        // lets a new period begin right after the old one.
        if (plan.endSilent) restoreDndNotice(localized);
        if (plan.endMute) unmuteNotice(localized, false);
        // If the system refuses the change, the stored end time is cleared (copy masks: 6 clears silentEnd,
        // 5 clears muteEnd).
        if (plan.startSilent && !trySilence(localized, plan.prayer, state.silentEnd, zone)) {
            state = WorshipState.copy(state, 0L, 6);
        } else if (plan.extendedSilent && plan.prayer != null) {
            notifySilenced(localized, plan.prayer, state.silentEnd, zone);
        }
        if (plan.startMute && !tryMute(localized, plan.prayer, state.muteEnd, zone)) {
            state = WorshipState.copy(state, 0L, 5);
        } else if (plan.extendedMute && plan.prayer != null) {
            notifyMuted(localized, plan.prayer, state.muteEnd, zone);
        }

        // Saved before the wake is set so the next run sees the cleared end times.
        saveState(ctx, state);

        // The earliest positive time wins, e.g. silentEnd 9000, muteEnd 0, next 12000 gives 9000;
        // none positive gives 0, which cancels the alarms.
        long wake = Arrays.asList(state.silentEnd, state.muteEnd, plan.next != null ? plan.next.timestamp
                : 0L).stream().filter(t -> t > 0L).min(Long::compare).orElse(0L);
        scheduleWake(ctx, wake);
    }

    /** Ends the current silent period, if any, and reschedules. */
    public void endSilence(@NonNull Context ctx) throws IOException {
        WorshipState state = loadState(ctx);
        // Nothing to end: no notice, no state change and no reschedule.
        if (state.silentEnd == 0L) return;
        restoreDndNotice(LocaleHelper.wrapContext(ctx));
        // Saved before reschedule, which reloads the state and would otherwise still see the old
        // end time.
        saveState(ctx, WorshipState.copy(state, 0L, 6));
        reschedule(ctx);
    }

    /** Ends the current mute period, if any, and reschedules. */
    public void endMute(@NonNull Context ctx) throws IOException {
        WorshipState state = loadState(ctx);
        // Nothing to end: no notice, no state change and no reschedule.
        if (state.muteEnd == 0L) return;
        unmuteNotice(LocaleHelper.wrapContext(ctx), true);
        // Saved before reschedule, which reloads the state and would otherwise still see the old
        // end time.
        saveState(ctx, WorshipState.copy(state, 0L, 5));
        reschedule(ctx);
    }

    /**
     * Stores [epochMs] as the next wake and schedules two alarms for it: an exact one (or a ten-minute window
     * when exact alarms are not allowed or refused) and an inexact one. 0 cancels both.
     */
    public static void scheduleWake(@NonNull Context ctx, long epochMs) {
        AlarmManager alarms = ctx.getSystemService(AlarmManager.class);
        Intent intent = new Intent(ctx, WorshipReceiver.class).setAction(ACTION_TICK);
        PendingIntent pending = PendingIntent.getBroadcast(
                ctx, REQUEST_WAKE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent inexactPending = PendingIntent.getBroadcast(ctx, REQUEST_WAKE_INEXACT,
                new Intent(ctx, WorshipReceiver.class).setAction(ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The wake is stored even when it is 0, so the stored value always matches the alarms left
        // behind.
        ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit()
            .putLong(STATE_WAKE, epochMs).apply();

        if (epochMs == 0L) {
            alarms.cancel(pending);
            alarms.cancel(inexactPending);
            return;
        }
        boolean scheduled;
        // Exact alarms can still be refused (for example with a SecurityException) if permission
        // changes after the check.
        try {
            if (canScheduleExact(ctx)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMs, pending);
            else alarms.setWindow(AlarmManager.RTC_WAKEUP, epochMs, 10L * 60 * 1000, pending); // within 10 min
            scheduled = true;
        } catch (Throwable e) {
            scheduled = false;
        }
        // Fall back to a ten-minute window if the alarm above was refused.
        if (!scheduled) alarms.setWindow(AlarmManager.RTC_WAKEUP, epochMs, 10L * 60 * 1000, pending);
        // Second, inexact alarm with its own request code, so the exact one does not replace it.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMs, inexactPending);
    }

    /** Yesterday's, today's and tomorrow's prayer times, sorted by time. */
    public static @NonNull List<TimestampedName> dailyPrayers(@NonNull Instant now, @NonNull Place place,
            int method, int asr) {
        List<TimestampedName> all = new ArrayList<>();
        LocalDate today = now.atZone(place.zone).toLocalDate();
        // Three days so that a period crossing midnight and the first prayer after the last one
        // today are both present.
        for (long offset = -1L; offset <= 1L; offset++) {
            DailyPrayerTimes day = PrayerTimesCalculator.computeTimes(today.plusDays(offset),
                    place.latitude, place.longitude, place.zone, method, asr);
            // A day the calculator returns null for is skipped, leaving fewer entries.
            if (day == null) continue;
            LinkedHashMap times = (LinkedHashMap) day.times;
            for (Prayer p : (Iterable<Prayer>) PrayerTimesCalculator.prayers) {
                Instant at = (Instant) times.get(p);
                if (at == null && !times.containsKey(p)) {
                    throw new NoSuchElementException("Key " + p + " is missing in the map.");
                }
                all.add(new TimestampedName(p.key, at.toEpochMilli()));
            }
        }
        // Entries are appended day by day, and this sort orders the whole list by timestamp.
        all.sort(Comparator.comparingLong(t -> t.timestamp));
        return all;
    }

    /** Mute the media stream and post the notice. Returns false (leaving things alone) if it is already
     *  muted or at volume 0, or if muting fails. */
    public boolean tryMute(@NonNull Context ctx, @NonNull TimestampedName prayer, long endMs,
                           @NonNull ZoneId zone) {
        AudioManager am = ctx.getSystemService(AudioManager.class);
        // A stream the user already muted is left alone; the caller then clears muteEnd, so it is
        // never unmuted on the user's behalf.
        boolean streamAlreadyMuted = am.isStreamMute(AudioManager.STREAM_MUSIC)
                || am.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0;
        if (streamAlreadyMuted) return false;

        try {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            notifyMuted(ctx, prayer, endMs, zone);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "mute", e); return false;
        }
    }

    /**
     * Switch Do Not Disturb to priority only and post the notice. Returns false without Do Not Disturb
     * access, when a filter other than "all" is already set, or when the change fails.
     */
    public boolean trySilence(@NonNull Context ctx, @NonNull TimestampedName prayer, long endMs,
                              @NonNull ZoneId zone) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (!nm.isNotificationPolicyAccessGranted()) {
            // Without Do Not Disturb access, tell the user instead.
            postNotification(ctx, NOTE_SILENCE, prayerLabel(ctx, prayer.name),
                    ctx.getString(R.string.worship_no_access), null, 0);
            return false;
        }

        int current = nm.getCurrentInterruptionFilter();
        // A filter the user chose (priority, alarms or none) is never taken over or later reset by
        // this code.
        if (current != NotificationManager.INTERRUPTION_FILTER_ALL) return false;

        try {
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            // The filter set here is stored for restoreDndNotice to compare against.
            ctx.getSharedPreferences(STATE_PREFS,
                    Context.MODE_PRIVATE).edit().putInt(STATE_INTERRUPTION,
                    NotificationManager.INTERRUPTION_FILTER_PRIORITY).apply();
            notifySilenced(ctx, prayer, endMs, zone);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "silence", e);
            return false;
        }
    }

    /** Turn Do Not Disturb back off if the filter is still the one we set (always on Android 15+), and
     *  post a notice saying whether it was. */
    public static void restoreDndNotice(@NonNull Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Defaults to PRIORITY when nothing was stored.
        int ourFilter = ctx.getSharedPreferences(STATE_PREFS,
                Context.MODE_PRIVATE).getInt(STATE_INTERRUPTION, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        boolean ourSilence;
        try {
            int current = nm.getCurrentInterruptionFilter();
            // On Android 15 and later the filter is reset to ALL without comparing it to the
            // stored one.
            ourSilence = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                    || current == ourFilter; // only undo it if it is still ours
            if (ourSilence) nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        } catch (Throwable e) {
            Log.w(TAG, "restore DND", e);
            // A failed reset is reported with the "gone" text.
            ourSilence = false;
        }
        postNotification(ctx, NOTE_SILENCE,
                ctx.getString(R.string.worship_restored_title),
                ctx.getString(ourSilence ? R.string.worship_restored : R.string.worship_restored_gone),
                null,
                END_NOTE_TIMEOUT_MS);
    }

    /** Unmute the media stream if it is muted; then either cancel the mute notice ([fromAction]) or post
     *  one saying whether it was unmuted. */
    public static void unmuteNotice(@NonNull Context ctx, boolean fromAction) {
        AudioManager am = ctx.getSystemService(AudioManager.class);
        boolean unmuted = false;
        try {
            // Only a muted stream is unmuted; otherwise the "gone" text is posted.
            if (am.isStreamMute(AudioManager.STREAM_MUSIC)) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                unmuted = true;
            }
        } catch (Throwable e) {
            Log.w(TAG, "unmute", e);
            unmuted = false;
        }
        // From the notice's own action the mute notice is just removed instead of replaced.
        if (fromAction) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            nm.cancel(NOTE_MUTE);
        } else {
            String title = ctx.getString(R.string.worship_unmuted_title);
            String body = ctx.getString(unmuted ? R.string.worship_unmuted : R.string.worship_unmuted_gone);
            postNotification(ctx, NOTE_MUTE, title, body, null, END_NOTE_TIMEOUT_MS);
        }
    }

    /**
     * Posts on the low-importance worship channel; any failure is logged and swallowed.
     */
    public static void postNotification(@NonNull Context ctx,
                                        int id,
                                        @NonNull String title,
                                        @NonNull String body,
                                        @Nullable Notification.Action action,
                                        long timeoutAfterMs) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists leaves the user's settings for it in
            // place, so this runs on every post.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.notif_channel_worship), NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);

            // Tapping the notification opens the settings screen.
            Intent settingsIntent = Screens.intentFor(ctx, "settings");
            // Without a settings intent the notice has no tap action.
            PendingIntent contentTapped = settingsIntent != null ? PendingIntent.getActivity(
                    ctx, NOTE_SETTINGS, settingsIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;

            Notification.Builder builder = new Notification.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_star)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(contentTapped)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_REMINDER);
            if (action != null) builder.addAction(action);
            // 0 means no timeout.
            if (timeoutAfterMs > 0L) builder.setTimeoutAfter(timeoutAfterMs);
            nm.notify(id, builder.build());
        } catch (Throwable e) {
            Log.w(TAG, "notify", e); // never let a notification failure break the silencing itself
        }
    }

    /** Mute notice naming the prayer and the end time, with an "unmute now" action. */
    public void notifyMuted(@NonNull Context ctx,
                            @NonNull TimestampedName prayer,
                            long endMs,
                            @NonNull ZoneId zone) {
        // Same id as the unmute notice, so the end-of-mute notice replaces this one.
        PendingIntent unmutePending = PendingIntent.getBroadcast(ctx, REQUEST_UNMUTE,
                new Intent(ctx, WorshipReceiver.class).setAction(
                ACTION_UNMUTE), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Placeholders {prayer} and {time} are filled in by plain text replace.
        String title = ctx.getString(R.string.worship_muted_title).replace("{prayer}",
                prayerLabel(ctx, prayer.name));
        String body = ctx.getString(R.string.worship_muted_body).replace("{time}",
                formatTime(endMs, zone));
        Notification.Action tapped = new Notification.Action.Builder(null,
                ctx.getString(R.string.worship_unmute_now), unmutePending).build();
        postNotification(ctx, NOTE_MUTE, title, body, tapped, 0);
    }

    /** Silence notice naming the prayer and the end time, with an "end now" action. */
    public void notifySilenced(@NonNull Context ctx,
                               @NonNull TimestampedName prayer,
                               long endMs,
                               @NonNull ZoneId zone) {
        // Same id as the restore notice, so the end-of-silence notice replaces this one.
        PendingIntent endNow = PendingIntent.getBroadcast(ctx, REQUEST_END_SILENT,
                new Intent(ctx, WorshipReceiver.class).setAction(ACTION_END_SILENT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = ctx.getString(R.string.worship_silenced_title).replace("{prayer}",
                prayerLabel(ctx, prayer.name));
        String body = ctx.getString(R.string.worship_silenced_body)
                .replace("{time}", formatTime(endMs, zone));
        Notification.Action resume = new Notification.Action.Builder(null,
                ctx.getString(R.string.worship_end_silent_now), endNow)
                .build();
        postNotification(ctx, NOTE_SILENCE, title, body, resume, 0);
    }

    /** The prayer settings joined with "|", to tell when any of them changed. */
    public static String settingsSignature(@NonNull AppSettings settings) {
        // The order is part of the value: changing it changes every signature, e.g.
        // "true|20|false|5|<place>|<method>|<asr>".
        Object[] parts = new Object[7];
        SharedPreferences prefs = (SharedPreferences) settings.prefs;
        parts[0] = prefs.getBoolean("prayer_silent", false);
        parts[1] = settings.getPrayerSilentMinutes();
        parts[2] = prefs.getBoolean("prayer_adhan_mute", false);
        parts[3] = settings.getPrayerAdhanMinutes();
        parts[4] = settings.getPrayerPlace();
        parts[5] = settings.getPrayerMethod();
        parts[6] = settings.getPrayerAsr();
        return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining("|"));
    }

    public static String prayerLabel(@NonNull Context c, @NonNull String key) {
        return switch (key) {
            case "fajr" -> c.getString(R.string.prayer_fajr);
            case "dhuhr" -> c.getString(R.string.prayer_dhuhr);
            case "asr" -> c.getString(R.string.prayer_asr);
            case "maghrib" -> c.getString(R.string.prayer_maghrib);
            case "sunrise" -> c.getString(R.string.prayer_sunrise);
            // Any other key, "isha" included, gets the isha label.
            default -> c.getString(R.string.prayer_isha);
        };
    }

    public static String formatTime(long ms, @NonNull ZoneId zone) {
        // 24-hour time in the given zone, e.g. 13:05.
        return Instant.ofEpochMilli(ms).atZone(zone).format(TIME_FORMAT);
    }

    private WorshipAlarms() {
    }

    /**
     * reschedule is synchronized on this single instance.
     */
    public static final @NonNull WorshipAlarms INSTANCE = new WorshipAlarms();
}
