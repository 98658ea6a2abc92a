package protocol;

import java.io.IOException;

/** A pairing packet whose header does not follow the protocol. */
public final class MalformedPacketException extends IOException {
    public MalformedPacketException(String message) {
        super(message);
    }
}
