// Stand-in for media3 (androidx.media3, not served here): only what the app calls. See README, "Stand-ins".
package androidx.media3.transformer;

import androidx.media3.common.audio.AudioProcessor;

import java.util.List;

/** Stand-in for media3's Effects: the audio processors, in order (video effects are not applied). */
public final class Effects {
    public final List<AudioProcessor> audioProcessors;
    public final List<?> videoEffects;

    public Effects(List<AudioProcessor> audioProcessors, List<?> videoEffects) {
        this.audioProcessors = audioProcessors;
        this.videoEffects = videoEffects;
    }
}
