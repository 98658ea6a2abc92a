package adb.pairing;

import java.io.IOException;

/** The pairing server refused the code: it closed the channel or its peer info did not decrypt. */
public final class PairingRejectedException extends IOException {
    public PairingRejectedException(Throwable cause) {
        super("pairing code rejected", cause);
    }
}
