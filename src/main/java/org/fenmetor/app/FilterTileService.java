/*
 * Quick Settings tile that shows the filter state and toggles the filter on tap. While the tile is
 * listening, its TileActionFunction sits in FilterService.listeners so the service can refresh it.
 * updateTile reads FilterService.state, FilterService.permission and
 * PhoneStateHandler.isFilterActive to choose the tile state and subtitle. A tap on an active
 * filter sends the stop intent. Otherwise a start action runs, with an unlock first when the
 * device is locked.
 */
package org.fenmetor.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/** The Quick Settings tile: shows the filter state and starts filtering on tap. */
public final class FilterTileService extends TileService {

    public static final int FLAG;

    static {
        FLAG = 0;
    }

    /** Registered with FilterService while the tile is listening. */
    public final TileActionFunction tileAction = new TileActionFunction(this, 0);

    @Override
    public final void onStartListening() {
        super.onStartListening();
        // Registered before the first refresh, so changes from the service reach the tile from
        // this point on.
        FilterService.listeners.add(this.tileAction);
        updateTile();
    }

    @Override
    public final void onStopListening() {
        // Removed on stop, so the service no longer refreshes a tile that is not showing.
        FilterService.listeners.remove(this.tileAction);
        super.onStopListening();
    }

    @Override
    public final void onClick() {
        if (PhoneStateHandler.isFilterActive()) {
            Intent intent = FilterIntents.buildStopIntent(this);
            // The stop intent can be null, and then the tap does nothing.
            if (intent != null) {
                startAndCollapse(this, intent);
            }
        } else {
            TileActionFunction startAction = new TileActionFunction(this, 1);
            if (isLocked()) {
                // Unlock first when the device is locked.
                unlockAndRun(startAction::invoke);
            } else {
                startAction.invoke();
            }
        }
    }

    /** Starts the activity and collapses the quick settings; from API 34 through a PendingIntent. */
    public static void startAndCollapse(TileService tile, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 34) {
            // From API 34 the activity is launched through an immutable PendingIntent, while older
            // releases take the Intent directly.
            tile.startActivityAndCollapse(PendingIntent.getActivity(tile, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            tile.startActivityAndCollapse(intent);
        }
    }

    public final void updateTile() {
        String subtitle;
        Tile qsTile = getQsTile();
        // There is no tile to update while the tile is not bound.
        if (qsTile == null) {
            return;
        }
        FilterState serviceState = FilterService.state;
        qsTile.setLabel(getString(R.string.app_name));
        // 2 is Tile.STATE_ACTIVE and 1 is Tile.STATE_INACTIVE.
        qsTile.setState(PhoneStateHandler.isFilterActive() ? 2 : 1);
        // The order matters: starting and silenced win over everything else, and the
        // missing-permission subtitle is only checked once the filter is known to be active.
        if (serviceState == FilterState.STARTING) {
            subtitle = getString(R.string.tile_filter_starting);
        } else if (serviceState == FilterState.SILENCED) {
            subtitle = getString(R.string.tile_filter_silenced);
        } else if (!PhoneStateHandler.isFilterActive()) {
            subtitle = getString(R.string.tile_filter_off);
        } else if (FilterService.permission == AccessState.NO_PERMISSION) {
            subtitle = getString(R.string.tile_filter_not_muted);
        } else {
            subtitle = getString(R.string.tile_filter_on);
        }
        qsTile.setSubtitle(subtitle);
        qsTile.updateTile();
    }

    @Override
    public final void attachBaseContext(Context context) {
        // Wrapped so that getString in updateTile uses the app's chosen locale.
        super.attachBaseContext(LocaleHelper.wrapContext(context));
    }
}
