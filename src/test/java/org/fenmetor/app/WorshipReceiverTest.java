/*
 * Exercises the prayer-time features through Channel calls, on a PhoneDevice that supplies the
 * clock, audio, telephony and a settle step. Time advances by setting PhoneDevice's clock to the
 * next alarm's trigger time. Each test then reads what the app changed: the interruption filter,
 * the music stream's mute, its notifications' actions, the sent SMS and the reply log. Settings
 * are written with setSetting before times and alarms are read, because the next alarm is the one
 * the stored place and options schedule.
 */
package org.fenmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.telephony.SmsManager;

import host.PhoneDevice;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Prayer times from the setup screen: the place, the alarms, silence and mute at a prayer, the SMS reply. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.fenmetor.app", shadows = {PhoneDevice.Audio.class, PhoneDevice.NoSim.class})
public class WorshipReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notes = app.getSystemService(NotificationManager.class);
    private Channel channel;

    @Before
    public void launch() {
        PhoneDevice.setUp(app);
        PhoneDevice.clock(app, "2025-03-10T10:00:00+03:00"); // in Mecca, before dhuhr
        channel = new Channel();
        channel.settle = PhoneDevice::settle;
    }

    private long nextAlarm() {
        // Returns the trigger time of the earliest scheduled alarm; it throws NullPointerException
        // when none is scheduled.
        return shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs();
    }

    @Test
    public void prayerSilencesAndMutesUntilTheNoticesEndIt() throws Exception {
        // Part of the name in two languages (Turkish "Mekke", Arabic "مكة المكرمة").
        assertEquals("mecca", ((Map<?, ?>) ((List<?>) channel.result("places.search", "query", "mekk")).get(0)).get("id"));
        // The Arabic query also matches part of the name and reaches the same id.
        assertEquals("mecca", ((Map<?, ?>) ((List<?>) channel.result("places.search", "query", "مكة")).get(0)).get("id"));
        // A custom id carries latitude, longitude and a zone id after "custom:", and the lookup
        // reports that zone back.
        assertEquals("Asia/Tokyo", channel.map("places.lookup", "id", "custom:35.7,139.7,Asia/Tokyo").get("zone"));
        // A zone id that is not known fails the lookup, with bad_args as the first element of
        // call's result.
        assertEquals("bad_args", channel.call("places.lookup", "id", "custom:35.7,139.7,Mars/Base").get(0));

        channel.call("setSetting", "key", "prayer_place", "value", "mecca");
        channel.call("setSetting", "key", "prayer_silent", "value", true);
        channel.call("setSetting", "key", "prayer_adhan_mute", "value", true);
        // Five times for the day. At 10:00 in Mecca, index 1 (Dhuhr) is the next one, so its time
        // must be the earliest alarm.
        List<?> times = (List<?>) channel.map("status.prayerTimes").get("times");
        assertEquals(5, times.size());
        Map<?, ?> dhuhr = (Map<?, ?>) times.get(1);
        assertEquals("Dhuhr", dhuhr.get("label"));
        assertEquals(((Number) dhuhr.get("at")).longValue(), nextAlarm());

        // At dhuhr, with prayer_silent and prayer_adhan_mute on, the filter must drop to priority
        // only and music must be muted.
        PhoneDevice.clock(app, nextAlarm());
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notes.getCurrentInterruptionFilter());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // The silence notice's "end now" and the mute notice's "unmute now".
        shadowOf(notes).getNotification(7301).actions[0].actionIntent.send();
        // Lets the sent action be handled before the filter is read again.
        PhoneDevice.settle();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notes.getCurrentInterruptionFilter());
        shadowOf(notes).getNotification(7302).actions[0].actionIntent.send();
        PhoneDevice.settle();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Ended early, the periods stay ended; the next wake is the next prayer (asr).
        assertEquals(((Number) ((Map<?, ?>) times.get(2)).get("at")).longValue(), nextAlarm());
    }

    @Test
    public void callerDuringPrayerGetsOneReplyAfterTheDelay() {
        channel.call("setSetting", "key", "prayer_place", "value", "mecca");
        // The user allows what the reply asks for.
        List<?> asked = (List<?>) channel.result("status.requestSmsPermissions");
        // The app returns the permissions it needs. Granting exactly those before prayer_sms_reply
        // is turned on is what lets the reply be sent.
        assertTrue(asked.contains("android.permission.SEND_SMS"));
        shadowOf(app).grantPermissions(asked.toArray(new String[0]));
        channel.call("setSetting", "key", "prayer_sms_reply", "value", true);
        PhoneDevice.clock(app, nextAlarm()); // dhuhr
        // Two rings from the same number during dhuhr. The single log entry shows that the second
        // ring gets no further reply.
        for (int ring = 0; ring < 2; ring++) {
            PhoneDevice.call(app, "+966 50 123 4567");
            PhoneDevice.clock(app, nextAlarm()); // the check, 5 s after the ring
            PhoneDevice.call(app, "idle");
        }
        SmsManager sms = app.getSystemService(SmsManager.class);
        // The destination is the dialled number with its spaces removed: "+966 50 123 4567"
        // becomes "+966501234567".
        assertEquals("+966501234567", shadowOf(sms).getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The sent parts, joined, must equal the whole default reply text.
        assertEquals(app.getString(R.string.worship_sms_default),
                String.join("", shadowOf(sms).getLastSentMultipartTextMessageParams().getParts()));
        List<?> log = (List<?>) channel.result("status.smsLog");
        // Exactly one entry, although the number rang twice.
        assertEquals(1, log.size());
        assertEquals("+966501234567", ((Map<?, ?>) log.get(0)).get("number"));
    }
}
