/*
 * Three access outcomes; each StatusInfo carries exactly one of them.
 */
package org.fenmetor.app;

public enum AccessState {
    NO_PERMISSION,
    OK,
    FAILING
}
