// Stand-in for media3 (androidx.media3, not served here): only what the app calls. See README, "Stand-ins".
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for media3's Transformer, which can't be had here: start() reads the item's file as
 * 16-bit PCM WAV (nothing else), runs it through the item's audio processors on a worker thread and
 * writes the result as 16-bit PCM WAV at the output path (the audio MIME type asked for is not
 * encoded). Listeners are called on the looper, as in media3; a cancelled export calls none.
 */
public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        private final List<Listener> listeners = new ArrayList<>();
        private Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

        public Builder(Context context) {}

        public Builder setAudioMimeType(String audioMimeType) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public Transformer build() {
            return new Transformer(listeners, looper);
        }
    }

    private final List<Listener> listeners;
    private final Handler handler;
    private volatile int progress = -1;
    private volatile boolean cancelled;

    private Transformer(List<Listener> listeners, Looper looper) {
        this.listeners = listeners;
        this.handler = new Handler(looper);
    }

    public void start(EditedMediaItem item, String path) {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");
        }
        Composition composition = new Composition(item);
        new Thread(() -> {
            try {
                long size = export(item, new File(path));
                handler.post(() -> {
                    for (Listener l : listeners) l.onCompleted(composition, new ExportResult(size));
                });
            } catch (Exception e) {
                ExportException error = new ExportException("Export failed: " + e, e);
                handler.post(() -> {
                    if (!cancelled) for (Listener l : listeners) l.onError(composition, new ExportResult(0), error);
                });
            }
        }, "transformer").start();
    }

    public int getProgress(ProgressHolder holder) {
        if (progress < 0) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = progress;
        return PROGRESS_STATE_AVAILABLE;
    }

    public void cancel() {
        cancelled = true;
    }

    private long export(EditedMediaItem item, File output) throws Exception {
        byte[] data = Files.readAllBytes(new File(item.mediaItem.localConfiguration.uri.getPath()).toPath());
        ByteBuffer wav = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int start = -1, size = 0;
        AudioFormat format = null;
        // RIFF chunks: "fmt " gives the format, "data" the samples.
        for (int p = 12; wav.getInt(0) == 0x46464952 && p + 8 <= data.length; p += 8 + size + (size & 1)) {
            size = wav.getInt(p + 4);
            if (wav.getInt(p) == 0x20746d66 && wav.getShort(p + 8) == 1 && wav.getShort(p + 22) == 16) {
                format = new AudioFormat(wav.getInt(p + 12), wav.getShort(p + 10), android.media.AudioFormat.ENCODING_PCM_16BIT);
            } else if (wav.getInt(p) == 0x61746164) {
                start = p + 8;
                size = Math.min(size, data.length - start);
                break;
            }
        }
        if (format == null || start < 0) {
            throw new IOException("not a 16-bit PCM WAV file (all this stand-in reads)");
        }
        List<AudioProcessor> chain = new ArrayList<>();
        for (AudioProcessor processor : item.effects.audioProcessors) {
            AudioFormat out = processor.configure(format);
            processor.flush();
            if (processor.isActive()) {
                chain.add(processor);
                format = out;
            }
        }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int chunk = 4096 * 2 * format.channelCount;
        for (int off = 0; off < size && !cancelled; off += chunk) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(Math.min(chunk, size - off)).order(ByteOrder.nativeOrder());
            buffer.put(data, start + off, buffer.capacity()).flip();
            feed(chain, 0, buffer, pcm);
            progress = (int) (100L * off / size);
        }
        for (int i = 0; i < chain.size() && !cancelled; i++) {
            chain.get(i).queueEndOfStream();
            feed(chain, i + 1, chain.get(i).getOutput(), pcm);
        }
        if (cancelled) throw new IOException("cancelled");
        try (OutputStream out = new FileOutputStream(output)) {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(0x46464952).putInt(36 + pcm.size()).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                    .putShort((short) 1).putShort((short) format.channelCount).putInt(format.sampleRate)
                    .putInt(format.sampleRate * 2 * format.channelCount).putShort((short) (2 * format.channelCount))
                    .putShort((short) 16).putInt(0x61746164).putInt(pcm.size());
            out.write(header.array());
            pcm.writeTo(out);
        }
        progress = 100;
        return output.length();
    }

    /** Runs buffer through the processors from index first on, and appends what comes out. */
    private static void feed(List<AudioProcessor> chain, int first, ByteBuffer buffer, ByteArrayOutputStream pcm) {
        for (int i = first; i < chain.size(); i++) {
            chain.get(i).queueInput(buffer);
            buffer = chain.get(i).getOutput();
        }
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        pcm.write(bytes, 0, bytes.length);
    }
}
