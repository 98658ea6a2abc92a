/*
 * Releases a thread blocked on latch once the transformer ends, sharing latch and error with
 * ExportProgressPoller so that whichever ends the export first releases the waiter. A null error
 * after the wait means success.
 */
package org.fenmetor.app;

import androidx.media3.transformer.Composition;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/** Releases the export's waiter when the transformer ends; a failure is left in error first. */
public final class ExportHandle implements Transformer.Listener {
    public final CountDownLatch latch;
    public final Ref.ObjectRef error;

    public ExportHandle(CountDownLatch latch, Ref.ObjectRef error) {
        this.latch = latch;
        this.error = error;
    }

    @Override
    public void onCompleted(Composition composition, ExportResult exportResult) {
        latch.countDown();
    }

    @Override
    public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        // The error is written before countDown, so a waiter released by await reads it.
        error.element = exportException;
        latch.countDown();
    }
}
