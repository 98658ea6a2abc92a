/*
 * Runs one of four jobs picked by an integer code, with three untyped parameters whose meaning
 * depends on that code and which are cast without checks, so callers must pass the matching types.
 * Code 6 applies a link-resolution outcome to a LinkActivity screen, but only if the activity is
 * still alive and the query is still current. Code 7 runs a whole export inside LinkExportService:
 * it downloads each stream into a cache folder, muxes and transcodes them, saves the result,
 * publishes state and a notification, then cleans up and posts an ExportRunnable to the main
 * handler. Code 8 forwards to CoverController.postToMain, and any other code fires a one-shot
 * callback guarded by a shared BooleanRef.
 */
package app.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.window.SurfaceSyncGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.io.FilesKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.LongRef;
import core.ResultHelper;
import kotlin.Result;

import org.fenmetor.app.CoverController;
import org.fenmetor.app.LinkActivity;
import org.fenmetor.app.LinkExportService;
import org.fenmetor.app.R;
import org.fenmetor.app.ResolvedMedia;
import org.fenmetor.app.MediaStream;
import org.fenmetor.app.MediaStreams;
import org.fenmetor.app.FilterPhase;
import org.fenmetor.app.FilterStatus;
import org.fenmetor.app.PlainException;
import org.fenmetor.app.ExportRunnable;
import org.fenmetor.app.DownloadProgress;

/** Runnable whose action is selected by {@code code}. */
public final class SwitchTask implements Runnable {
    /**
     * Picks the branch in run(): 6, 7 and 8 have their own jobs, and every other value runs the
     * one-shot callback branch.
     */
    public final int code;
    /**
     * The meaning of each of the three parameters depends on code; for example, under code 7 they
     * are the service, the title and the streams.
     */
    public final Object parameter1;
    public final Object parameter2;
    public final Object parameter3;

    /**
     * The code comes last in the argument list, after the three parameters.
     */
    public SwitchTask(Object parameter1, Object parameter2, Object parameter3, int code) {
        this.code = code;
        this.parameter1 = parameter1;
        this.parameter2 = parameter2;
        this.parameter3 = parameter3;
    }

    @Override
    public final void run() {
        switch (code) {
            case 6: {
                // The activity may have been destroyed while resolution ran, so a late result is
                // dropped.
                LinkActivity activity = (LinkActivity) parameter1;
                if ((!activity.isDestroyed())) {
                    String query = (String) parameter2;
                    // Only the outcome for the most recent query is applied; clearing lastQuery
                    // makes a second delivery for the same query a no-op.
                    if ((Intrinsics.areEqual(activity.lastQuery, query))) {
                        activity.lastQuery = null;
                        View resolving = activity.resolvingView;
                        // Kotlin lateinit guard: this throws if the resolving view was never
                        // assigned.
                        if ((resolving == null)) {
                            Intrinsics.throwUninitializedPropertyAccessException("resolving");
                            throw null;
                        }
                        // The resolving indicator is hidden for both success and
                        // failure.
                        resolving.setVisibility(View.GONE);
                        Object outcome = parameter3;
                        // The outcome is a boxed Kotlin Result: either a ResolvedMedia value or a
                        // Result.Failure wrapper.
                        if ((!(outcome instanceof Result.Failure))) {
                            ResolvedMedia media = (ResolvedMedia) outcome;
                            activity.resolvedLink = media;
                            String meta = media.site;
                            TextView titleView = (TextView) activity.findViewById(R.id.resultTitle);
                            String text = media.title;
                            // An empty title falls back to the site name, so the title view is
                            // never left blank.
                            if ((text.length() == 0)) {
                                text = meta;
                            }
                            titleView.setText(text);
                            Double duration = media.durationSec;
                            // The int cast truncates toward zero, e.g. 125.9 seconds becomes 125.
                            Integer seconds = duration != null ? (int) duration.doubleValue() : null;
                            if ((seconds == null)) {
                                text = "";
                            } else {
                                int total = seconds.intValue();
                                // Hours appear only at one hour or more: 3725 gives "1:02:05",
                                // while 125 gives "2:05".
                                if ((total >= 3600)) {
                                    text =
                                            String.format(
                                                    "%d:%02d:%02d",
                                                    Arrays.copyOf(
                                                            new Object[] {
                                                                seconds.intValue() / 3600,
                                                                seconds.intValue() / 60 % 60,
                                                                seconds.intValue() % 60
                                                            },
                                                            3));
                                } else {
                                    text =
                                            String.format(
                                                    "%d:%02d",
                                                    Arrays.copyOf(
                                                            new Object[] {
                                                                seconds.intValue() / 60,
                                                                seconds.intValue() % 60
                                                            },
                                                            2));
                                }
                            }
                            // The duration is merged into the site line only when one was
                            // formatted; an unknown duration leaves the line as the bare site
                            // name.
                            if ((text.length() != 0)) {
                                meta = activity.getString(R.string.link_site_format, meta, text);
                                Intrinsics.checkNotNullExpressionValue(meta, "getString(...)");
                            }
                            TextView metaView = (TextView) activity.findViewById(R.id.resultMeta);
                            // A note on a new line flags media that has no usable video.
                            if ((media.videoUnavailable)) {
                                meta =
                                        meta
                                                + "\n"
                                                + activity.getString(R.string.link_no_video);
                            }
                            metaView.setText(meta);
                            Button exportButton = (Button) activity.findViewById(R.id.exportButton);
                            // The button reads as a full export when either a separate video
                            // stream or a progressive stream exists, and as audio-only otherwise.
                            exportButton.setText(
                                    (media.video != null || media.progressive != null)
                                    ? R.string.link_export
                                    : R.string.link_audio_only);

                            View resultView = activity.resultView;
                            if ((resultView == null)) {
                                Intrinsics.throwUninitializedPropertyAccessException("result");
                                throw null;
                            }
                            resultView.setVisibility(View.VISIBLE);
                        }
                        // exceptionOrNull is null for a success, so for a given outcome only one
                        // of the success block or the error block runs.
                        Throwable throwable = ResultHelper.exceptionOrNull(outcome);
                        if ((throwable != null)) {
                            String message = throwable.getMessage();
                            // A failure without a message gets a generic resolve-failed text.
                            if ((message == null)) {
                                message = activity.getString(R.string.link_resolve_failed);
                                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                            }
                            activity.showError(message);
                        }
                    }
                }
                return;
            }

            case 7: {
                LinkExportService service = (LinkExportService) parameter1;
                String title = (String) parameter2;
                MediaStreams mediaStreams = (MediaStreams) parameter3;
                File cacheDir = service.getCacheDir();
                String dirName = "export";
                File exportDir = new File(cacheDir, dirName);
                // The export folder is wiped and recreated first, so parts from an earlier run
                // cannot mix into this one.
                FilesKt.deleteRecursively(exportDir);
                exportDir.mkdirs();
                try {
                    // Only non-null streams are kept, in the order progressive, video, audio, and
                    // part file indexes follow this order; when progressive is null, part0 is
                    // video and part1 is audio.
                    List<MediaStream> streams =
                            CollectionsKt.listOfNotNull(new MediaStream[] {mediaStreams.progressive, mediaStreams.video, mediaStreams.audio});
                    ArrayList<Long> sizes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(streams, 10));
                    for (MediaStream stream : streams) {
                        Long knownSize = stream.size;
                        // An unknown stream size counts as 0 bytes toward the total.
                        Long size = knownSize != null ? knownSize : 0L;
                        sizes.add(size);
                    }
                    long totalBytes = 0L;
                    for (Long size : sizes) {
                        totalBytes += size;
                    }
                    // Keeps the total at least 1, e.g. when every size is unknown the total is 1
                    // rather than 0.
                    totalBytes = RangesKt.coerceAtLeast(totalBytes, 1L);
                    // The same LongRef goes to every listener, and after each part finishes its
                    // file length is added, so it holds the bytes of all completed parts.
                    LongRef progress = new LongRef();
                    ArrayList<File> outputFiles = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(streams, 10));
                    int index = 0;
                    for (MediaStream stream : streams) {
                        int nextIndex = index + 1;
                        // The index can only go negative after an int overflow.
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        String extension = stream.ext;
                        // Streams without a known extension are saved as mp4.
                        if (extension == null) {
                            extension = "mp4";
                        }
                        File part = new File(exportDir, "part" + index + "." + extension);
                        DownloadProgress listener = new DownloadProgress(service, sizes, progress, totalBytes);
                        service.downloadToFile(stream, part, listener);
                        progress.element += part.length();
                        outputFiles.add(part);
                        index = nextIndex;
                    }
                    // The first part is the base file; if no stream was present, get(0) throws and
                    // the catch below reports a failure.
                    File result = outputFiles.get(0);
                    boolean canDownload = false;
                    // Muxing happens only when separate video and audio streams both exist, and
                    // the result then becomes joined.mp4.
                    if (((mediaStreams.video == null || mediaStreams.audio == null) ? false : true)) {
                        File joined = new File(exportDir, "joined.mp4");
                        service.muxTracks(result, outputFiles.get(1), joined);
                        result = joined;
                    }
                    // Before transcoding, a progress state derived from the current service state
                    // is published with progress reset to 0.
                    service.publishState(
                            FilterStatus.withProgress(LinkExportService.state, 0.0F, 58));
                    File filtered = new File(exportDir, "filtered.mp4");
                    // Audio transcoding runs on every export, and its output filtered.mp4 is the
                    // file that gets saved.
                    service.transcodeAudio(result, filtered);
                    // canDownload marks that the saved file contains video; it flows into the
                    // saved entry, the DONE state and the notification.
                    if ((mediaStreams.video != null || mediaStreams.progressive != null)) {
                        canDownload = true;
                    }
                    Uri savedUri = service.saveToGallery(filtered, title, canDownload);
                    FilterPhase filterPhase = FilterPhase.DONE;
                    // A DONE state with full progress carries the saved URI to observers.
                    service.publishState(
                            new FilterStatus(filterPhase, title, 1.0F, savedUri, canDownload, null, 32));
                    NotificationManager notifications = service.getSystemService(NotificationManager.class);
                    Notification finishedNotification = service.buildFinishedNotification(title, savedUri, canDownload);
                    // Notification id 2 is the same id that the failure path cancels.
                    notifications.notify(2, finishedNotification);
                } catch (Throwable throwable) {
                    try {
                        Log.w("FenmeTor", "export failed", throwable);
                        String errorText;
                        // A timeout takes precedence over a cancellation, and both take precedence
                        // over the exception's own message.
                        if ((service.timedOut)) {
                            errorText = service.getString(R.string.link_timeout);
                        } else if (service.cancelled) {
                            errorText = service.getString(R.string.link_cancelled);
                        } else {
                            // Only a PlainException's message is shown to the user; any other
                            // exception gets the generic export-failed text.
                            PlainException plain = throwable instanceof PlainException ? (PlainException) throwable : null;
                            if (plain != null) {
                                String message = plain.getMessage();
                                if (message == null) {
                                    message = service.getString(R.string.link_export_failed);
                                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                                }
                                errorText = message;
                            } else {
                                errorText = service.getString(R.string.link_export_failed);
                                Intrinsics.checkNotNullExpressionValue(errorText, "getString(...)");
                            }
                        }
                        Intrinsics.checkNotNull(errorText);
                        FilterPhase failedPhase = FilterPhase.FAILED;
                        // The failed state carries no URI, sets progress to 0 and includes the
                        // chosen error text.
                        FilterStatus failedState = new FilterStatus(failedPhase, title, 0.0F, null, false, errorText, 28);
                        service.publishState(failedState);

                        NotificationManager notifications = service.getSystemService(NotificationManager.class);
                        // Removes any notification posted under id 2 for this export.
                        notifications.cancel(2);
                    } finally {
                        FilesKt.deleteRecursively(exportDir);
                        // ExportRunnable is posted with 1 after a failure and with 0 after a
                        // success.
                        LinkExportService.mainHandler.post(new ExportRunnable(service, 1));
                    }
                    // Returning here keeps the success cleanup below from running a second time.
                    return;
                }
                // On success the cache parts are deleted only after the file was saved and the
                // notification shown.
                FilesKt.deleteRecursively(exportDir);
                LinkExportService.mainHandler.post(new ExportRunnable(service, 0));
                return;
            }

            case 8: {
                // Code 8 passes the three parameters through unchanged, with false as the final
                // argument.
                CoverController.postToMain((CoverController) parameter1, (BooleanRef) parameter2, (Function1) parameter3, false);
                return;
            }

            default: {
                BooleanRef flag = (BooleanRef) parameter1;
                // The flag is set before the action runs, so when several tasks share one
                // BooleanRef, only the first to run invokes its action and later or re-entrant
                // runs do nothing.
                if ((!flag.element)) {
                    flag.element = true;
                    Function1 action = (Function1) parameter2;
                    action.invoke((String) parameter3);
                }
                return;
            }
        }
    }
}
