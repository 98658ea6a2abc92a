/*
 * Three signal actions: NONE, GO_MONO and GROW_BUFFER, nothing more.
 */
package org.fenmetor.app;

public enum SignalAction {
    NONE,
    GO_MONO,
    GROW_BUFFER
}
