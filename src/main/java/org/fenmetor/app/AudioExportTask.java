package org.fenmetor.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.media3.effect.DefaultVideoFrameProcessor;

import java.io.File;
import java.util.AbstractCollection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

/**
 * Re-encodes the audio of inputFile into outputFile through a Media3 transformer, then hands
 * progress polling to handler. Call run() on a thread whose looper matches the transformer's, or
 * the wrong-thread check below throws IllegalStateException.
 */
public final class AudioExportTask implements Runnable
{
    public final LinkExportService service;
    
    public final int index;
    
    public final H1.n_2 callback;
    
    public final Handler handler;
    
    public final CountDownLatch doneLatch;
    
    public final File inputFile;
    
    public final File outputFile;
    
    public final HandlerThread thread;
    
    public AudioExportTask(File inputFile, LinkExportService service, int index,
            HandlerThread thread, File outputFile, Handler handler,
            CountDownLatch doneLatch, H1.n_2 callback)
    {
        this.inputFile = inputFile;
        this.service = service;
        this.index = index;
        this.thread = thread;
        this.outputFile = outputFile;
        this.handler = handler;
        this.doneLatch = doneLatch;
        this.callback = callback;
    }
    
    @Override
    public void run()
    {
        FilterStatus currentStatus = LinkExportService.status;
        x.j_2 converter = new x.j_2();
        converter.b = 48000;
        w.C_2 mediaItem = w.C_2.b(Uri.fromFile(inputFile));
        w.z_2 localConfiguration = mediaItem.b;
        // -9223372036854775807 is Long.MIN_VALUE + 1, used as the duration when the media item has
        // no local configuration.
        long durationUs = localConfiguration == null ? -9223372036854775807L
                : z.w_2.G(localConfiguration.e);
        Object emptyEffects = C0.B_2.c;
        // Audio processors run in array order, so VoiceAudioProcessor receives the output of the
        // converter configured above.
        C0.B_2 audioEffects = new C0.B_2(u1.i_2.b0(new x.e_2[] {
                converter,
                new VoiceAudioProcessor(service, true, index)
        }), u1.p_2.g);
        C0.z_2 editedMediaItem = new C0.z_2(mediaItem, false,
                false, durationUs, -2147483647, audioEffects);
        Context context = service.getApplicationContext();
        long maxDelayMs = C0.l0_2.u;
        W0.D_2 pairFactory = W0.N_2.h;
        W0.k0_2 drmSessionManager = W0.k0_2.k;
        C0.e_2 codecCache = new C0.e_2();
        D.x_2 videoFrameProcessorFactory = new DefaultVideoFrameProcessor.Factory.Builder()
                .build();
        C0.v_2 encoderFactory = new C0.v_2(
                context);
        C0.v_2 videoRenderer = new C0.v_2(
                encoderFactory);
        C0.x_2 lock = new C0.x_2(0);
        // Falls back to the main looper when the calling thread has none, so the first listener
        // set always gets a looper.
        Looper mainLooper = Looper.myLooper();
        if (mainLooper == null)
            mainLooper = Looper.getMainLooper();
        z.r_2 clock = z.r_2.a;
        z.m_2 listenerSet = new z.m_2(mainLooper,
                clock, new C0.E_2());
        Looper taskThreadLooper = thread.getLooper();
        C0.E_2 iterationListener = new C0.E_2();
        CopyOnWriteArraySet existingListeners = listenerSet.d;
        boolean throwsOnError = listenerSet.i;
        // This set reuses the listener collection and error flag of the first one but is bound to
        // the task thread's looper.
        z.m_2 taskListenerSet = new z.m_2(existingListeners,
                taskThreadLooper, clock, iterationListener, throwsOnError);
        String sendMediaType = w.I_2.l("audio/mp4a-latm");
        {
            boolean isAudioMimeType = w.I_2.h(sendMediaType);
            String message = "Not an audio MIME type: " + sendMediaType;
            z.i_2.d(message, isAudioMimeType);
        }
        // ExportHandle shares doneLatch and callback with the progress poller posted at the end,
        // and it is registered before the export starts.
        taskListenerSet.a(new ExportHandle(doneLatch, callback));
        String receiveMediaType = null;
        if (sendMediaType != null)
        {
            {
                receiveMediaType = w.I_2.l(sendMediaType);
                // A null normalized type passes this check; only a non-null non-audio type fails
                // it.
                boolean isAudioMimeType = receiveMediaType == null
                        || w.I_2.h(receiveMediaType);
                String message = "Not an audio MIME type: " + receiveMediaType;
                z.i_2.d(message, isAudioMimeType);
            }
        }
        C0.j0_2 outputFormat = new C0.j0_2(-1, 0, receiveMediaType,
                null);
        if (receiveMediaType != null)
        {
            {
                int trackType = w.I_2.g(receiveMediaType);
                boolean contains = ((C0.e_2) lock.g).a(trackType).contains(receiveMediaType);
                String message = "Unsupported sample MIME type ".concat(receiveMediaType);
                z.i_2.l(message, contains);
            }
        }
        C0.l0_2 transformer = new C0.l0_2(
                context, outputFormat, maxDelayMs, taskListenerSet, codecCache,
                videoFrameProcessorFactory, videoRenderer, lock,
                taskThreadLooper);
        
        C0.A_2 videoSequence = new C0.x_2(new C0.z_2[] {
                editedMediaItem
        }).p();
        W0.L_2 builder = new W0.L_2(4);
        builder.a(videoSequence);
        // No further sequences are added, so the composition holds exactly the one sequence built
        // above and the non-empty check always passes.
        builder.b(new C0.A_2[] {});
        AbstractCollection sequences = builder.i();
        C0.l_2 compositionBuilder = new C0.l_2();
        boolean isEmpty = sequences.isEmpty();
        String compositionMessage = "The composition must contain at least one EditedMediaItemSequence.";
        z.i_2.d(compositionMessage, isEmpty ^ true);
        compositionBuilder.a = W0.N_2.k(sequences);
        compositionBuilder.b = D.j0_2.g;
        compositionBuilder.c = C0.B_2.c;
        C0.l_2 composition = compositionBuilder.a();
        String outputPath = outputFile.getPath();
        // This must stay after the transformer is built and before any of its fields are set.
        if (Looper.myLooper() != transformer.j)
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");
        transformer.r = composition;
        transformer.s = outputPath;
        transformer.o.f();
        long timeoutMs = transformer.c;
        C0.x_2 requestEncoderFactory = transformer.i;
        C0.x_2 muxerFactory = transformer.n;
        C0.a0_2 request = new C0.a0_2(outputPath,
                requestEncoderFactory, muxerFactory, 0, null, timeoutMs);
        // The export starts at position 0.
        transformer.b(composition, request, transformer.n, 0L);
        A.n_2 progress = new A.n_2();
        // Polling runs on handler, not on this thread. The poller receives the same latch,
        // callback and transformer.
        handler.post(new ExportProgressPoller(doneLatch, service, transformer, callback,
                progress, handler));
    }
}
