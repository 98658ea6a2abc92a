package org.fenmetor.app;

/**
 * One route by which a permission can be granted.
 */
public enum GrantMethod {
    SHIZUKU,
    ACCESSIBILITY,
    APP_OVERLAY
}
