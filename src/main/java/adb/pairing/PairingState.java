/*
 * Mutable progress record for one pairing attempt. It starts in WAITING with the status
 * OPEN_PAIRING_DIALOG, and isFinished reports whether a terminal phase has been reached.
 */
package adb.pairing;

import kotlin.jvm.functions.Function0;

public final class PairingState {

    public PairingPhase phase = PairingPhase.WAITING;
    public PairingStatus error = PairingStatus.OPEN_PAIRING_DIALOG;
    public long timestamp;
    public boolean hostMode;
    public Integer pairingPort;
    public Integer connectPort;
    public Integer lastPort;
    public String pairingCode;

    /**
     * Shared clock that returns System.currentTimeMillis() boxed as an Object.
     */
    public final Function0 clock = TimeSource.INSTANCE;

    public PairingState(boolean hostMode) {
        this.hostMode = hostMode;
    }

    public final boolean isFinished() {
        return this.phase == PairingPhase.DONE || this.phase == PairingPhase.FAILED;
    }
}
