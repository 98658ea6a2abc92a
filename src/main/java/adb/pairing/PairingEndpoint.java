/*
 * Value holding a pairing code and an optional port. Equality compares both fields, and a null
 * port is a valid value.
 */
package adb.pairing;

import kotlin.jvm.internal.Intrinsics;

public final class PairingEndpoint {
    public final String code;
    /**
     * May be null, and equals, hashCode and toString all handle that case.
     */
    public final Integer port;

    public PairingEndpoint(String code, Integer port) {
        Intrinsics.checkNotNullParameter(code, "code");
        this.code = code;
        this.port = port;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PairingEndpoint)) {
            return false;
        }
        PairingEndpoint pairingEndpoint = (PairingEndpoint) other;
        return Intrinsics.areEqual(this.code, pairingEndpoint.code) && Intrinsics.areEqual(this.port, pairingEndpoint.port);
    }

    @Override
    public final int hashCode() {
        int hash = this.code.hashCode() * 31;
        Integer port = this.port;
        // A null port adds 0, as does port 0, so those two endpoints share a hash; equals still
        // tells them apart.
        return hash + (port == null ? 0 : port.hashCode());
    }

    @Override
    public final String toString() {
        return "Parsed(code=" + this.code + ", port=" + this.port + ")";
    }
}
