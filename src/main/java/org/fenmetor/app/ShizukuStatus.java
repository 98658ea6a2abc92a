/*
 * Lists the six Shizuku availability states, from not installed to ready.
 */
package org.fenmetor.app;

public enum ShizukuStatus {
    NOT_INSTALLED,
    NOT_RUNNING,
    TOO_OLD,
    NEEDS_PERMISSION,
    DENIED_PERMANENTLY,
    READY
}
