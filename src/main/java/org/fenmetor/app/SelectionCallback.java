/*
 * Runs one of three actions for FixMistakesActivity, chosen by the action code given at
 * construction. Action 0 closes the activity. Action 1 clears the hand covers, then closes it. Any
 * other code turns the drag recorded by the activity's SelectionView into a region in screen
 * fractions. That region is queued in FixController.pendingHandCovers, listeners are notified, and
 * the activity closes.
 */
package org.fenmetor.app;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class SelectionCallback implements Function0 {
    public final int action;
    public final FixMistakesActivity activity;

    public SelectionCallback(FixMistakesActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        RectF selection;
        // Action codes other than 0 and 1 all take the selection path.
        switch (this.action) {
            case 0:
                FixMistakesActivity closing = this.activity;
                closing.finish();
                return kotlin.Unit.INSTANCE;
            case 1:
                FixMistakesActivity resetting = this.activity;
                FixController fixController = FixController.INSTANCE;
                Activity context = resetting;
                // Covers are cleared before finish, so they are gone even if the activity is torn
                // down immediately.
                FixController.clearHandCovers();
                resetting.finish();
                return kotlin.Unit.INSTANCE;
            default:
                FixMistakesActivity selecting = this.activity;
                SelectionView selectionView = selecting.selectionView;
                if (selectionView != null) {
                    // Without a drag past the threshold, selection stays null and the activity
                    // stays open for another try.
                    if (selectionView.dragged) {
                        float startX = selectionView.startX;
                        float endX = selectionView.endX;
                        float startY = selectionView.startY;
                        float endY = selectionView.endY;
                        // min and max order the corners so left ≤ right and top ≤ bottom whatever
                        // the drag direction.
                        selection = new RectF(Math.min(startX, endX), Math.min(startY, endY), Math.max(startX, endX), Math.max(startY, endY));
                    } else {
                        selection = null;
                    }
                    if (selection != null) {
                        WindowManager windowManager = (WindowManager) selecting.getSystemService(WindowManager.class);
                        Rect bounds;
                        // Both branches measure the full physical screen. That matches the raw
                        // screen coordinates SelectionView records, so dividing gives fractions;
                        // for example, x 540 on a 1080-px-wide screen becomes 0.5.
                        if (Build.VERSION.SDK_INT >= 30) {
                            bounds = windowManager.getMaximumWindowMetrics().getBounds();
                            Intrinsics.checkNotNullExpressionValue(bounds, "getBounds(...)");
                        } else {
                            Point point = new Point();
                            windowManager.getDefaultDisplay().getRealSize(point);
                            bounds = new Rect(0, 0, point.x, point.y);
                        }
                        FixController controller = FixController.INSTANCE;
                        float left = selection.left / bounds.width();
                        float top = selection.top / bounds.height();
                        float right = selection.right / bounds.width();
                        float bottom = selection.bottom / bounds.height();
                        float[] region = null;
                        // A region is built only while ScreenBlur.overlayState is set. Otherwise
                        // region stays null and the too-small toast is shown. Each coordinate is
                        // clamped to at least 0.
                        if (ScreenBlur.overlayState != null) {
                            float minX = RangesKt.coerceAtLeast(Math.min(right, left), 0.0f);
                            float minY = RangesKt.coerceAtLeast(Math.min(bottom, top), 0.0f);
                            float maxX = RangesKt.coerceAtLeast(Math.max(right, left), 0.0f);
                            region = new float[]{minX, minY, maxX, RangesKt.coerceAtLeast(Math.max(bottom, top), 0.0f)};
                        }
                        // Regions narrower or shorter than 1% of the screen are rejected
                        if (region == null || region[2] - region[0] < 0.01f || region[3] - region[1] < 0.01f) {
                            Toast.makeText(selecting, R.string.toast_too_small, Toast.LENGTH_LONG).show();
                        } else {
                            ArrayList regions = FixController.pendingHandCovers;
                            // The shared list is locked while it is edited. When it already holds
                            // 12 entries the oldest is dropped first, so it never exceeds 12.
                            synchronized (regions) {
                                try {
                                    if (regions.size() >= 12) {
                                        regions.remove(0);
                                    }
                                    regions.add(region);
                                } catch (Throwable failure) {
                                    throw failure;
                                }
                            }
                            // Listeners are notified after the lock is released.
                            FixController.handCoversChanged();
                        }
                        // Both a rejected and an accepted region close the picker.
                        selecting.finish();
                    }
                } else {
                    // A null selectionView raises Kotlin's uninitialized-property error under the
                    // name "picker".
                    Intrinsics.throwUninitializedPropertyAccessException("picker");
                    throw null;
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
