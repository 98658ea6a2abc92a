/*
 * Walks Shizuku setup through the setup screen's channel in four stages: not installed, installed
 * without permission, denied, and granted. In the granted stage the grant commands run as a user
 * service on another thread, and their failure is reported. The state is read back with getState
 * after each call, and grant results are awaited by polling the busy flag.
 */
package org.fenmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import moe.shizuku.privileged.api.ShizukuServer;
import rikka.shizuku.Shizuku;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shizuku setup from the setup screen's channel, against the Shizuku stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShizukuSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test gets its own Channel.
     */
    private final Channel channel = new Channel();

    @After
    public void shizukuGoes() {
        // A null binder disconnects the server started in the test, so the next test begins
        // without Shizuku.
        Shizuku.onBinderReceived(null, app.getPackageName());
    }

    /** The state after one call, with the step when given. */
    private Map<?, ?> call(String method, Object... stepArg) {
        // With no step, the empty array itself is passed as the arguments; otherwise a single
        // "step" pair is passed.
        channel.call(method, stepArg.length == 0 ? stepArg : new Object[] {"step", stepArg[0]});
        return channel.state();
    }

    /** Polls the state until part (setup or blur) is no longer busy; the user service answers on its own thread. */
    private Map<?, ?> whenDone(String part) throws InterruptedException {
        Map<?, ?> state = call("getState");
        // Polls at most 250 times at 20 ms, about 5 s; the part map is returned even if still
        // busy, and the caller's checks then fail.
        for (int i = 0; i < 250 && (Boolean) ((Map<?, ?>) state.get(part)).get("busy"); i++) {
            Thread.sleep(20);
            state = call("getState");
        }
        return (Map<?, ?>) state.get(part);
    }

    @Test
    public void setupOpensTheStoreAsksPermissionAndRunsTheGrantsAsAUserService() throws Exception {
        Map<?, ?> state = call("runSetupStep", 1);
        assertEquals("NOT_INSTALLED", ((Map<?, ?>) state.get("setup")).get("shizuku"));
        // Without the package, setup opens Shizuku's store page, and blurSetup below does the
        // same.
        assertEquals("market://details?id=moe.shizuku.privileged.api", shadowOf(app).getNextStartedActivity().getDataString());
        call("blurSetup");
        assertEquals("market://details?id=moe.shizuku.privileged.api", shadowOf(app).getNextStartedActivity().getDataString());

        PackageInfo shizukuApp = new PackageInfo();
        shizukuApp.packageName = ShizukuSetup.SHIZUKU_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(shizukuApp);
        ShizukuServer server = ShizukuServer.start(app, false, false);
        assertEquals("NEEDS_PERMISSION", ((Map<?, ?>) call("getState").get("setup")).get("shizuku"));
        // With the server running but not granting, asking again answers DENIED_PERMANENTLY.
        assertEquals("DENIED_PERMANENTLY", ((Map<?, ?>) call("runSetupStep", 1).get("setup")).get("shizuku"));

        // Granted: SetupService runs in the stand-in; without /system/bin/cmd here every grant fails and says why.
        server.granted = true;
        call("runSetupStep", 1);
        Map<?, ?> message = (Map<?, ?>) whenDone("setup").get("message");
        assertEquals("failed", message.get("code"));
        assertTrue((String) message.get("detail"), ((String) message.get("detail")).startsWith("/system/bin/cmd package grant org.fenmetor.app android.permission.DUMP -> "));
        // Setup records its route in the setup_log preferences.
        assertEquals("Shizuku setup", app.getSharedPreferences("setup_log", 0).getString("route", null));
        call("blurSetup");
        assertTrue(((String) ((Map<?, ?>) whenDone("blur").get("message")).get("detail")).contains("SYSTEM_ALERT_WINDOW allow -> "));
    }
}
