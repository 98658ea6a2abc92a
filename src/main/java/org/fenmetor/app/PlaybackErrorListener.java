/*
 * Media3 player listener for any playback error: it logs a warning with the exception, shows a
 * long toast and finishes the owning PlayerActivity, so a failed preview closes.
 */
package org.fenmetor.app;

import android.util.Log;
import android.widget.Toast;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

/**
 * Closes the player with a toast when playback fails.
 */
public final class PlaybackErrorListener implements Player.Listener {
    public final PlayerActivity activity;

    public PlaybackErrorListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlayerError(PlaybackException e) {
        Log.w("FenmeTor", "playback failed", e);
        Toast.makeText(activity, R.string.preview_playback_failed, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
