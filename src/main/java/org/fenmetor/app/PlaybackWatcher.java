package org.fenmetor.app;

import android.media.AudioManager;

import java.util.List;

public final class PlaybackWatcher extends AudioManager.AudioPlaybackCallback {
    public final VolumeMuter muter;

    public PlaybackWatcher(VolumeMuter muter) {
        super();
        this.muter = muter;
    }

    @Override // android.media.AudioManager.AudioPlaybackCallback
    public final void onPlaybackConfigChanged(List configs) {
        // Each change wakes the sweep loop of the muter; the list itself is never inspected.
        this.muter.wakeups.release();
    }
}
