/*
 * Runs one of two follow-up jobs for WirelessSetupService, chosen by kind. Kind 0 builds the ADB
 * key pair from the service's key file, stores it, and logs any failure under "key". Every other
 * kind marks an unfinished pairing as failed with a timeout status and then finishes the service.
 */
package org.fenmetor.app;

import adb.pairing.AdbCrypto;
import adb.pairing.PairingPhase;
import adb.pairing.PairingState;
import adb.pairing.PairingStatus;
import core.ResultHelper;

public final class WirelessResetTask implements Runnable {
    public final int kind;
    public final WirelessSetupService service;

    public WirelessResetTask(WirelessSetupService wirelessSetupService, int kind) {
        this.kind = kind;
        this.service = wirelessSetupService;
    }

    @Override
    public final void run() {
        WirelessSetupService wirelessSetupService = this.service;
        switch (this.kind) {
            case 0: {
                Object result;
                try {
                    // If creation fails, keyPair keeps whatever value it had before.
                    wirelessSetupService.keyPair = AdbCrypto.createKeyPair(WirelessSetup.keyFile(wirelessSetupService));
                    result = kotlin.Unit.INSTANCE;
                } catch (Throwable failure) {
                    result = kotlin.ResultKt.createFailure(failure);
                }
                Throwable exception = ResultHelper.exceptionOrNull(result);
                if (exception != null) {
                    WirelessSetup.log("key", exception);
                }
                return;
            }
            default:
                PairingState pairingState = wirelessSetupService.pairingState;
                // A pairing that has already finished keeps its phase and error, but finish still
                // runs.
                if (pairingState != null && !pairingState.isFinished()) {
                    pairingState.phase = PairingPhase.FAILED;
                    pairingState.error = PairingStatus.TIMEOUT;
                }
                wirelessSetupService.finish(null, false);
        }
    }
}
