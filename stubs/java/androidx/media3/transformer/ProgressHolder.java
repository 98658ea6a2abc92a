// Stand-in for media3 (androidx.media3, not served here): only what the app calls. See README, "Stand-ins".
package androidx.media3.transformer;

/** Stand-in for media3's ProgressHolder: Transformer.getProgress writes the percentage here. */
public final class ProgressHolder {
    public int progress;
}
