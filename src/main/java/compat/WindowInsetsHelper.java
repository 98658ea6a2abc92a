package compat;

import android.view.WindowManager;

public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    /** The window is laid out over the whole screen, fitting no system bar or cutout inset (API 30+). */
    public static void applyInsetsPolicy(WindowManager.LayoutParams params) {
        params.setFitInsetsTypes(0);
    }
}
