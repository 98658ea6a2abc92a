// Stand-in for media3 (androidx.media3, not served here): only what the app calls. See README, "Stand-ins".
package androidx.media3.common;

/** Stand-in for media3's Player: only its Listener's error callback. */
public interface Player {
    interface Listener {
        default void onPlayerError(PlaybackException error) {}
    }
}
