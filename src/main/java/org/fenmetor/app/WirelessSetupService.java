package org.fenmetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import adb.pairing.AdbCrypto;
import adb.pairing.AdbKeyPair;
import adb.pairing.NsdStep;
import adb.pairing.PairStep;
import adb.pairing.PairingEndpoint;
import adb.pairing.PairingPhase;
import adb.pairing.PairingState;
import adb.pairing.PairingStatus;

/**
 * The wireless self-ADB setup (SetupBridge's wirelessStart, wirelessEnterCode, wirelessCancel): finds this
 * phone's Wireless debugging pairing and connect services over NSD, pairs with the code the user enters,
 * connects, runs the grants (WirelessStepTask on the "im-adb-setup" executor; outcomes come back as
 * TaskRunnable 21 to 23) and publishes its state through WirelessSetup.setStatus and its notification
 * until it is done, failed, timed out or cancelled. Its state lives on its own handler thread.
 */
public final class WirelessSetupService extends Service {
    private static final String[] TYPES = {"_adb-tls-pairing._tcp", "_adb-tls-connect._tcp"};
    // A setup not done in this time ends as TIMEOUT (WirelessResetTask kind 1).
    private static final long TIMEOUT_MS = 300000L;
    private static final int NOTIFICATION_ID = 3;

    public Handler handler;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    public PairingState pairingState;
    public AdbKeyPair keyPair;
    public String errorText;
    public long startedAt;
    public HelperGrantPoller grantPoller;
    /** Set by a quiet start (the helper's restart): no one waits to enter a code, so a failed connect ends it. */
    public boolean quiet;
    public boolean resolving;
    /** Service names found per type (without the trailing dot), and ports by "type/name". */
    public final Map<String, Set<String>> discoveredNames = new HashMap<>();
    public final Map<String, Integer> servicePorts = new HashMap<>();
    public final ArrayDeque<NsdServiceInfo> resolveQueue = new ArrayDeque<>();
    private final List<Discovery> discoveries = new ArrayList<>();
    private Runnable timeout;
    private Runnable check;
    private NsdManager nsd;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("im-wsetup");
        thread.start();
        handler = new Handler(thread.getLooper());
        nsd = getSystemService(NsdManager.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("org.fenmetor.app.wsetup.START".equals(action)) {
            // A pairing made before lets the setup connect as soon as the connect port shows.
            PairingState state = new PairingState(WirelessSetup.isPaired(this));
            startForeground(NOTIFICATION_ID, notification(state));
            boolean quiet = intent.getBooleanExtra("quiet", false);
            handler.post(() -> start(state, quiet));
        } else if ("org.fenmetor.app.wsetup.CANCEL".equals(action)) {
            handler.post(() -> finish(null, true));
        } else if ("org.fenmetor.app.wsetup.CODE".equals(action)) {
            String code = intent.getStringExtra("code");
            handler.post(() -> enterCode(code));
        }
        return START_NOT_STICKY;
    }

    private void start(PairingState state, boolean quiet) {
        WirelessSetup.restartInProgress = quiet;
        this.quiet = quiet;
        pairingState = state;
        errorText = null;
        startedAt = SystemClock.elapsedRealtime();
        stopTimers();
        stopDiscovery();
        discoveredNames.clear();
        servicePorts.clear();
        resolveQueue.clear();
        resolving = false;
        for (String type : TYPES) {
            Discovery discovery = new Discovery(this, type);
            discoveries.add(discovery);
            nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery);
        }
        handler.postDelayed(timeout = new WirelessResetTask(this, 1), TIMEOUT_MS);
        handler.postDelayed(check = new PeriodicCheckTask(2, this), 5000L);
        if (keyPair == null) {
            executor.execute(new WirelessResetTask(this, 0));
        }
        publishState();
    }

    /** A code (with the port when the user typed it too) pairs at once when the pairing port is known. */
    private void enterCode(String text) {
        PairingState state = pairingState;
        PairingEndpoint endpoint = text == null ? null : AdbCrypto.parseAddress(text);
        if (state == null) {
            // no setup runs: the code started this service for nothing
            stopSelf();
            return;
        }
        if (endpoint == null || state.isFinished()) {
            return;
        }
        state.pairingCode = endpoint.code;
        state.timestamp = ((Number) state.clock.invoke()).longValue();
        if (endpoint.port != null) {
            state.pairingPort = endpoint.port;
        }
        if (state.phase == PairingPhase.WAITING) {
            Integer port = state.pairingPort;
            if (port != null) {
                state.pairingCode = null;
                state.phase = PairingPhase.PAIRING;
                state.error = PairingStatus.NONE;
                runStep(new PairStep(endpoint.code, port));
            } else {
                state.error = PairingStatus.CODE_WAITING_FOR_DIALOG;
            }
        }
        publishState();
    }

    /** Resolves the next queued service; NSD resolves one at a time. */
    public void resolveNext() {
        if (resolving || resolveQueue.isEmpty()) {
            return;
        }
        resolving = true;
        nsd.resolveService(resolveQueue.pollFirst(), new ServiceResolveListener(this));
    }

    /** Runs a pairing or connect step on the executor; null runs nothing. */
    public void runStep(NsdStep step) {
        if (step != null) {
            executor.execute(new WirelessStepTask(this, step, step instanceof PairStep ? 0 : 1));
        }
    }

    /** Every 5 s while waiting: a code that waited 30 s for the pairing dialog is dropped and a new one asked for. */
    public void checkPairing() {
        PairingState state = pairingState;
        if (state != null && state.pairingCode != null
                && ((Number) state.clock.invoke()).longValue() - state.timestamp > 30000L) {
            state.pairingCode = null;
            state.error = PairingStatus.ENTER_CODE;
            publishState();
        }
    }

    public void publishState() {
        PairingState state = pairingState;
        if (state != null) {
            WirelessSetup.setStatus(new SetupStatus(state.phase, state.error, errorText));
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(state));
        }
    }

    /**
     * Ends the setup, with detail as its error text when given: an unfinished state ends FAILED with its
     * reason; a cancelled one clears the status. Outcomes of a step still running are dropped.
     */
    public void finish(String detail, boolean cancelled) {
        PairingState state = pairingState;
        if (state == null) {
            // nothing runs (a cancel that came late): this service has no more to do
            stopSelf();
            return;
        }
        pairingState = null;
        if (detail != null) {
            errorText = detail;
        }
        stopTimers();
        stopDiscovery();
        WirelessSetup.restartInProgress = false;
        if (cancelled) {
            WirelessSetup.setStatus(null);
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            if (!state.isFinished()) {
                state.phase = PairingPhase.FAILED;
            }
            WirelessSetup.setStatus(new SetupStatus(state.phase, state.error, errorText));
            stopForeground(STOP_FOREGROUND_DETACH);
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(state));
        }
        stopSelf();
    }

    /** A failure as the setup log and state show it. */
    public String describe(Throwable error) {
        String message = error.getMessage();
        return error.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    private Notification notification(PairingState state) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("wireless_setup",
                getString(R.string.wsetup_title), NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, UiActivity.class).putExtra("org.fenmetor.app.PAGE", "setup");
        return new Notification.Builder(this, "wireless_setup")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.wsetup_title))
                .setContentText(getString(WirelessSetup.bodyResource(this, state.phase, state.error, errorText)))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(!state.isFinished())
                .build();
    }

    private void stopTimers() {
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(check);
        handler.removeCallbacks(grantPoller);
        grantPoller = null;
    }

    private void stopDiscovery() {
        for (Discovery discovery : discoveries) {
            try {
                nsd.stopServiceDiscovery(discovery);
            } catch (IllegalArgumentException notRunning) {
                // discovery never started or already stopped
            }
        }
        discoveries.clear();
    }

    @Override
    public void onDestroy() {
        stopDiscovery();
        executor.shutdownNow();
        handler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Hands what NSD finds and loses of one type to the service's handler as NsdTask. */
    static final class Discovery implements NsdManager.DiscoveryListener {
        final WirelessSetupService service;
        final String type;

        Discovery(WirelessSetupService service, String type) {
            this.service = service;
            this.type = type;
        }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            service.handler.post(new NsdTask(service, type, info, 0));
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
            service.handler.post(new NsdTask(service, type, info, 1));
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            WirelessSetup.log("discovery of " + serviceType + " failed: " + errorCode, null);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }
    }
}
