/*
 * Runs one of three self-rescheduling polling loops chosen by kind, each casting target to the
 * object it serves. Kind 0 drives a ScreenBlur every 500 ms. It syncs blur flags and strictness
 * from settings, keeps the overlay attached and in the right draw mode, and publishes a status
 * line and overlay state. It also hands model and capture work to the blur's worker handler. Kind
 * 1 polls a SetupBridge every 2 s until capture permissions or the helper are ready, and any other
 * kind checks a WirelessSetupService's pairing every 5 s.
 */
package org.fenmetor.app;

import android.util.Log;

import app.util.AppUtils;

import java.util.Set;

import adb.pairing.PairingPhase;
import adb.pairing.PairingState;

public final class PeriodicCheckTask implements Runnable {
    /**
     * Selects the loop: 0 for ScreenBlur, 1 for SetupBridge, anything else for
     * WirelessSetupService. target must match, or the cast in run throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public PeriodicCheckTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String hostText;
        String drawnBy = null;
        switch (this.kind) {
            case 0:
                // A released blur ends the loop, because this is the only path in this branch that
                // returns without reposting.
                if (!((ScreenBlur) this.target).released) {
                    ScreenBlur blur = (ScreenBlur) this.target;
                    boolean switchedOn = true;
                    // In failed mode model handling is skipped: covers are only kept drawn in mode
                    // 2, and polling goes on every 500 ms.
                    if (blur.failed) {
                        AppSettings settings = blur.settings;
                        boolean enabled = settings.isBlurWomen() || settings.isBlurNudity();
                        if (!enabled) {
                            // With both blur options off, the overlay is removed and the published
                            // state cleared, but polling continues so that turning blur back on is
                            // noticed.
                            blur.overlay.tearDown();
                            PhoneStateHandler.setOverlayState(null);
                        } else {
                            if (blur.overlay.hostMode == null) {
                                BlurOverlayController controller = blur.overlay;
                                // With no host, this test reduces to shellLayer being null. A
                                // shell layer that exists without a host is still connecting, so
                                // startOverlay is not called again.
                                if (controller.shellLayer == null || controller.hostMode != null) {
                                    blur.overlay.startOverlay();
                                }
                            }
                            BlurOverlayController controller = blur.overlay;
                            if (2 != controller.drawMode) {
                                // Redraws the cached rects under mode 2 only when the mode
                                // differs, so there is no redraw on every tick.
                                controller.pushRects(controller.cachedRects, controller.rectCount, controller.snapshot, 2, false);
                            }
                            blur.overlay.checkHealth();
                            PhoneStateHandler.setOverlayState(OverlayState.NO_CAPTURE);
                        }
                        blur.handler.postDelayed(this, 500L);
                        return;
                    }
                    AppSettings settingsNow = blur.settings;
                    // bit 1: blur women, bit 2: blur nudity
                    int newFlags;
                    if (settingsNow.isBlurWomen() || settingsNow.isBlurNudity()) {
                        AppSettings prefs = blur.settings;
                        // For example, women on and nudity off gives 1, and both on gives 3.
                        newFlags = (prefs.isBlurWomen() ? 1 : 0) | (prefs.isBlurNudity() ? 2 : 0);
                    } else {
                        newFlags = 0;
                    }
                    OverlayState state = OverlayState.STARTING;
                    // The work below runs only on a change, so steady settings cost one comparison
                    // per tick.
                    if (newFlags != blur.flags) {
                        int old = blur.flags;
                        blur.flags = newFlags;
                        if (newFlags == 0) {
                            // Turning blur off clears hand covers and the overlay and forgets
                            // lastHost, so a later switch-on detects the host afresh.
                            FixController.clearHandCovers();
                            blur.overlay.tearDown();
                            blur.lastHost = null;
                            blur.workerHandler.post(new WorkerTask(blur, 4));
                            PhoneStateHandler.setOverlayState(null);
                        } else {
                            if (old > 0) {
                                // switchedOn stays true only when the previous flags were not
                                // positive, meaning blur is coming up from off; moving between 1,
                                // 2 and 3 only reloads the models.
                                switchedOn = false;
                            }
                            // switched on from off: bring up the overlay before the models load
                            if (switchedOn) {
                                PhoneStateHandler.setOverlayState(state);
                                if (blur.overlay.startOverlay()) {
                                    // Pushes an empty rect list in mode 0 with the last flag true,
                                    // so no cover is drawn before any detection exists.
                                    blur.overlay.pushRects(new float[0], 0, null, 0, true);
                                }
                                blur.lastHost = blur.overlay.hostMode;
                            }
                            // Posted in both cases so the worker reloads models for the new flags
                            // and knows whether this is a fresh start.
                            blur.workerHandler.post(new BlurModelReloader(blur, newFlags, switchedOn));
                        }
                    }
                    // Strictness indexes SMOOTHING_WEIGHTS directly, so it must lie within the
                    // array's bounds. The weight goes to the worker only when it differs from the
                    // last one sent.
                    float newWeight = AppSettings.SMOOTHING_WEIGHTS[blur.settings.getBlurStrictness()];
                    if (newWeight != blur.lastWeight) {
                        blur.lastWeight = newWeight;
                        blur.workerHandler.post(new VisionFloatUpdater(blur, newWeight));
                    }
                    if (blur.flags > 0) {
                        if (blur.overlay.hostMode == null) {
                            BlurOverlayController controller = blur.overlay;
                            // The short-circuit keeps startOverlay from running while a shell
                            // layer is connecting, and the log fires only when startOverlay
                            // reports success.
                            if ((controller.shellLayer == null || controller.hostMode != null) && blur.overlay.startOverlay()) {
                                Object host = blur.overlay.hostMode;
                                Log.i("FenmeTor", "blur overlay attached late ("
                                        + String.valueOf(host == null ? "Shizuku layer connecting" : host) + ")");
                            }
                        }
                        int mode = blur.coverMode();
                        BlurOverlayController controller = blur.overlay;
                        if (mode != controller.drawMode) {
                            // The cached rects are redrawn only when the mode from coverMode
                            // differs from the current draw mode.
                            controller.pushRects(controller.cachedRects, controller.rectCount, controller.snapshot, mode, false);
                        }
                        blur.overlay.checkHealth();
                        GrantMethod currentHost = blur.overlay.hostMode;
                        // A host change, including the first attach after none, clears the covers
                        // and posts task 7 to repeat the capture test; losing the host only resets
                        // lastHost.
                        if (currentHost != blur.lastHost) {
                            blur.lastHost = currentHost;
                            if (currentHost != null) {
                                Log.i("FenmeTor", "blur: covers now drawn by " + currentHost + ", testing the capture again");
                                blur.overlay.pushRects(new float[0], 0, null, 0, true);
                                blur.workerHandler.post(new WorkerTask(blur, 7));
                            }
                        }
                        BlurOverlayController overlay = blur.overlay;
                        if (overlay.hostMode != null) {
                            if (overlay.hostMode == GrantMethod.SHIZUKU) {
                                CoverController coverController = overlay.shellLayer;
                                if (coverController != null) {
                                    drawnBy = coverController.status;
                                }
                                // status may be null, which gives "shell layer (null)".
                                hostText = "shell layer (" + drawnBy + ")";
                            } else {
                                hostText = overlay.hostMode.name();
                            }
                            drawnBy = hostText;
                        } else if (overlay.shellLayer == null || overlay.hostMode != null) {
                            drawnBy = "nothing";
                        } else {
                            drawnBy = "shell layer (connecting)";
                        }
                        // For example, a non-Shizuku host with the flag on and the test undecided
                        // gives "Covers drawn by: <host name>, skip-screenshot flag on, covers in
                        // the capture being tested".
                        ScreenBlur.lastStatus = "Covers drawn by: " + drawnBy + ", skip-screenshot flag " + (blur.overlay.skipScreenshotApplied() ? "on" : "off") + ", covers in the capture " + (!blur.decided ? "being tested" : blur.covered ? "yes" : "no");
                        blur.workerHandler.post(new WorkerTask(blur, 8));
                        // while the shell layer is still connecting the state stays STARTING
                        if (blur.overlay.shellLayer == null || blur.overlay.hostMode != null) {
                            // The first match wins: no host, then modelsFailed, then a non-zero cover
                            // mode. After those, an undecided test keeps STARTING; otherwise the
                            // result depends on whether the covers showed.
                            state = blur.overlay.hostMode == null ? OverlayState.NO_OVERLAY : blur.modelsFailed ? OverlayState.MODELS_MISSING : mode != 0 ? OverlayState.FAILING : !blur.decided ? state : blur.covered ? OverlayState.ON_COVERS_VISIBLE : OverlayState.ON;
                        }
                        // Skipped while flags are zero, so the null state set on switch-off is not
                        // overwritten.
                        PhoneStateHandler.setOverlayState(state);
                    }
                    blur.handler.postDelayed(this, 500L);
                    return;
                }
                return;
            case 1:
                SetupBridge bridge = (SetupBridge) this.target;
                // Removing first leaves at most one pending copy of this runnable, even when run
                // is called directly while a post is queued.
                bridge.mainHandler.removeCallbacks(this);
                // keep polling until the capture permissions or the helper are in place
                if (!bridge.released) {
                    UiActivity activity = bridge.activity;
                    // Polling stops once the bridge is released, or both the dump permission and
                    // the media projection op are granted, or helper mode is on with the helper
                    // running. Otherwise the state is pushed and the check repeats in 2 s.
                    if (!AppUtils.hasDumpPermission(activity) || !AppUtils.isMediaProjectOpAllowed(activity)) {
                        if (!CoverSupport.isHelperModeOn(activity) || !CoverSupport.isHelperRunning()) {
                            bridge.pushState();
                            bridge.mainHandler.postDelayed(this, 2000L);
                        }
                    }
                }
                return;
            default:
                WirelessSetupService wirelessSetupService = (WirelessSetupService) this.target;
                PairingState pairingState = wirelessSetupService.pairingState;
                // A null pairing state counts as not waiting.
                if ((pairingState == null ? null : pairingState.phase) == PairingPhase.WAITING) {
                    wirelessSetupService.checkPairing();
                }
                // Reposts unconditionally, so this loop ends only when the callback is removed
                // from that handler.
                wirelessSetupService.handler.postDelayed(this, 5000L);
                return;
        }
    }
}
