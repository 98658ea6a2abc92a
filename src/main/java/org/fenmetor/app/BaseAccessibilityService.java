/*
 * Abstract accessibility service base holding one constant flag, set to zero.
 */
package org.fenmetor.app;

import android.accessibilityservice.AccessibilityService;

public abstract class BaseAccessibilityService extends AccessibilityService {
    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
    }
}
