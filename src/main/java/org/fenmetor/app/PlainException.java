package org.fenmetor.app;

/** A failure whose message is shown to the user as it is. */
public final class PlainException extends Exception {
    public PlainException(String message) {
        super(message);
    }
}
