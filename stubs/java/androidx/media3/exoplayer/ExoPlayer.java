// Stand-in for media3 (androidx.media3, not served here): only what the app calls. See README, "Stand-ins".
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for media3's ExoPlayer: prepare() reads the item's media in the background, checks that
 * it begins like a container media3 plays (MP4, Matroska/WebM, Ogg, WAV, MP3, FLAC, ADTS AAC) and
 * has Debian's ffprobe read its duration; then the listeners get onPlaybackStateChanged(STATE_READY),
 * or onPlayerError if it can't be read or parsed, on the looper the player was built on. Nothing is
 * decoded or rendered.
 */
public final class ExoPlayer implements Player {
    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ExoPlayer build() {
            return new ExoPlayer(context);
        }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem mediaItem;
    private volatile boolean released;
    private long duration = Long.MIN_VALUE + 1;
    public boolean playWhenReady;

    private ExoPlayer(Context context) {
        this.context = context;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public void prepare() {
        Uri uri = mediaItem.localConfiguration.uri;
        new Thread(() -> {
            PlaybackException error = null;
            long ms = duration;
            File copy = null;
            try {
                String source = uri.toString();
                // What isn't on the web is copied out of its content provider for ffprobe.
                if (uri.getScheme() == null || !uri.getScheme().startsWith("http")) {
                    copy = File.createTempFile("exoplayer", null);
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    source = copy.getPath();
                }
                byte[] head = new byte[12];
                int n;
                try (InputStream in = copy != null ? Files.newInputStream(copy.toPath()) : new URL(source).openStream()) {
                    n = in.readNBytes(head, 0, 12);
                }
                if (!known(new String(head, 0, n, StandardCharsets.ISO_8859_1))) {
                    throw new PlaybackException("Source error: no extractor for " + uri, null,
                            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
                }
                Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                        "-of", "default=nw=1:nk=1", source).redirectErrorStream(true).start();
                String printed = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (probe.waitFor() != 0) {
                    throw new PlaybackException("Source error: " + printed, null,
                            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED);
                }
                // "N/A" for a stream of unknown length.
                if (printed.matches("[0-9.]+")) {
                    ms = Math.round(Double.parseDouble(printed) * 1000);
                }
            } catch (PlaybackException e) {
                error = e;
            } catch (Exception e) {
                error = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            } finally {
                if (copy != null) copy.delete();
            }
            PlaybackException failure = error;
            long known = ms;
            handler.post(() -> {
                if (released) return;
                if (failure != null) {
                    for (Listener l : listeners) l.onPlayerError(failure);
                } else {
                    duration = known;
                    for (Listener l : listeners) l.onPlaybackStateChanged(STATE_READY);
                }
            });
        }, "exoplayer").start();
    }

    private static boolean known(String h) {
        return h.startsWith("ftyp", 4) || h.startsWith("\u001aE\u00df\u00a3") || h.startsWith("OggS")
                || (h.startsWith("RIFF") && h.startsWith("WAVE", 8)) || h.startsWith("ID3") || h.startsWith("fLaC")
                || (h.length() > 1 && h.charAt(0) == 0xff && (h.charAt(1) & 0xe0) == 0xe0);
    }

    public void play() {
        playWhenReady = true;
    }

    public void release() {
        released = true;
    }
}
