package org.fenmetor.app;

import androidx.annotation.NonNull;

/** An exception that carries a key alongside its message. */
public final class ReplyException extends Exception {
    /**
     * Set once by the constructor and never null.
     */
    public final @NonNull String key;

    public ReplyException(@NonNull String key, @NonNull String message) {
        super(message);
        this.key = key;
    }

    public final String getKey() {
        return key;
    }
}
