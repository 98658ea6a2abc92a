/*
 * Immutable value for a connect step carrying one port; two steps are equal exactly when their
 * ports match, and the hash and string forms also depend only on that port.
 */
package adb.pairing;

public final class ConnectStep extends NsdStep {
    public final int port;

    public ConnectStep(int port) {
        this.port = port;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof ConnectStep) && this.port == ((ConnectStep) other).port;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.port);
    }

    @Override
    public final String toString() {
        return "Connect(port=" + this.port + ")";
    }
}
