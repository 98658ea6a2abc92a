/*
 * Checks that FilterTileService's quick-settings tile follows FilterService.state and that a tap
 * acts on it. While the state is filtering, the tile is active with the "on" subtitle, and a tap
 * starts the service with the "stop" action. After the state becomes STOPPED and
 * PhoneStateHandler.notifyFilterChanged runs, the tile goes inactive, and a tap starts
 * TileStartActivity through the panel.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.service.quicksettings.Tile;

import host.QsPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterTileServiceTest {
    @Test
    public void showsTheFilterStateAndATapStopsOrStartsIt() {
        Application app = RuntimeEnvironment.getApplication();
        FilterService.state = FilterState.FILTERING;
        FilterService.permission = AccessState.OK;
        FilterTileService tile = Robolectric.buildService(FilterTileService.class).create().get();
        // Attaching a QsPanel gives the tile a panel that records the activities started from it.
        QsPanel panel = QsPanel.attach(tile);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(app.getString(R.string.tile_filter_on), tile.getQsTile().getSubtitle().toString());
        tile.onClick();
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());

        FilterService.state = FilterState.STOPPED;
        PhoneStateHandler.notifyFilterChanged();
        // Idles the main looper so that the change notice reaches the tile before its state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(TileStartActivity.class.getName(),
                shadowOf(panel.started.get(0)).getSavedIntent().getComponent().getClassName());
        tile.onStopListening();
        // Sets the static permission field back to NO_PERMISSION, so the OK set here does not
        // carry into later tests.
        FilterService.permission = AccessState.NO_PERMISSION;
    }
}
