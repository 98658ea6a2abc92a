package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreenBlurTest {
    @After
    public void tearDown() {
        ScreenBlur.overlayState = null;
    }

    @Test
    public void withoutModelsTheBlurLoopShowsTheModelsMissingPill() {
        ShadowSettings.setCanDrawOverlays(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("blur_women", true).commit();
        FilterService service = Robolectric.buildService(FilterService.class).get();
        ScreenBlur blur = new ScreenBlur(service, null, new AppSettings(service, 0));
        blur.sizeCapture(blur.hostState.getScreenBounds());

        // First pass: blur_women switches the blur on, the windows come up, the models load on im-blur.
        blur.reattachTask.run();
        shadowOf(blur.thread.getLooper()).idle();
        assertEquals(GrantMethod.APP_OVERLAY, blur.hostState.hostMode);
        assertTrue(blur.paused);

        // The next pass finds no models.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(OverlayState.MODELS_MISSING, ScreenBlur.overlayState);
        assertTrue(blur.hostState.overlayWindows.stream().anyMatch(h -> h.view.mode == PixelatedRectView.MODE_BLOCK));
    }
}
