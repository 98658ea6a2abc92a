package org.fenmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import calls.Call;
import handlers.StateEncoder;
import messaging.Messenger;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Prayer times from the setup screen: the place, the alarms, silence and mute at a prayer, the SMS reply.
 * The app's classes are instrumented so that their System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.fenmetor.app", shadows = {WorshipReceiverTest.DeviceAudio.class, WorshipReceiverTest.NoSim.class})
public class WorshipReceiverTest {
    /** One audio state for the device, as on a phone (the app mutes through a language-wrapped context's AudioManager). */
    @Implements(AudioManager.class)
    public static class DeviceAudio extends ShadowAudioManager {
        static final Map<Integer, Integer> volumes = new HashMap<>();
        static final Set<Integer> muted = new HashSet<>();

        @Implementation
        @Override
        protected int getStreamVolume(int stream) {
            return volumes.getOrDefault(stream, 5);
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

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notes = app.getSystemService(NotificationManager.class);
    private Messenger messenger;

    @Before
    public void launch() {
        // 10:00 in Mecca, before dhuhr.
        SystemClock.setCurrentTimeMillis(ZonedDateTime.of(2025, 3, 10, 10, 0, 0, 0, ZoneId.of("Asia/Riyadh")).toInstant().toEpochMilli());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        DeviceAudio.muted.clear();
        messenger = Robolectric.buildActivity(UiActivity.class, new Intent(app, UiActivity.class)).setup().get().getMessenger();
        messenger.sender = (transport.MessageSender) (channel, message, callback) -> { };
    }

    /** SmsManager without a SIM's SMS service: a text is one part. */
    @Implements(SmsManager.class)
    public static class NoSim extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            return new ArrayList<>(List.of(text));
        }
    }

    /** The decoded envelope of one call: [result] or [code, message, details]. */
    private List<?> call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        List<Object> answer = new ArrayList<>();
        messenger.receive("waaiya/app", StateEncoder.INSTANCE.encodeCall(new Call(method, args)),
                reply -> answer.add(StateEncoder.INSTANCE.decode(reply)));
        settle();
        return (List<?>) answer.get(0);
    }

    private Object result(String method, Object... keysAndValues) {
        return call(method, keysAndValues).get(0);
    }

    /** Runs the main thread's queue and the receiver's worker until both are idle. */
    private void settle() {
        try {
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                WorshipReceiver.WORKER.submit(() -> { }).get();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the clock to the next alarm and fires it. */
    private void fireNextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        SystemClock.setCurrentTimeMillis(alarm.getTriggerAtMs());
        shadowOf(alarms).fireAlarm(alarm);
        settle();
    }

    @Test
    public void prayerSilencesAndMutesUntilTheNoticesEndIt() throws Exception {
        shadowOf(notes).setNotificationPolicyAccessGranted(true);
        notes.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Part of the name in two languages (Turkish "Mekke", Arabic "مكة المكرمة").
        assertEquals("mecca", ((Map<?, ?>) ((List<?>) result("places.search", "query", "mekk")).get(0)).get("id"));
        assertEquals("mecca", ((Map<?, ?>) ((List<?>) result("places.search", "query", "مكة")).get(0)).get("id"));
        assertEquals("Asia/Tokyo", ((Map<?, ?>) result("places.lookup", "id", "custom:35.7,139.7,Asia/Tokyo")).get("zone"));
        assertEquals("bad_args", call("places.lookup", "id", "custom:35.7,139.7,Mars/Base").get(0));

        call("setSetting", "key", "prayer_place", "value", "mecca");
        call("setSetting", "key", "prayer_silent", "value", true);
        call("setSetting", "key", "prayer_adhan_mute", "value", true);
        List<?> times = (List<?>) ((Map<?, ?>) result("status.prayerTimes")).get("times");
        assertEquals(5, times.size());
        Map<?, ?> dhuhr = (Map<?, ?>) times.get(1);
        assertEquals("Dhuhr", dhuhr.get("label"));
        assertEquals(((Number) dhuhr.get("at")).longValue(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        fireNextAlarm();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notes.getCurrentInterruptionFilter());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // The silence notice's "end now" and the mute notice's "unmute now".
        shadowOf(notes).getNotification(7301).actions[0].actionIntent.send();
        settle();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notes.getCurrentInterruptionFilter());
        shadowOf(notes).getNotification(7302).actions[0].actionIntent.send();
        settle();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Ended early, the period stays ended; the next wake is the next prayer (asr).
        assertEquals(((Number) ((Map<?, ?>) times.get(2)).get("at")).longValue(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void callerDuringPrayerGetsOneReplyAfterTheDelay() {
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        call("setSetting", "key", "prayer_place", "value", "mecca");
        call("setSetting", "key", "prayer_sms_reply", "value", true);
        fireNextAlarm(); // dhuhr
        SmsManager sms = app.getSystemService(SmsManager.class);
        for (int ring = 0; ring < 2; ring++) {
            ring("+966 50 123 4567");
            fireNextAlarm(); // the check, 5 s after the ring
            ring(null);
        }
        assertEquals("+966501234567", shadowOf(sms).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(app.getString(R.string.worship_sms_default),
                String.join("", shadowOf(sms).getLastSentMultipartTextMessageParams().getParts()));
        List<?> log = (List<?>) result("status.smsLog");
        assertEquals(1, log.size());
        assertEquals("+966501234567", ((Map<?, ?>) log.get(0)).get("number"));
    }

    /** A ringing call from number, or the call's end when number is null. */
    private void ring(String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, number == null ? TelephonyManager.EXTRA_STATE_IDLE : TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        settle();
    }
}
