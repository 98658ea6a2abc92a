package org.fenmetor.app;

/** A channel argument or setting value that is refused; SetupBridge answers it as bad_args. */
public final class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, int unused) {
        this(message);
    }
}
