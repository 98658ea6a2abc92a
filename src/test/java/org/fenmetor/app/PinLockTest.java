package org.fenmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import calls.Call;
import handlers.StateEncoder;
import messaging.Messenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The PIN lock and the protect delay on setSetting, stopFilter and settings.*, from the setup screen. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Messenger messenger;

    @Before
    public void launch() {
        messenger = Robolectric.buildActivity(UiActivity.class, new Intent(app, UiActivity.class)).setup().get().getMessenger();
        messenger.sender = (transport.MessageSender) (channel, message, callback) -> { };
    }

    /** The decoded envelope of one call: [result] or [code, message, details]. */
    private List<?> call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        List<Object> answer = new ArrayList<>();
        messenger.receive("waaiya/app", StateEncoder.INSTANCE.encodeCall(new Call(method, args)),
                reply -> answer.add(StateEncoder.INSTANCE.decode(reply)));
        shadowOf(Looper.getMainLooper()).idle();
        return (List<?>) answer.get(0);
    }

    private Map<?, ?> result(String method, Object... keysAndValues) {
        return (Map<?, ?>) call(method, keysAndValues).get(0);
    }

    private Object setting(String key) {
        return ((Map<?, ?>) result("getState").get("settings")).get(key);
    }

    @Test
    public void pinGuardsWeakeningChangesAndLocksAfterFiveWrongTries() throws Exception {
        call("setSetting", "key", "blur_women", "value", true);
        call("setSetting", "key", "blur_women", "value", false);
        assertEquals(false, setting("blur_women"));
        call("setSetting", "key", "blur_women", "value", true);
        assertEquals("done", result("settings.setPin", "pin", "1234").get("status"));

        List<?> refused = call("setSetting", "key", "blur_women", "value", false);
        assertEquals("protected", refused.get(0));
        assertTrue(new JSONObject((String) refused.get(1)).getBoolean("pin"));
        assertEquals(4, result("settings.request", "key", "blur_women", "value", false, "pin", "0000").get("triesLeft"));
        for (int i = 0; i < 3; i++) result("settings.request", "key", "blur_women", "value", false, "pin", "0000");
        Map<?, ?> locked = result("settings.request", "key", "blur_women", "value", false, "pin", "0000");
        assertEquals("locked", locked.get("status"));
        assertEquals(30000, ((Number) locked.get("lockedUntil")).longValue() - System.currentTimeMillis(), 2000);
        assertEquals("locked", result("settings.request", "key", "blur_women", "value", false, "pin", "1234").get("status"));
        assertEquals(true, setting("blur_women"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertEquals("done", result("settings.request", "key", "blur_women", "value", false, "pin", "1234").get("status"));
        assertEquals(false, setting("blur_women"));
        assertEquals("done", result("settings.unlock", "pin", "1234").get("status"));
        assertEquals(false, result("settings.status").get("pin"));
    }

    @Test
    public void delayParksAChangeThatAppliesWhenDue() throws Exception {
        call("setSetting", "key", "protect_delay_minutes", "value", 5);
        List<?> refused = call("setSetting", "key", "filter_off_apps", "value", "com.a, com.b");
        assertTrue(new JSONObject((String) refused.get(1)).getBoolean("wait"));
        Map<?, ?> parked = result("settings.request", "key", "filter_off_apps", "value", "com.a, com.b");
        assertEquals("pending", parked.get("status"));
        assertEquals(300000, ((Number) parked.get("until")).longValue() - System.currentTimeMillis(), 2000);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        Map<?, ?> again = result("settings.request", "key", "filter_off_apps", "value", "com.a,com.b");
        assertEquals("waiting", again.get("status"));
        // The same countdown runs on: 3 of its 5 minutes are left, not a fresh 5.
        assertEquals(180000, ((Number) again.get("until")).longValue() - System.currentTimeMillis(), 2000);
        assertEquals("filter_off_apps", result("settings.pending").get("key"));
        assertEquals("protected", call("setSetting", "key", "filter_off_apps", "value", "com.a,com.b").get(0));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        assertEquals(1, call("setSetting", "key", "filter_off_apps", "value", "com.a,com.b").size());
        assertEquals("com.a,com.b", setting("filter_off_apps"));
        assertEquals("none", result("settings.pending").get("status"));
    }

    @Test
    public void stopFilterIsGatedByThePin() {
        while (shadowOf(app).getNextStartedService() != null) { }
        result("settings.setPin", "pin", "1234");
        assertEquals("protected", call("stopFilter").get(0));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("done", result("settings.request", "key", "stop", "pin", "1234").get("status"));
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
    }
}
