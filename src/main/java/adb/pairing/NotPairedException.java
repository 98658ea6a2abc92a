package adb.pairing;

import java.io.IOException;

/** adbd refused the TLS connection because the app's key is not paired with it. */
public final class NotPairedException extends IOException {
    public NotPairedException(Throwable cause) {
        super("key not paired", cause);
    }
}
