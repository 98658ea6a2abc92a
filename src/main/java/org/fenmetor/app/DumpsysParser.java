package org.fenmetor.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.text.StringsKt;
import kotlin.sequences.Sequence;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

/**
 * Turns window-manager dump text into a ScreenState, one line at a time.
 */
public abstract class DumpsysParser {

    public static final Regex PACKAGE_NAME_PATTERN = new Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$");
    /**
     * Group 1 is the package before the '/' of the focused app's record.
     */
    public static final Regex FOCUSED_APP_PATTERN = new Regex("mFocusedApp=(?:null|\\S*\\{[0-9a-f]+ u\\d+ ([^\\s/}]+)/)");
    public static final Regex CURRENT_FOCUS_PATTERN = new Regex("mCurrentFocus=(null|Window\\{[0-9a-f]+ u\\d+ ([^}]*)\\})");
    public static final Regex WINDOW_PATTERN = new Regex("^\\s*Window #\\d+ Window\\{[0-9a-f]+ u\\d+ ([^}]*)\\}:");

    /**
     * Reads a window dump: the focused apps, the other focused windows, the
     * visible apps and the number of windows whose title names no package.
     * Null unless some line reports a focused app.
     */
    public static ScreenState parseDumpsys(String dumpsys) {
        Set<String> focusedApps = new LinkedHashSet<>();
        List<String> focusTitles = new ArrayList<>();
        Set<String> visibleApps = new LinkedHashSet<>();
        int unknownWindows = 0;
        boolean sawFocus = false;
        Sequence lines = StringsKt.lineSequence(dumpsys);
        for (Iterator lineIterator = lines.iterator(); lineIterator.hasNext(); ) {
            Object item = lineIterator.next();
            String line = (String) item;
            MatchResult focusedApp = FOCUSED_APP_PATTERN.find(line, 0);
            if (focusedApp != null) {
                String packageName = (String) ((List) focusedApp.getGroupValues()).get(1);
                // An empty package is not recorded, but the line still counts as a focus.
                if (!(packageName.length() > 0)) packageName = null;
                if (packageName != null) {
                    focusedApps.add(packageName);
                }
                sawFocus = true;
            }
            String app;
            MatchResult currentFocusLine = CURRENT_FOCUS_PATTERN.find(line, 0);
            // "mCurrentFocus=null" is skipped. Group 2 is the window title inside the braces.
            if (currentFocusLine != null && !"null".equals(((List) currentFocusLine.getGroupValues()).get(1))) {
                focusTitles.add((String) ((List) currentFocusLine.getGroupValues()).get(2));
            }
            MatchResult window = WINDOW_PATTERN.find(line, 0);
            // A window line whose title yields no package name counts in unknownWindows instead.
            if (window != null && (app = extractPackageName((String) ((List) window.getGroupValues()).get(1))) != null) {
                visibleApps.add(app);
            } else if (window != null) {
                unknownWindows++;
            }
        }
        // Null whenever no line mentioned mFocusedApp, even if windows were found.
        if (!sawFocus) return null;
        Set<String> focusOther = new LinkedHashSet<>();
        for (Iterator<String> windowTitleIterator = focusTitles.iterator(); windowTitleIterator.hasNext(); ) {
            String windowTitle = windowTitleIterator.next();
            String focusPackage = extractPackageName(windowTitle);
            // Windows of an app already in focusedApps are dropped. Titles without a package are
            // kept trimmed, as is.
            if (focusPackage == null || !focusedApps.contains(focusPackage)) {
                focusOther.add(focusPackage != null ? focusPackage : StringsKt.trim(windowTitle).toString());
            }
        }
        return new ScreenState(focusedApps, focusOther, visibleApps, unknownWindows);
    }

    /** The package name in a window [title], after dropping a "Splash Screen "
     *  prefix and anything from the first '/' (the activity), or null if it is not one. */
    public static String extractPackageName(String title) {
        String window = StringsKt.trim(title).toString();
        window = StringsKt.removePrefix(window, "Splash Screen ");
        window = StringsKt.trim(StringsKt.substringBefore(window, '/', window)).toString();
        // At least one dot is required: "Splash Screen com.example.app" gives "com.example.app",
        // and "StatusBar" gives null.
        if (PACKAGE_NAME_PATTERN.matches(window)) {
            return window;
        }
        return null;
    }

}
