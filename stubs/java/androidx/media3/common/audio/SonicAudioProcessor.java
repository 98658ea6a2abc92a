// Stand-in for media3 (androidx.media3, not served here): only what the app calls. See README, "Stand-ins".
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Stand-in for media3's SonicAudioProcessor: only its resampling (setOutputSampleRateHz), done by
 * linear interpolation, on 16-bit PCM.
 */
public class SonicAudioProcessor extends BaseAudioProcessor {
    private int outputSampleRateHz = -1;
    /** The last input frame, carried to the next buffer. */
    private short[] last;
    /** Where the next output frame falls, in input frames, counting the carried frame as 0. */
    private double position = 1;

    public void setOutputSampleRateHz(int sampleRateHz) {
        this.outputSampleRateHz = sampleRateHz;
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat in) throws UnhandledAudioFormatException {
        if (in.encoding != android.media.AudioFormat.ENCODING_PCM_16BIT) {
            throw new UnhandledAudioFormatException(in);
        }
        if (outputSampleRateHz == -1 || outputSampleRateHz == in.sampleRate) {
            return AudioFormat.NOT_SET;
        }
        return new AudioFormat(outputSampleRateHz, in.channelCount, in.encoding);
    }

    @Override
    public void queueInput(ByteBuffer input) {
        int channels = inputAudioFormat.channelCount;
        int frames = input.remaining() / (2 * channels);
        short[] s = new short[(frames + 1) * channels];
        if (last != null) {
            System.arraycopy(last, 0, s, 0, channels);
        }
        input.order(ByteOrder.nativeOrder()).asShortBuffer().get(s, channels, frames * channels);
        input.position(input.limit());
        double step = (double) inputAudioFormat.sampleRate / outputAudioFormat.sampleRate;
        ByteBuffer output = replaceOutputBuffer(Math.max(0, (int) ((frames - position) / step) + 2) * 2 * channels);
        ShortBuffer out = output.asShortBuffer();
        for (; position < frames; position += step) {
            int i = (int) position;
            double f = position - i;
            for (int c = 0; c < channels; c++) {
                out.put((short) Math.round(s[i * channels + c] * (1 - f) + s[(i + 1) * channels + c] * f));
            }
        }
        position -= frames;
        last = new short[channels];
        System.arraycopy(s, frames * channels, last, 0, channels);
        output.limit(out.position() * 2);
    }

    @Override
    protected void onFlush() {
        last = null;
        position = 1;
    }
}
