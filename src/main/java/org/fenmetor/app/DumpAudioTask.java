/*
 * Asks the helper service to write an audio dump for one service name into a pipe, and returns
 * what was written as UTF-8 text. pipe[1] is the write end handed to the helper and pipe[0] is the
 * read end.
 */
package org.fenmetor.app;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;

/** Holds the pipe's write end, closes it, then drains the read end. */
public final class DumpAudioTask implements Callable {
    public final ICoverService helper;
    public final String serviceName;
    public final ParcelFileDescriptor[] pipe;

    public DumpAudioTask(ICoverService helper, String serviceName, ParcelFileDescriptor[] pipe) {
        this.helper = helper;
        this.serviceName = serviceName;
        this.pipe = pipe;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws RemoteException, IOException {
        ICoverService helper = this.helper;
        String serviceName = this.serviceName;
        ParcelFileDescriptor[] pipe = this.pipe;
        try {
            if (!helper.dumpAudio(serviceName, pipe[1])) {
                // A false reply stops the task before any reading, so the caller gets this
                // exception instead of partial text.
                throw new IllegalStateException("helper refused ".concat(serviceName));
            }
        } finally {
            try {
                // Our copy of the write end must be closed, or the read below never reaches end of
                // stream.
                pipe[1].close();
            } catch (Throwable error) {
                // A failed close is swallowed, so it cannot replace an exception thrown in the try
                // block.
                kotlin.ResultKt.createFailure(error);
            }
        }
        // Reads until end of stream, so this blocks until every write end, the helper's included,
        // is closed.
        return new String(ByteStreamsKt.readBytes(new FileInputStream(pipe[0].getFileDescriptor())), Charsets.UTF_8);
    }
}
