/*
 * Runs a quick settings tile that switches the show_notification_text preference and shows it in
 * the tile's state and subtitle. onClick leads to handleTileTap, after unlocking on a locked
 * device. handleTileTap then turns the text off, turns it on through enableOrRequestPermission, or
 * first shows an explanation dialog. Turning it on needs WRITE_SECURE_SETTINGS or helper mode, and
 * without either the service asks Shizuku, shows a dialog or opens the setup page.
 * refreshTileState is the only method that paints the tile, and it runs when listening starts,
 * after each preference change and through filterListener while that is registered with
 * FilterService.
 */
package org.fenmetor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.ContextThemeWrapper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/** Quick settings tile that toggles the notification text setting. */
public final class ScreenShareTileService extends TileService
{
    public static final int DEFAULT_FLAG;
    
    static {
        DEFAULT_FLAG = 0;
    }
    
    /**
     * While true, taps are ignored and the subtitle shows the waiting text. It is set just before
     * observing ShizukuSetup.
     */
    public boolean awaitingPermission;
    
    public final void refreshTileState()
    {
        Tile tile = getQsTile();
        if (tile == null)
            return;
        // access is 1 when WRITE_SECURE_SETTINGS is granted (checkSelfPermission returns 0) or
        // helper mode is on, and the same test is repeated in handleTileTap and
        // enableOrRequestPermission.
        int access;
        if (checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != 0
                && !CoverSupport.isHelperModeOn(this))
            access = 0;
        else
            access = 1;
        SharedPreferences prefs = getSharedPreferences("settings", 0);
        // The stored preference alone is not enough, because without access the tile shows off
        // even when show_notification_text is true.
        int textOn = access != 0 && prefs.getBoolean("show_notification_text", false)
                ? 1
                : 0;
        boolean showing = textOn != 0;
        tile.setLabel(getString(2131755348));
        // 2 is Tile.STATE_ACTIVE and 1 is Tile.STATE_INACTIVE.
        tile.setState(showing ? 2 : 1);
        // A null shownAtStart skips the start-value check. For example, with access,
        // ignoredBySystem false, shownAtStart FALSE and showing true, the subtitle for a start
        // value that differs from the current one is chosen.
        Boolean shownAtStart = ScreenShareSetting.shownAtStart;
        // Precedence matters. Awaiting permission wins, then missing access, then the ScreenShareSetting
        // checks, then plain on or off.
        int subtitle = awaitingPermission
                ? 2131755346
                : access == 0
                        ? 2131755349
                        : ScreenShareSetting.ignoredBySystem && showing
                                ? 2131755351
                                : shownAtStart != null && !shownAtStart.equals(showing)
                                        ? 2131755350
                                        : showing
                                                ? 2131755354
                                                : 2131755347;
        tile.setSubtitle(getString(subtitle));
        tile.updateTile();
    }
    
    public final void handleTileTap()
    {
        SharedPreferences prefs = getSharedPreferences("settings", 0);
        int access;
        if (checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != 0
                && !CoverSupport.isHelperModeOn(this))
            access = 0;
        else
            access = 1;
        // Taps are dropped while a Shizuku grant is pending, so no new request starts from a tap
        // during the wait.
        if (awaitingPermission)
            return;
        // When the text is on and access exists, the tap turns it off. Otherwise, once
        // notification_text_explained is set, the tap tries to turn it on directly without the
        // dialog.
        if (prefs.getBoolean("show_notification_text", false) && access != 0) {
            setNotificationTextEnabled(false);
        } else if (prefs.getBoolean("notification_text_explained", false)) {
            enableOrRequestPermission(true);
        } else {
            // notReady adds the Shizuku paragraph and swaps the positive button label. It is false
            // whenever access already exists, whatever Shizuku's status is.
            boolean notReady = access != 0
                    ? false
                    : ShizukuSetup.getStatus(this) != ShizukuStatus.READY;
            String explainBody =
                    getString(2131755344) + (notReady
                            ? "\n\n" + getString(2131755352)
                            : "");
            ContextThemeWrapper themed = new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_DayNight);
            // Only the confirm button gets a listener (code 0), so cancel just dismisses.
            DialogInterface.OnClickListener positiveListener = new DialogClickListener(this, 0);
            AlertDialog dialog = new AlertDialog.Builder(themed)
                    .setTitle(2131755345)
                    .setMessage(explainBody)
                    .setPositiveButton(notReady ? 2131755341 : 2131755355,
                            positiveListener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            // showDialog is how a TileService shows a dialog from its tile.
            showDialog(dialog);
        }
    }
    
    public final void enableOrRequestPermission(boolean userInitiated)
    {
        // The preference is written as true before access is checked. Once access appears,
        // refreshTileState then reports the text as on without another tap.
        setNotificationTextEnabled(true);
        int access;
        if (checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != 0
                && !CoverSupport.isHelperModeOn(this))
            access = 0;
        else
            access = 1;
        if (access != 0)
            return;
        // The tile is repainted before observe, so the waiting subtitle is visible for the whole
        // Shizuku request.
        if (ShizukuSetup.getStatus(this) == ShizukuStatus.READY) {
            awaitingPermission = true;
            refreshTileState();
            ShizukuSetup.observe(this, new DeviceInfoSupplier(5), new SelectionListener(2, this));
        } else if (userInitiated) {
            AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_DayNight))
                    .setTitle(2131755353)
                    .setMessage(2131755352)
                    .setPositiveButton(2131755341,
                            new DialogClickListener(this, 1))
                    .setNegativeButton(android.R.string.cancel,
                            new DialogClickListener(this, 2))
                    .create();
            showDialog(dialog);
        } else {
            openSetupScreen();
        }
    }
    
    public final void setNotificationTextEnabled(boolean enabled)
    {
        getSharedPreferences("settings", 0).edit()
                .putBoolean("show_notification_text", enabled)
                .apply();
        // Only turning the text off calls ScreenShareSetting.restore; turning it on does not touch
        // ScreenShareSetting here.
        if (!enabled)
            ScreenShareSetting.restore(this);
        refreshTileState();
    }
    
    public final void openSetupScreen()
    {
        Intent intent = UiActivity.pageIntent(this, "setup");
        if (intent != null) {
            FilterTileService.startAndCollapse(this, intent);
        }
    }
    
    /**
     * Kept in a field so that onStopListening removes the very instance onStartListening added,
     * since a fresh lambda would never match in remove.
     */
    public final Function0 filterListener = () -> {
        refreshTileState();
        return kotlin.Unit.INSTANCE;
    };
    
    @Override
    public void onStartListening()
    {
        super.onStartListening();
        Function0 listener = this.filterListener;
        Intrinsics.checkNotNullParameter(listener, "l");
        FilterService.listeners.add(listener);
        // Repaints at once, so the tile is correct before any FilterService notification arrives.
        refreshTileState();
    }
    
    @Override
    public void onStopListening()
    {
        Function0 listener = this.filterListener;
        Intrinsics.checkNotNullParameter(listener, "l");
        FilterService.listeners.remove(listener);
        super.onStopListening();
    }
    
    @Override
    public final void attachBaseContext(Context base)
    {
        Intrinsics.checkNotNullParameter(base, "base");
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }
    
    public ScreenShareTileService()
    {
    }
    
    @Override
    public void onClick()
    {
        // On a locked device the tap takes effect only after the user unlocks.
        if (isLocked())
            unlockAndRun(this::handleTileTap);
        else
            handleTileTap();
    }
    
}
