package org.fenmetor.app;

import android.media.MediaPlayer;

/**
 * Releases a player that finished, and forgets it if it is still the current one.
 */
public final class ToneCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer completed) {
        // The finished player may no longer be the current one.
        synchronized (ToneLibrary.INSTANCE) {
            completed.release();
            // Clearing only on a match keeps a newer player that replaced this one.
            if (ToneLibrary.player == completed) ToneLibrary.player = null;
        }
    }
}
