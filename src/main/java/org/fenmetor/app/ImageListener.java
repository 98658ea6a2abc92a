package org.fenmetor.app;

import android.media.ImageReader;

import androidx.annotation.NonNull;

/** Hands each new frame of the image reader to the blur. */
public final class ImageListener implements ImageReader.OnImageAvailableListener {

    public final int _handle;
    public final @NonNull ScreenBlur blur;

    public ImageListener(@NonNull ScreenBlur blur, int handle) {
        this._handle = handle;
        this.blur = blur;
    }

    @Override public void onImageAvailable(ImageReader r) {
        // Both branches call processPending, so the handle does not change what happens.
        switch (this._handle) {
            case 0: blur.processPending(); break;
            default: blur.processPending(); break;
        }
    }
}
