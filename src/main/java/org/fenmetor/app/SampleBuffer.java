package org.fenmetor.app;

/** The detector's output: 5 floats per rect in samples, position rects filled, ended when the pass stopped early. */
public final class SampleBuffer {
    public final float[] samples;
    public int position;
    public boolean ended;

    public SampleBuffer(float[] samples) {
        this.samples = samples;
    }
}
