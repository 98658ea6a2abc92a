/*
 * Builds one audio export in which the input file is resampled, passed through VoiceAudioProcessor
 * and encoded as AAC (audio/mp4a-latm) into outputFile. run() ties the transformer to thread's
 * looper and to an ExportHandle listener, starts it, and then posts an ExportProgressPoller to
 * handler. The listener and the poller get the same doneLatch and callback, so both report through
 * shared objects. The poller is also handed the transformer and a fresh ProgressHolder.
 */
package org.fenmetor.app;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.SonicAudioProcessor;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/**
 * Re-encodes the audio of inputFile into outputFile through a Media3 transformer, then hands
 * progress polling to handler. Call run() on thread's looper, or the transformer's wrong-thread
 * check throws IllegalStateException.
 */
public final class AudioExportTask implements Runnable
{
    public final LinkExportService service;
    
    /**
     * Passed unchanged to VoiceAudioProcessor, and this class never reads it itself.
     */
    public final int index;
    
    /**
     * The same reference goes to both ExportHandle and ExportProgressPoller.
     */
    public final Ref.ObjectRef callback;
    
    public final Handler handler;
    
    /**
     * Shared by the ExportHandle listener and the progress poller.
     */
    public final CountDownLatch doneLatch;
    
    public final File inputFile;
    
    public final File outputFile;
    
    public final HandlerThread thread;
    
    public AudioExportTask(File inputFile, LinkExportService service, int index,
            HandlerThread thread, File outputFile, Handler handler,
            CountDownLatch doneLatch, Ref.ObjectRef callback)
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
        SonicAudioProcessor converter = new SonicAudioProcessor();
        // Speed and pitch stay at their defaults, so Sonic here only changes the sample rate, to
        // 48000 Hz.
        converter.setOutputSampleRateHz(48000);
        // Audio processors run in list order, so VoiceAudioProcessor receives the output of the
        // converter configured above.
        EditedMediaItem editedMediaItem = new EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(inputFile)))
                .setEffects(new Effects(List.of(converter, new VoiceAudioProcessor(service, true, index)), List.of()))
                .build();
        // setLooper binds the transformer to thread's looper, so its calls must come from that
        // thread and listener callbacks such as ExportHandle arrive there.
        Transformer transformer = new Transformer.Builder(service.getApplicationContext())
                .setAudioMimeType("audio/mp4a-latm")
                .addListener(new ExportHandle(doneLatch, callback))
                .setLooper(thread.getLooper())
                .build();
        // start() returns at once, and completion or errors reach the listener rather than this
        // method.
        transformer.start(editedMediaItem, outputFile.getPath());
        // The poller is posted rather than run inline, so the first poll happens only after run()
        // has returned and the export has started.
        handler.post(new ExportProgressPoller(doneLatch, service, transformer, callback,
                new ProgressHolder(), handler));
    }
}
