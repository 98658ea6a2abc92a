/*
 * Shows a full-screen PlayerView bound to a new ExoPlayer, which starts playing the intent's data
 * Uri at once. PlaybackErrorListener receives the player's events, and the player is released when
 * the activity is destroyed.
 */
package org.fenmetor.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/** Plays the intent's data full screen; PlaybackErrorListener closes it when that fails. */
public class PlayerActivity extends Activity {
    public ExoPlayer player;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PlayerView view = new PlayerView(this);
        setContentView(view);
        player = new ExoPlayer.Builder(this).build();
        view.setPlayer(player);
        player.addListener(new PlaybackErrorListener(this));
        player.setMediaItem(MediaItem.fromUri(getIntent().getData()));
        player.prepare();
        player.play();
    }

    @Override
    public void onDestroy() {
        // Releasing frees the player's decoders and other resources; the player cannot be used
        // after this.
        player.release();
        super.onDestroy();
    }
}
