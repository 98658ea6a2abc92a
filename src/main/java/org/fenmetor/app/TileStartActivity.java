/*
 * Acts as a short-lived launcher for the filter. onCreate first handles the STOP_FILTER action and
 * then stops early if a filter is already active. If the mic permission or mute setup is missing,
 * it sends the user to a UI page; otherwise it requests screen capture, possibly after waiting for
 * the cover helper. startScreenCapture shows the system consent prompt under request code 7, and
 * onActivityResult starts FilterService in the foreground when consent is given.
 */
package org.fenmetor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

/** Asks for screen capture consent and starts the filter service; also handles the stop-filter action. */
public final class TileStartActivity extends Activity
{
    @Override
    public final void attachBaseContext(Context base)
    {
        Intrinsics.checkNotNullParameter(base, "base");
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }
    
    public TileStartActivity()
    {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A recreated instance skips everything below, so a configuration change does not repeat
        // the stop or start request.
        if (savedInstanceState != null)
            return;
        if (Intrinsics.areEqual(getIntent() == null ? null : getIntent().getAction(),
                "org.fenmetor.app.STOP_FILTER")) {
            // The stop intent is launched only while a filter is active or FilterService is
            // SILENCED, but the activity finishes either way.
            if (PhoneStateHandler.isFilterActive() || FilterService.state == FilterState.SILENCED) {
                Intent stop = FilterIntents.buildStopIntent(this);
                if (stop != null)
                    try {
                        startActivity(stop);
                    } catch (Throwable t) {
                        // A failed launch is swallowed and the activity still finishes.
                        kotlin.ResultKt.createFailure(t);
                    }
            }
            finish();
            return;
        }
        // With a filter already running there is nothing to start.
        if (PhoneStateHandler.isFilterActive()) {
            finish();
            return;
        }
        // Missing mic permission opens the "filter" page when CoverSupport.isMuteSetUp holds, and the "setup" page
        // otherwise.
        if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0
                || !CoverSupport.isMuteSetUp(this)) {
            Intent setup = UiActivity.pageIntent(this, CoverSupport.isMuteSetUp(this)
                    ? "filter"
                    : "setup");
            if (setup != null)
                try {
                    startActivity(setup);
                } catch (Throwable t) {
                    kotlin.ResultKt.createFailure(t);
                }
            finish();
            return;
        }
        // Start the cover helper first and give it time before asking for capture consent.
        if (CoverSupport.isHelperMissing(this)
                && CoverSupport.isProcessYoung()) {
            CoverStarter starter = new CoverStarter(this);
            CoverHelper.listeners.add(starter.task);
            getWindow().getDecorView()
                    .postDelayed(starter, 6000);
        } else {
            startScreenCapture();
        }
    }
    
    public final void startScreenCapture()
    {
        // When CoverSupport.isHelperMissing holds and the helper can neither restart nor wireless setup is busy, the
        // filter page opens instead of the consent prompt.
        if (CoverSupport.isHelperMissing(this)) {
            WirelessSetup setup = WirelessSetup.INSTANCE;
            if (!WirelessSetup.tryRestartHelper(this) && !WirelessSetup.isBusy()) {
                Intent filter = UiActivity.pageIntent(this, "filter");
                if (filter != null)
                    try {
                        startActivity(filter);
                    } catch (Throwable t) {
                        kotlin.ResultKt.createFailure(t);
                    }
                finish();
                return;
            }
        }
        MediaProjectionManager projectionManager = getSystemService(
                MediaProjectionManager.class);
        Intent captureIntent;
        // API 34 and later pass a config for the default display, while earlier releases use the
        // plain capture intent.
        if (Build.VERSION.SDK_INT < 34) {
            captureIntent = projectionManager.createScreenCaptureIntent();
        } else {
            MediaProjectionConfig config = MediaProjectionConfig.createConfigForDefaultDisplay();
            captureIntent = projectionManager.createScreenCaptureIntent(config);
        }
        Intrinsics.checkNotNull(captureIntent);
        // Request code 7 is the one onActivityResult checks.
        startActivityForResult(captureIntent, 7);
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK. The "code" and "data" extras carry the consent to FilterService,
        // matching what UiActivity sends for the same request code. A denied or cancelled prompt
        // only finishes the activity.
        if (requestCode == 7 && resultCode == -1 && data != null)
            startForegroundService(new Intent(this, FilterService.class)
                    .putExtra("code", resultCode)
                    .putExtra("data", data));
        finish();
    }
}
