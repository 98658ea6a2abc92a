/*
 * Drags across FixMistakesActivity's selection view and checks the result. A drag large enough
 * enables confirm and adds a hand cover to FixController, which BlurOverlayController then draws
 * in its own window placed at the cover. A drag that is too small gives only a toast and no cover.
 * The overlay state and hand covers are static, so tearDown clears both.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

// A wide screen, so that a drag past the 12 dp threshold can still be under 1% of the width.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1300dp-h2000dp-mdpi")
public class FixMistakesActivityTest {
    @After
    public void tearDown() {
        ScreenBlur.overlayState = null;
        FixController.clearHandCovers();
    }

    /**
     * Sets the overlay ON before building the activity. It then sends a down at (x0, y0) and an up
     * 10 ms later at (x1, y1) to the selection view.
     */
    private static FixMistakesActivity dragged(float x0, float y0, float x1, float y1) {
        ScreenBlur.overlayState = OverlayState.ON;
        FixMistakesActivity activity = Robolectric.buildActivity(FixMistakesActivity.class).setup().get();
        View view = activity.selectionView;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x1, y1, 0));
        return activity;
    }

    @Test
    public void aConfirmedDragBecomesAHandCoverThatTheOverlayDraws() {
        // At mdpi one pixel is one dp, so this drag spans 300 by 400 dp, well past the threshold.
        FixMistakesActivity activity = dragged(100, 200, 400, 600);
        assertTrue(activity.confirmButton.isEnabled());
        activity.confirmButton.performClick();
        assertEquals(1, FixController.getHandCoverCount());

        // Allowing overlays lets addWindows succeed, so the cover window can be checked.
        ShadowSettings.setCanDrawOverlays(true);
        BlurOverlayController overlay = new BlurOverlayController(Robolectric.buildService(FilterService.class).get());
        assertTrue(overlay.addWindows());
        // Pushes no detected rects, so the hand cover is the only one the overlay draws.
        overlay.pushRects(new float[0], 0, null, 0, false);
        // The cover's window sits at the cover and draws it from there.
        assertTrue(overlay.overlayWindows.stream().anyMatch(h -> h.view.rectCount == 1 && h.view.rects[4] == 72f
                && h.params.x == 100 && h.view.scrollX == 100 && h.view.scrollY == h.params.y));
    }

    @Test
    public void aTooSmallDragOnlyGivesTheToast() {
        // Each side moves 12.5 dp, which passes the 12 dp drag threshold. On a 1300 dp wide
        // screen, though, that is under 1% of the width, so confirming gives the too-small toast
        // and adds no cover.
        FixMistakesActivity activity = dragged(100, 100, 112.5f, 112.5f);
        activity.confirmButton.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_too_small), ShadowToast.getTextOfLatestToast());
        assertEquals(0, FixController.getHandCoverCount());
    }
}
