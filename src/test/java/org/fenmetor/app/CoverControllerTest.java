/*
 * Exercises the cover helper two ways under Robolectric. First, a provider call that hands over
 * the helper's binder is refused for one calling uid and accepted for uid 2000, after which
 * CoverHelper exposes the service and the helper counts as on. Second, a blur overlay started
 * while a ShizukuServer runs ends up hosted through Shizuku, draws covers through the CoverService
 * and releases its root layer on tear-down. Shizuku's binder and CoverHelper.binder are static, so
 * helpersGo clears them after each test.
 */
package org.fenmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import moe.shizuku.privileged.api.ShizukuServer;
import rikka.shizuku.Shizuku;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The cover helper: the helper's handshake, and covers drawn through Shizuku's user service. */
@RunWith(RobolectricTestRunner.class)
public class CoverControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void helpersGo() {
        // Passing a null binder drops whatever service this test installed, so the next test
        // starts with no Shizuku connection.
        Shizuku.onBinderReceived(null, app.getPackageName());
        CoverHelper.binder = null;
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds, and idles the main looper on each pass
     * so callbacks posted from other threads run; it fails if the condition is still false after
     * the last pass.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theHelpersHandshakeHandsTheAppItsService() {
        // What CoverHelperWatchdog sends from the helper process (the shell user) once CoverHelper.main runs.
        Bundle extras = new Bundle();
        extras.putBinder("binder", new CoverService(app.getApplicationInfo().uid));
        extras.putInt("version", 15);
        Uri provider = Uri.parse("content://" + CoverHelperProvider.AUTHORITY);
        // A caller with uid 10123 is turned away with a SecurityException and leaves no service
        // behind.
        ShadowBinder.setCallingUid(10123);
        assertThrows(SecurityException.class, () -> app.getContentResolver().call(provider, "covers", null, extras));
        assertNull(CoverHelper.currentService());

        // The same call from uid 2000 is accepted and returns a result, and from then on the
        // helper reads as present and switched on.
        ShadowBinder.setCallingUid(2000);
        assertNotNull(app.getContentResolver().call(provider, "covers", null, extras));
        assertNotNull(CoverHelper.currentService());
        assertTrue(CoverSupport.isHelperModeOn(app));
        assertFalse(CoverSupport.isHelperMissing(app));
    }

    @Test
    public void blurCoversAreDrawnThroughTheShizukuUserService() throws Exception {
        ShizukuServer.start(app, true, true);
        // Advances the main looper 31 seconds of virtual time, so any delayed work queued by the
        // server start has run before the overlay starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        BlurOverlayController overlay = new BlurOverlayController(Robolectric.buildService(FilterService.class).get());
        assertTrue(overlay.startOverlay());
        // The hosting mode is settled asynchronously, so the test polls until it becomes SHIZUKU.
        until(() -> overlay.hostMode == GrantMethod.SHIZUKU);
        assertEquals("Shizuku", overlay.shellLayer.status);

        CoverService covers = (CoverService) overlay.shellLayer.service;
        // Pushes one rect, given as five floats with a count of 1, which should make the service
        // show its covers.
        overlay.pushRects(new float[] {0.1f, 0.1f, 0.6f, 0.6f, 1f}, 1, null, 0, false);
        assertTrue(covers.coversVisible);
        overlay.tearDown();
        // The root layer is released asynchronously after tear-down, hence the polling.
        until(() -> covers.rootLayer == null);
    }
}
