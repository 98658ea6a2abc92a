/*
 * Holds a snapshot of on-screen windows: the app sets that hold focus, the apps in focusOther, the
 * visible apps, and a count of unknown windows. singleFocusedApp finds the one app that clearly
 * owns the screen. equals, hashCode and toString all cover the four fields, so equal snapshots
 * compare equal.
 */
package org.fenmetor.app;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class ScreenState {
    public final Set<String> focusedApps;
    public final Set<String> focusOther;
    public final Set<String> visibleApps;
    public final int unknownWindows;

    public ScreenState(Set<String> focusedApps, Set<String> focusOther, Set<String> visibleApps, int unknownWindows) {
        this.focusedApps = focusedApps;
        this.focusOther = focusOther;
        this.visibleApps = visibleApps;
        this.unknownWindows = unknownWindows;
    }

    /**
     * Returns the one focused app only if focusOther is empty, unknownWindows is 0 and no other
     * app is visible. For example, focused {a} with visible {a, b} gives null.
     */
    public final String singleFocusedApp() {
        Set focused = this.focusedApps;
        if (focused.size() != 1 || !this.focusOther.isEmpty() || this.unknownWindows != 0) {
            return null;
        }
        Set visible = this.visibleApps;
        // With no visible apps the single focused app is returned at once.
        if (visible.isEmpty()) {
            return (String) CollectionsKt.first(focused);
        }
        // Every visible app must be the focused one. Any other app in the set makes the answer
        // ambiguous.
        Iterator iterator = visible.iterator();
        while (iterator.hasNext()) {
            if (!focused.contains((String) iterator.next())) {
                return null;
            }
        }
        return (String) CollectionsKt.first(focused);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScreenState)) {
            return false;
        }
        ScreenState that = (ScreenState) other;
        if (!this.focusedApps.equals(that.focusedApps)) {
            return false;
        }
        if (!this.focusOther.equals(that.focusOther)) {
            return false;
        }
        if (!this.visibleApps.equals(that.visibleApps)) {
            return false;
        }
        if (this.unknownWindows != that.unknownWindows) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Uses the usual 31-multiplier fold over focusedApps, focusOther, visibleApps and
        // unknownWindows, matching the fields equals compares.
        return Integer.hashCode(this.unknownWindows) + ((this.visibleApps.hashCode() + ((this.focusOther.hashCode() + (this.focusedApps.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Screen(focusedApps=" + this.focusedApps + ", focusOther=" + this.focusOther + ", visibleApps=" + this.visibleApps + ", unknownWindows=" + this.unknownWindows + ")";
    }
}
