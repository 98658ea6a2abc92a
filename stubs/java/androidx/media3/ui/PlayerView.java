// Stand-in for media3 (androidx.media3, not served here): only what the app calls. See README, "Stand-ins".
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.Player;

/**
 * Stand-in for media3's PlayerView: a frame that holds the player and, as its controller does, shows
 * the media's duration (m:ss) once the player is ready; no picture is drawn.
 */
public class PlayerView extends FrameLayout {
    public Player player;
    private final TextView duration;

    public PlayerView(Context context) {
        super(context);
        duration = new TextView(context);
        addView(duration);
    }

    public void setPlayer(Player player) {
        this.player = player;
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                long ms = player.getDuration();
                if (playbackState == Player.STATE_READY && ms >= 0) {
                    long s = (ms + 500) / 1000;
                    duration.setText(s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                            : String.format("%d:%02d", s / 60, s % 60));
                }
            }
        });
    }
}
