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
import collections.CollectionUtils;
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
     * Each code expects fixed runtime types in the three parameters. A mismatch fails with
     * ClassCastException when run, not when constructed.
     */
    public final int code;
    public final Object parameter1;
    public final Object parameter2;
    public final Object parameter3;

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
                LinkActivity lA = (LinkActivity) parameter1;
                // Results are dropped if the activity is destroyed, or if a newer query replaced
                // this one while it resolved.
                if ((!lA.isDestroyed())) {
                    String query = (String) parameter2;
                    if ((Intrinsics.areEqual(lA.lastQuery, query))) {
                        // Clearing the query means a repeated result for the same query is
                        // ignored.
                        lA.lastQuery = null;
                        View view1 = lA.resolvingView;
                        if ((view1 == null)) {
                            Intrinsics.throwUninitializedPropertyAccessException("resolving");
                            throw null;
                        }
                        // 8 is View.GONE and hides the resolving indicator for both success and
                        // failure.
                        view1.setVisibility(8);
                        Object qrResultData = parameter3;
                        if ((!(qrResultData instanceof Result.Failure))) {
                            ResolvedMedia presentedQuery = (ResolvedMedia) qrResultData;
                            lA.resolvedLink = presentedQuery;
                            String queryCode = presentedQuery.site;
                            TextView textView = (TextView) lA.findViewById(R.id.resultTitle);
                            String queryValues = presentedQuery.title;
                            // An empty title falls back to the site name.
                            if ((queryValues.length() == 0)) {
                                queryValues = queryCode;
                            }
                            textView.setText(queryValues);
                            Double duration = presentedQuery.durationSec;
                            // The cast truncates toward zero, so 59.9 seconds shows as 0:59.
                            Integer seconds = duration != null ? (int) duration.doubleValue() : null;
                            if ((seconds == null)) {
                                queryValues = "";
                            } else {
                                int i = seconds.intValue();
                                // From one hour up the format is h:mm:ss, for example 3725 s gives
                                // "1:02:05". Below that it is m:ss, for example 125 s gives
                                // "2:05".
                                if ((i >= 3600)) {
                                    queryValues =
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
                                    queryValues =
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
                            // Site and duration are combined only when a duration string exists;
                            // otherwise the meta line is the site alone.
                            if ((queryValues.length() != 0)) {
                                queryCode = lA.getString(R.string.link_site_format, queryCode, queryValues);
                                Intrinsics.checkNotNullExpressionValue(queryCode, "getString(...)");
                            }
                            TextView textView1 = (TextView) lA.findViewById(R.id.resultMeta);
                            if ((presentedQuery.videoUnavailable)) {
                                queryCode =
                                        queryCode
                                                + "\n"
                                                + lA.getString(R.string.link_no_video);
                            }
                            textView1.setText(queryCode);
                            Button exportButtonValue = (Button) lA.findViewById(R.id.exportButton);
                            exportButtonValue.setText(
                                    (presentedQuery.video != null || presentedQuery.progressive != null)
                                    ? R.string.link_export
                                    : R.string.link_audio_only);

                            View targetValue = lA.resultView;
                            if ((targetValue == null)) {
                                Intrinsics.throwUninitializedPropertyAccessException("result");
                                throw null;
                            }
                            // 0 is View.VISIBLE.
                            targetValue.setVisibility(0);
                        }
                        // Failures carry a throwable; a null message falls back to the generic
                        // resolve error.
                        Throwable throwable = ResultHelper.exceptionOrNull(qrResultData);
                        if ((throwable != null)) {
                            String msg1 = throwable.getMessage();
                            if ((msg1 == null)) {
                                msg1 = lA.getString(R.string.link_resolve_failed);
                                Intrinsics.checkNotNullExpressionValue(msg1, "getString(...)");
                            }
                            lA.showError(msg1);
                        }
                    }
                }
                return;
            }

            case 7: {
                LinkExportService outer = (LinkExportService) parameter1;
                String versionName = (String) parameter2;
                MediaStreams request = (MediaStreams) parameter3;
                File lazyValue = outer.getCacheDir();
                String currentValue = "export";
                File ppnName = new File(lazyValue, currentValue);
                // The export directory is wiped and recreated so files left by an earlier run
                // cannot mix with this one.
                FilesKt.deleteRecursively(ppnName);
                ppnName.mkdirs();
                try {
                    List<MediaStream> streams =
                            CollectionsKt.listOfNotNull(new MediaStream[] {request.progressive, request.video, request.audio});
                    ArrayList<Long> sizes = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(streams));
                    for (MediaStream stream : streams) {
                        Long boxedValue = stream.size;
                        // Streams with no known size count as 0 bytes toward the total.
                        Long size = boxedValue != null ? boxedValue : 0L;
                        sizes.add(size);
                    }
                    long sentBytes = 0L;
                    for (Long size : sizes) {
                        sentBytes += size;
                    }
                    // Clamped to at least 1 so the total given to the progress listener is never
                    // zero, even when every size is unknown.
                    sentBytes = RangesKt.coerceAtLeast(sentBytes, 1L);
                    LongRef progress = new LongRef();
                    ArrayList<File> outputFiles = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(streams));
                    int index = 0;
                    for (MediaStream options : streams) {
                        int nextIndex = index + 1;
                        // Guards against int overflow of the index, which would turn negative.
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        String extension = options.ext;
                        if (extension == null) {
                            extension = "mp4";
                        }
                        // Parts are named part0, part1 and so on, with "mp4" when a stream has no
                        // extension.
                        File part = new File(ppnName, "part" + index + "." + extension);
                        DownloadProgress listener = new DownloadProgress(outer, sizes, progress, sentBytes);
                        outer.downloadToFile(options, part, listener);
                        // Progress advances by the bytes actually written, not the declared size.
                        progress.element += part.length();
                        outputFiles.add(part);
                        index = nextIndex;
                    }
                    // With no streams this throws IndexOutOfBoundsException, which takes the
                    // failure path below.
                    File result = outputFiles.get(0);
                    boolean canDownload = false;
                    // Muxing runs only when both video and audio streams are present. It joins the
                    // first two downloaded files.
                    if (((request.video == null || request.audio == null) ? false : true)) {
                        File sequence = new File(ppnName, "joined.mp4");
                        outer.muxTracks(result, outputFiles.get(1), sequence);
                        result = sequence;
                    }
                    // Progress is published as 0.0 before transcoding begins.
                    outer.publishState(
                            FilterStatus.withProgress(LinkExportService.state, 0.0F, 58));
                    File filtered = new File(ppnName, "filtered.mp4");
                    outer.transcodeAudio(result, filtered);
                    // canDownload is true whenever a visual stream exists, including
                    // progressive-only exports that were never muxed.
                    if ((request.video != null || request.progressive != null)) {
                        canDownload = true;
                    }
                    Uri result1 = outer.saveToGallery(filtered, versionName, canDownload);
                    FilterPhase filterPhase = FilterPhase.DONE;
                    outer.publishState(
                            new FilterStatus(filterPhase, versionName, 1.0F, result1, canDownload, null, 32));
                    NotificationManager versionManager = outer.getSystemService(NotificationManager.class);
                    Notification finishedNotification = outer.buildFinishedNotification(versionName, result1, canDownload);
                    // Notification id 2 is shared with the cancel in the failure path.
                    versionManager.notify(2, finishedNotification);
                } catch (Throwable throwable) {
                    try {
                        Log.w("FenmeTor", "export failed", throwable);
                        String versionErrorDetails;
                        // Message precedence: timeout, then cancellation, then a PlainException
                        // message, then the generic export error.
                        if ((outer.timedOut)) {
                            versionErrorDetails = outer.getString(R.string.link_timeout);
                        } else if (outer.cancelled) {
                            versionErrorDetails = outer.getString(R.string.link_cancelled);
                        } else {
                            PlainException errorMessage = throwable instanceof PlainException ? (PlainException) throwable : null;
                            if (errorMessage != null) {
                                String message = errorMessage.getMessage();
                                if (message == null) {
                                    message = outer.getString(R.string.link_export_failed);
                                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                                }
                                versionErrorDetails = message;
                            } else {
                                versionErrorDetails = outer.getString(R.string.link_export_failed);
                                Intrinsics.checkNotNullExpressionValue(versionErrorDetails, "getString(...)");
                            }
                        }
                        Intrinsics.checkNotNull(versionErrorDetails);
                        FilterPhase linkId = FilterPhase.FAILED;
                        FilterStatus exportId = new FilterStatus(linkId, versionName, 0.0F, null, false, versionErrorDetails, 28);
                        outer.publishState(exportId);

                        NotificationManager linkVersion = outer.getSystemService(NotificationManager.class);
                        // Removes any earlier notification under id 2 after a failure.
                        linkVersion.cancel(2);
                    } finally {
                        // Runs even if building the failure state throws, so the directory is
                        // always removed and the service always gets the failure signal.
                        FilesKt.deleteRecursively(ppnName);
                        LinkExportService.mainHandler.post(new ExportRunnable(outer, 1));
                    }
                    // Returning here skips the success cleanup below, so the directory is deleted
                    // once and only one runnable is posted.
                    return;
                }
                FilesKt.deleteRecursively(ppnName);
                // Code 0 marks success, code 1 marks failure.
                LinkExportService.mainHandler.post(new ExportRunnable(outer, 0));
                return;
            }

            case 8: {
                CoverController.postToMain((CoverController) parameter1, (BooleanRef) parameter2, (Function1) parameter3, false);
                return;
            }

            default: {
                BooleanRef flag = (BooleanRef) parameter1;
                // The flag makes the action run at most once per BooleanRef; later runs that share
                // it do nothing.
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
