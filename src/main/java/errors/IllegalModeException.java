package errors;

import kotlin.NoWhenBranchMatchedException;

// Stand-in for kotlin.NoWhenBranchMatchedException under its R8 name.
public final class IllegalModeException extends NoWhenBranchMatchedException {
    /** R8's merged-constructor form; the argument carries no value. */
    public IllegalModeException(int unused) {
    }
}
