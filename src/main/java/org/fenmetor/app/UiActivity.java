/*
 * Hosts the Flutter UI and routes Android callbacks into a SetupBridge that exists from
 * configureFlutterEngine until cleanUpFlutterEngine. Page requests arrive as an intent extra and
 * become the bridge's pendingPage. Permission and capture results answer the bridge's pendingStart
 * reply and then clear it. Pausing cancels the bridge's setupPoll and helperRestart callbacks, and
 * resuming runs or schedules them again. Each callback checks the bridge for null, because it
 * exists only while an engine is attached.
 */
package org.fenmetor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Set;

import io.flutter.embedding.android.FlutterActivity;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import messaging.Messenger;
import replies.Reply;

/** Hosts the settings and setup pages. */
public final class UiActivity extends FlutterActivity
{
    public static final int DEFAULT_FLAG;
    
    /**
     * Null before configureFlutterEngine and after cleanUpFlutterEngine.
     */
    public SetupBridge bridge;
    
    static {
        DEFAULT_FLAG = 0;
    }

    /** The intent that opens the setup screen on page. */
    public static Intent pageIntent(Context ctx, String page) {
        // The pages opened from the shown code are "setup" and "filter".
        return new Intent(ctx, UiActivity.class).putExtra("org.fenmetor.app.PAGE", page);
    }

    /** The intent that opens the setup screen. */
    public static Intent startIntent(Context ctx) {
        return new Intent(ctx, UiActivity.class);
    }
    
    /**
     * The page extra is removed once read, so the same intent cannot navigate twice. lastNavigationId is
     * incremented first, so a repeated page name still yields a new state.
     */
    public final void handlePageIntent(Intent intent)
    {
        if (intent != null) {
            String page = intent.getStringExtra("org.fenmetor.app.PAGE");
            if (page != null) {
                intent.removeExtra("org.fenmetor.app.PAGE");
                SetupBridge bridge = this.bridge;
                if (bridge != null) {
                    // For example, lastNavigationId 3 and page "setup" give pendingPage ("setup",
                    // 4).
                    Integer id = ++bridge.lastNavigationId;
                    bridge.pendingPage = new Pair(page, id);
                    bridge.pushState();
                }
            }
        }
    }
    
    /** The engine is up: the bridge joins its messenger, and the page asked for by the start intent is shown. */
    @Override
    public void configureFlutterEngine(Messenger messenger)
    {
        super.configureFlutterEngine(messenger);
        bridge = new SetupBridge(this, messenger);
        handlePageIntent(getIntent());
    }

    @Override
    public void cleanUpFlutterEngine(Messenger messenger)
    {
        SetupBridge bridge = this.bridge;
        if (bridge != null) {
            // The bridge is released before the engine is torn down, then nulled so later
            // callbacks skip it.
            bridge.release();
            this.bridge = null;
        }
        super.cleanUpFlutterEngine(messenger);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        SetupBridge bridge = this.bridge;
        // Request code 7 is the screen capture consent, and without a pending reply the result is
        // ignored.
        if (bridge != null && requestCode == 7) {
            Reply pending = bridge.pendingStart;
            if (pending != null) {
                // -1 is RESULT_OK. Success starts FilterService with the same "code" and "data"
                // extras that TileStartActivity uses, then answers "started".
                if (resultCode == -1 && data != null) {
                    Context activity = bridge.activity;
                    Intent intent = new Intent(activity, FilterService.class).putExtra("code",
                            resultCode).putExtra("data", data);
                    activity.startForegroundService(intent);
                    Reply waiting = bridge.pendingStart;
                    if (waiting != null) {
                        waiting.reply("started");
                    }
                    // pendingStart is cleared on both branches, so each request gets exactly one
                    // reply.
                    bridge.pendingStart = null;
                    bridge.pushState();
                } else {
                    // captureCancelled stays set on the bridge after the reply.
                    bridge.captureCancelled = true;
                    if (pending != null) {
                        pending.reply("consent_denied");
                    }
                    bridge.pendingStart = null;
                    bridge.pushState();
                }
            }
        }
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent instead of the one the activity was
        // created with.
        setIntent(intent);
        handlePageIntent(intent);
    }
    
    @Override
    public void onPause()
    {
        SetupBridge bridge = this.bridge;
        if (bridge != null) {
            Handler handler = bridge.mainHandler;
            // Both callbacks are removed so that no poll or helper restart runs while paused, and
            // onResume starts them again.
            handler.removeCallbacks(bridge.setupPoll);
            handler.removeCallbacks(bridge.helperRestart);
        }
        super.onPause();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SetupBridge bridge = this.bridge;
        if (bridge != null) {
            // Request code 8 retries wireless setup after the permission dialog, and a "dev_off"
            // result sets the wsetup_dev_off hint.
            if (requestCode == 8) {
                if (bridge.startWirelessSetup(true).equals("dev_off")) {
                    bridge.wirelessHint = "wsetup_dev_off";
                    bridge.pushState();
                }
            } else if (requestCode == 1 && bridge.pendingStart != null) {
                Context activity = bridge.activity;
                if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                    bridge.requestCapturePermissions();
                } else {
                    bridge.micDenied = true;
                    Reply pending = bridge.pendingStart;
                    if (pending != null) {
                        pending.reply("mic_denied");
                    }
                    bridge.pendingStart = null;
                    bridge.pushState();
                }
            }
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        SetupBridge bridge = this.bridge;
        if (bridge != null) {
            Handler handler = bridge.mainHandler;
            DeferredAction action = bridge.helperRestart;
            // Removed first so that resuming twice never queues helperRestart twice.
            handler.removeCallbacks(action);
            Set serviceNames = CoverSupport.AUDIO_SERVICE_NAMES;
            // When helper mode is on but the helper is not running, helperRestart waits 6000 ms in a
            // young process and runs now otherwise.
            if (CoverSupport.isHelperMissing(bridge.activity)) {
                if (CoverSupport.isProcessYoung()) {
                    handler.postDelayed(action, 6000);
                } else
                    action.run();
            }
            // State is pushed and setupPoll runs at once on every resume, because onPause removed
            // any queued poll.
            bridge.pushState();
            bridge.setupPoll.run();
        }
    }
    
    public UiActivity()
    {
    }
}
