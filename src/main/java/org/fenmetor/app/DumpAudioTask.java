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
    public final ICoverService service;
    public final String source;
    public final ParcelFileDescriptor[] pipes;

    public DumpAudioTask(ICoverService iCoverService, String str, ParcelFileDescriptor[] parcelFileDescriptorArr) {
        this.service = iCoverService;
        this.source = str;
        this.pipes = parcelFileDescriptorArr;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws RemoteException, IOException {
        ICoverService iCoverService = this.service;
        String str = this.source;
        ParcelFileDescriptor[] parcelFileDescriptorArr = this.pipes;
        try {
            // Index 1 is the write end handed to the helper; index 0 is the read end drained
            // below.
            if (!iCoverService.dumpAudio(str, parcelFileDescriptorArr[1])) {
                throw new IllegalStateException("helper refused ".concat(str));
            }
        } finally {
            try {
                // The local write end must be closed, even on refusal or error, or reading the
                // pipe never reaches end of stream.
                parcelFileDescriptorArr[1].close();
            } catch (Throwable th) {
                kotlin.ResultKt.createFailure(th);
            }
        }
        return new String(ByteStreamsKt.readBytes(new FileInputStream(parcelFileDescriptorArr[0].getFileDescriptor())), Charsets.UTF_8);
    }
}
