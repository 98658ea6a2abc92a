package androidx.media3.transformer;

/** Stand-in for media3's ProgressHolder: Transformer.getProgress writes the percentage here. */
public final class ProgressHolder {
    public int progress;
}
