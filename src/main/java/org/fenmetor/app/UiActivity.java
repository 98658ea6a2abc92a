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
    
    public SetupBridge controller;
    
    static {
        DEFAULT_FLAG = 0;
    }

    /** The intent that opens the setup screen on page. */
    public static Intent pageIntent(Context ctx, String page) {
        return new Intent(ctx, UiActivity.class).putExtra("org.fenmetor.app.PAGE", page);
    }

    /** The intent that opens the setup screen. */
    public static Intent startIntent(Context ctx) {
        return new Intent(ctx, UiActivity.class);
    }
    
    /**
     * The page extra is removed once read, so the same intent cannot navigate twice. lastStep is
     * incremented first, so a repeated page name still yields a new state.
     */
    public final void handlePageIntent(Intent intent)
    {
        if (intent != null) {
            String page = intent.getStringExtra("org.fenmetor.app.PAGE");
            if (page != null) {
                intent.removeExtra("org.fenmetor.app.PAGE");
                SetupBridge controller = this.controller;
                if (controller != null) {
                    Integer step = ++controller.lastStep;
                    controller.currentPage = new Pair(page, step);
                    controller.pushState();
                }
            }
        }
    }
    
    /** The engine is up: the bridge joins its messenger, and the page asked for by the start intent is shown. */
    @Override
    public void configureFlutterEngine(Messenger messenger)
    {
        super.configureFlutterEngine(messenger);
        controller = new SetupBridge(this, messenger);
        handlePageIntent(getIntent());
    }

    @Override
    public void cleanUpFlutterEngine(Messenger messenger)
    {
        SetupBridge controller = this.controller;
        if (controller != null) {
            controller.release();
            this.controller = null;
        }
        super.cleanUpFlutterEngine(messenger);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        SetupBridge controller = this.controller;
        // Request code 7 is capture consent; it is only handled while a start is pending. Both
        // outcomes report to pending, clear pendingStart and push state.
        if (controller != null && requestCode == 7) {
            Reply pending = controller.pendingStart;
            if (pending != null) {
                if (resultCode == -1 && data != null) {
                    Context activity = controller.activity;
                    Intent intent = new Intent(activity, FilterService.class).putExtra("code",
                            resultCode).putExtra("data", data);
                    activity.startForegroundService(intent);
                    Reply p = controller.pendingStart;
                    if (p != null) {
                        p.reply("started");
                    }
                    controller.pendingStart = null;
                    controller.pushState();
                } else {
                    controller.captureCancelled = true;
                    if (pending != null) {
                        pending.reply("consent_denied");
                    }
                    controller.pendingStart = null;
                    controller.pushState();
                }
            }
        }
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Replacing the intent makes getIntent return the newest one.
        setIntent(intent);
        handlePageIntent(intent);
    }
    
    @Override
    public void onPause()
    {
        SetupBridge controller = this.controller;
        if (controller != null) {
            Handler handler = controller.mainHandler;
            // Both tasks are removed while paused, and onResume posts them again.
            handler.removeCallbacks(controller.blurTask);
            handler.removeCallbacks(controller.protectTask);
        }
        super.onPause();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SetupBridge controller = this.controller;
        if (controller != null) {
            // Code 8 retries wireless setup and shows a hint when it returns "dev_off". Code 1 is
            // the mic request, only acted on while a start is pending.
            if (requestCode == 8) {
                if (controller.startWirelessSetup(true).equals("dev_off")) {
                    controller.hintKey = "wsetup_dev_off";
                    controller.pushState();
                }
            } else if (requestCode == 1 && controller.pendingStart != null) {
                Context activity = controller.activity;
                if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                    // Mic granted, so the start goes on to the capture permissions; a denial ends
                    // the pending start with "mic_denied".
                    controller.requestCapturePermissions();
                } else {
                    controller.micDenied = true;
                    Reply pending = controller.pendingStart;
                    if (pending != null) {
                        pending.reply("mic_denied");
                    }
                    controller.pendingStart = null;
                    controller.pushState();
                }
            }
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        SetupBridge controller = this.controller;
        if (controller != null) {
            Handler handler = controller.mainHandler;
            DeferredAction action = controller.protectTask;
            // Removed first so that resuming twice never queues protectTask twice.
            handler.removeCallbacks((Runnable) action);
            Set serviceNames = CoverSupport.AUDIO_SERVICE_NAMES;
            // When helper mode is on but the helper is not running, protectTask waits 6000 ms in a
            // young process and runs now otherwise.
            if (CoverSupport.isHelperModeOn(controller.activity) && !CoverSupport.isHelperRunning()) {
                if (CoverSupport.isProcessYoung()) {
                    handler.postDelayed(action, 6000);
                } else
                    action.run();
            }
            controller.pushState();
            controller.blurTask.run();
        }
    }
    
    public UiActivity()
    {
    }
}
