/*
 * Performs one wireless ADB step off the handler and posts the outcome back through the service's
 * handler as a TaskRunnable. Kind 0 pairs using the PairStep's port and code. Every other kind
 * connects to the ConnectStep's port, runs the grant command and may start a helper, producing a
 * Triple of the combined status text, whether the helper is required, and whether it reported
 * starting. Both branches create and store the service's key pair on first need. Failures inside
 * the try become result failures and are posted rather than thrown.
 */
package org.fenmetor.app;

import android.content.SharedPreferences;
import android.os.Build;

import kotlin.text.StringsKt;

import adb.pairing.AdbCrypto;
import adb.pairing.AdbKeyPair;
import adb.pairing.ConnectStep;
import adb.pairing.NsdStep;
import adb.pairing.PairStep;
import app.task.AdbClient;
import app.task.TaskRunnable;
import bridge.AdbPairingClient;
import core.ResultHelper;

public final class WirelessStepTask implements Runnable {
    public final int kind;
    public final WirelessSetupService service;
    public final NsdStep request;

    public WirelessStepTask(WirelessSetupService service, NsdStep request, int kind) {
        this.kind = kind;
        this.service = service;
        this.request = request;
    }

    @Override
    public final void run() {
        WirelessSetupService wirelessSetupService = this.service;
        switch (this.kind) {
            case 0: {
                // Kind 0 requires a PairStep. This cast sits outside the try, so a mismatched
                // request throws from run instead of being posted.
                PairStep pairStep = (PairStep) this.request;
                int port = pairStep.port;
                String code = pairStep.code;
                Object result;
                try {
                    AdbKeyPair keyPair = wirelessSetupService.keyPair;
                    // The key pair is shared through the service field with WirelessResetTask,
                    // which may already have created it.
                    if (keyPair == null) {
                        keyPair = AdbCrypto.createKeyPair(WirelessSetup.keyFile(wirelessSetupService));
                        wirelessSetupService.keyPair = keyPair;
                    }
                    KeyingMaterialReference exporter = new KeyingMaterialReference(3, WirelessSetup.INSTANCE,
                            WirelessSetup.class, "exportKeyingMaterial",
                            "exportKeyingMaterial$app_release(Ljavax/net/ssl/SSLSocket;Ljava/lang/String;I)[B", 0);
                    AdbPairingClient.pair(new AdbPairingClient(21, keyPair, exporter), port, code);
                    result = kotlin.Unit.INSTANCE;
                } catch (Throwable exception) {
                    result = kotlin.ResultKt.createFailure(exception);
                }
                wirelessSetupService.handler.post(new TaskRunnable(22, wirelessSetupService, result));
                return;
            }
            default: {
                int port = ((ConnectStep) this.request).port;
                Object result;
                try {
                    AdbKeyPair keyPair = wirelessSetupService.keyPair;
                    if (keyPair == null) {
                        keyPair = AdbCrypto.createKeyPair(WirelessSetup.keyFile(wirelessSetupService));
                        wirelessSetupService.keyPair = keyPair;
                    }
                    AdbClient client = new AdbClient(keyPair);
                    // Output from the grant command starts the status text; a throw here skips the
                    // helper and posts a failure.
                    String status = client.execute(port, 30000, WirelessSetup.buildGrantCommand(wirelessSetupService));
                    boolean optionalHelper = app.util.AppUtils.hasDumpPermission(wirelessSetupService);
                    // The helper counts as required exactly when the dump permission is missing.
                    boolean helperRequired = !optionalHelper;
                    String helperStatus;
                    helper: {
                        // An optional helper is only queried when a feature that uses it is enabled.
                        if (optionalHelper) {
                            SharedPreferences sharedPreferences = wirelessSetupService.getSharedPreferences("settings", 0);
                            // With the permission held, the helper is queried only when
                            // HelperFeature is enabled, or when SDK_INT is 31 or higher and either
                            // blur setting is on. For example, SDK 30 with blur_women on and
                            // HelperFeature off gives an empty helper status.
                            if ((Build.VERSION.SDK_INT < 31 || !sharedPreferences.getBoolean("blur_women", false)
                                    && !sharedPreferences.getBoolean("blur_nudity", false))
                                    && !HelperFeature.isEnabled(wirelessSetupService)) {
                                helperStatus = "";
                                break helper;
                            }
                        }
                        Object helperResult;
                        try {
                            // A helper failure does not abort the step. It is recorded as
                            // "helper=missing (...)" text while the grant status is still
                            // reported.
                            helperResult = client.execute(port, 15000, CoverHelper.buildStartCommand(wirelessSetupService));
                        } catch (Throwable exception) {
                            helperResult = kotlin.ResultKt.createFailure(exception);
                        }
                        Throwable helperError = ResultHelper.exceptionOrNull(helperResult);
                        // String.valueOf turns a successful command result into its text, placed
                        // on a new line after the grant status.
                        helperStatus = "\n" + String.valueOf(helperError != null
                                ? "helper=missing (" + helperError + ")" : helperResult);
                    }
                    String fullStatus = status + helperStatus;
                    Boolean required = helperRequired;
                    // Matched case-sensitively, so an empty or missing helper status always yields
                    // false.
                    Boolean started = StringsKt.contains(helperStatus, "helper=started", false);
                    result = new kotlin.Triple(fullStatus, required, started);
                } catch (Throwable exception) {
                    result = kotlin.ResultKt.createFailure(exception);
                }
                // Posts either the Triple or the captured failure.
                wirelessSetupService.handler.post(new TaskRunnable(21, wirelessSetupService, result));
                return;
            }
        }
    }
}
