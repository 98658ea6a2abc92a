/*
 * Drives wireless self-ADB setup through Channel calls, against AdbdDevice, which turns on
 * Wireless debugging and serves adbd's pairing and connect ports on 127.0.0.1. After each call,
 * the channel's settle hook idles the main looper and then runs every service start that the call
 * queued. It reuses one WirelessSetupService controller, so later starts reach the same instance.
 * Progress is read from the static WirelessSetup.status, which await polls, and from the channel's
 * state map. CoverHelper.binder is static and is cleared after each test, so one test's helper
 * does not carry into the next.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import adb.pairing.PairingPhase;
import adb.pairing.PairingStatus;
import host.AdbdDevice;
import host.AdbdStandIn;
import host.HostParts;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Wireless self-ADB setup from the setup screen's channel, against the adbd stand-in (its shell starts the cover helper). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostParts.ShellActivityManager.class)
public class WirelessSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Channel channel;
    private ServiceController<WirelessSetupService> service;
    /**
     * Counts start commands so that each one gets a new, increasing startId, as Android gives
     * them.
     */
    private int starts;

    @Before
    public void launch() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        channel = new Channel();
        channel.settle = () -> {
            shadowOf(Looper.getMainLooper()).idle();
            // The service the call started, run as Android would.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // The first queued start builds and creates the service; later starts hand their
                // intent to that same instance, so what it holds between starts survives.
                service = service == null ? Robolectric.buildService(WirelessSetupService.class, next).create() : service.withIntent(next);
                service.startCommand(0, ++starts);
            }
        };
    }

    @After
    public void helperGoes() {
        CoverHelper.binder = null;
    }

    private static void await(Predicate<SetupStatus> reached) throws InterruptedException {
        // Polls up to 400 times, 50 ms apart, which is about 20 seconds. It then asserts once
        // more, so a failure message shows the status it stopped at.
        for (int i = 0; i < 400 && !reached.test(WirelessSetup.status); i++) Thread.sleep(50);
        assertTrue("stuck at " + WirelessSetup.status, reached.test(WirelessSetup.status));
    }

    private Map<?, ?> wireless() {
        // Reads state().setup.wireless; a missing setup map fails with NullPointerException.
        return (Map<?, ?>) ((Map<?, ?>) channel.state().get("setup")).get("wireless");
    }

    @Test
    public void pairsWithTheCodeAfterAWrongOneConnectsGrantsAndStartsTheHelper() throws Exception {
        channel.result("setSetting", "key", "blur_women", "value", true);
        // Answers dev_off while developer options are still off, before AdbdDevice.start writes
        // the settings.
        assertEquals("dev_off", channel.result("wirelessStart"));
        channel.result("openAboutPhone");
        assertEquals("android.settings.DEVICE_INFO_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        // Closing adbd shuts both server sockets and sets closed, which ends the mDNS thread's
        // answering loop.
        try (AdbdStandIn adbd = AdbdDevice.start(app)) {
            assertEquals("started", channel.result("wirelessStart"));
            await(s -> s != null && s.note == PairingStatus.ENTER_CODE);
            // The five-digit 12345 is refused with false. The six-digit code that follows is
            // accepted with true, but it is chosen to differ from adbd.code, so pairing then
            // reports WRONG_CODE.
            assertEquals(false, channel.result("wirelessEnterCode", "code", "12345"));
            assertEquals(true, channel.result("wirelessEnterCode", "code", adbd.code.equals("000000") ? "000001" : "000000"));
            await(s -> s != null && s.note == PairingStatus.WRONG_CODE);
            channel.result("wirelessEnterCode", "code", adbd.code);
            await(s -> s != null && s.phase == PairingPhase.DONE);
            assertEquals(true, wireless().get("paired"));
            String log = app.getSharedPreferences("setup_log", 0).getString("text", "");
            // The log must begin with dump=0 and end with helper=started, the line the adbd shell
            // prints when app_process starts the helper.
            assertTrue(log, log.startsWith("dump=0\n") && log.endsWith("\nhelper=started"));
            assertEquals(true, ((Map<?, ?>) channel.state().get("blur")).get("helperRunning"));
        }
    }

    @Test
    public void cancelEndsAWait() throws Exception {
        try (AdbdStandIn adbd = AdbdDevice.start(app)) {
            channel.result("wirelessStart");
            await(s -> s != null && s.note == PairingStatus.ENTER_CODE);
            channel.result("wirelessCancel");
            // Cancelling clears the status to null instead of leaving a final phase.
            await(s -> s == null);
            assertEquals(false, wireless().get("running"));
        }
    }
}
