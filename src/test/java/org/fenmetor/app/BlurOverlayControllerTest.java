package org.fenmetor.app;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BlurOverlayControllerTest {
    @After
    public void tearDown() {
        FixController.offApps = Collections.emptySet();
        FixController.lastVisible = null;
        FixController.offNow = false;
    }

    private static int drawnRects(BlurOverlayController overlay) {
        return overlay.overlayWindows.stream().mapToInt(h -> h.view.rectCount).sum();
    }

    private static void see(String app) {
        FixController.lastVisible = DumpsysParser.parseDumpsys("  mFocusedApp=ActivityRecord{1a u0 " + app + "/.Main t3}\n  Window #1 Window{2b u0 " + app + "}:\n");
        FixController.lastVisibleAt = SystemClock.uptimeMillis();
        FixController.updateOffState();
    }

    @Test
    public void theCoversGoOffOnlyWhileAnOffAppIsAloneOnScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        BlurOverlayController overlay = new BlurOverlayController(Robolectric.buildService(FilterService.class).get());
        overlay.addWindows();
        FixController.offApps = Set.of("com.example.tube");
        float[] detected = {0.1f, 0.1f, 0.6f, 0.6f, 1f};

        see("com.example.tube");
        overlay.pushRects(detected, 1, null, 0, false);
        assertEquals(0, drawnRects(overlay));

        see("com.example.chat");
        overlay.checkHealth();
        assertEquals(1, drawnRects(overlay));
    }
}
