package org.fenmetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Filters an export's audio through the Engine, as the live filter does: 16-bit PCM at 48 kHz,
 * mixed to one channel and processed in 480-frame hops; the result goes to every channel. The
 * engine's latency is cut from the start and flushed out at the end, so the audio keeps its length.
 */
public final class VoiceAudioProcessor extends BaseAudioProcessor {
    public final Context context;
    public final boolean mono;
    /** The engine policy, as FilterService sets it (the muted-singing level). */
    public final int policy;

    public Engine engine;
    private final float[] hopIn = new float[480];
    private final float[] hopOut = new float[480];
    private int filled;
    /** Output frames still to drop for the engine's latency. */
    private int skip;
    /** Input frames not yet given out. */
    private long pending;

    public VoiceAudioProcessor(Context context, boolean mono, int policy) {
        this.context = context;
        this.mono = mono;
        this.policy = policy;
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat format) throws UnhandledAudioFormatException {
        if (format.encoding != android.media.AudioFormat.ENCODING_PCM_16BIT || format.sampleRate != 48000) {
            throw new UnhandledAudioFormatException(format);
        }
        return format;
    }

    @Override
    protected void onFlush() {
        onReset();
        SharedPreferences prefs = (SharedPreferences) new AppSettings(context, 0).prefs;
        engine = PhoneStateHandler.createEngine(context, 2, prefs.getBoolean("keep_singing", false), 4);
        engine.setMono(mono);
        engine.setPolicy(policy);
        skip = engine.alignedLatency();
        filled = 0;
        pending = 0;
    }

    @Override
    public void queueInput(ByteBuffer input) {
        int channels = inputAudioFormat.channelCount;
        int frames = input.remaining() / (2 * channels);
        ByteBuffer output = replaceOutputBuffer((frames + 480) * 2 * channels);
        for (int i = 0; i < frames; i++) {
            pending++;
            float sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += input.getShort();
            }
            hopIn[filled++] = sum / channels / 32768f;
            if (filled == hopIn.length) {
                hop(output);
            }
        }
        input.position(input.limit());
        output.flip();
    }

    @Override
    protected void onQueueEndOfStream() {
        ByteBuffer output = replaceOutputBuffer((int) (pending + 480) * 2 * inputAudioFormat.channelCount);
        while (pending > 0) {
            Arrays.fill(hopIn, filled, hopIn.length, 0f);
            hop(output);
        }
        output.flip();
    }

    private void hop(ByteBuffer output) {
        engine.processHops(hopIn, hopOut);
        filled = 0;
        for (float sample : hopOut) {
            if (skip > 0) {
                skip--;
            } else if (pending > 0) {
                pending--;
                short value = (short) Math.max(-32768, Math.min(32767, Math.round(sample * 32768f)));
                for (int c = 0; c < inputAudioFormat.channelCount; c++) {
                    output.putShort(value);
                }
            }
        }
    }

    @Override
    protected void onReset() {
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }
}
