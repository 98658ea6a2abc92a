/*
 * Mirrors the screen through a MediaProjection virtual display into a small RGBA ImageReader, runs
 * each frame through the native Vision detector on a dedicated HandlerThread, and posts the
 * detections and a tile thumbnail to the main thread. Image callbacks lead to processLatestImage
 * and then detectFrame, which can hand a copy of the frame back through stashFrame so it is run
 * again later. The first frames decide, from a probe pixel, whether the overlay covers appear in
 * the capture. start builds the capture and sets up the shared FixController state, resizeIfNeeded
 * rebuilds the reader when the screen size changes, and stop tears everything down, after which
 * the released flag makes later callbacks return early.
 */
package org.fenmetor.app;

import actions.ActionTask;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import tasks.PostedFrame;
import threads.ThreadTask;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.Pair;
import kotlin.ranges.RangesKt;

public final class ScreenBlur {

    public final FilterService service;
    public final MediaProjection projection;
    public final AppSettings settings;
    public final Handler handler;
    public final HandlerThread thread;
    public final Handler workerHandler;
    public final BlurOverlayController overlay;
    public final SampleBuffer detections;
    public double lastSampleTime;
    public int tilesHigh;
    public int tilesWide;
    public int[] pixels;
    public volatile int flags;
    public long coverDeadline;
    public final DisplayManager displayManager;
    public final DisplayWatcher displayListener;
    public final PeriodicCheckTask settingsPoll;
    public int captureWidth;
    public int captureHeight;
    public ImageReader imageReader;
    public VirtualDisplay virtualDisplay;
    public Vision vision;
    public GrantMethod lastHost;
    public boolean covered;
    public boolean decided;
    public float lastWeight;
    public int frameCount;
    public volatile long lastFrameTime;
    public volatile boolean modelsFailed;
    public int failStreak;
    public boolean failed;
    public long lastAcquireTime;
    public boolean scheduled;
    public ByteBuffer copyBuffer;
    public int copyRowStride;
    public double copyTimestamp;
    public long copyTime;
    public volatile boolean released;
    public double avgFrameMs;
    public boolean tilesTakeTurns;
    public int stillScreenPasses;
    public int tileTurns;
    public DeferredTask fixListener;

    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    public static volatile String frameStats;
    public static volatile String lastStatus;
    public static volatile OverlayState overlayState;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ScreenBlur(FilterService service, MediaProjection projection, AppSettings settings) {
        this.service = service;
        this.projection = projection;
        this.settings = settings;
        this.handler = new Handler(Looper.getMainLooper());
        HandlerThread handlerThread = new HandlerThread("im-blur");
        handlerThread.start();
        this.thread = handlerThread;
        this.workerHandler = new Handler(handlerThread.getLooper());
        this.overlay = new BlurOverlayController(service);
        // Holds 1280 floats, which at five floats per detection (see the copy in detectFrame)
        // leaves room for 256 detections.
        this.detections = new SampleBuffer(new float[1280]);
        // Far in the past, so the first frame always passes the 300 ms check in detectFrame and
        // becomes a full sample.
        this.lastSampleTime = -1.0E9d;
        this.tilesHigh = 24;
        this.tilesWide = 48;
        // Matches the initial 24 by 48 tiles; sizeCapture reallocates it once the real capture
        // size is known.
        this.pixels = new int[1152];
        SystemClock.uptimeMillis();
        // With -1, flags > 0 is false in resizeIfNeeded, while (flags & 2) in detectFrame is
        // non-zero.
        this.flags = -1;
        this.displayManager = service.getSystemService(DisplayManager.class);
        this.displayListener = new DisplayWatcher(this);
        this.settingsPoll = new PeriodicCheckTask(0, this);
    }

    /**
     * Does nothing once released or after start failed, or when the computed capture size still
     * equals the current one.
     */
    public static final void resizeIfNeeded(ScreenBlur screenBlur) {
        if (screenBlur.released || screenBlur.failed) {
            return;
        }
        Rect screenBounds = screenBlur.overlay.getScreenBounds();
        Pair captureSize = computeCaptureSize(screenBounds.width(), screenBounds.height());
        int width = ((Number) captureSize.getFirst()).intValue();
        int height = ((Number) captureSize.getSecond()).intValue();
        if (width == screenBlur.captureWidth && height == screenBlur.captureHeight) {
            return;
        }
        Log.i("FenmeTor", "blur: screen " + screenBounds.width() + "x" + screenBounds.height() + ", capture " + screenBlur.captureWidth + "x" + screenBlur.captureHeight + " -> " + width + "x" + height);
        // Bumping frameCount changes the count that stashFrame attaches to frames it posts from
        // now on.
        screenBlur.frameCount++;
        screenBlur.sizeCapture(screenBounds);
        // The new reader is built before the old one is closed, so the virtual display can be
        // moved to it first; format 1 is RGBA_8888 with up to 3 images buffered.
        ImageReader reader = ImageReader.newInstance(screenBlur.captureWidth, screenBlur.captureHeight, 1, 3);
        reader.setOnImageAvailableListener(new ImageListener(screenBlur, 1), screenBlur.workerHandler);
        VirtualDisplay virtualDisplay = screenBlur.virtualDisplay;
        if (virtualDisplay != null) {
            virtualDisplay.resize(screenBlur.captureWidth, screenBlur.captureHeight, screenBlur.service.getResources().getDisplayMetrics().densityDpi);
        }
        // The new surface is attached only while flags is positive; otherwise the display is
        // resized but keeps its current surface.
        if (screenBlur.flags > 0) {
            VirtualDisplay display = screenBlur.virtualDisplay;
            if (display != null) {
                display.setSurface(reader.getSurface());
            }
        }
        ImageReader oldReader = screenBlur.imageReader;
        if (oldReader != null) {
            oldReader.close();
        }
        screenBlur.imageReader = reader;
    }

    /**
     * Scales the longer side to 640 and rounds each side down to an even number of at least 2; for
     * example 1000x333 gives scale 0.64, so 640 and 213.12, which becomes 212.
     */
    public static Pair computeCaptureSize(int width, int height) {
        if (width < 1) {
            width = 1;
        }
        if (height < 1) {
            height = 1;
        }
        float scale = 640.0f / (width >= height ? width : height);
        int evenWidth = (((int) (width * scale)) / 2) * 2;
        Integer captureWidth = evenWidth < 2 ? 2 : Integer.valueOf(evenWidth);
        int evenHeight = (((int) (height * scale)) / 2) * 2;
        return new Pair(captureWidth, evenHeight < 2 ? 2 : Integer.valueOf(evenHeight));
    }

    /**
     * Copies the frame only when it is not a still-screen pass, because an Image's buffer stops
     * being valid once the Image is closed; on still-screen passes the earlier copy stays as it
     * is.
     */
    public final void stashFrame(ByteBuffer frameBuffer, int frameRowStride, double frameTimestamp, boolean isStillScreen, long delay) {
        if (!isStillScreen) {
            ByteBuffer copy = this.copyBuffer;
            if (copy != null) {
                // The direct buffer is reused across frames and replaced only when the frame's
                // byte count changes, for example after a resize.
                if (copy.capacity() != frameBuffer.capacity()) {
                    copy = null;
                }
                if (copy == null) {
                    copy = ByteBuffer.allocateDirect(frameBuffer.capacity());
                    this.copyBuffer = copy;
                }
            } else {
                copy = ByteBuffer.allocateDirect(frameBuffer.capacity());
                this.copyBuffer = copy;
            }
            copy.clear();
            // Rewinding the source makes put copy the whole frame; rewinding the copy leaves it
            // ready to be read from the start.
            frameBuffer.rewind();
            copy.put(frameBuffer);
            copy.rewind();
            this.copyRowStride = frameRowStride;
            this.copyTimestamp = frameTimestamp;
            this.copyTime = SystemClock.uptimeMillis();
        }
        Handler handler = this.workerHandler;
        int count = this.frameCount;
        // The post is tagged with the current frameCount, which resizeIfNeeded and
        // processLatestImage both advance.
        handler.postDelayed(new PostedFrame(count, 4, this), delay);
    }

    // 0 while frames come in, 1 when they stall and the fail cover applies, 2 otherwise.
    public final int coverMode() {
        long now = SystemClock.uptimeMillis();
        long frameStart = this.lastFrameTime;
        if (this.modelsFailed) {
            return 2;
        }
        // lastFrameTime is non-zero only while a frame is being processed, so a stall means three
        // failed frames in a row or one frame running past 1500 ms; for example a start at 10000
        // checked at 11600 is 1600 ms old and counts.
        boolean stalled = !(this.failStreak < 3 && (frameStart == 0 || now - frameStart <= 1500));
        // The fail cover defaults to on but applies only when the overlay is hosted through
        // accessibility or Shizuku.
        boolean coverOnFail = ((SharedPreferences) settings.prefs).getBoolean("blur_fail_cover", true) && (overlay.hostMode == GrantMethod.ACCESSIBILITY || overlay.hostMode == GrantMethod.SHIZUKU);
        if (!stalled) {
            return 0;
        }
        return coverOnFail ? 1 : 2;
    }

    public final void processLatestImage(ImageReader imageReader) {
        Object acquired;
        if (this.released) {
            return;
        }
        // Recorded before acquiring so processPending can keep acquisitions at least 50 ms apart.
        this.lastAcquireTime = SystemClock.uptimeMillis();
        try {
            acquired = imageReader.acquireLatestImage();
        } catch (Throwable failure) {
            acquired = kotlin.ResultKt.createFailure(failure);
        }
        // A failed acquire is turned into null and treated the same as having no image.
        Image image = (Image) (acquired instanceof kotlin.Result.Failure ? null : acquired);
        if (image == null) {
            return;
        }
        try {
            Vision vision = this.vision;
            // Frames whose size does not match the current capture, such as ones from before a
            // resize, are dropped; the finally block still closes the image.
            if (vision == null || image.getWidth() != this.captureWidth || image.getHeight() != this.captureHeight) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            this.frameCount++;
            this.lastFrameTime = SystemClock.uptimeMillis();
            ByteBuffer buffer = plane.getBuffer();
            // The image timestamp is in nanoseconds and is passed on in milliseconds.
            detectFrame(vision, buffer, plane.getRowStride(), image.getTimestamp() / 1000000.0d, false);
        } finally {
            // Cleared even when the frame is dropped, so coverMode only sees a start time while
            // detection is running.
            this.lastFrameTime = 0L;
            image.close();
        }
    }

    public final void detectFrame(Vision vision, ByteBuffer buffer, int rowStride, double timeMs, boolean stillScreen) {
        long now = SystemClock.uptimeMillis();
        if (!this.decided) {
            // Without a host mode no probe is taken and the covers count as not visible.
            if (this.overlay.hostMode == null) {
                this.decided = true;
            } else {
                Rect screenBounds = this.overlay.getScreenBounds();
                // Converts 16 dp into capture pixels, with a minimum of 2, then halves it; for
                // example density 2.75, capture width 360 and screen width 1080 give 14, so the
                // offset is 7.
                int probeOffset = Math.max((int) (((this.service.getResources().getDisplayMetrics().density * 16.0f) * this.captureWidth) / screenBounds.width()), 2) / 2;
                int probeRow = (this.captureHeight / 2) + probeOffset;
                // Each RGBA pixel takes 4 bytes, so the probe lies probeOffset pixels in from the
                // left edge of a row just below the middle.
                int probeIndex = (probeRow * rowStride) + (probeOffset * 4);
                // A magenta probe pixel tells whether the covers show up in the capture.
                int red = buffer.get(probeIndex) & 255;
                int green = buffer.get(probeIndex + 1) & 255;
                int blue = buffer.get(probeIndex + 2) & 255;
                if (red > 200 && green < 60 && blue > 200) {
                    this.covered = true;
                    this.decided = true;
                } else if (now >= this.coverDeadline) {
                    this.decided = true;
                }
                // Until the probe is seen or the deadline passes, the main thread is poked and
                // this same frame is posted again 20 ms after the remaining deadline.
                if (!this.decided) {
                    this.handler.post(new WorkerTask(this, 5));
                    stashFrame(buffer, rowStride, timeMs, stillScreen, RangesKt.coerceAtLeast(this.coverDeadline - now, 0L) + 20);
                    return;
                }
                boolean coversVisible = this.covered;
                long handle = vision.nativePtr;
                if (handle != 0) {
                    // The decision is handed to the native detector only when its handle is still
                    // live.
                    Vision.setCoversVisible(handle, coversVisible);
                }
                String visibility = this.covered ? "VISIBLE" : "not visible";
                GrantMethod host = this.overlay.hostMode;
                boolean skipApplied = this.overlay.skipScreenshotApplied();
                StringBuilder sb = new StringBuilder("blur: covers ");
                sb.append(visibility);
                sb.append(" in the capture (host ");
                sb.append(host);
                sb.append(", skip flag applied ");
                sb.append(skipApplied);
                sb.append(")");
                Log.i("FenmeTor", sb.toString());
            }
        }
        // A full sample is taken at most once every 300 ms of frame time; the frames in between
        // run with fullSample false.
        boolean fullSample = timeMs - this.lastSampleTime >= 300.0d;
        if (fullSample) {
            this.lastSampleTime = timeMs;
        }
        long startNanos = SystemClock.elapsedRealtimeNanos();
        int width = this.captureWidth;
        int height = this.captureHeight;
        SampleBuffer detections = this.detections;
        int[] thumb = this.pixels;
        int tilesHigh = this.tilesHigh;
        int tilesWide = this.tilesWide;
        long nativePtr = vision.nativePtr;
        int result;
        if (nativePtr == 0) {
            result = -1;
        } else {
            result = Vision.processFrame(nativePtr, buffer, width, height, rowStride, timeMs, fullSample, detections.samples, thumb, tilesHigh, tilesWide);
        }
        // A negative result marks a failed frame and still encodes a count as -result-1; for
        // example -4 gives 3 detections, and a missing handle (-1) gives 0.
        detections.ended = result < 0;
        detections.position = result < 0 ? (-result) - 1 : result;
        double frameMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000.0d;
        double average = this.avgFrameMs;
        // Exponential moving average with weight 0.1; for example an average of 50 ms and a 70 ms
        // frame give 52 ms.
        this.avgFrameMs = average == 0.0d ? frameMs : (average * 0.9d) + (0.1d * frameMs);
        // Once the average passes 60 ms, tiles take turns for the rest of this instance; no line
        // here turns this off again.
        if (!this.tilesTakeTurns && this.avgFrameMs > 60.0d) {
            this.tilesTakeTurns = true;
            vision.resetTiles();
            Log.i("FenmeTor", "blur: frames take " + ((int) this.avgFrameMs) + " ms, detector tiles now take turns");
        }
        if (stillScreen) {
            this.stillScreenPasses++;
        }
        frameStats = String.format(Locale.ROOT, "Frames: %.0f ms each on average (last %.0f ms), tiles take turns %s, capture %dx%d, still-screen passes %d", Arrays.copyOf(new Object[]{Double.valueOf(this.avgFrameMs), Double.valueOf(frameMs), this.tilesTakeTurns ? "yes" : "no", Integer.valueOf(this.captureWidth), Integer.valueOf(this.captureHeight), Integer.valueOf(this.stillScreenPasses)}, 6));
        // Counts failed frames in a row, and coverMode treats three as a stall.
        this.failStreak = this.detections.ended ? this.failStreak + 1 : 0;
        if (!this.detections.ended) {
            SystemClock.uptimeMillis();
        }
        // The bitmap is tilesHigh pixels wide and tilesWide tall, which matches the length that
        // sizeCapture gives the pixels array.
        Bitmap thumbnail = Bitmap.createBitmap(this.pixels, this.tilesHigh, this.tilesWide, Bitmap.Config.ARGB_8888);
        SampleBuffer found = this.detections;
        // Keeps just the filled part of the sample array, five floats for each detection.
        float[] rects = Arrays.copyOf(found.samples, found.position * 5);
        this.handler.post(new StatsTask(this, rects, this.detections.position, thumbnail));
        // When this is not a full sample and flag bit 2 is set, the frame is run again at the next
        // 300 ms mark, but no sooner than 50 ms; for example 120 ms since the last sample gives a
        // 180 ms delay and 280 ms gives 50 ms.
        int rerun = (fullSample || (this.flags & 2) == 0) ? 0 : 1;
        int turns;
        // While tiles take turns, a new frame sets two turns and each still-screen pass uses one,
        // so a new frame gets at most two extra passes 50 ms apart when no rerun is due.
        if (!this.tilesTakeTurns) {
            turns = 0;
        } else if (stillScreen) {
            turns = this.tileTurns - 1;
        } else {
            turns = 2;
        }
        this.tileTurns = turns;
        if (rerun != 0) {
            stashFrame(buffer, rowStride, timeMs, stillScreen, RangesKt.coerceAtLeast((long) (300.0d - (timeMs - this.lastSampleTime)), 50L));
            return;
        }
        if (turns > 0) {
            stashFrame(buffer, rowStride, timeMs, stillScreen, 50L);
        }
    }

    /**
     * Pending work is joined into one run: nothing happens while a run is scheduled, and images
     * are acquired at most once every 50 ms.
     */
    public final void processPending() {
        if (this.scheduled) {
            return;
        }
        if (this.released) {
            return;
        }
        // For example, a last acquire at 1000 and now at 1020 leave a 30 ms wait before the next
        // acquire.
        long wait = (this.lastAcquireTime + 50) - SystemClock.uptimeMillis();
        if (wait <= 0) {
            ImageReader imageReader = this.imageReader;
            if (imageReader != null) {
                processLatestImage(imageReader);
                return;
            }
            return;
        }
        this.scheduled = true;
        this.workerHandler.postDelayed(new WorkerTask(this, 2), wait);
    }

    public final void sizeCapture(Rect screenBounds) {
        Pair captureSize = computeCaptureSize(screenBounds.width(), screenBounds.height());
        this.captureWidth = ((Number) captureSize.getFirst()).intValue();
        this.captureHeight = ((Number) captureSize.getSecond()).intValue();
        int width = this.captureWidth;
        int height = this.captureHeight;
        // The shorter side of the thumbnail stays at 24 tiles; for example a 640x360 capture gives
        // 42 for tilesHigh and 23 for tilesWide (15120 / 640), so 966 pixels.
        this.tilesHigh = width <= height ? 24 : (24 * width) / height;
        int tilesHigh = this.tilesHigh;
        // The max keeps the thumbnail at least one tile on that side for very wide captures.
        this.tilesWide = Math.max(1, (tilesHigh * height) / width);
        this.pixels = new int[tilesHigh * this.tilesWide];
    }

    public final void start() {
        try {
            sizeCapture(this.overlay.getScreenBounds());
            ImageReader reader = ImageReader.newInstance(this.captureWidth, this.captureHeight, 1, 3);
            this.imageReader = reader;
            reader.setOnImageAvailableListener(new ImageListener(this, 0), this.workerHandler);
            // AUTO_MIRROR makes the virtual display mirror the main screen's content into the
            // reader's surface.
            this.virtualDisplay = this.projection.createVirtualDisplay("waaiya-blur", this.captureWidth, this.captureHeight, this.service.getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, this.workerHandler);
            // Display changes are delivered on the worker thread, the same thread that handles
            // images.
            this.displayManager.registerDisplayListener(this.displayListener, this.workerHandler);
        } catch (Exception e) {
            Log.e("FenmeTor", "blur: cannot create the capture", e);
            // failed turns resizeIfNeeded into a no-op; after quitSafely the worker looper takes
            // no new messages, yet the setup below still runs.
            this.failed = true;
            try {
                ImageReader imageReader = this.imageReader;
                if (imageReader != null) {
                    imageReader.close();
                }
            } catch (Throwable failure) {
                kotlin.ResultKt.createFailure(failure);
            }
            this.imageReader = null;
            this.thread.quitSafely();
        }
        // The settings poll runs on the main thread whether or not the capture was created.
        this.handler.post(this.settingsPoll);
        DeferredTask deferredTask = new DeferredTask(this.service, this, 4);
        this.fixListener = deferredTask;
        // The listener is kept so that stop only clears FixController.onChange if no later
        // instance has replaced it.
        FixController.onChange = deferredTask;
        Context applicationContext = this.service.getApplicationContext();
        FixController.enabled = true;
        FixController.fixActions = null;
        // The watcher thread and the receiver are created only when missing; stop clears the
        // receiver but leaves the watcher set.
        if (FixController.foregroundWatcher == null) {
            Thread thread = new Thread(new ThreadTask(applicationContext, 2), "im-fix-foreground");
            thread.setDaemon(true);
            thread.start();
            FixController.foregroundWatcher = thread;
        }
        if (FixController.fixReceiver == null) {
            NetworkChangeReceiver receiver = new NetworkChangeReceiver(0, applicationContext);
            IntentFilter intentFilter = new IntentFilter("org.fenmetor.app.FIX");
            // From API 33 on, a runtime-registered receiver must state whether it is exported.
            if (Build.VERSION.SDK_INT >= 33) {
                applicationContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                applicationContext.registerReceiver(receiver, intentFilter);
            }
            FixController.fixReceiver = receiver;
        }
        DeviceInfoSupplier blurStateListener = FixController.blurStateListener;
        listeners.add(blurStateListener);
        try {
            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(NotificationManager.class);
            // Removes notification 7 and the "fix" channel; any failure here is ignored.
            notificationManager.cancel(7);
            notificationManager.deleteNotificationChannel("fix");
        } catch (Throwable failure) {
            kotlin.ResultKt.createFailure(failure);
        }
        FixController.updateFixActions();
    }

    public final void stop() {
        // Set first, so image, resize and pending-frame callbacks still queued on the worker
        // thread return without doing anything.
        this.released = true;
        if (FixController.onChange == this.fixListener) {
            FixController.onChange = null;
        }
        Context applicationContext = this.service.getApplicationContext();
        FixController.enabled = false;
        FixController.fixActions = null;
        DeviceInfoSupplier blurStateListener = FixController.blurStateListener;
        listeners.remove(blurStateListener);
        FixController.clearHandCovers();
        NetworkChangeReceiver receiver = FixController.fixReceiver;
        if (receiver != null) {
            try {
                // Unregistering a receiver that is no longer registered throws, so failures are
                // swallowed.
                applicationContext.unregisterReceiver(receiver);
            } catch (Throwable failure) {
                kotlin.ResultKt.createFailure(failure);
            }
        }
        FixController.fixReceiver = null;
        FilterService.mainHandler.post(new ActionTask(3));
        FixController.mainHandler.post(new ActionTask(4));
        frameStats = null;
        lastStatus = null;
        this.handler.removeCallbacks(this.settingsPoll);
        try {
            this.displayManager.unregisterDisplayListener(this.displayListener);
        } catch (Throwable failure) {
            kotlin.ResultKt.createFailure(failure);
        }
        // Posted before quitSafely, so this task still runs; quitSafely delivers messages already
        // due and drops delayed ones, such as reposted frames.
        this.workerHandler.post(new WorkerTask(this, 0));
        this.thread.quitSafely();
        this.handler.post(new WorkerTask(this, 1));
        PhoneStateHandler.setOverlayState(null);
    }
}
