package androidx.media3.common;

/** Stand-in for media3's Player: only its Listener's error callback. */
public interface Player {
    interface Listener {
        default void onPlayerError(PlaybackException error) {}
    }
}
