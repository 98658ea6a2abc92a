// Stand-in for media3 (androidx.media3, not served here): only what the app calls. See README, "Stand-ins".
package androidx.media3.common;

/** Stand-in for media3's Player: its listeners (ready and error) and the media's duration. */
public interface Player {
    int STATE_READY = 3;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);

    /** The duration in milliseconds, or C.TIME_UNSET (Long.MIN_VALUE + 1) while not known. */
    long getDuration();
}
