package org.fenmetor.app;

/** The streams one export downloads; null ones are left out. */
public final class MediaStreams {
    public final MediaStream video;
    public final MediaStream audio;
    public final MediaStream progressive;

    public MediaStreams(MediaStream video, MediaStream audio, MediaStream progressive) {
        this.video = video;
        this.audio = audio;
        this.progressive = progressive;
    }
}
