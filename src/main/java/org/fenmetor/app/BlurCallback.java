/*
 * A single Function1 whose behaviour is picked by kind. Kinds 0 and 1 take a readiness Boolean for
 * a CoverController layer and update a BlurOverlayController; any other kind builds a numbered
 * file name from a stem and an extension. Kind 0 answers for the controller's current shell layer:
 * when ready it switches the host mode and re-sends the cached drawing state, and when not ready
 * it records the failure time and falls back to overlay windows. Kind 1 answers for a pending
 * layer: it either promotes that layer and tears down the overlay windows, or stops it.
 */
package org.fenmetor.app;

import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import app.pinlock.StringFormat;

public final class BlurCallback implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public BlurCallback(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0: {
                BlurOverlayController controller = (BlurOverlayController) first;
                CoverController layer = (CoverController) second;
                boolean ready = (Boolean) value;
                // A late answer from a layer the controller has already replaced is ignored, so it
                // cannot change the mode or add windows.
                if (controller.shellLayer == layer) {
                    if (ready) {
                        controller.hostMode = GrantMethod.SHIZUKU;
                        // Re-sends the last cached rects, their count, snapshot, draw mode and
                        // edge strip, so the new host draws the same state as before.
                        controller.pushRects(controller.cachedRects, controller.rectCount, controller.snapshot, controller.drawMode, controller.edgeStrip);
                    } else {
                        Log.w("FenmeTor", "blur: Shizuku layer unavailable, using a window");
                        // The uptime stamp of the failure stays on the controller; shellLayer is
                        // cleared before addWindows, so it is null while windows are the host.
                        controller.lastShellFailure = SystemClock.uptimeMillis();
                        controller.shellLayer = null;
                        controller.addWindows();
                    }
                }
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                BlurOverlayController controller = (BlurOverlayController) first;
                CoverController layer = (CoverController) second;
                boolean ready = (Boolean) value;
                if (controller.pendingShellLayer == layer) {
                    controller.pendingShellLayer = null;
                    // A ready layer that arrives after the controller has left APP_OVERLAY is
                    // stopped as well, so a failed or outdated layer never becomes the host.
                    if (!ready || controller.hostMode != GrantMethod.APP_OVERLAY) {
                        if (!ready) controller.lastShellFailure = SystemClock.uptimeMillis();
                        layer.stop();
                    } else {
                        controller.shellLayer = layer;
                        controller.hostMode = GrantMethod.SHIZUKU;
                        controller.pushRects(controller.cachedRects, controller.rectCount, controller.snapshot, controller.drawMode, controller.edgeStrip);
                        // Each window is removed on its own inside a try, so one failing removal
                        // does not keep the others; the list is cleared afterwards either way.
                        for (OverlayHolder overlayHolder : (ArrayList<OverlayHolder>) controller.overlayWindows) {
                            try {
                                WindowManager windowManager = controller.windowManager;
                                if (windowManager != null) windowManager.removeViewImmediate(overlayHolder.view);
                            } catch (Throwable failure) {
                                kotlin.ResultKt.createFailure(failure);
                            }
                        }
                        controller.overlayWindows.clear();
                    }
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                int copy = (Integer) value;
                String stem = (String) first;
                String extension = (String) second;
                // Copy 1 goes through StringFormat.format; later copies get a numbered suffix. For
                // example, stem "clip", copy 3 and ".mp4" give "clip (3).mp4".
                if (copy == 1) {
                    return StringFormat.format(stem, extension);
                }
                return stem + " (" + copy + ")" + extension;
            }
        }
    }
}
