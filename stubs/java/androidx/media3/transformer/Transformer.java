// Stand-in for media3 (androidx.media3, not served here): only what the app calls. See README, "Stand-ins".
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for media3's Transformer, which can't be had here; Debian's ffmpeg does the decoding,
 * encoding and muxing. start() decodes the item's first audio track to 16-bit PCM (ffmpeg), runs it
 * through the item's audio processors on a worker thread, encodes it to the audio MIME type asked for
 * and writes an MP4 at the output path (ffmpeg) with the item's video track copied unchanged beside
 * it. Listeners are called on the looper, as in media3; a cancelled export calls none.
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
        /** AAC unless another audio type is asked for. */
        private String encoder = "aac";

        public Builder(Context context) {}

        public Builder setAudioMimeType(String audioMimeType) {
            encoder = ENCODERS.get(audioMimeType);
            if (encoder == null) {
                throw new IllegalArgumentException("Unsupported audio MIME type " + audioMimeType);
            }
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
            return new Transformer(listeners, looper, encoder);
        }
    }

    /** The ffmpeg encoder for each audio MIME type the MP4 output takes. */
    private static final Map<String, String> ENCODERS = Map.of("audio/mp4a-latm", "aac");

    private final List<Listener> listeners;
    private final Handler handler;
    private final String encoder;
    private volatile int progress = -1;
    private volatile boolean cancelled;

    private Transformer(List<Listener> listeners, Looper looper, String encoder) {
        this.listeners = listeners;
        this.handler = new Handler(looper);
        this.encoder = encoder;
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
        String input = item.mediaItem.localConfiguration.uri.getPath();
        JSONObject probe = new JSONObject(run("ffprobe", "-v", "error", "-of", "json", "-show_entries",
                "format=duration:stream=index,codec_type,sample_rate,channels:stream_disposition=attached_pic", input));
        JSONObject audio = null, video = null;
        JSONArray streams = probe.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            if (audio == null && stream.getString("codec_type").equals("audio")) audio = stream;
            // A cover picture is not a video track.
            if (video == null && stream.getString("codec_type").equals("video")
                    && stream.getJSONObject("disposition").optInt("attached_pic") == 0) video = stream;
        }
        if (audio == null) {
            throw new IOException("no audio track in " + input);
        }
        AudioFormat format = new AudioFormat(audio.getInt("sample_rate"), audio.getInt("channels"), android.media.AudioFormat.ENCODING_PCM_16BIT);
        long frames = (long) (probe.getJSONObject("format").optDouble("duration", 0) * format.sampleRate);
        List<AudioProcessor> chain = new ArrayList<>();
        for (AudioProcessor processor : item.effects.audioProcessors) {
            AudioFormat out = processor.configure(format);
            processor.flush();
            if (processor.isActive()) {
                chain.add(processor);
                format = out;
            }
        }
        File log = File.createTempFile("ffmpeg", ".log");
        List<String> encode = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-nostdin", "-y",
                "-f", "s16le", "-ar", String.valueOf(format.sampleRate), "-ac", String.valueOf(format.channelCount), "-i", "pipe:0"));
        if (video != null) {
            encode.addAll(List.of("-i", input, "-map", "1:" + video.getInt("index"), "-c:v", "copy"));
        }
        encode.addAll(List.of("-map", "0:a", "-c:a", encoder, "-f", "mp4", output.getPath()));
        Process decoder = new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin", "-i", input, "-map", "0:" + audio.getInt("index"),
                "-f", "s16le", "-acodec", "pcm_s16le", "pipe:1").redirectError(ProcessBuilder.Redirect.appendTo(log)).start();
        Process encoderProcess = new ProcessBuilder(encode).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // The decoded input's frame: 16-bit samples, one per channel.
        int frameBytes = 2 * audio.getInt("channels");
        boolean fed = false;
        try (InputStream pcm = decoder.getInputStream(); OutputStream out = encoderProcess.getOutputStream()) {
            byte[] chunk = new byte[4096 * frameBytes];
            long read = 0;
            for (int n; !cancelled && (n = pcm.readNBytes(chunk, 0, chunk.length)) > 0; ) {
                ByteBuffer buffer = ByteBuffer.allocateDirect(n).order(ByteOrder.nativeOrder());
                buffer.put(chunk, 0, n).flip();
                feed(chain, 0, buffer, out);
                read += n / frameBytes;
                progress = frames > 0 ? (int) Math.min(99, 100 * read / frames) : 0;
            }
            for (int i = 0; i < chain.size() && !cancelled; i++) {
                chain.get(i).queueEndOfStream();
                feed(chain, i + 1, chain.get(i).getOutput(), out);
            }
            fed = !cancelled;
        } finally {
            // A cancelled or failed feed leaves neither program running nor its log behind.
            if (!fed) {
                decoder.destroy();
                encoderProcess.destroy();
                log.delete();
            }
        }
        if (cancelled) throw new IOException("cancelled");
        String failure = decoder.waitFor() != 0 || encoderProcess.waitFor() != 0 ? Files.readString(log.toPath()).trim() : null;
        log.delete();
        if (failure != null) {
            throw new IOException("ffmpeg: " + failure);
        }
        progress = 100;
        return output.length();
    }

    /** Runs a program and returns what it printed; its error output if it fails. */
    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + ": " + printed.trim());
        }
        return printed;
    }

    /** Runs buffer through the processors from index first on, and writes what comes out. */
    private static void feed(List<AudioProcessor> chain, int first, ByteBuffer buffer, OutputStream pcm) throws IOException {
        for (int i = first; i < chain.size(); i++) {
            chain.get(i).queueInput(buffer);
            buffer = chain.get(i).getOutput();
        }
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        pcm.write(bytes);
    }
}
