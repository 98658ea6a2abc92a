package org.fenmetor.app;

/** What a protected action waits for: the PIN, the protect delay, or both. */
public final class Gate {
    public final boolean needsPin;
    public final boolean needsDelay;

    public Gate(boolean needsPin, boolean needsDelay) {
        this.needsPin = needsPin;
        this.needsDelay = needsDelay;
    }
}
