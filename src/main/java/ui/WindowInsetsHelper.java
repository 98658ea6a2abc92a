package ui;

import android.view.Window;

/** Screens that pad themselves by the bar and cutout insets (InsetsPaddingListener) draw edge to edge. */
public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    /** The window lays its content out behind the system bars (API 30+). */
    public static void prepareWindow(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
