package org.fenmetor.app;

import android.media.AudioManager;

import java.util.List;

public final class PlaybackWatcher extends AudioManager.AudioPlaybackCallback {
    public final VolumeMuter muter;

    public PlaybackWatcher(VolumeMuter volumeMuter) {
        super();
        this.muter = volumeMuter;
    }

    @Override // android.media.AudioManager.AudioPlaybackCallback
    public final void onPlaybackConfigChanged(List list) {
        // Each change releases one permit on the muter; the list itself is never inspected.
        this.muter.readPermits.release();
    }
}
