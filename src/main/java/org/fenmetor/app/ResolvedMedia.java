package org.fenmetor.app;

/** What a link resolved to: its details and the streams it can be fetched as (each may be null). */
public final class ResolvedMedia {
    public final String title;
    /** Null when unknown. */
    public final Double durationSec;
    public final boolean live;
    public final String site;
    public final String thumbnail;
    public final MediaStream video;
    public final MediaStream audio;
    public final MediaStream progressive;
    /** The link has video, but none this phone can use. */
    public final boolean videoUnavailable;

    public ResolvedMedia(String title, Double durationSec, boolean live, String site, String thumbnail,
            MediaStream video, MediaStream audio, MediaStream progressive, boolean videoUnavailable) {
        this.title = title;
        this.durationSec = durationSec;
        this.live = live;
        this.site = site;
        this.thumbnail = thumbnail;
        this.video = video;
        this.audio = audio;
        this.progressive = progressive;
        this.videoUnavailable = videoUnavailable;
    }
}
