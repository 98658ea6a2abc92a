// Stand-in for media3 (androidx.media3, not served here): only what the app calls. See README, "Stand-ins".
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for media3's ExoPlayer: prepare() only reads the start of the item's media in the
 * background and checks that it begins like a container media3 plays (MP4, Matroska/WebM, Ogg,
 * WAV, MP3, FLAC, ADTS AAC); if not, or if it can't be read, the listeners get onPlayerError on
 * the looper the player was built on. Nothing is decoded or rendered.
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
    public boolean playWhenReady;

    private ExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public void prepare() {
        Uri uri = mediaItem.localConfiguration.uri;
        new Thread(() -> {
            PlaybackException error = null;
            try (InputStream in = uri.getScheme() != null && uri.getScheme().startsWith("http")
                    ? new URL(uri.toString()).openStream()
                    : context.getContentResolver().openInputStream(uri)) {
                byte[] head = new byte[12];
                int n = in.readNBytes(head, 0, 12);
                if (!known(new String(head, 0, n, StandardCharsets.ISO_8859_1))) {
                    error = new PlaybackException("Source error: no extractor for " + uri, null,
                            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
                }
            } catch (Exception e) {
                error = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            }
            PlaybackException failure = error;
            if (failure != null) {
                handler.post(() -> {
                    if (!released) for (Listener l : listeners) l.onPlayerError(failure);
                });
            }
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
