package org.fenmetor.app;

/**
 * The answer of a PinLockManager call: status is done, none, waiting, pending, locked,
 * pin_needed or pin_wrong. until is when a parked action falls due, triesLeft the wrong PINs left
 * before a lock, lockedUntil when the lock ends (wall-clock ms), apply the action to carry out now.
 */
public final class Outcome {
    public final String status;
    public final Long until;
    public final Integer triesLeft;
    public final Long lockedUntil;
    public final Apply apply;

    /** mask is the Kotlin default-argument mask of the null arguments; it carries nothing more. */
    public Outcome(String status, Long until, Integer triesLeft, Long lockedUntil, Apply apply, int mask) {
        this.status = status;
        this.until = until;
        this.triesLeft = triesLeft;
        this.lockedUntil = lockedUntil;
        this.apply = apply;
    }
}
