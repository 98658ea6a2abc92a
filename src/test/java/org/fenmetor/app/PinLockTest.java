/*
 * Drives the setup screen's settings commands through Channel and reads stored values back from
 * channel.state(). With no PIN set, turning blur_women off applies at once. After settings.setPin
 * the same change is refused as protected, and settings.request counts down five wrong tries and
 * then locks for about 30 s. During the lock even the right PIN is refused, until Robolectric's
 * clock moves past it. A protect delay instead parks a change as pending on one countdown that
 * setSetting honours once it is due, and stopFilter gets the same PIN gate through a request keyed
 * "stop".
 */
package org.fenmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The PIN lock and the protect delay on setSetting, stopFilter and settings.*, from the setup screen. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Channel channel;

    @Before
    public void launch() {
        // Robolectric gives each test a fresh application, so each Channel built here starts
        // against settings that earlier tests did not touch.
        channel = new Channel();
    }

    private Object setting(String key) {
        return ((Map<?, ?>) channel.state().get("settings")).get(key);
    }

    @Test
    public void pinGuardsWeakeningChangesAndLocksAfterFiveWrongTries() throws Exception {
        // No PIN is set yet, so switching the blur off is stored directly.
        channel.call("setSetting", "key", "blur_women", "value", true);
        channel.call("setSetting", "key", "blur_women", "value", false);
        assertEquals(false, setting("blur_women"));
        channel.call("setSetting", "key", "blur_women", "value", true);
        assertEquals("done", channel.map("settings.setPin", "pin", "1234").get("status"));

        // A refusal is a two-element reply: the code, then JSON whose pin flag says a PIN is asked
        // for.
        List<?> refused = channel.call("setSetting", "key", "blur_women", "value", false);
        assertEquals("protected", refused.get(0));
        assertTrue(new JSONObject((String) refused.get(1)).getBoolean("pin"));
        // One wrong PIN leaves 4 tries, so five are allowed in all.
        assertEquals(4, channel.map("settings.request", "key", "blur_women", "value", false, "pin", "0000").get("triesLeft"));
        for (int i = 0; i < 3; i++) channel.map("settings.request", "key", "blur_women", "value", false, "pin", "0000");
        // This is the fifth wrong try after the first and the three above, and it trips the lock.
        Map<?, ?> locked = channel.map("settings.request", "key", "blur_women", "value", false, "pin", "0000");
        assertEquals("locked", locked.get("status"));
        // lockedUntil is an epoch-millisecond time about 30 s after now, checked within 2 s.
        assertEquals(30000, ((Number) locked.get("lockedUntil")).longValue() - System.currentTimeMillis(), 2000);
        // While locked, even the right PIN is refused, and blur_women stays on.
        assertEquals("locked", channel.map("settings.request", "key", "blur_women", "value", false, "pin", "1234").get("status"));
        assertEquals(true, setting("blur_women"));

        // 31 s moves the clock just past the 30 s lock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertEquals("done", channel.map("settings.request", "key", "blur_women", "value", false, "pin", "1234").get("status"));
        assertEquals(false, setting("blur_women"));
        // Unlocking with the PIN removes it, so the status then reports no PIN.
        assertEquals("done", channel.map("settings.unlock", "pin", "1234").get("status"));
        assertEquals(false, channel.map("settings.status").get("pin"));
    }

    @Test
    public void delayParksAChangeThatAppliesWhenDue() throws Exception {
        // Raising the delay is taken at once; from here on, weakening changes wait 5 minutes.
        channel.call("setSetting", "key", "protect_delay_minutes", "value", 5);
        List<?> refused = channel.call("setSetting", "key", "filter_off_apps", "value", "com.a, com.b");
        assertTrue(new JSONObject((String) refused.get(1)).getBoolean("wait"));
        // Parking sets until to now + 5 × 60000 = 300000 ms.
        Map<?, ?> parked = channel.map("settings.request", "key", "filter_off_apps", "value", "com.a, com.b");
        assertEquals("pending", parked.get("status"));
        assertEquals(300000, ((Number) parked.get("until")).longValue() - System.currentTimeMillis(), 2000);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // This value differs from the parked one only by a space, and it is still taken as the
        // same change.
        Map<?, ?> again = channel.map("settings.request", "key", "filter_off_apps", "value", "com.a,com.b");
        assertEquals("waiting", again.get("status"));
        // The same countdown runs on: 3 of its 5 minutes are left, not a fresh 5.
        assertEquals(180000, ((Number) again.get("until")).longValue() - System.currentTimeMillis(), 2000);
        assertEquals("filter_off_apps", channel.map("settings.pending").get("key"));
        // Before the countdown ends, setSetting stays refused.
        assertEquals("protected", channel.call("setSetting", "key", "filter_off_apps", "value", "com.a,com.b").get(0));

        // 2 + 3 minutes makes the full 5, so the parked change is now due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        // A one-element reply means success, unlike the two-element refusals above.
        assertEquals(1, channel.call("setSetting", "key", "filter_off_apps", "value", "com.a,com.b").size());
        assertEquals("com.a,com.b", setting("filter_off_apps"));
        assertEquals("none", channel.map("settings.pending").get("status"));
    }

    @Test
    public void stopFilterIsGatedByThePin() {
        // Drains the services started while the screen launched, so the checks below see only what
        // stopFilter or the request starts.
        while (shadowOf(app).getNextStartedService() != null) { }
        channel.map("settings.setPin", "pin", "1234");
        assertEquals("protected", channel.call("stopFilter").get(0));
        assertNull(shadowOf(app).getNextStartedService());
        // The request key "stop" stands for stopFilter, and with the right PIN it starts the
        // service with the stop action.
        assertEquals("done", channel.map("settings.request", "key", "stop", "pin", "1234").get("status"));
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
    }
}
