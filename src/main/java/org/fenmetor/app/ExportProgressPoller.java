/*
 * Reposts itself every 250 ms on handler while the latch is still closed. It ends the export
 * itself only on cancel or timeout; normal completion and errors come through ExportHandle's
 * countDown.
 */
package org.fenmetor.app;

import android.os.Handler;

import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/**
 * Runs on the transformer's looper until the export ends: publishes its progress, and stops it
 * (releasing the waiter) once the export is cancelled or timed out.
 */
public final class ExportProgressPoller implements Runnable {
    public final CountDownLatch latch;
    public final LinkExportService service;
    public final Transformer transformer;
    public final Ref.ObjectRef error;
    public final ProgressHolder progress;
    public final Handler handler;

    public ExportProgressPoller(CountDownLatch latch, LinkExportService service, Transformer transformer,
            Ref.ObjectRef error, ProgressHolder progress, Handler handler) {
        this.latch = latch;
        this.service = service;
        this.transformer = transformer;
        this.error = error;
        this.progress = progress;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Zero means the export already ended through ExportHandle or an earlier cancel, so the
        // loop stops without reposting.
        if (latch.getCount() == 0) {
            return;
        }
        if (service.cancelled || service.timedOut) {
            transformer.cancel();
            // As in ExportHandle, the error is set before countDown, so the waiter treats a
            // cancelled or timed-out run as a failure.
            error.element = new CancellationException();
            latch.countDown();
            return;
        }
        // progress.progress is a percent. For example, 37 becomes 0.37, and it is published only
        // when that value differs from the current state, so unchanged polls publish nothing.
        if (transformer.getProgress(progress) == Transformer.PROGRESS_STATE_AVAILABLE
                && progress.progress / 100f != LinkExportService.state.progress) {
            // Bit 1 keeps the phase (FILTERING).
            service.publishState(FilterStatus.withProgress(LinkExportService.state, progress.progress / 100f, 1));
        }
        handler.postDelayed(this, 250);
    }
}
