package org.fenmetor.app;

import android.media.ImageReader;

import androidx.annotation.NonNull;

/** Hands each new frame of the image reader to the blur. */
public final class ImageListener implements ImageReader.OnImageAvailableListener {

    public final int kind;
    public final @NonNull ScreenBlur blur;

    public ImageListener(@NonNull ScreenBlur blur, int kind) {
        this.kind = kind;
        this.blur = blur;
    }

    @Override public void onImageAvailable(ImageReader reader) {
        // Both branches call processPending, so the kind does not change what happens.
        switch (this.kind) {
            case 0: blur.processPending(); break;
            default: blur.processPending(); break;
        }
    }
}
