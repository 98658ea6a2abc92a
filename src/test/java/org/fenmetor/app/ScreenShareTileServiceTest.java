/*
 * Clicks the quick-settings tile. While WRITE_SECURE_SETTINGS is held, each click flips
 * show_notification_text in the settings preferences, and the tile shows active when it is on.
 * Without that permission, a click raises a dialog whose positive button opens the setup page.
 */
package org.fenmetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.quicksettings.Tile;

import host.QsPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTileServiceTest {
    @Test
    public void togglesNotificationTextAndWithoutAccessOffersTheSetupPage() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        // Marked as already explained before the first click.
        settings.edit().putBoolean("notification_text_explained", true).commit();
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        ScreenShareTileService tile = Robolectric.buildService(ScreenShareTileService.class).create().get();
        // The panel gives the tile its Tile and records what the tile starts.
        QsPanel panel = QsPanel.attach(tile);
        tile.onClick();
        assertTrue(settings.getBoolean("show_notification_text", false));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertFalse(settings.getBoolean("show_notification_text", true));

        shadowOf(app).denyPermissions("android.permission.WRITE_SECURE_SETTINGS");
        tile.onClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("setup", shadowOf(panel.started.get(0)).getSavedIntent().getStringExtra("org.fenmetor.app.PAGE"));
    }
}
