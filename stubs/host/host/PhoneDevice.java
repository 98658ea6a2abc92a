/*
 * Stand-in for the phone parts that prayer times, the SMS reply and the bundled tones reach (JOBS: telephony,
 * SMS, alarms, notifications and the media store through Robolectric's shadows), for the start command's host
 * and the tests: one audio state for the whole device, SMS without a SIM's service, a media store, Do Not
 * Disturb access, and the host's lines "@clock <ISO time>" (moves the clock, the alarms due go off),
 * "@call <number>" or "@call idle" (a ringing call, or its end) and "@tap <notice id>" (its action), each
 * followed by what the phone shows. The app's own classes must be instrumented
 * (@Config(instrumentedPackages = "org.fenmetor.app")) for their System.currentTimeMillis to follow the clock.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenmetor.app.WorshipReceiver;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSmsManager;

public final class PhoneDevice {

    /** The AudioManager of every context shares one state, as on a phone: streams audible at 5, none muted. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        public static final Set<Integer> muted = new HashSet<>();

        @Implementation
        @Override
        protected int getStreamVolume(int stream) {
            return 5;
        }

        @Implementation
        @Override
        protected boolean isStreamMute(int stream) {
            return muted.contains(stream);
        }

        @Implementation
        @Override
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            if (direction == AudioManager.ADJUST_MUTE) muted.add(stream);
            if (direction == AudioManager.ADJUST_UNMUTE) muted.remove(stream);
        }
    }

    /** SmsManager without a SIM's SMS service: a text is one part. */
    @Implements(SmsManager.class)
    public static class NoSim extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            return new ArrayList<>(List.of(text));
        }
    }

    /**
     * The media store as far as installTone and the link export use it: rows found by the columns the selection
     * names ("a=? AND b=?"), the bytes written to each, read back through its Uri; a row no longer pending is a
     * file at its RELATIVE_PATH/DISPLAY_NAME on the phone's shared storage (Robolectric's external storage folder).
     */
    public static class Media extends ContentProvider {
        public final List<ContentValues> rows = new ArrayList<>();
        public final List<ByteArrayOutputStream> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            String[] columns = selection.split(" AND ");
            for (int i = 0; i < rows.size(); i++) {
                boolean match = true;
                for (int c = 0; c < columns.length; c++) {
                    match &= args[c].equals(rows.get(i).getAsString(columns[c].replace("=?", "").trim()));
                }
                if (match) cursor.addRow(new Object[]{i + 1});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            files.add(file);
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, file);
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(row, () -> new ByteArrayInputStream(file.toByteArray()));
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            int id = (int) ContentUris.parseId(uri) - 1;
            rows.get(id).putAll(values);
            if (Integer.valueOf(0).equals(values.getAsInteger("is_pending"))) {
                File file = new File(Environment.getExternalStorageDirectory(),
                        rows.get(id).getAsString("relative_path") + "/" + rows.get(id).getAsString("_display_name"));
                file.getParentFile().mkdirs();
                try {
                    Files.write(file.toPath(), files.get(id).toByteArray());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** What a phone has: the media store, Do Not Disturb access with the filter at "all", exact alarms. */
    public static Media setUp(Application app) {
        Audio.muted.clear();
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        shadowOf(notes).setNotificationPolicyAccessGranted(true);
        notes.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        return Robolectric.setupContentProvider(Media.class, "media");
    }

    /** Runs the main thread's queue and the prayer receiver's worker until both are idle. */
    public static void settle() {
        try {
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                WorshipReceiver.WORKER.submit(() -> { }).get();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the clock on to epochMs (never back), the alarms due by then going off in their order. */
    public static void clock(Application app, long epochMs) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next;
        while ((next = alarms.peekNextScheduledAlarm()) != null && next.getTriggerAtMs() <= epochMs) {
            SystemClock.setCurrentTimeMillis(next.getTriggerAtMs());
            alarms.fireAlarm(next);
            settle();
        }
        SystemClock.setCurrentTimeMillis(epochMs);
        settle();
    }

    /** "@clock 2025-03-10T12:31:00+03:00". */
    public static void clock(Application app, String iso) {
        clock(app, OffsetDateTime.parse(iso).toInstant().toEpochMilli());
    }

    /** A call ringing from number, or its end when number is null or "idle". */
    public static void call(Application app, String number) {
        boolean idle = number == null || number.equals("idle");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, idle ? TelephonyManager.EXTRA_STATE_IDLE : TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, idle ? null : number));
        settle();
    }

    /** The first action of notice id ("end now", "unmute now") tapped, if it has one: "@tap 7301". */
    public static void tap(Application app, String id) throws PendingIntent.CanceledException {
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Integer.parseInt(id));
        if (note != null && note.actions != null) note.actions[0].actionIntent.send();
        settle();
    }

    /** What the user of the phone sees: Do Not Disturb, media mute, the notices, the next alarm and the last SMS. */
    public static Map<String, Object> state(Application app) {
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("interruptionFilter", notes.getCurrentInterruptionFilter());
        state.put("musicMuted", Audio.muted.contains(AudioManager.STREAM_MUSIC));
        List<String> notices = new ArrayList<>();
        for (Notification note : shadowOf(notes).getAllNotifications()) {
            notices.add(note.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + note.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        state.put("notices", notices);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        state.put("nextAlarm", next == null ? null : Instant.ofEpochMilli(next.getTriggerAtMs()).toString());
        ShadowSmsManager.TextMultipartParams sms = shadowOf(app.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams();
        state.put("lastSms", sms == null ? null : sms.getDestinationAddress() + ": " + String.join("", sms.getParts()));
        return state;
    }

    private PhoneDevice() {
    }
}
