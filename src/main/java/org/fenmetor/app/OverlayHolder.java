/*
 * Pairs a PixelatedRectView with the window layout params it is shown with, plus a mutable
 * skipsScreenshot flag.
 */
package org.fenmetor.app;

import android.view.WindowManager;

public final class OverlayHolder {
    public boolean skipsScreenshot;
    public final PixelatedRectView view;
    public final WindowManager.LayoutParams params;

    public OverlayHolder(PixelatedRectView view, WindowManager.LayoutParams params) {
        this.view = view;
        this.params = params;
    }
}
