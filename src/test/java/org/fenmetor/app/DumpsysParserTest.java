/*
 * Feeds DumpsysParser text shaped like the window manager's dump and checks the ScreenState it
 * builds. That state holds the packages of visible app windows, any other package that holds
 * focus, a count of windows with no package, and whether the focused app is the only one on
 * screen. Input with no focused-app line gives null rather than a state.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

public class DumpsysParserTest {
    /**
     * Holds two windows of the same package, the activity and its splash screen, with focus and
     * focused app both on that activity. The visible set therefore holds one package.
     */
    private static final String ONE_APP = String.join("\n",
            "WINDOW MANAGER WINDOWS (dumpsys window visible-apps)",
            "  Window #0 Window{4d5e6f u0 com.example.reader/com.example.reader.MainActivity}:",
            "    mDisplayId=0 rootTaskId=12 mSession=Session{8a1 1234:u0a123} mClient=android.os.BinderProxy@1f",
            "  Window #1 Window{7a8b9c u0 Splash Screen com.example.reader}:",
            "",
            "  mCurrentFocus=Window{4d5e6f u0 com.example.reader/com.example.reader.MainActivity}",
            "  mFocusedApp=ActivityRecord{c0ffee u0 com.example.reader/.MainActivity t12}");

    @Test
    public void oneFocusedAppIsTheSoleApp() {
        // Both windows name the reader package, so the set keeps it once and the focused app is
        // the sole app.
        ScreenState state = DumpsysParser.parseDumpsys(ONE_APP);
        assertEquals(set("com.example.reader"), state.visibleApps);
        assertEquals("com.example.reader", state.singleFocusedApp());
        // No window listed: nothing else shows, so the focused app is still the sole app.
        assertEquals("com.example.reader", DumpsysParser.parseDumpsys(
                "  mFocusedApp=ActivityRecord{c0ffee u0 com.example.reader/.MainActivity t12}").singleFocusedApp());
    }

    @Test
    public void otherWindowsOrFocusMeanNoSoleApp() {
        // A second package's window makes two visible apps, so no single app is reported.
        ScreenState split = DumpsysParser.parseDumpsys(ONE_APP
                + "\n  Window #2 Window{11aa22 u0 org.example.video/org.example.video.PlayerActivity}:");
        assertEquals(set("com.example.reader", "org.example.video"), split.visibleApps);
        assertNull(split.singleFocusedApp());
        // Moves focus to another package and adds a PopupWindow line with no package, which gives
        // one focusOther entry and one unknown window, and again no sole app.
        ScreenState dialog = DumpsysParser.parseDumpsys(ONE_APP.replace(
                "mCurrentFocus=Window{4d5e6f u0 com.example.reader/com.example.reader.MainActivity}",
                "mCurrentFocus=Window{99 u0 com.android.permissioncontroller/com.android.permissioncontroller.GrantPermissionsActivity}")
                + "\n  Window #3 Window{33 u0 PopupWindow:5c1}:");
        assertEquals(set("com.android.permissioncontroller"), dialog.focusOther);
        assertEquals(1, dialog.unknownWindows);
        assertNull(dialog.singleFocusedApp());
        // No focused-app line: nothing to judge.
        assertNull(DumpsysParser.parseDumpsys("  Window #0 Window{1 u0 com.example.reader/.Main}:"));
    }

    /**
     * assertEquals compares these through Set equality, so element order does not affect the
     * checks.
     */
    private static LinkedHashSet<String> set(String... items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
