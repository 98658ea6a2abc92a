/*
 * Connects a cross-platform UI to the Android side over two message channels: "waaiya/app" carries
 * method calls in, and "waaiya/state" carries state snapshots out. handleCall dispatches each call
 * to a setup step, a settings write, a screen launch or an asset read, and forwards any name it
 * does not know to RemoteRouter. Nearly every change ends in pushState, which rebuilds the whole
 * nested map in buildState and sends it to the listening session. The constructor joins static
 * listener lists and Shizuku callbacks, and release must be called to leave them. Flags such as
 * setupBusy, blurSetupBusy, pendingStart and the error pairs are shared between the action methods
 * and buildState.
 */
package org.fenmetor.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;

import app.util.AppUtils;
import rikka.shizuku.Shizuku;
import calls.Call;
import channel.MessageChannel;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import java.util.Collections;
import app.pinlock.PinLockManager;
import app.pinlock.StringFormat;
import kotlin.NoWhenBranchMatchedException;
import handlers.CallHandler;
import handlers.MethodCodec;
import handlers.EventSink;
import handlers.StreamHandler;
import messaging.Messenger;
import adb.pairing.PairingFunction;
import adb.pairing.PairingPhase;
import adb.pairing.PairingStatus;
import app.pinlock.ProtectDelay;
import replies.Reply;
import kotlin.Pair;
import core.ResultHelper;
import kotlin.Unit;
import kotlin.text.Charsets;
import kotlin.ranges.RangesKt;
import transport.MessageSender;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Serves as the call handler of the method channel and the stream handler of the event channel. It
 * is bound to a single activity and is unusable after release.
 */
public final class SetupBridge implements CallHandler, StreamHandler {
    /**
     * The host activity is used as the context for permissions, system services and activity
     * launches, and pushState checks it to stop pushing once it is destroyed.
     */
    public final UiActivity activity;

    /**
     * The prefs field of this object is the SharedPreferences that applySetting writes and
     * buildState reads back.
     */
    public final AppSettings prefs;
    /**
     * The codec is MethodCodec. This channel is attached to the bridge in the constructor and
     * detached in release.
     */
    public final MessageChannel methodChannel;
    /**
     * This channel has no codec argument here; pushState encodes the payload itself with the codec
     * of the session's target channel.
     */
    public final MessageChannel eventChannel;
    public final SourceHost sourceHost;
    public final BridgeCallback stateListener;
    public final UiRefresher binderReceivedListener;
    public final ControllerHolder binderDeadListener;
    public final PermissionResultListener permissionResultListener;
    /**
     * Set by onListen and cleared by onCancel; while it is null, pushState builds nothing and
     * sends nothing.
     */
    public EventSink stateSession;
    /**
     * In this class the handler appears only in release, which removes setupPoll and helperRestart
     * from it so that neither runs after the bridge is gone.
     */
    public final Handler mainHandler;
    public final PeriodicCheckTask setupPoll;
    /**
     * Guards startShizukuSetup against a second run and is reported as setup.busy; this class only
     * ever sets it to true.
     */
    public boolean setupBusy;
    /**
     * This is the counterpart of setupBusy for the blur setup task, and it is reported as
     * blur.busy.
     */
    public boolean blurSetupBusy;
    /**
     * Set just before runBlurSetup asks for Shizuku permission; it is cleared when that request
     * throws and again when startShizukuBlur begins.
     */
    public boolean blurPermissionAsked;
    /**
     * Makes requestCapturePermissions ask for the notification permission at most once per bridge
     * instance.
     */
    public boolean notificationAsked;
    /**
     * Both this flag and captureCancelled are reset in startFilter and reported in the filter map.
     */
    public boolean micDenied;
    public boolean captureCancelled;
    /**
     * Holds a page name and an integer id. buildState emits it as navigate, and the "pageShown"
     * call clears it.
     */
    public Pair pendingPage;
    /**
     * Holds a code and a detail that buildState turns into setup.message; runSetupStep resets it
     * at the start of each step.
     */
    public Pair setupError;
    /**
     * This is the same kind of code and detail pair for blur.message; runBlurSetup clears it, and
     * so does any successful write of a blur_ setting.
     */
    public Pair blurError;
    /**
     * Cleared at the start of each startWirelessSetup and reported as wireless.hint.
     */
    public String wirelessHint;
    public final BridgeCallback shizukuStatusListener;
    public final DeferredAction helperRestart;
    /**
     * Holds the reply of a startFilter call while the permission or consent dialogs are open;
     * while it is set, another startFilter is refused with "busy".
     */
    public Reply pendingStart;
    /**
     * Once this is true, pushState returns before doing anything.
     */
    public boolean released;
    public int lastNavigationId;

    /**
     * The constructor wires the bridge up before it returns. It attaches the call handler,
     * registers the stream relay, and adds stateListener to the static FilterService, ScreenBlur,
     * WirelessSetup and CoverHelper lists. It also registers three Shizuku listeners and adds
     * shizukuStatusListener to ShizukuSetup. release undoes each of these registrations.
     */
    public SetupBridge(final UiActivity activity, final Messenger messenger) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        // Mode 0 is passed to AppSettings, which matches Context.MODE_PRIVATE.
        this.prefs = new AppSettings(activity, 0);
        this.methodChannel = new MessageChannel(messenger, "waaiya/app", MethodCodec.INSTANCE, 23);
        this.eventChannel = new MessageChannel(messenger, "waaiya/state");
        this.sourceHost = new SourceHost(this);
        this.stateListener = new BridgeCallback(0, this);
        this.binderReceivedListener = new UiRefresher(this);
        this.binderDeadListener = new ControllerHolder(this);
        this.permissionResultListener = new PermissionResultListener(this);
        // From here on, incoming calls on the method channel reach handleCall.
        this.methodChannel.attach(this);
        // The relay pairs the event channel with this bridge as its stream handler. Registering it
        // under the channel's name is what routes listen and cancel requests to onListen and
        // onCancel.
        final MessageChannel relay = new MessageChannel(this.eventChannel, this);
        ((Messenger) this.eventChannel.messenger).register((String) this.eventChannel.name, relay);
        // The same stateListener instance serves four static lists, so removing it in release
        // takes it out of each of them.
        FilterService.listeners.add(stateListener);
        ScreenBlur.listeners.add(stateListener);
        if (Shizuku.pingBinder()) {
            // When the Shizuku binder is already there, the Shizuku state is refreshed right away: inline
            // on the main thread, otherwise posted to the bridge's handler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                binderReceivedListener.refreshOnUiThread();
            } else {
                // A new main-looper Handler is created here because mainHandler is final and is
                // only assigned further down in the constructor.
                new Handler(Looper.getMainLooper()).post(binderReceivedListener::onBinderReceived);
            }
        }
        final Object listenerLock = Shizuku.class;
        // All three listener lists are added to under the listenerLock monitor. The dead binder
        // and permission result lists share that lock.
        synchronized (listenerLock) {
            Shizuku.addBinderReceivedListener(binderReceivedListener);
        }
        synchronized (listenerLock) {
            Shizuku.addBinderDeadListener(binderDeadListener);
        }
        synchronized (listenerLock) {
            Shizuku.addRequestPermissionResultListener(permissionResultListener);
        }
        // Created only after the Shizuku listeners are registered; nothing earlier in the
        // constructor uses this handler.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The argument 1 selects this task's behaviour inside PeriodicCheckTask; release removes
        // the task from mainHandler.
        this.setupPoll = new PeriodicCheckTask(1, this);
        // This callback is separate from stateListener and is added only to
        // ShizukuSetup.listeners, which release removes it from.
        this.shizukuStatusListener = new BridgeCallback(2, this);
        ShizukuSetup.listeners.add(shizukuStatusListener);
        WirelessSetup.observers.add(stateListener);
        CoverHelper.listeners.add(stateListener);
        // Like setupPoll, this is removed from mainHandler in release, so a pending run is dropped
        // when the bridge goes.
        this.helperRestart = new DeferredAction(0, this);
    }

    /**
     * succeeded true means success, and null is returned. "timeout" is checked first and carries an empty
     * detail. Permission denials get vendor-specific codes only on Xiaomi or ColorOS, and
     * everything else uses code as the code with text as the detail.
     */
    public static Pair errorFor(final String text, final boolean succeeded, final String code) {
        if (succeeded) {
            return null;
        }
        // Because this check comes first, a timeout is never rewritten by the vendor checks. For
        // example, errorFor("timeout", false, "grant_failed") gives ("timeout", "").
        if (Intrinsics.areEqual(text, "timeout")) {
            return new Pair("timeout", "");
        }
        // Both vendor branches require SystemHelpers.isPermissionDenial(text). On any other ROM a
        // denial falls through, so errorFor(text, false, "grant_failed") gives ("grant_failed",
        // text).
        if (SystemHelpers.isPermissionDenial(text) && SystemHelpers.getRomVendor() == RomVendor.XIAOMI) {
            return new Pair("refused_xiaomi", text);
        }
        if (SystemHelpers.isPermissionDenial(text) && SystemHelpers.getRomVendor() == RomVendor.COLOROS) {
            return new Pair("refused_coloros", text);
        }
        return new Pair(code, text);
    }

    /**
     * Only a String is accepted, and it is parsed with CommaSeparated.parseSet. Null, a list or a
     * number all throw "<key> takes comma-separated package names", which handleCall reports as
     * "bad_args".
     */
    public static final Set asPackageSet(final String key, final Object value) throws ValidationException {
        String text;
        if (value instanceof String) {
            text = (String) value;
        } else {
            text = null;
        }
        if (text == null) {
            throw new ValidationException(StringFormat.concat(key, " takes comma-separated package names"));
        }
        return common.CommaSeparated.parseSet(text);
    }

    /**
     * Only a real Boolean is accepted. The string "true" or the number 1 throws "<key> takes a
     * bool".
     */
    public static final boolean asBoolean(final String key, final Object value) throws ValidationException {
        Boolean flag;
        if (value instanceof Boolean) {
            flag = (Boolean) value;
        } else {
            flag = null;
        }
        if (flag != null) {
            return (boolean) flag;
        }
        throw new ValidationException(StringFormat.concat(key, " takes a bool"));
    }

    /**
     * Both bounds are inclusive, and only an Integer is accepted, so a Long or a Double fails even
     * when it is in range. For example, asIntInRange(61, "prayer_sms_delay_seconds", 3, 60) throws
     * "prayer_sms_delay_seconds takes 3 to 60".
     */
    public static final int asIntInRange(final Object obj, final String key, final int min, final int max) throws ValidationException {
        final Integer val = obj instanceof Integer ? (Integer) obj : null;

        int value;
        if (val != null) {
            value = val;
            if (min <= value && value <= max) {
                return value;
            }
        }
        throw new ValidationException(key + " takes " + min + " to " + max);
    }

    /**
     * Works in two stages. If any runtime permission is missing, it requests those with code 1 and
     * returns. Only on a call where nothing is missing does it launch the screen capture consent
     * with code 7.
     */
    public final void requestCapturePermissions() {
        ArrayList list = new ArrayList(10);
        // A value of 0 is PackageManager.PERMISSION_GRANTED, so any other result means the
        // microphone still has to be asked for.
        if (this.activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
            list.add("android.permission.RECORD_AUDIO");
        }
        final int sdkInt = Build.VERSION.SDK_INT;
        // The notification permission is asked for only on API 33 and above, and only until
        // notificationAsked is set. A second call after the user declined therefore does not block
        // capture on it.
        if (sdkInt >= 33 && !this.notificationAsked && this.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            list.add("android.permission.POST_NOTIFICATIONS");
        }
        // The flag is set only when the permission was actually added, so a device that already
        // has it never marks it as asked.
        if (sdkInt >= 33 && list.contains("android.permission.POST_NOTIFICATIONS")) {
            this.notificationAsked = true;
        }
        if (!list.isEmpty()) {
            // The requested permissions go out in list order: the microphone first, then
            // notifications.
            this.activity.requestPermissions((String[]) list.toArray(new String[0]), 1);
            return;
        }
        final MediaProjectionManager mediaProjectionManager = this.activity.getSystemService(MediaProjectionManager.class);
        Intent intent;
        // On API 34 and above, the consent intent is built with a config for the default display.
        if (sdkInt >= 34) {
            intent = mediaProjectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
        }
        else {
            intent = mediaProjectionManager.createScreenCaptureIntent();
        }
        Intrinsics.checkNotNull(intent);
        this.activity.startActivityForResult(intent, 7);
    }

    /**
     * Maps the Shizuku status by ordinal. Ordinals 0 and 2 open the store, 5 starts the blur task,
     * 3 asks for permission, and any other ordinal opens the Shizuku app. This mapping depends on
     * the declaration order of ShizukuStatus.
     */
    public final void runBlurSetup() {
        // Clearing the error first means the next push no longer shows a message from an earlier
        // attempt.
        this.blurError = null;
        final int ordinal = ShizukuSetup.getStatus(this.activity).ordinal();
        if (ordinal != 0) {
            if (ordinal == 5) {
                this.startShizukuBlur();
            } else if (ordinal != 2) {
                if (ordinal != 3) {
                    this.openShizukuApp();
                } else {
                    this.blurPermissionAsked = true;
                    Object result;
                    try {
                        try {
                            ShizukuSetup.requestPermission();
                        } catch (RemoteException e) {
                            // The checked RemoteException is wrapped so that the outer catch
                            // captures it like any other Throwable.
                            throw new RuntimeException(e);
                        }
                        result = Unit.INSTANCE;
                    } catch (Throwable e) {
                        result = ResultKt.createFailure(e);
                    }
                    // If the request threw, no permission dialog is pending, so the flag is
                    // cleared again.
                    if (ResultHelper.exceptionOrNull(result) != null) {
                        this.blurPermissionAsked = false;
                    }
                }
            } else {
                this.openShizukuStore();
            }
        } else {
            this.openShizukuStore();
        }
        // Every branch, including the plain store and app launches, ends with a push so the UI
        // sees the cleared blurError.
        this.pushState();
    }

    /**
     * Returns at once while a blur task is running, but it still clears blurPermissionAsked first.
     */
    public final void startShizukuBlur() {
        this.blurPermissionAsked = false;
        if (this.blurSetupBusy) {
            return;
        }
        this.blurSetupBusy = true;
        // Pushed before the task is handed off, so the UI shows blur.busy as true while the task
        // runs.
        this.pushState();
        final BridgeCallback actionTask = new BridgeCallback(3, this);
        final BridgeFailureCallback failureTask = new BridgeFailureCallback(1, this);
        final Context activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "ctx");
        final Context applicationContext = activity.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The task receives the application context rather than the activity. Its outcome is
        // reported to the two callbacks built above, both bound to this bridge.
        ShizukuSetup.runTask(applicationContext, "Shizuku blur setup", actionTask, failureTask, new PairingFunction(3));
    }

    /**
     * Follows the same pattern as startShizukuBlur: a reentry guard on setupBusy and a push that
     * shows busy, then the handoff to ShizukuSetup.runSetup with two callbacks bound to this
     * bridge.
     */
    public final void startShizukuSetup() {
        if (this.setupBusy) {
            return;
        }
        this.setupBusy = true;
        this.pushState();
        ShizukuSetup.runSetup(this.activity, new BridgeCallback(1, this), new BridgeFailureCallback(0, this));
    }

    public final String readLicenceText(final String file) {
        // Falls back to a placeholder text when the asset cannot be read.
        Object result;
        try {
            // Files are read from the asset folder "licences/" as UTF-8. A failure to open the
            // asset or to read it leads to the same fallback.
            final InputStream stream = this.activity.getAssets().open("licences/".concat(file));
            Intrinsics.checkNotNullExpressionValue(stream, "open(...)");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
            try {
                result = TextStreamsKt.readText(reader);
            } catch (Throwable t) {
                // Closes the reader while keeping the original error attached, then rethrows it
                // into the outer catch.
                CloseableKt.closeFinally(reader, t);
                throw t;
            }
            CloseableKt.closeFinally(reader, null);
        } catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        // For example, readLicenceText("NOTICE.txt") with no such asset returns "(NOTICE.txt
        // missing)".
        return (String) (ResultHelper.exceptionOrNull(result) != null ? "(" + file + " missing)" : result);
    }

    public final void openShizukuApp() {
        final UiActivity activity = this.activity;
        // Returns null when the Shizuku package is not installed or has no launcher entry, and
        // that case falls through to the store.
        final Intent launchIntentForPackage = activity.getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
        if (launchIntentForPackage != null) {
            activity.startActivity(launchIntentForPackage);
            return;
        }
        this.openShizukuStore();
    }

    /**
     * Tries the market scheme first. If no app handles it, the web store page is tried. A failure
     * of the second launch is swallowed too, so neither startActivity call lets an exception out
     * of this method.
     */
    public final void openShizukuStore() {
        final Intent marketPage = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=moe.shizuku.privileged.api"));
        final Intent webPage = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=moe.shizuku.privileged.api"));
        Object result;
        try {
            this.activity.startActivity(marketPage);
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        if (ResultHelper.exceptionOrNull(result) != null) {
            try {
                this.activity.startActivity(webPage);
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        }
    }

    /**
     * Only builds and sends a snapshot when a session is listening and the bridge is alive. Calls
     * made before onListen, after onCancel or after release do nothing.
     */
    public final void pushState() {
        if (this.released || this.activity.isDestroyed()) {
            return;
        }
        final EventSink stateSession = this.stateSession;
        if (stateSession == null) {
            return;
        }
        // The map is built before the closed check, so a session that closes in between still pays
        // for buildState.
        final Map values = this.buildState();
        if (!stateSession.closed.get()) {
            final MessageChannel channel = stateSession.channel;
            // The session's channel keeps the active session in an AtomicReference. A session that
            // has since been replaced by a newer listen is skipped.
            if (((AtomicReference) channel.name).get() == stateSession) {
                final MessageChannel target = (MessageChannel) channel.codec;
                final Messenger messenger = (Messenger) target.messenger;
                // Encodes with the MethodCodec of the target channel and sends under that
                // channel's name. The null third argument means no reply callback is expected.
                final ByteBuffer buffer = ((MethodCodec) target.codec).encode(values);
                final String name = (String) target.name;
                ((MessageSender) messenger.sender).send(name, buffer, null);
            }
        }
    }

    @Override
    public final void onListen(final Object arguments, final EventSink session) {
        // The UI listens on the event channel: from now on pushState reaches it, starting now.
        this.stateSession = session;
        this.pushState();
    }

    @Override
    public final void onCancel(final Object arguments) {
        this.stateSession = null;
    }

    /** The activity goes: nothing is pushed any more, and the listeners leave the static lists they joined. */
    public final void release() {
        this.released = true;
        // Detaching stops further calls from being dispatched to this bridge.
        this.methodChannel.attach(null);
        ((Messenger) this.eventChannel.messenger).register((String) this.eventChannel.name, null);
        // Removing both posted tasks stops them from running against a released bridge.
        this.mainHandler.removeCallbacks(this.setupPoll);
        this.mainHandler.removeCallbacks(this.helperRestart);
        FilterService.listeners.remove(stateListener);
        ScreenBlur.listeners.remove(stateListener);
        WirelessSetup.observers.remove(stateListener);
        CoverHelper.listeners.remove(stateListener);
        ShizukuSetup.listeners.remove(shizukuStatusListener);
        rikka.shizuku.Shizuku.removeBinderReceivedListener(binderReceivedListener);
        rikka.shizuku.Shizuku.removeBinderDeadListener(binderDeadListener);
        rikka.shizuku.Shizuku.removeRequestPermissionResultListener(permissionResultListener);
    }

    /**
     * Step 0 always opens the store. Step 1 opens the store only when Shizuku is TOO_OLD. Any
     * other step, or step 1 with another status, goes by the status. For example, step 1 with
     * READY starts the setup task.
     */
    public final void runSetupStep(final int step) {
        // The previous error is cleared before the step runs, so a step that now succeeds removes
        // the old message on the push below.
        this.setupError = null;
        final ShizukuStatus status = ShizukuSetup.getStatus(this.activity);
        if (step == 0) {
            this.openShizukuStore();
        }
        else if (step == 1 && status == ShizukuStatus.TOO_OLD) {
            this.openShizukuStore();
        }
        else if (status == ShizukuStatus.READY) {
            this.startShizukuSetup();
        }
        else if (status == ShizukuStatus.NEEDS_PERMISSION) {
            Object result;
            try {
                try {
                    ShizukuSetup.requestPermission();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
                result = Unit.INSTANCE;
            } catch (Throwable e) {
                result = ResultKt.createFailure(e);
            }
            final Throwable exception = ResultHelper.exceptionOrNull(result);
            // Only a failed permission request sets an error. The code is "error" and the detail
            // is the exception message prefixed with "Shizuku: ".
            if (exception != null) {
                final String message = StringFormat.append("Shizuku: ", exception.getMessage());
                this.setupError = new Pair("error", message);
            }
        }
        else {
            this.openShizukuApp();
        }
        this.pushState();
    }

    /**
     * A call passes through the PIN or delay gate, then type and range validation for the key,
     * then the write. After that, a prayer alarm reschedule if needed, a blurError clear for blur_
     * keys, and a push. An exception at any stage leaves nothing written.
     */
    public final void applySetting(final String key, final Object value) throws ValidationException, ReplyException, JSONException {
        if (key == null) {
            // handleCall reports this as "bad_args".
            throw new ValidationException("key", 0);
        }
        final PinLock pinLock = PinLock.INSTANCE;
        final Context activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "context");
        final PinLockManager lock = pinLock.getManager(activity);
        // hadPending records whether a pending change existed before the gate ran. Once the lock is
        // released it is compared with the pending state again, to tell whether this call cleared
        // that change.
        final boolean hadPending = lock.getPending() != null;
        // A guarded setting is refused unless a pending change to the same value has waited out its delay.
        Gate gate;
        synchronized (lock) {
            // Evaluation takes the key, the value the lock's extra function gives for the key, the
            // new value, whether a PIN exists and the delay in minutes. Both evaluation and the
            // pending check run under the lock's monitor.
            gate = PrivacySettings.evaluate(key, ((SelectionListener) lock.extra).invoke(key), value, lock.hasPin(), ((Number) ((ProtectDelay) lock.delay).invoke()).intValue());
            final PinLockManager pending = lock.getPending();
            if (gate.needsPin || gate.needsDelay) {
                // The pending change must be for the same key and must equal the validated new
                // value. A different value for the same key is still refused, even after the wait.
                if (gate.needsDelay && pending != null && ((String) pending.store).equals(key) && Intrinsics.areEqual(pending.settings, PrivacySettings.validate(key, value))) {
                    final AppSettings settings = (AppSettings) lock.settings;
                    // A remaining time of zero or less means the delay has passed. The pending
                    // change is then consumed, and gate becomes null so the write goes
                    // through.
                    if (((Countdown) pending.delay).remaining(settings) <= 0L) {
                        lock.clearPending();
                        gate = null;
                    }
                }
            } else {
                // When the gate needs neither PIN nor delay, any pending change for this key is
                // dropped, because the direct write supersedes it.
                if (pending != null && ((String) pending.store).equals(key)) {
                    lock.clearPending();
                }
                gate = null;
            }
        }
        if (hadPending && lock.getPending() == null) {
            pinLock.reset(activity);
        }
        if (gate != null) {
            // While gate is still set, nothing has been written yet. The delay passed into the
            // details is clamped to 0..1440 minutes, the same range protect_delay_minutes accepts.
            throw new ReplyException("protected", PinLock.buildProtectedDetails(lock, key, value, gate, RangesKt.coerceIn(activity.getSharedPreferences("settings", 0).getInt("protect_delay_minutes", 0), 0, 1440)));
        }
        // The signature is taken before the write so that the comparison after the switch can tell
        // whether a prayer-related value actually changed.
        final String prayerSettings = WorshipAlarms.settingsSignature(this.prefs);
        // Each case checks the value's type and range before writing. A failed check throws
        // ValidationException, which handleCall reports as "bad_args". Writes use apply(), which
        // commits to memory at once and to disk asynchronously.
        switch (key) {
            case "prayer_place": {
                String text;
                if (value instanceof String) {
                    text = (String) value;
                } else {
                    text = null;
                }
                if (text == null) {
                    throw new ValidationException(key.concat(" takes a string"));
                }
                ((SharedPreferences) this.prefs.prefs).edit().putString("prayer_place", text).apply();
                break;
            }
            case "silence_unfilterable": {
                StringFormat.putBoolean((SharedPreferences) this.prefs.prefs, "silence_unfilterable", asBoolean(key, value));
                break;
            }
            case "audio_stereo": {
                StringFormat.putBoolean((SharedPreferences) this.prefs.prefs, "audio_stereo", asBoolean(key, value));
                break;
            }
            case "hold_silence": {
                StringFormat.putBoolean((SharedPreferences) this.prefs.prefs, "hold_silence", asBoolean(key, value));
                break;
            }
            case "gender": {
                String text;
                if (value instanceof String) {
                    text = (String) value;
                }
                else {
                    text = null;
                }
                if (text != null) {
                    // The comparison is exact, so "Man" or " man" is rejected, while the empty
                    // string is a valid choice.
                    if (!CollectionsKt.listOf(new String[] { "", "man", "woman" }).contains(text)) {
                        text = null;
                    }
                    if (text != null) {
                        ((SharedPreferences) this.prefs.prefs).edit().putString("gender", text).apply();
                        break;
                    }
                }
                throw new ValidationException("gender is \"\", \"man\" or \"woman\"", 0);
            }
            case "blur_women": {
                StringFormat.putBoolean((SharedPreferences) this.prefs.prefs, "blur_women", asBoolean(key, value));
                break;
            }
            case "mute_women_singing": {
                StringFormat.putBoolean((SharedPreferences) this.prefs.prefs, "mute_women_singing", asBoolean(key, value));
                break;
            }
            case "prayer_method": {
                // The range is 0 to 15 inclusive, so 16 fails with "prayer_method takes 0 to 15".
                final int n = asIntInRange(value, key, 0, 15);
                ((SharedPreferences) this.prefs.prefs).edit().putInt("prayer_method", RangesKt.coerceIn(n, 0, 15)).apply();
                break;
            }
            case "prayer_adhan_mute": {
                StringFormat.putBoolean((SharedPreferences) this.prefs.prefs, "prayer_adhan_mute", asBoolean(key, value));
                break;
            }
            case "prayer_silent": {
                StringFormat.putBoolean((SharedPreferences) this.prefs.prefs, "prayer_silent", asBoolean(key, value));
                break;
            }
            case "filter_off_apps": {
                // The parsed set is stored joined with commas. buildState reads it back through
                // getFilterOffApps.
                final Set set = asPackageSet(key, value);
                ((SharedPreferences) this.prefs.prefs).edit()
                        .putString("filter_off_apps", String.join(",", set))
                        .apply();
                break;
            }
            case "blur_strictness": {
                Integer integer;
                if (value instanceof Integer) {
                    integer = (Integer) value;
                } else {
                    integer = null;
                }
                if (integer != null) {
                    final int intValue = integer;
                    // Only 0, 1 and 2 pass. For example, 3 or -1 fails with the message below.
                    if (intValue < 0 || intValue >= 3) {
                        integer = null;
                    }
                    if (integer != null) {
                        ((SharedPreferences) this.prefs.prefs).edit().putInt("blur_strictness", RangesKt.coerceIn(intValue, 0, 2)).apply();
                        break;
                    }
                }
                throw new ValidationException("blur_strictness takes 0, 1 or 2", 0);
            }
            case "protect_delay_minutes": {
                // This is the same 0 to 1440 range that the protected-change details and
                // buildState clamp to.
                final int n = asIntInRange(value, key, 0, 1440);
                ((SharedPreferences) this.prefs.prefs).edit().putInt("protect_delay_minutes", RangesKt.coerceIn(n, 0, 1440)).apply();
                break;
            }
            case "prayer_asr": {
                final int n = asIntInRange(value, key, 0, 1);
                ((SharedPreferences) this.prefs.prefs).edit().putInt("prayer_asr", RangesKt.coerceIn(n, 0, 1)).apply();
                break;
            }
            case "blur_off_apps": {
                final Set set = asPackageSet(key, value);
                ((SharedPreferences) this.prefs.prefs).edit()
                        .putString("blur_off_apps", String.join(",", set))
                        .apply();
                break;
            }
            case "keep_singing": {
                StringFormat.putBoolean((SharedPreferences) this.prefs.prefs, "keep_singing", asBoolean(key, value));
                break;
            }
            case "prayer_sms_delay_seconds": {
                // The range is 3 to 60 seconds. buildState reports 5 when nothing is stored.
                final int n = asIntInRange(value, key, 3, 60);
                ((SharedPreferences) this.prefs.prefs).edit().putInt("prayer_sms_delay_seconds", RangesKt.coerceIn(n, 3, 60)).apply();
                break;
            }
            case "prayer_sms_reply": {
                StringFormat.putBoolean((SharedPreferences) this.prefs.prefs, "prayer_sms_reply", asBoolean(key, value));
                break;
            }
            case "prayer_adhan_minutes": {
                final int n = asIntInRange(value, key, 1, 30);
                ((SharedPreferences) this.prefs.prefs).edit().putInt("prayer_adhan_minutes", RangesKt.coerceIn(n, 1, 30)).apply();
                break;
            }
            case "prayer_silent_minutes": {
                final int n = asIntInRange(value, key, 5, 90);
                ((SharedPreferences) this.prefs.prefs).edit().putInt("prayer_silent_minutes", RangesKt.coerceIn(n, 5, 90)).apply();
                break;
            }
            case "prayer_sms_text": {
                String text;
                if (value instanceof String) {
                    text = (String) value;
                } else {
                    text = null;
                }
                if (text != null) {
                    // The limit is on String.length, which counts UTF-16 units. A 300-unit text is
                    // accepted and a 301-unit text is rejected.
                    if (text.length() > 300) {
                        text = null;
                    }
                    if (text != null) {
                        ((SharedPreferences) this.prefs.prefs).edit().putString("prayer_sms_text", text).apply();
                        break;
                    }
                }
                throw new ValidationException(key.concat(" takes a string of at most 300 characters"));
            }
            case "blur_fail_cover": {
                StringFormat.putBoolean((SharedPreferences) this.prefs.prefs, "blur_fail_cover", asBoolean(key, value));
                break;
            }
            case "blur_nudity": {
                StringFormat.putBoolean((SharedPreferences) this.prefs.prefs, "blur_nudity", asBoolean(key, value));
                break;
            }
            default:
                // An unknown key reaches this point only after the gate has let it through, and
                // nothing is written for it.
                throw new ValidationException("unknown setting ".concat(key));
        }
        // A changed prayer setting moves the prayer alarms.
        if (!prayerSettings.equals(WorshipAlarms.settingsSignature(this.prefs))) WorshipReceiver.reschedule(this.activity);
        // The keys covered are blur_women, blur_nudity, blur_strictness, blur_off_apps and
        // blur_fail_cover, so changing any blur option removes a stale blur error.
        if (key.startsWith("blur_")) {
            this.blurError = null;
        }
        this.pushState();
    }

    /**
     * Rebuilds the whole snapshot on each call. It has eleven top-level keys: platform, navigate,
     * version, language, settings, filter, setup, blur, models, features and capabilities.
     * pushState sends it, and "getState" returns it.
     */
    public final Map buildState() {
        final Pair platform = new Pair("platform", "android");
        final Pair pendingPage = this.pendingPage;
        Map navigate;
        // With a pending page, navigate is a map of the page name and the numeric id; otherwise
        // navigate is null and the UI has nowhere to go.
        if (pendingPage != null) {
            final String page = (String) pendingPage.getFirst();
            final int id = ((Number) pendingPage.getSecond()).intValue();
            navigate = MapsKt.mapOf(new Pair("page", page), new Pair("id", id));
        }
        else {
            navigate = null;
        }
        final Pair navigateEntry = new Pair("navigate", navigate);
        final Pair version = new Pair("version", "0.2.12");
        final Pair language = new Pair("language", LocaleHelper.getCurrentLanguage(this.activity));

        // A null stored string is reported as "" further down.
        final String smsText = ((SharedPreferences) this.prefs.prefs).getString("prayer_sms_text", "");
        // The defaults here are what the UI sees before anything is written. silence_unfilterable,
        // blur_fail_cover and hold_silence default to true; the other plain booleans default to
        // false.
        final Map settings = MapsKt.mapOf(
                new Pair("gender", this.prefs.getGender()),
                new Pair("mute_women_singing", ((SharedPreferences) this.prefs.prefs).getBoolean("mute_women_singing", false)),
                new Pair("silence_unfilterable", ((SharedPreferences) this.prefs.prefs).getBoolean("silence_unfilterable", true)),
                new Pair("blur_women", this.prefs.isBlurWomen()),
                new Pair("blur_nudity", this.prefs.isBlurNudity()),
                new Pair("blur_fail_cover", ((SharedPreferences) this.prefs.prefs).getBoolean("blur_fail_cover", true)),
                new Pair("blur_strictness", this.prefs.getBlurStrictness()),
                new Pair("audio_stereo", ((SharedPreferences) this.prefs.prefs).getBoolean("audio_stereo", false)),
                new Pair("hold_silence", ((SharedPreferences) this.prefs.prefs).getBoolean("hold_silence", true)),
                new Pair("filter_off_apps", String.join(",", this.prefs.getFilterOffApps())),
                new Pair("blur_off_apps", String.join(",", common.CommaSeparated.parseSet(((SharedPreferences) this.prefs.prefs).getString("blur_off_apps", "")))),
                new Pair("keep_singing", ((SharedPreferences) this.prefs.prefs).getBoolean("keep_singing", false)),
                new Pair("prayer_silent", ((SharedPreferences) this.prefs.prefs).getBoolean("prayer_silent", false)),
                new Pair("prayer_silent_minutes", this.prefs.getPrayerSilentMinutes()),
                new Pair("prayer_adhan_mute", ((SharedPreferences) this.prefs.prefs).getBoolean("prayer_adhan_mute", false)),
                new Pair("prayer_adhan_minutes", this.prefs.getPrayerAdhanMinutes()),
                new Pair("prayer_place", this.prefs.getPrayerPlace()),
                new Pair("prayer_method", this.prefs.getPrayerMethod()),
                new Pair("prayer_asr", this.prefs.getPrayerAsr()),
                new Pair("prayer_sms_reply", ((SharedPreferences) this.prefs.prefs).getBoolean("prayer_sms_reply", false)),
                new Pair("prayer_sms_delay_seconds", RangesKt.coerceIn(((SharedPreferences) this.prefs.prefs).getInt("prayer_sms_delay_seconds", 5), 3, 60)),
                new Pair("prayer_sms_text", smsText != null ? smsText : ""),
                new Pair("protect_delay_minutes", RangesKt.coerceIn(((SharedPreferences) this.prefs.prefs).getInt("protect_delay_minutes", 0), 0, 1440)));

        String problem;
        // A problem is reported only while filtering. The order decides priority: too_slow wins
        // over any permission state, and NO_PERMISSION beats FAILING.
        if (FilterService.state == FilterState.FILTERING) {
            final HealthReport stats = FilterService.stats;
            if (stats != null && stats.tooSlow) {
                problem = "too_slow";
            } else if (FilterService.permission == AccessState.NO_PERMISSION) {
                // A missing permission is reported as "helper_missing" when CoverSupport finds the
                // helper missing, and otherwise as "not_muted".
                problem = CoverSupport.isHelperMissing(this.activity) ? "helper_missing" : "not_muted";
            } else if (FilterService.permission == AccessState.FAILING) {
                problem = "mute_failing";
            } else {
                problem = null;
            }
        } else {
            problem = null;
        }
        final HealthReport stats = FilterService.stats;
        // With no stats yet, mono is reported as false.
        final boolean mono = stats != null && stats.mono;
        // simulated is always false in this map.
        final Map filter = MapsKt.mapOf(
                new Pair("state", FilterService.state.name()),
                new Pair("delayMs", FilterService.latencyMs),
                new Pair("micDenied", this.micDenied),
                new Pair("simulated", Boolean.FALSE),
                new Pair("problem", problem),
                new Pair("mono", mono),
                new Pair("blockedApps", FilterService.appNames),
                new Pair("captureCancelled", this.captureCancelled));

        final Pair originalsMuted = new Pair("originalsMuted", CoverSupport.isMuteSetUp(this.activity));
        final Pair helperMode = new Pair("helperMode", CoverSupport.isHelperModeOn(this.activity));
        final Pair helperMissing = new Pair("helperMissing", CoverSupport.isHelperMissing(this.activity));
        // helperRestarting is true only when WirelessSetup is busy and its restart flag is also
        // set.
        final Pair helperRestarting = new Pair("helperRestarting", WirelessSetup.isBusy() && WirelessSetup.restartInProgress);
        // This depends on the declaration order of the vendor enum. Ordinals 0, 1 and 2 are
        // mapped, and any added constant makes buildState throw NoWhenBranchMatchedException.
        final int vendorOrdinal = SystemHelpers.getRomVendor().ordinal();
        String helperTip;
        if (vendorOrdinal != 0) {
            if (vendorOrdinal != 1) {
                if (vendorOrdinal != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                helperTip = null;
            } else {
                helperTip = "coloros";
            }
        } else {
            helperTip = "xiaomi";
        }
        // The value comes from AppUtils.isMediaProjectOpAllowed, the check for whether the media
        // projection app-op is allowed.
        final Pair consentSkipped = new Pair("consentSkipped", AppUtils.isMediaProjectOpAllowed(this.activity));
        final Context ctx = this.activity;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        final int sdkInt = Build.VERSION.SDK_INT;
        // All four conditions must hold: API 35 or later, show_notification_text turned on,
        // WRITE_SECURE_SETTINGS not granted and helper mode off. On API 34 this is always false.
        final boolean notificationTextNeedsSetup = sdkInt >= 35
                && ctx.getSharedPreferences("settings", 0).getBoolean("show_notification_text", false)
                && ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != 0
                && !CoverSupport.isHelperModeOn(ctx);
        String deviceNote;
        // The vendor check runs first, so that vendor gets its note whatever the maker group says.
        if (SystemHelpers.getRomVendor() == RomVendor.XIAOMI) {
            deviceNote = "xiaomi";
        } else {
            final String makerGroup = (String) SystemHelpers.makerGroup.getValue();
            deviceNote = "huawei";
            // deviceNote is "huawei" only when both the maker group and the build manufacturer match.
            // A matching maker group on another manufacturer gives null.
            if (Intrinsics.areEqual(makerGroup, "huawei")) {
                final String manufacturer = Build.MANUFACTURER;
                Intrinsics.checkNotNullExpressionValue(manufacturer, "MANUFACTURER");
                if (!StringsKt.equals(manufacturer, "huawei", true)) {
                    deviceNote = null;
                }
            } else {
                deviceNote = null;
            }
        }
        final Pair shizuku = new Pair("shizuku", ShizukuSetup.getStatus(this.activity).name());

        // When no wireless setup status exists, phase, title, body and detail are all null.
        final SetupStatus status = WirelessSetup.status;
        final Resources resources = this.activity.getResources();
        PairingPhase currentPhase;
        String phaseName;
        if (status != null && (currentPhase = status.phase) != null) {
            phaseName = currentPhase.name();
        } else {
            phaseName = null;
        }
        String title;
        if (status != null) {
            final PairingPhase phase = status.phase;
            final PairingStatus note = status.note;
            Intrinsics.checkNotNullParameter(phase, "phase");
            Intrinsics.checkNotNullParameter(note, "note");
            // Phase ordinal 0 gives the pair-code title when the note is ENTER_CODE and the
            // waiting title otherwise. Ordinals 1 and 2 give the connecting title, 3 gives the
            // done title and 4 gives the failed title. Any other ordinal throws.
            final int phaseOrdinal = phase.ordinal();
            int resId;
            if (phaseOrdinal != 0) {
                if (phaseOrdinal != 1 && phaseOrdinal != 2) {
                    if (phaseOrdinal != 3) {
                        if (phaseOrdinal != 4) {
                            throw new NoWhenBranchMatchedException();
                        }
                        resId = R.string.wsetup_failed;
                    } else {
                        resId = R.string.wsetup_done;
                    }
                } else {
                    resId = R.string.wsetup_connecting;
                }
            } else {
                resId = note == PairingStatus.ENTER_CODE ? R.string.wsetup_pair_code : R.string.wsetup_waiting;
            }
            // The UI receives the resource entry name, such as "wsetup_done", rather than the
            // translated text.
            title = resources.getResourceEntryName(resId);
        } else {
            title = null;
        }
        String body;
        if (status != null) {
            // The body is picked by WirelessSetup.bodyResource from phase, note and detail, and is
            // likewise sent as an entry name.
            body = resources.getResourceEntryName(WirelessSetup.bodyResource(this.activity, status.phase, status.note, status.detail));
        } else {
            body = null;
        }
        String detail;
        // detail is dropped when the grant failed with a permission-denial text on a ROM other
        // than OTHER. Otherwise the raw detail is passed through.
        if (status == null || (detail = status.detail) == null || status.note == PairingStatus.GRANT_FAILED && SystemHelpers.isPermissionDenial(detail) && SystemHelpers.getRomVendor() != RomVendor.OTHER) {
            detail = null;
        }
        // The error styling covers both a failed phase and a wrong pairing code.
        final boolean isError = (status != null ? status.phase : null) == PairingPhase.FAILED || (status != null ? status.note : null) == PairingStatus.WRONG_CODE;
        String[] files;
        boolean paired;
        // paired needs both the stored paired flag and a key directory that lists at least one
        // file. list() returns null when the path is not a readable directory.
        if (WirelessSetup.isPaired(this.activity) && (files = WirelessSetup.keyFile(this.activity).list()) != null && files.length != 0) {
            paired = true;
        } else {
            paired = false;
        }
        final Map wireless = MapsKt.mapOf(
                new Pair("supported", sdkInt >= 30),
                new Pair("running", WirelessSetup.isBusy()),
                new Pair("phase", phaseName),
                new Pair("title", title),
                new Pair("body", body),
                new Pair("detail", detail),
                new Pair("isError", isError),
                new Pair("hint", this.wirelessHint),
                new Pair("devOptions", WirelessSetup.isDevelopmentSettingsEnabled(this.activity)),
                new Pair("wifi", WirelessSetup.hasWifiAddress()),
                new Pair("wirelessDebugging", WirelessSetup.readAdbWifiEnabled(this.activity)),
                new Pair("paired", paired),
                new Pair("aboutHint", (String) SystemHelpers.makerGroup.getValue()));

        final Pair setupError = this.setupError;
        Map setupMessage;
        if (setupError != null) {
            setupMessage = MapsKt.mapOf(new Pair("code", (String) setupError.getFirst()), new Pair("detail", (String) setupError.getSecond()));
        } else {
            setupMessage = null;
        }
        // Three shell commands, separated by newlines, are built from the package name. For
        // example, the package p gives "adb shell pm grant p android.permission.DUMP", then the
        // appops line, then the WRITE_SECURE_SETTINGS grant.
        final String adbCommands = "adb shell pm grant " + this.activity.getPackageName() + " android.permission.DUMP\nadb shell appops set "
                + this.activity.getPackageName() + " PROJECT_MEDIA allow\nadb shell pm grant " + this.activity.getPackageName()
                + " android.permission.WRITE_SECURE_SETTINGS";
        final Map setup = MapsKt.mapOf(
                originalsMuted,
                helperMode,
                helperMissing,
                helperRestarting,
                new Pair("helperTip", helperTip),
                consentSkipped,
                new Pair("notificationTextNeedsSetup", notificationTextNeedsSetup),
                new Pair("deviceNote", deviceNote),
                shizuku,
                new Pair("wireless", wireless),
                new Pair("busy", this.setupBusy),
                new Pair("message", setupMessage),
                new Pair("adbCommands", adbCommands));

        final OverlayState blurState = ScreenBlur.overlayState;
        final String blurStateName = blurState != null ? blurState.name() : null;
        final Pair overlayAllowed = new Pair("overlayAllowed", Settings.canDrawOverlays(this.activity));
        final Pair a11yEnabled = new Pair("a11yEnabled", AppUtils.isAccessibilityEnabled(this.activity));
        Intrinsics.checkNotNullParameter(this.activity, "<this>");
        final Pair touchPassThrough = new Pair("touchPassThrough", AppUtils.isCoverReady(this.activity));
        // The shizuku pair holds the status name as a string, so readiness is checked by comparing
        // names.
        final Pair shizukuLayer = new Pair("shizukuLayer", ShizukuStatus.READY.name().equals(shizuku.getSecond()));
        final Pair blurError = this.blurError;
        Map blurMessage;
        if (blurError != null) {
            blurMessage = MapsKt.mapOf(new Pair("code", (String) blurError.getFirst()), new Pair("detail", (String) blurError.getSecond()));
        } else {
            blurMessage = null;
        }
        final Map blur = MapsKt.mapOf(
                new Pair("state", blurStateName),
                overlayAllowed,
                new Pair("a11yBuild", Boolean.FALSE),
                a11yEnabled,
                touchPassThrough,
                shizukuLayer,
                new Pair("helperRunning", sdkInt >= 31 && CoverHelper.binder != null),
                new Pair("helperStartable", sdkInt >= 31 && sdkInt >= 30),
                new Pair("layerSupported", sdkInt >= 31),
                new Pair("busy", this.blurSetupBusy),
                new Pair("message", blurMessage));

        final Map models = MapsKt.mapOf(new Pair("detector", ModelAssets.isDetectorAvailable(this.activity)));

        final Iterable sources = RemoteRouter.SOURCES;
        final int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(sources, 10));
        // The LinkedHashMap keeps the order of RemoteRouter.SOURCES, and its capacity is never
        // below 16. Each source describes itself using the shared sourceHost.
        final Map features = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (RemoteSource source : (Iterable<RemoteSource>) sources) {
            features.put(source.name(), source.describe(this.sourceHost));
        }

        // Every capability in this map is the constant true.
        final Map capabilities = MapsKt.mapOf(
                new Pair("shizukuSetup", Boolean.TRUE),
                new Pair("adbSetup", Boolean.TRUE),
                new Pair("captureConsent", Boolean.TRUE),
                new Pair("screenBlur", Boolean.TRUE),
                new Pair("links", Boolean.TRUE),
                new Pair("womenSinging", Boolean.TRUE));

        return MapsKt.mapOf(
                platform,
                navigateEntry,
                version,
                language,
                new Pair("settings", settings),
                new Pair("filter", filter),
                new Pair("setup", setup),
                new Pair("blur", blur),
                new Pair("models", models),
                new Pair("features", features),
                new Pair("capabilities", capabilities));
    }

    /**
     * The reply is not answered here. It is parked in pendingStart, and requestCapturePermissions
     * opens the first dialog. A running filter answers "already_running" at once, and a second
     * start while one is parked gets a "busy" error.
     */
    public final void startFilter(final Reply reply) {
        if (PhoneStateHandler.isFilterActive()) {
            reply.reply("already_running");
            return;
        }
        if (this.pendingStart != null) {
            reply.error(null, "busy", "a start is waiting for a dialog");
            return;
        }
        // The helper restart is attempted before any permission dialog opens.
        WirelessSetup.tryRestartHelper(this.activity);
        this.pendingStart = reply;
        // Resetting both flags keeps the outcome of an earlier attempt out of the snapshots during
        // this one.
        this.micDenied = false;
        this.captureCancelled = false;
        this.requestCapturePermissions();
    }

    /**
     * Returns "asking", "dev_off" or "started"; only "started" launches the setup service and
     * opens developer settings.
     */
    public final String startWirelessSetup(final boolean permissionAnswered) {
        this.wirelessHint = null;
        final int sdkInt = Build.VERSION.SDK_INT;
        final UiActivity activity = this.activity;
        // With permissionAnswered false on API 33+ and no notification permission, only the request with code 8 is
        // made and "asking" is returned. The service is not started.
        if (sdkInt >= 33 && !permissionAnswered && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            activity.requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 8);
            return "asking";
        }
        // This check comes after the permission step, so a user first answers the notification
        // request and only then sees "dev_off".
        if (!WirelessSetup.isDevelopmentSettingsEnabled(activity)) {
            return "dev_off";
        }
        // Disabled notifications take precedence, so the filter hint is never set while
        // notifications are off.
        if (!activity.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            this.wirelessHint = "wsetup_notif_off";
        }
        else {
            if (sdkInt >= 35) {
                // On API 35 and above, with the filter active and the global setting still 0, the
                // hint "wsetup_filter_on" is shown, but the setup still starts.
                if (PhoneStateHandler.isFilterActive() && Settings.Global.getInt(activity.getContentResolver(), "disable_screen_share_protections_for_apps_and_notifications", 0) == 0) {
                    this.wirelessHint = "wsetup_filter_on";
                }
            }
        }
        activity.startForegroundService(new Intent(activity, WirelessSetupService.class).setAction("org.fenmetor.app.wsetup.START"));
        WirelessSetup.openDeveloperSettings(activity);
        // Pushed after the service starts so the UI sees the new hint and the running state.
        this.pushState();
        return "started";
    }

    @Override
    public final void handleCall(final Call call, final Reply reply) {
        Intrinsics.checkNotNullParameter(call, "call");
        final String method = call.method;
        try {
            if (method != null) {
                switch (method) {
                    case "blurSetup": {
                        this.runBlurSetup();
                        reply.reply(null);
                        return;
                    }
                    case "getLicenceText": {
                        // Only a file named as the second element of an entry in
                        // LicencesActivity.licences is read. Any other name, including null,
                        // throws "licence file <name>".
                        final String file = (String) call.argument("file");
                        final List licences = LicencesActivity.licences;
                        if (licences == null || !licences.isEmpty()) {
                            final Iterator iterator = licences.iterator();
                            while (iterator.hasNext()) {
                                if (Intrinsics.areEqual(((Pair) iterator.next()).getSecond(), file)) {
                                    Intrinsics.checkNotNull(file);
                                    reply.reply(this.readLicenceText(file));
                                    return;
                                }
                            }
                        }
                        throw new ValidationException("licence file " + file);
                    }
                    case "stopFilter": {
                        // PinLock.INSTANCE.stopService runs before the stop intent is sent to
                        // FilterService.
                        PinLock.INSTANCE.stopService(this.activity);
                        this.activity.startService(new Intent(this.activity, FilterService.class).setAction("stop"));
                        reply.reply(null);
                        return;
                    }
                    case "shareText": {
                        final Intent setType = new Intent("android.intent.action.SEND").setType("text/plain");
                        final String text = (String) call.argument("text");
                        // A missing text argument is reported as "bad_args" with the message
                        // "text".
                        if (text == null) {
                            throw new ValidationException("text");
                        }
                        this.activity.startActivity(Intent.createChooser(setType.putExtra("android.intent.extra.TEXT", text), null));
                        reply.reply(null);
                        return;
                    }
                    case "diagnosticsReport": {
                        reply.reply(DiagnosticsReport.build(this.activity));
                        return;
                    }
                    case "getLicences": {
                        // The notice text goes through readLicenceText too, so a missing
                        // NOTICE.txt shows as "(NOTICE.txt missing)" instead of failing the call.
                        final String licenceText = this.readLicenceText("NOTICE.txt");
                        final Pair notice = new Pair("notice", licenceText);
                        final Iterable list = LicencesActivity.licences;
                        final ArrayList collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
                        final Iterator iterator = list.iterator();
                        while (iterator.hasNext()) {
                            final Pair licence = (Pair) iterator.next();
                            final String label = (String) licence.getFirst();
                            final String file = (String) licence.getSecond();
                            collection.add(MapsKt.mapOf(new Pair("label", label), new Pair("file", file)));
                        }
                        reply.reply(MapsKt.mapOf(notice, new Pair("docs", collection)));
                        return;
                    }
                    case "wirelessEnterCode": {
                        final String code = (String) call.argument("code");
                        // A missing code is sent as an empty string, and the reply is whatever
                        // submitCode returns.
                        reply.reply(WirelessSetup.submitCode(this.activity, code == null ? "" : code));
                        return;
                    }
                    case "openDeveloperOptions": {
                        final UiActivity activity = this.activity;
                        boolean devOptionsOn = true;
                        // Developer settings count as on only when the global value is exactly 1.
                        // When they are off, or the developer settings screen cannot be opened,
                        // the device info screen is opened instead.
                        if (Settings.Global.getInt(activity.getContentResolver(), "development_settings_enabled", 0) != 1) {
                            devOptionsOn = false;
                        }
                        final Intent intent = new Intent("android.settings.DEVICE_INFO_SETTINGS");
                        if (devOptionsOn) {
                            Object result;
                            try {
                                activity.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
                                result = Unit.INSTANCE;
                            } catch (Throwable e) {
                                result = ResultKt.createFailure(e);
                            }
                            if (ResultHelper.exceptionOrNull(result) != null) {
                                activity.startActivity(intent);
                            }
                        }
                        else {
                            activity.startActivity(intent);
                        }
                        reply.reply(null);
                        return;
                    }
                    case "wirelessStart": {
                        reply.reply(this.startWirelessSetup(false));
                        return;
                    }
                    case "openWifiSettings": {
                        try {
                            // A failed launch is swallowed, and the call still replies null.
                            this.activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        } catch (Throwable e) {
                            ResultKt.createFailure(e);
                        }
                        reply.reply(null);
                        return;
                    }
                    case "openLinkScreen": {
                        this.activity.startActivity(new Intent(this.activity, LinkActivity.class));
                        reply.reply(null);
                        return;
                    }
                    case "openSetupGuide": {
                        this.activity.startActivity(new Intent(this.activity, SetupGuideActivity.class));
                        reply.reply(null);
                        return;
                    }
                    case "openLicences": {
                        this.activity.startActivity(new Intent(this.activity, LicencesActivity.class));
                        reply.reply(null);
                        return;
                    }
                    case "setLanguage": {
                        String tag = (String) call.argument("tag");
                        if (tag != null) {
                            // A tag outside the supported list, or a missing tag, is rejected. The
                            // check is on the exact string.
                            if (!LocaleHelper.getSupportedLanguages().contains(tag)) {
                                tag = null;
                            }
                            if (tag != null) {
                                LocaleHelper.setAppLanguage(this.activity, tag);
                                // The reply goes out before the push, so the caller is answered
                                // even if building the state fails afterwards.
                                reply.reply(null);
                                this.pushState();
                                return;
                            }
                        }
                        throw new ValidationException("language " + call.argument("tag"));
                    }
                    case "openAboutPhone": {
                        WirelessSetup.openDeveloperSettings(this.activity);
                        reply.reply(null);
                        return;
                    }
                    case "openOverlaySettings": {
                        this.activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.activity.getPackageName())));
                        reply.reply(null);
                        return;
                    }
                    case "setSetting": {
                        // Any exception from applySetting skips this reply and goes to the catch
                        // blocks, so a null reply means the value was written.
                        this.applySetting((String) call.argument("key"), call.argument("value"));
                        reply.reply(null);
                        return;
                    }
                    case "pageShown": {
                        // Clearing pendingPage does not push, so navigate disappears only with the
                        // next snapshot.
                        this.pendingPage = null;
                        reply.reply(null);
                        return;
                    }
                    case "runSetupStep": {
                        // A step that is not an Integer makes the cast throw, and that is reported
                        // as "failed" rather than "bad_args".
                        final Integer step = (Integer) call.argument("step");
                        if (step == null) {
                            throw new ValidationException("step");
                        }
                        this.runSetupStep(step);
                        reply.reply(null);
                        return;
                    }
                    case "openShizuku": {
                        this.openShizukuApp();
                        reply.reply(null);
                        return;
                    }
                    case "wirelessCancel": {
                        WirelessSetup.cancelSetup(this.activity);
                        reply.reply(null);
                        return;
                    }
                    case "getState": {
                        reply.reply(this.buildState());
                        return;
                    }
                    case "startFilter": {
                        this.startFilter(reply);
                        return;
                    }
                    case "guidePicture": {
                        // Unknown names, including a missing name, are reported as "bad_args".
                        final Integer picture = SetupGuideActivity.imagesByKey.get(call.argument("name"));
                        if (picture == null) {
                            throw new ValidationException("guide picture " + call.argument("name"));
                        }
                        final int resId = picture;
                        // The raw resource is opened through the language-wrapped context, so the
                        // version for the chosen app language is used.
                        final InputStream stream = LocaleHelper.wrapContext(this.activity).getResources().openRawResource(resId);
                        byte[] bytes;
                        try {
                            Intrinsics.checkNotNull(stream);
                            bytes = ByteStreamsKt.readBytes(stream);
                        } catch (Throwable t) {
                            // The stream is closed on both paths, and a read error is rethrown
                            // after closing.
                            CloseableKt.closeFinally(stream, t);
                            throw t;
                        }
                        CloseableKt.closeFinally(stream, null);
                        reply.reply(bytes);
                        return;
                    }
                    default:
                        break;
                }
            }
            // Methods not handled here are forwarded to the registered remote sources.
            Intrinsics.checkNotNullExpressionValue(method, "method");
            // A null method fails the check above with a NullPointerException, which is reported
            // as "failed". route gives a source and the command to send it, or null when no source
            // claims the name.
            final kotlin.Pair route = RemoteRouter.route(method);
            if (route == null) {
                reply.notFound();
                return;
            }
            final RemoteSource remoteSource = (RemoteSource) route.getFirst();
            final String command = (String) route.getSecond();
            final Object args = call.arguments;
            Map map;
            if (args instanceof Map) {
                map = (Map) args;
            } else {
                map = null;
            }
            // Arguments that are not a map, including none at all, are passed on as an empty map.
            final Map arguments = map == null ? Collections.EMPTY_MAP : map;
            reply.reply(remoteSource.request(this.sourceHost, command, arguments));
        } catch (ReplyException e) {
            // The exception's key becomes the error code, so applySetting's refusal reaches the UI
            // as "protected".
            reply.error(null, e.getKey(), e.getMessage());
        } catch (ValidationException e) {
            reply.error(null, "bad_args", e.getMessage());
        } catch (Exception e) {
            final String message = e.getMessage();
            reply.error(null, "failed", message == null ? e.getClass().getSimpleName() : message);
        }
    }
}
