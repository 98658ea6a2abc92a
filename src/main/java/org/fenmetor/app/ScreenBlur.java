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
    public final AppSettings prefsHolder;
    public final Handler handler;
    public final HandlerThread thread;
    public final Handler workerHandler;
    public final BlurOverlayController hostState;
    public final SampleBuffer detections;
    public double lastSampleTime;
    public int tilesHigh;
    public int tilesWide;
    public int[] pixels;
    public volatile int flags;
    public long coverDeadline;
    public final DisplayManager displayManager;
    public final DisplayWatcher displayListener;
    public final PeriodicCheckTask reattachTask;
    public int captureWidth;
    public int captureHeight;
    public ImageReader imageReader;
    public VirtualDisplay virtualDisplay;
    public Vision vision;
    public GrantMethod unusedHost;
    public boolean covered;
    public boolean decided;
    public float unusedScale;
    public int frameCount;
    public volatile long lastFrameTime;
    public volatile boolean paused;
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
    public DeferredTask listener;

    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    public static volatile String frameStats;
    public static volatile String lastStatus;
    public static volatile OverlayState overlayState;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ScreenBlur(FilterService service, MediaProjection projection, AppSettings prefsHolder) {
        this.service = service;
        this.projection = projection;
        this.prefsHolder = prefsHolder;
        this.handler = new Handler(Looper.getMainLooper());
        HandlerThread handlerThread = new HandlerThread("im-blur");
        handlerThread.start();
        this.thread = handlerThread;
        this.workerHandler = new Handler(handlerThread.getLooper());
        this.hostState = new BlurOverlayController(service);
        this.detections = new SampleBuffer(new float[1280]);
        this.lastSampleTime = -1.0E9d;
        this.tilesHigh = 24;
        this.tilesWide = 48;
        this.pixels = new int[1152];
        SystemClock.uptimeMillis();
        this.flags = -1;
        this.displayManager = service.getSystemService(DisplayManager.class);
        this.displayListener = new DisplayWatcher(this);
        this.reattachTask = new PeriodicCheckTask(0, this);
    }

    public static final void resizeIfNeeded(ScreenBlur screenBlur) {
        if (screenBlur.released || screenBlur.failed) {
            return;
        }
        Rect screenBounds = screenBlur.hostState.getScreenBounds();
        Pair computeCaptureSize = computeCaptureSize(screenBounds.width(), screenBounds.height());
        int intValue = ((Number) computeCaptureSize.getFirst()).intValue();
        int intValue2 = ((Number) computeCaptureSize.getSecond()).intValue();
        // Returns early when the rounded size is unchanged, so small bound changes do not rebuild
        // the reader.
        if (intValue == screenBlur.captureWidth && intValue2 == screenBlur.captureHeight) {
            return;
        }
        Log.i("FenmeTor", "blur: screen " + screenBounds.width() + "x" + screenBounds.height() + ", capture " + screenBlur.captureWidth + "x" + screenBlur.captureHeight + " -> " + intValue + "x" + intValue2);
        // Changes the frameCount stamp, so frames stashed before this resize carry a different
        // count from later ones.
        screenBlur.frameCount++;
        screenBlur.sizeCapture(screenBounds);
        ImageReader newInstance = ImageReader.newInstance(screenBlur.captureWidth, screenBlur.captureHeight, 1, 3);
        newInstance.setOnImageAvailableListener(new ImageListener(screenBlur, 1), screenBlur.workerHandler);
        VirtualDisplay virtualDisplay = screenBlur.virtualDisplay;
        if (virtualDisplay != null) {
            virtualDisplay.resize(screenBlur.captureWidth, screenBlur.captureHeight, screenBlur.service.getResources().getDisplayMetrics().densityDpi);
        }
        if (screenBlur.flags > 0) {
            VirtualDisplay virtualDisplay2 = screenBlur.virtualDisplay;
            if (virtualDisplay2 != null) {
                virtualDisplay2.setSurface(newInstance.getSurface());
            }
        }
        // The old reader is closed only after the display has been pointed at the new surface, so
        // the display never renders into a closed surface.
        ImageReader imageReader = screenBlur.imageReader;
        if (imageReader != null) {
            imageReader.close();
        }
        screenBlur.imageReader = newInstance;
    }

    public static Pair computeCaptureSize(int i, int i2) {
        if (i < 1) {
            i = 1;
        }
        if (i2 < 1) {
            i2 = 1;
        }
        // Scales the longer side to 640 and rounds each side down to an even number of at least 2.
        // 1080x2400 gives 288x640. Non-positive sizes are treated as 1.
        float f = 640.0f / (i >= i2 ? i : i2);
        int i3 = (((int) (i * f)) / 2) * 2;
        Integer valueOf = i3 < 2 ? 2 : Integer.valueOf(i3);
        int i4 = (((int) (i2 * f)) / 2) * 2;
        return new Pair(valueOf, i4 < 2 ? 2 : Integer.valueOf(i4));
    }

    public final void stashFrame(ByteBuffer frameBuffer, int frameRowStride, double frameTimestamp, boolean isStillScreen, long delay) {
        if (!isStillScreen) {
            // Live frames are copied because the Image behind frameBuffer is closed right after
            // detectFrame returns. A still-screen re-run already reads from copyBuffer and keeps
            // it.
            ByteBuffer byteBuffer3 = this.copyBuffer;
            if (byteBuffer3 != null) {
                // The copy buffer is reused while the frame size is unchanged. After a resize the
                // capacity differs and a new direct buffer is allocated.
                if (byteBuffer3.capacity() != frameBuffer.capacity()) {
                    byteBuffer3 = null;
                }
                if (byteBuffer3 == null) {
                    byteBuffer3 = ByteBuffer.allocateDirect(frameBuffer.capacity());
                    this.copyBuffer = byteBuffer3;
                }
            } else {
                byteBuffer3 = ByteBuffer.allocateDirect(frameBuffer.capacity());
                this.copyBuffer = byteBuffer3;
            }
            byteBuffer3.clear();
            // put copies only the remaining bytes, so the source position must be at 0.
            frameBuffer.rewind();
            byteBuffer3.put(frameBuffer);
            byteBuffer3.rewind();
            this.copyRowStride = frameRowStride;
            this.copyTimestamp = frameTimestamp;
            this.copyTime = SystemClock.uptimeMillis();
        }
        Handler handler = this.workerHandler;
        // Each posted frame is stamped with the current frameCount.
        int i = this.frameCount;
        handler.postDelayed(new PostedFrame(i, 4, this), delay);
    }

    // 0 while frames come in, 1 when they stall and the fail cover applies, 2 otherwise.
    public final int coverMode() {
        long uptimeMillis = SystemClock.uptimeMillis();
        long j = this.lastFrameTime;
        if (this.paused) {
            return 2;
        }
        // lastFrameTime is nonzero only while processLatestImage is working on a frame, because
        // its finally block zeroes it. A stall therefore means one frame has been in progress for
        // over 1500 ms, or at least 3 passes in a row ended early.
        boolean stalled = !(this.failStreak < 3 && (j == 0 || uptimeMillis - j <= 1500));
        boolean coverOnFail = ((SharedPreferences) prefsHolder.prefs).getBoolean("blur_fail_cover", true) && (hostState.hostMode == GrantMethod.ACCESSIBILITY || hostState.hostMode == GrantMethod.SHIZUKU);
        if (!stalled) {
            return 0;
        }
        return coverOnFail ? 1 : 2;
    }

    public final void processLatestImage(ImageReader imageReader) {
        Object r;
        if (this.released) {
            return;
        }
        this.lastAcquireTime = SystemClock.uptimeMillis();
        try {
            r = imageReader.acquireLatestImage();
        } catch (Throwable th) {
            r = kotlin.ResultKt.createFailure(th);
        }
        Image image = (Image) (r instanceof kotlin.Result.Failure ? null : r);
        if (image == null) {
            return;
        }
        try {
            Vision vision = this.vision;
            // Frames of the old size that arrive after a resize are dropped, and they still get
            // closed.
            if (vision == null || image.getWidth() != this.captureWidth || image.getHeight() != this.captureHeight) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            this.frameCount++;
            this.lastFrameTime = SystemClock.uptimeMillis();
            ByteBuffer buffer = plane.getBuffer();
            detectFrame(vision, buffer, plane.getRowStride(), image.getTimestamp() / 1000000.0d, false);
        } finally {
            // This runs on every exit, including the size-mismatch return, so coverMode never sees
            // a stale start time.
            this.lastFrameTime = 0L;
            image.close();
        }
    }

    public final void detectFrame(Vision vision, ByteBuffer buffer, int i, double d, boolean z) {
        long uptimeMillis = SystemClock.uptimeMillis();
        // The visibility check runs only once. With no host mode there is nothing to probe, and
        // after coverDeadline the covers count as not visible.
        if (!this.decided) {
            if (this.hostState.hostMode == null) {
                this.decided = true;
            } else {
                Rect screenBounds = this.hostState.getScreenBounds();
                // Half of 16 dp mapped into capture pixels, at least 1. With density 2.75, capture
                // width 288 and screen width 1080: 2.75*16*288/1080 = 11, so 5.
                int coerceAtLeast = Math.max((int) (((this.service.getResources().getDisplayMetrics().density * 16.0f) * this.captureWidth) / screenBounds.width()), 2) / 2;
                int i2 = (this.captureHeight / 2) + coerceAtLeast;
                // Reader format 1 is RGBA_8888, so each pixel is 4 bytes and bytes 0..2 are red,
                // green and blue. The probe sits a few pixels right of the left edge, just below
                // the middle row.
                int i3 = (i2 * i) + (coerceAtLeast * 4);
                // A magenta probe pixel tells whether the covers show up in the capture.
                int i4 = buffer.get(i3) & 255;
                int i5 = buffer.get(i3 + 1) & 255;
                int i6 = buffer.get(i3 + 2) & 255;
                if (i4 > 200 && i5 < 60 && i6 > 200) {
                    this.covered = true;
                    this.decided = true;
                } else if (uptimeMillis >= this.coverDeadline) {
                    this.decided = true;
                }
                // Until the probe decides, the frame is retried off a stashed copy, with a delay
                // based on the time left before coverDeadline plus 20 ms.
                if (!this.decided) {
                    this.handler.post(new WorkerTask(this, 5));
                    stashFrame(buffer, i, d, z, RangesKt.coerceAtLeast(this.coverDeadline - uptimeMillis, 0L) + 20);
                    return;
                }
                boolean z3 = this.covered;
                long j = vision.nativePtr;
                if (j != 0) {
                    Vision.setCoversVisible(j, z3);
                }
                String str = this.covered ? "VISIBLE" : "not visible";
                GrantMethod grantMethod = this.hostState.hostMode;
                boolean allCoversDrawn = this.hostState.allCoversDrawn();
                StringBuilder sb = new StringBuilder("blur: covers ");
                sb.append(str);
                sb.append(" in the capture (host ");
                sb.append(grantMethod);
                sb.append(", skip flag applied ");
                sb.append(allCoversDrawn);
                sb.append(")");
                Log.i("FenmeTor", sb.toString());
            }
        }
        // Frame timestamps are in ms. A full sample is taken at most every 300 ms, and the initial
        // -1e9 makes the first frame sample.
        boolean z4 = d - this.lastSampleTime >= 300.0d;
        if (z4) {
            this.lastSampleTime = d;
        }
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        int i7 = this.captureWidth;
        int i8 = this.captureHeight;
        SampleBuffer sampleBuffer = this.detections;
        int[] iArr = this.pixels;
        int i9 = this.tilesHigh;
        int i10 = this.tilesWide;
        long j2 = vision.nativePtr;
        int result;
        if (j2 == 0) {
            result = -1;
        } else {
            result = Vision.processFrame(j2, buffer, i7, i8, i, d, z4, sampleBuffer.samples, iArr, i9, i10);
        }
        // A negative result means the pass ended early, with the count stored as -result-1: -1
        // gives 0 detections, -4 gives 3. A missing native pointer yields -1, so it counts as a
        // failed pass.
        sampleBuffer.ended = result < 0;
        sampleBuffer.position = result < 0 ? (-result) - 1 : result;
        double elapsedRealtimeNanos2 = (SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1000000.0d;
        double d2 = this.avgFrameMs;
        // Exponential average, 90% old and 10% new. The first frame seeds it.
        this.avgFrameMs = d2 == 0.0d ? elapsedRealtimeNanos2 : (d2 * 0.9d) + (0.1d * elapsedRealtimeNanos2);
        // One-way switch: nothing here turns tile turns back off once frames average over 60 ms.
        if (!this.tilesTakeTurns && this.avgFrameMs > 60.0d) {
            this.tilesTakeTurns = true;
            vision.resetTiles();
            Log.i("FenmeTor", "blur: frames take " + ((int) this.avgFrameMs) + " ms, detector tiles now take turns");
        }
        if (z) {
            this.stillScreenPasses++;
        }
        frameStats = String.format(Locale.ROOT, "Frames: %.0f ms each on average (last %.0f ms), tiles take turns %s, capture %dx%d, still-screen passes %d", Arrays.copyOf(new Object[]{Double.valueOf(this.avgFrameMs), Double.valueOf(elapsedRealtimeNanos2), this.tilesTakeTurns ? "yes" : "no", Integer.valueOf(this.captureWidth), Integer.valueOf(this.captureHeight), Integer.valueOf(this.stillScreenPasses)}, 6));
        // failStreak counts consecutive passes that ended early; coverMode treats 3 as a stall.
        this.failStreak = this.detections.ended ? this.failStreak + 1 : 0;
        if (!this.detections.ended) {
            SystemClock.uptimeMillis();
        }
        // The pixels length must equal tilesHigh*tilesWide, the bitmap's width times height.
        Bitmap createBitmap = Bitmap.createBitmap(this.pixels, this.tilesHigh, this.tilesWide, Bitmap.Config.ARGB_8888);
        SampleBuffer sampleBuffer2 = this.detections;
        // Each detection takes 5 floats, so the 1280-float buffer holds 256 records.
        float[] copyOf = Arrays.copyOf(sampleBuffer2.samples, sampleBuffer2.position * 5);
        this.handler.post(new StatsTask(this, copyOf, this.detections.position, createBitmap));
        // When this pass did not sample and flag bit 2 is set, the frame is re-run around when the
        // next 300 ms sample is due.
        int i11 = (z4 || (this.flags & 2) == 0) ? 0 : 1;
        int i12;
        if (!this.tilesTakeTurns) {
            i12 = 0;
        } else if (z) {
            i12 = this.tileTurns - 1;
        } else {
            i12 = 2;
        }
        this.tileTurns = i12;
        if (i11 != 0) {
            stashFrame(buffer, i, d, z, RangesKt.coerceAtLeast((long) (300.0d - (d - this.lastSampleTime)), 50L));
            return;
        }
        if (i12 > 0) {
            stashFrame(buffer, i, d, z, 50L);
        }
    }

    public final void processPending() {
        if (this.scheduled) {
            return;
        }
        if (this.released) {
            return;
        }
        // Acquires at most one image per 50 ms. scheduled keeps later callbacks from posting a
        // second delayed run.
        long j2 = (this.lastAcquireTime + 50) - SystemClock.uptimeMillis();
        if (j2 <= 0) {
            ImageReader imageReader = this.imageReader;
            if (imageReader != null) {
                processLatestImage(imageReader);
                return;
            }
            return;
        }
        this.scheduled = true;
        this.workerHandler.postDelayed(new WorkerTask(this, 2), j2);
    }

    public final void sizeCapture(Rect rect) {
        Pair computeCaptureSize = computeCaptureSize(rect.width(), rect.height());
        this.captureWidth = ((Number) computeCaptureSize.getFirst()).intValue();
        this.captureHeight = ((Number) computeCaptureSize.getSecond()).intValue();
        int i = this.captureWidth;
        int i2 = this.captureHeight;
        // The tile grid keeps the capture aspect. For 288x640, tilesHigh is 24 and tilesWide is
        // 24*640/288 = 53, so pixels holds 1272 entries.
        this.tilesHigh = i <= i2 ? 24 : (24 * i) / i2;
        int i3 = this.tilesHigh;
        this.tilesWide = Math.max(1, (i3 * i2) / i);
        this.pixels = new int[i3 * this.tilesWide];
    }

    public final void start() {
        try {
            sizeCapture(this.hostState.getScreenBounds());
            ImageReader newInstance = ImageReader.newInstance(this.captureWidth, this.captureHeight, 1, 3);
            this.imageReader = newInstance;
            newInstance.setOnImageAvailableListener(new ImageListener(this, 0), this.workerHandler);
            // Flag 16 is VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR. Display and image callbacks run on the
            // im-blur thread.
            this.virtualDisplay = this.projection.createVirtualDisplay("waaiya-blur", this.captureWidth, this.captureHeight, this.service.getResources().getDisplayMetrics().densityDpi, 16, null, null, this.workerHandler);
            this.displayManager.registerDisplayListener(this.displayListener, this.workerHandler);
        } catch (Exception e) {
            Log.e("FenmeTor", "blur: cannot create the capture", e);
            // failed stops resizeIfNeeded from touching the capture. The fix wiring below still
            // runs.
            this.failed = true;
            try {
                ImageReader imageReader = this.imageReader;
                if (imageReader != null) {
                    imageReader.close();
                }
            } catch (Throwable th) {
                kotlin.ResultKt.createFailure(th);
            }
            this.imageReader = null;
            this.thread.quitSafely();
        }
        this.handler.post(this.reattachTask);
        DeferredTask deferredTask = new DeferredTask(this.service, this, 4);
        this.listener = deferredTask;
        FixController fixController = FixController.INSTANCE;
        FixController.onChange = deferredTask;
        Context applicationContext = this.service.getApplicationContext();
        FixController.enabled = true;
        FixController.activeCovers = null;
        // The thread and receiver are shared statics, created only if no earlier instance left
        // them in place.
        if (FixController.waitingThread == null) {
            Thread thread = new Thread(new ThreadTask(applicationContext, 2), "im-fix-foreground");
            thread.setDaemon(true);
            thread.start();
            FixController.waitingThread = thread;
        }
        if (FixController.blurState == null) {
            NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver(0, applicationContext);
            IntentFilter intentFilter = new IntentFilter("org.fenmetor.app.FIX");
            // API 33 and up take an export flag; 4 is RECEIVER_NOT_EXPORTED.
            if (Build.VERSION.SDK_INT >= 33) {
                applicationContext.registerReceiver(networkChangeReceiver, intentFilter, 4);
            } else {
                applicationContext.registerReceiver(networkChangeReceiver, intentFilter);
            }
            FixController.blurState = networkChangeReceiver;
        }
        DeviceInfoSupplier deviceInfoSupplier = FixController.lock;
        listeners.add(deviceInfoSupplier);
        try {
            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(NotificationManager.class);
            notificationManager.cancel(7);
            notificationManager.deleteNotificationChannel("fix");
        } catch (Throwable th2) {
            kotlin.ResultKt.createFailure(th2);
        }
        FixController.updateCoverList();
    }

    public final void stop() {
        // Set first so image and worker callbacks already queued return without touching the
        // capture.
        this.released = true;
        FixController fixController = FixController.INSTANCE;
        // Cleared only if the callback is still this instance's, so a newer instance's listener is
        // kept.
        if (FixController.onChange == this.listener) {
            FixController.onChange = null;
        }
        Context applicationContext = this.service.getApplicationContext();
        FixController.enabled = false;
        FixController.activeCovers = null;
        DeviceInfoSupplier deviceInfoSupplier = FixController.lock;
        listeners.remove(deviceInfoSupplier);
        FixController.clearHandCovers();
        NetworkChangeReceiver networkChangeReceiver = FixController.blurState;
        if (networkChangeReceiver != null) {
            try {
                applicationContext.unregisterReceiver(networkChangeReceiver);
            } catch (Throwable th) {
                kotlin.ResultKt.createFailure(th);
            }
        }
        FixController.blurState = null;
        FilterState serviceState = FilterService.state;
        FilterService.mainHandler.post(new ActionTask(3));
        FixController.mainHandler.post(new ActionTask(4));
        frameStats = null;
        lastStatus = null;
        this.handler.removeCallbacks(this.reattachTask);
        try {
            this.displayManager.unregisterDisplayListener(this.displayListener);
        } catch (Throwable th2) {
            kotlin.ResultKt.createFailure(th2);
        }
        // Posted before quitSafely so it still runs. quitSafely delivers messages that are already
        // due and drops later ones.
        this.workerHandler.post(new WorkerTask(this, 0));
        this.thread.quitSafely();
        this.handler.post(new WorkerTask(this, 1));
        PhoneStateHandler.setOverlayState(null);
    }
}
