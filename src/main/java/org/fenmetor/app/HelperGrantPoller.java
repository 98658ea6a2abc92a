package org.fenmetor.app;

import android.os.SystemClock;
import adb.pairing.PairingPhase;
import adb.pairing.PairingStatus;

/**
 * Re-posted every 500 ms until the helper is running or the deadline
 * ({@link SystemClock#elapsedRealtime}) passes. {@code message} becomes the FAILED detail.
 */
public final class HelperGrantPoller implements Runnable {

    public final WirelessSetupService service;
    public final long deadline;
    public final String message;

    public HelperGrantPoller(WirelessSetupService service, long deadline, String message) {
        this.service = service;
        this.deadline = deadline;
        this.message = message;
    }

    @Override
    public void run() {
        var state = service.pairingState;
        // With no pairing state the poller ends for good, since it is not re-posted.
        if (state == null) return;

        // once the helper runs, the grant is no longer needed: finish via the helper
        if (CoverSupport.isHelperRunning()) {
            CoverSupport.setHelperMode(service, true);
            WirelessSetup.log("grants refused: Velmora's helper reads the sound sessions instead", null);
            service.errorText = null;
            state.phase = PairingPhase.DONE;
            state.error = PairingStatus.VIA_HELPER;
            service.finish(null, false);
        } else if (SystemClock.elapsedRealtime() > deadline) {
            // Example: message "denied \n" becomes "denied\nhelper=no answer".
            service.errorText = message.trim() + "\nhelper=no answer";
            state.phase = PairingPhase.FAILED;
            state.error = PairingStatus.GRANT_FAILED;
            service.finish(service.errorText, false);
        } else service.handler.postDelayed(this, 500);
    }
}
