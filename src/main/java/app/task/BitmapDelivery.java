package app.task;

import android.graphics.Bitmap;

import app.callback.ResultCallback;

/**
 * Runnable that passes a bitmap and its callback to a sink when run. Every code value currently
 * leads to the same delivery.
 */
public final class BitmapDelivery implements Runnable {
    public final int code;
    public final BitmapSink sink;
    public final Bitmap bitmap;
    public final ResultCallback callback;

    public BitmapDelivery(BitmapSink sink, Bitmap bitmap, ResultCallback callback, int code) {
        this.code = code;
        this.sink = sink;
        this.bitmap = bitmap;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0: {
                sink.deliver(bitmap, callback);
                return;
            }
            default: {
                sink.deliver(bitmap, callback);
                return;
            }
        }
    }
}
