/*
 * Runs one link export at a time as a foreground service. A start intent parses the stream list,
 * shows an ongoing notification, arms the timeout and starts the worker thread. A cancel intent
 * only raises a flag. The worker drives the helpers here: downloadToFile, which checks both flags
 * per chunk, muxTracks, transcodeAudio, saveToGallery and buildFinishedNotification. Progress is
 * shared through the static state, which publishState replaces and then announces by posting to
 * the main looper.
 */
package org.fenmetor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import actions.ActionTask;
import app.task.SwitchTask;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Exports a resolved link in the foreground: SwitchTask 7 runs on the "im-export" thread (download,
 * mux, filtered audio, gallery). Cancel and a time limit stop it. The link screen follows the
 * state through the listeners, which run on the main thread.
 */
public final class LinkExportService extends Service {
    public static final String ACTION_CANCEL = "org.fenmetor.app.link.CANCEL";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, that is thirty minutes from the start of an export.
     */
    public static final long TIMEOUT_MS = 30 * 60 * 1000L;

    /**
     * This is replaced as a whole and never changed in place; volatile lets any thread read the
     * latest one.
     */
    public static volatile FilterStatus state = new FilterStatus(FilterPhase.IDLE, null, 0f, null, false, null, 62);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * LinkedHashSet keeps the listeners in the order they were added and stores each one once.
     */
    public static final Collection<Function0> listeners = new LinkedHashSet<>();
    /** The running export's thread; null once ExportRunnable has closed it. */
    public static volatile Thread worker;

    /**
     * Both flags are volatile because onStartCommand and the timeout runnable set them, while the
     * worker thread reads them between chunks.
     */
    public volatile boolean timedOut;
    public volatile boolean cancelled;
    /**
     * Posted with a TIMEOUT_MS delay each time an export starts.
     */
    public final ExportRunnable timeout = new ExportRunnable(this, 2);

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("export", getString(R.string.link_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling sets only the flag; the worker notices it at its next chunk in
        // downloadToFile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
        } else if (intent != null && worker == null) {
            String title = intent.getStringExtra("title");
            MediaStreams streams = MediaLinks.parseFormats(intent.getStringExtra("streams"));
            PendingIntent cancel = PendingIntent.getService(this, 0,
                    new Intent(this, LinkExportService.class).setAction(ACTION_CANCEL), PendingIntent.FLAG_IMMUTABLE);
            // This reaches startForeground without delay, as a service started through
            // startForegroundService (see LinkClickListener.export) must do.
            startForeground(2, new Notification.Builder(this, "export")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(R.string.link_exporting))
                    .setContentText(title)
                    .setProgress(0, 0, true)
                    .setOngoing(true)
                    .addAction(new Notification.Action.Builder(null, getString(R.string.link_cancel), cancel).build())
                    .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            // The state moves to DOWNLOADING before the thread starts, so listeners see the export
            // at once.
            publishState(new FilterStatus(FilterPhase.DOWNLOADING, title, -1f, null, false, null));
            mainHandler.postDelayed(timeout, TIMEOUT_MS);
            worker = new Thread(new SwitchTask(this, title, streams, 7), "im-export");
            worker.start();
        }
        // With no export running after this intent, such as a cancel with nothing to stop or a
        // null intent, the service asks to stop. stopSelf(startId) has no effect if a newer start
        // has arrived.
        if (worker == null) {
            stopSelf(startId);
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Sets the state and tells the listeners on the main thread. */
    public void publishState(FilterStatus status) {
        state = status;
        // The state is written before the post, so the ActionTask run on the main thread sees the
        // new value.
        mainHandler.post(new ActionTask(6));
    }

    /** Fetches stream into file with its request headers, reporting each chunk to progress. */
    public void downloadToFile(MediaStream stream, File file, DownloadProgress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.url).openConnection();
        // A connection or a read that stalls for 30 s throws SocketTimeoutException out of this
        // method.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        for (Map.Entry<String, String> header : stream.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            long written = 0;
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                // The check runs once per chunk of up to 64 KiB, so a cancel or timeout stops the
                // download within one more read. The partly written file is left in place.
                if (cancelled || timedOut) {
                    throw new IOException("export stopped");
                }
                out.write(buffer, 0, n);
                written += n;
                // The count passed is cumulative: after three full chunks it is 3 × 65,536 =
                // 196,608.
                progress.onBytes(written);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Joins the first track of video and of audio into an MP4. */
    public void muxTracks(File video, File audio, File out) throws IOException {
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaExtractor[] extractors = {new MediaExtractor(), new MediaExtractor()};
        int[] tracks = new int[2];
        try {
            for (int i = 0; i < 2; i++) {
                extractors[i].setDataSource((i == 0 ? video : audio).getPath());
                // Only track 0 of each file is used, on the assumption that each download holds a
                // single stream.
                extractors[i].selectTrack(0);
                // Both tracks are added before muxer.start, because MediaMuxer accepts no addTrack
                // after it has started.
                tracks[i] = muxer.addTrack(extractors[i].getTrackFormat(0));
            }
            muxer.start();
            // 4 << 20 gives a 4 MiB buffer, which must hold the largest single sample.
            ByteBuffer buffer = ByteBuffer.allocate(4 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // All video samples are written, then all audio samples, each with its own timestamps.
            for (int i = 0; i < 2; i++) {
                while ((info.size = extractors[i].readSampleData(buffer, 0)) >= 0) {
                    info.offset = 0;
                    info.presentationTimeUs = extractors[i].getSampleTime();
                    // Of the sample flags, only the key-frame bit is passed on.
                    info.flags = extractors[i].getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    muxer.writeSampleData(tracks[i], buffer, info);
                    extractors[i].advance();
                }
            }
            // stop, which finalises the MP4, is skipped when an error is thrown; the finally block
            // still releases everything.
            muxer.stop();
        } finally {
            muxer.release();
            extractors[0].release();
            extractors[1].release();
        }
    }

    /** Runs AudioExportTask on its own looper thread and waits for it; its failure is thrown. */
    public void transcodeAudio(File in, File out) throws Exception {
        HandlerThread thread = new HandlerThread("im-export-audio");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        CountDownLatch done = new CountDownLatch(1);
        Ref.ObjectRef error = new Ref.ObjectRef();
        int policy = PhoneStateHandler.getMutedSingingLevel(new AppSettings(this, 0));
        try {
            // The task gets the latch and the error holder; this thread learns of the result only
            // through them.
            handler.post(new AudioExportTask(in, this, policy, thread, out, handler, done, error));
            // The export thread blocks here with no time limit until the task counts the latch
            // down.
            done.await();
        } finally {
            // quitSafely lets messages already queued run before the audio looper ends.
            thread.quitSafely();
        }
        if (error.element != null) {
            throw (Exception) error.element;
        }
    }

    /** Copies file into the shared Movies or Music collection under a free name; its new Uri. */
    public Uri saveToGallery(File file, String title, boolean isVideo) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = isVideo
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Characters not allowed in file names become underscores, so "a/b:c" becomes "a_b_c".
        // names builds the candidate name for a given number.
        BlurCallback names = new BlurCallback(2, title.replaceAll("[\\\\/:*?\"<>|]", "_"), isVideo ? ".mp4" : ".m4a");
        String name = (String) names.invoke(1);
        // Numbers 1, 2, 3 and so on are tried until no row has that DISPLAY_NAME; a null cursor
        // counts as free.
        for (int n = 2; ; n++) {
            try (Cursor c = resolver.query(collection, new String[] {MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {name}, null)) {
                if (c == null || !c.moveToFirst()) {
                    break;
                }
            }
            name = (String) names.invoke(n);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, isVideo ? "video/mp4" : "audio/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC);
        // IS_PENDING 1 keeps the new item hidden from other apps while its bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("media store refused " + name);
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(file.toPath(), out);
        }
        values.clear();
        // Setting IS_PENDING back to 0 publishes the finished item in the collection.
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /** The notification that replaces the progress one: tapping it opens the saved file. */
    public Notification buildFinishedNotification(String title, Uri uri, boolean isVideo) {
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, isVideo ? "video/mp4" : "audio/mp4")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it with the
        // latest Uri.
        PendingIntent pending = PendingIntent.getActivity(this, 2, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the notification and its action button both use the same PendingIntent;
        // auto-cancel removes the notification after a tap.
        return new Notification.Builder(this, "export")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.link_done))
                .setContentText(title)
                .setContentIntent(pending)
                .addAction(new Notification.Action.Builder(null, getString(R.string.link_open), pending).build())
                .setAutoCancel(true)
                .build();
    }
}
