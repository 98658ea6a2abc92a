/*
 * Keeps a set of screen covers matched to the latest detected rectangles. It draws them either
 * through a shell-side CoverController (SHIZUKU mode) or through eight app-overlay windows, each
 * holding a PixelatedRectView. pushRects is the entry point: it caches its arguments, applies hand
 * covers and the per-app switch, then calls updateCovers. updateCovers either sends a flat float
 * list to the layer's ICoverService or packs boxes into the windows. startOverlay picks a host,
 * addWindows builds the window set, tearDown releases everything, and checkHealth, called
 * repeatedly, changes host and replays the cached state; hostMode is null whenever no host is
 * live.
 */
package org.fenmetor.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

import compat.WindowInsetsHelper;
import geometry.RectMath;
import org.lsposed.hiddenapibypass.HiddenApiBypass;
import app.util.AppUtils;
import kotlin.concurrent.ThreadsKt;
import kotlin.collections.CollectionsKt;

public final class BlurOverlayController {
    /**
     * Parking bounds as left, top, right, bottom, giving a 1x1 window just off the top-left
     * corner; windows without a box are moved here, and addWindows starts each window at its first
     * two entries.
     */
    public static final int[] fallbackRect = {-2, -2, -1, -1};
    public final FilterService service;
    public CoverController shellLayer;
    public WindowManager windowManager;
    public final ArrayList<OverlayHolder> overlayWindows = new ArrayList<>();
    /**
     * Uptime of the last shell-layer failure. Starting far in the past means uptime minus this
     * already exceeds the 30000 ms backoff, so the first shell attempt is never blocked.
     */
    public long lastShellFailure = -1000000L;
    /**
     * Which host currently draws the covers; null means none, and skipScreenshotApplied then reports
     * false.
     */
    public volatile GrantMethod hostMode;
    /**
     * This and the next four fields hold the last arguments given to pushRects, so checkHealth can
     * redraw after a host change or a flip of the per-app switch.
     */
    public float[] cachedRects = new float[0];
    public int rectCount;
    public Bitmap snapshot;
    public int drawMode;
    public boolean edgeStrip;
    /**
     * Reused buffer of eight floats per cover for the shell path, replaced only when it is too
     * small.
     */
    public float[] scratchRects = new float[0];
    /**
     * Shell layer started by checkHealth while the windows keep drawing; tearDown stops it as well
     * as the active one.
     */
    public CoverController pendingShellLayer;
    /**
     * Per-app switch value seen by the last pushRects; checkHealth compares the current value with
     * it to detect a change.
     */
    public boolean lastAppOff;

    public BlurOverlayController(FilterService service) {
        this.service = service;
    }

    /**
     * In SHIZUKU mode this reports true without asking the layer; in other modes it is true only
     * when windows exist and every holder is marked skipsScreenshot, which applySkipScreenshot sets once
     * the window is excluded from screenshots.
     */
    public final boolean skipScreenshotApplied() {
        GrantMethod hostKind = this.hostMode;
        if (hostKind == null) {
            return false;
        }
        switch (hostKind) {
            case SHIZUKU:
                return true;
            default:
                if (this.overlayWindows.isEmpty()) {
                    return false;
                }
                ArrayList<OverlayHolder> overlays = this.overlayWindows;
                if (!overlays.isEmpty()) {
                    Iterator<OverlayHolder> iterator = overlays.iterator();
                    while (iterator.hasNext()) {
                        if (!iterator.next().skipsScreenshot) {
                            return false;
                        }
                    }
                }
                return true;
        }
    }

    /**
     * Runs three checks in order: leave the ACCESSIBILITY host, try to move app-overlay windows
     * onto a shell layer, and fall back to windows when the active shell layer has stopped
     * working.
     */
    public final void checkHealth() {
        // The ACCESSIBILITY host is torn down and rebuilt through startOverlay; the cached state
        // is replayed only if a new host came up.
        if (this.hostMode == GrantMethod.ACCESSIBILITY) {
            Log.w("FenmeTor", "blur: accessibility service turned off, changing host");
            tearDown();
            if (startOverlay()) {
                pushRects(this.cachedRects, this.rectCount, this.snapshot, this.drawMode, this.edgeStrip);
                return;
            }
            return;
        }
        if (this.hostMode == GrantMethod.APP_OVERLAY && this.shellLayer == null && this.pendingShellLayer == null) {
            FilterService filterService = this.service;
            // A shell upgrade needs no active or pending layer and at least 30 seconds since the
            // last failure: a failure at uptime 100000 blocks retries until after 130000.
            if (AppUtils.isCoverReady(filterService) && SystemClock.uptimeMillis() - this.lastShellFailure > 30000L) {
                Log.i("FenmeTor", "blur: a shell layer is available now, moving the covers to it");
                CoverController coverController = new CoverController(filterService);
                this.pendingShellLayer = coverController;
                // The windows stay up while the pending layer starts; its BlurCallback, built with
                // code 1, receives the outcome.
                coverController.start(new BlurCallback(1, this, coverController));
            }
        }
        boolean isCurrentAppOff = FixController.offNow;
        boolean previousState = this.lastAppOff;
        GrantMethod shizuku = GrantMethod.SHIZUKU;
        // The per-app switch changed since the last push, so the cached rects are replayed and
        // pushRects decides whether to blank them; this is skipped while the shell layer hosts.
        if (isCurrentAppOff != previousState && this.hostMode != shizuku) {
            pushRects(this.cachedRects, this.rectCount, this.snapshot, this.drawMode, this.edgeStrip);
        }
        CoverController activeLayer = this.shellLayer;
        if (activeLayer == null) {
            return;
        }
        // The remaining steps only concern a shell layer that is the active host.
        if (this.hostMode != shizuku) {
            return;
        }
        ICoverService coverService = activeLayer.service;
        if (coverService != null) {
            IBinder binder = coverService.asBinder();
            // A live binder on a layer that is not yet unhealthy gets a replay plus one scheduled
            // health check; healthCheckPending keeps that check from being scheduled twice.
            if (binder != null && binder.isBinderAlive() && !activeLayer.unhealthy) {
                pushRects(this.cachedRects, this.rectCount, this.snapshot, this.drawMode, this.edgeStrip);
                ICoverService currentService = activeLayer.service;
                if (currentService != null && !activeLayer.healthCheckPending && !activeLayer.unhealthy) {
                    activeLayer.healthCheckPending = true;
                    ThreadsKt.thread(true, false, null, "im-covers-health", -1, new CoverHealthCheck(activeLayer, currentService, 0));
                }
                return;
            }
        }
        // Reached when the layer has no service, its binder is null or dead, or it reports
        // unhealthy; the log says the layer cannot draw in the unhealthy case and died otherwise.
        Log.w("FenmeTor", "blur: shell layer (" + activeLayer.status + ") " + (activeLayer.unhealthy ? "cannot draw" : "died") + ", using a window");
        // Recording the time starts the 30-second backoff that both startOverlay and checkHealth
        // honour before trying a shell layer again.
        this.lastShellFailure = SystemClock.uptimeMillis();
        activeLayer.stop();
        this.shellLayer = null;
        // hostMode is cleared before addWindows, which sets APP_OVERLAY only when all windows were
        // created.
        this.hostMode = null;
        if (addWindows()) {
            pushRects(this.cachedRects, this.rectCount, this.snapshot, this.drawMode, this.edgeStrip);
        }
    }

    /**
     * Stops the pending and active shell layers, removes every window at once and clears hostMode,
     * so a following startOverlay builds a fresh host. Each removal is caught on its own, so one
     * failure does not leave the rest attached.
     */
    public final void tearDown() {
        CoverController pending = this.pendingShellLayer;
        if (pending != null) {
            pending.stop();
        }
        this.pendingShellLayer = null;
        CoverController active = this.shellLayer;
        if (active != null) {
            active.stop();
        }
        this.shellLayer = null;
        for (OverlayHolder holder : this.overlayWindows) {
            try {
                WindowManager manager = this.windowManager;
                if (manager != null) {
                    manager.removeViewImmediate(holder.view);
                }
            } catch (Throwable failure) {
                kotlin.ResultKt.createFailure(failure);
            }
        }
        this.overlayWindows.clear();
        this.windowManager = null;
        this.hostMode = null;
    }

    /**
     * From API 31 on, asks the window's surface to be left out of screenshots and records the
     * outcome in holder.skipsScreenshot; on older releases it returns without touching skipsScreenshot.
     */
    public final void applySkipScreenshot(OverlayHolder holder) {
        View view = holder.view;
        if (Build.VERSION.SDK_INT >= 31) {
            ArrayList<OverlayHolder> overlays = this.overlayWindows;
            // The holder must still be listed; a posted task for a window that tearDown or a
            // failed addWindows already removed stops here.
            if (overlays == null || !overlays.isEmpty()) {
                Iterator<OverlayHolder> iterator = overlays.iterator();
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }
                } while (iterator.next() != holder);
                try {
                    // exempt android.view from the hidden API restrictions before reflecting into it
                    HiddenApiBypass.addHiddenApiExemptions("Landroid/view/");
                    Object viewRoot = HiddenApiBypass.invoke(View.class, view, "getViewRootImpl");
                    if (viewRoot == null) {
                        return;
                    }
                    Object control = HiddenApiBypass.invoke(viewRoot.getClass(), viewRoot, "getSurfaceControl");
                    SurfaceControl surfaceControl = control instanceof SurfaceControl ? (SurfaceControl) control : null;
                    if (surfaceControl == null) {
                        return;
                    }
                    // The surface may not be valid right after the window is added, so the step is
                    // posted again every 100 ms until it is.
                    if (!surfaceControl.isValid()) {
                        view.postDelayed(new SkipScreenshotTask(this, holder, 1), 100L);
                        return;
                    }
                    SurfaceControl.Transaction transaction = new SurfaceControl.Transaction();
                    HiddenApiBypass.invoke(SurfaceControl.Transaction.class, transaction, "setSkipScreenshot", surfaceControl, true);
                    transaction.apply();
                    // skipsScreenshot becomes true only after the transaction is applied; any failure
                    // sets it false, which keeps skipScreenshotApplied false for this host.
                    holder.skipsScreenshot = true;
                } catch (Throwable failure) {
                    Log.w("FenmeTor", "blur overlay: skip-screenshot not available: " + failure);
                    holder.skipsScreenshot = false;
                }
            }
        }
    }

    /**
     * Reports true at once when windows or a shell layer already exist. Otherwise it prefers a
     * shell layer when one is ready and outside the 30-second backoff, returning true as soon as
     * its start is requested, before it connects; failing that it creates windows.
     */
    public final boolean startOverlay() {
        if (this.overlayWindows.isEmpty() && this.shellLayer == null) {
            FilterService filterService = this.service;
            if (AppUtils.isCoverReady(filterService) && SystemClock.uptimeMillis() - this.lastShellFailure > 30000L) {
                CoverController coverController = new CoverController(filterService);
                this.shellLayer = coverController;
                coverController.start(new BlurCallback(0, this, coverController));
                return true;
            }
            return addWindows();
        }
        return true;
    }

    /**
     * Creates eight 1x1 windows parked at fallbackRect, each with its own PixelatedRectView. It
     * records the manager and APP_OVERLAY only after all eight succeed, and returns false without
     * overlay permission.
     */
    public final boolean addWindows() {
        if (!this.overlayWindows.isEmpty()) {
            return true;
        }
        if (!Settings.canDrawOverlays(this.service)) {
            return false;
        }
        FilterService filterService = this.service;
        WindowManager manager = filterService.getSystemService(WindowManager.class);
        int sdk = Build.VERSION.SDK_INT;
        int touchFlag = 32;
        for (int window = 0; window < 8; window++) {
            // touchFlag is 32 from API 31 on and 16 below; it is OR-ed into the fixed window
            // flags.
            if (sdk < 31) {
                touchFlag = 16;
            }
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 16777992 | touchFlag, PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            layoutParams.setTitle("Waaiya blur");
            layoutParams.layoutInDisplayCutoutMode = sdk >= 30 ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            if (sdk >= 30) {
                WindowInsetsHelper.applyInsetsPolicy(layoutParams);
            }
            // start parked off-screen until a box is assigned
            int[] parked = fallbackRect;
            layoutParams.x = parked[0];
            layoutParams.y = parked[1];
            layoutParams.width = 1;
            layoutParams.height = 1;
            PixelatedRectView pixelatedRectView = new PixelatedRectView(filterService);
            try {
                manager.addView(pixelatedRectView, layoutParams);
            } catch (Exception e) {
                Log.w("FenmeTor", "blur overlay: addView failed", e);
                for (OverlayHolder added : this.overlayWindows) {
                    try {
                        manager.removeViewImmediate(added.view);
                    } catch (Throwable failure) {
                        kotlin.ResultKt.createFailure(failure);
                    }
                }
                this.overlayWindows.clear();
                return false;
            }
            OverlayHolder overlayHolder = new OverlayHolder(pixelatedRectView, layoutParams);
            this.overlayWindows.add(overlayHolder);
            pixelatedRectView.post(new SkipScreenshotTask(this, overlayHolder, 2));
        }
        this.windowManager = manager;
        this.hostMode = GrantMethod.APP_OVERLAY;
        return true;
    }

    /**
     * rects holds count entries of five floats: left, top, right and bottom as fractions of the
     * screen size, then a type. drawMode 1 covers the whole screen, drawMode 2 adds a top bar, and
     * edgeStrip adds a small square at the left edge.
     */
    public final void updateCovers(float[] rects, int count, Bitmap snapshot, int drawMode, boolean edgeStrip) {
        Rect screenBounds = getScreenBounds();
        if (this.hostMode == GrantMethod.SHIZUKU) {
            CoverController coverController = this.shellLayer;
            if (coverController == null) {
                return;
            }
            // Room for count covers plus the optional bar and strip at eight floats each; for
            // example, count 3 needs 40 floats.
            if (this.scratchRects.length < (count + 2) * 8) {
                this.scratchRects = new float[(count + 2) * 8];
            }
            float[] covers = this.scratchRects;
            Ref.IntRef written = new Ref.IntRef();
            float width = screenBounds.width();
            float height = screenBounds.height();
            int color = this.service.getColor(R.color.cover_fill);
            if (drawMode == 1) {
                // Full-screen mode ignores rects and sends a single screen-sized cover.
                putRect(written, covers, 0.0f, 0.0f, width, height, 90, color);
            } else {
                for (int index = 0; index < count; index++) {
                    int base = index * 5;
                    float left = rects[base];
                    float top = rects[base + 1];
                    float right = rects[base + 2];
                    float bottom = rects[base + 3];
                    int type = (int) rects[base + 4];
                    float scaledLeft = left * width;
                    float scaledTop = top * height;
                    float scaledRight = right * width;
                    float scaledBottom = bottom * height;
                    int fill;
                    // Type 72 marks hand covers added by pushRects; they always use the fixed fill
                    // colour.
                    if (type == 72) {
                        fill = color;
                    } else {
                        // darkened average colour of the covered part of the snapshot
                        Integer average = null;
                        if (snapshot != null && !snapshot.isRecycled()) {
                            // The sampled area is clamped to the bitmap, and endX and endY use
                            // their start as the lower bound, so each range keeps at least one
                            // pixel.
                            int startX = RangesKt.coerceIn((int) (snapshot.getWidth() * left), 0, snapshot.getWidth() - 1);
                            int endX = RangesKt.coerceIn((int) (snapshot.getWidth() * right), startX, snapshot.getWidth() - 1);
                            int startY = RangesKt.coerceIn((int) (snapshot.getHeight() * top), 0, snapshot.getHeight() - 1);
                            int endY = RangesKt.coerceIn((int) (snapshot.getHeight() * bottom), startY, snapshot.getHeight() - 1);
                            long redSum = 0L;
                            long greenSum = 0L;
                            long blueSum = 0L;
                            int pixels = 0;
                            for (int y = startY; y <= endY; y++) {
                                for (int x = startX; x <= endX; x++) {
                                    int pixel = snapshot.getPixel(x, y);
                                    redSum += Color.red(pixel);
                                    greenSum += Color.green(pixel);
                                    blueSum += Color.blue(pixel);
                                    pixels++;
                                }
                            }
                            if (pixels != 0) {
                                long samples = pixels;
                                // Each sum is divided by the pixel count and scaled by 0.8: a red
                                // sum of 1000 over 4 pixels gives 250, darkened to 200.
                                average = Color.rgb((int) (redSum / samples * 0.8d), (int) (greenSum / samples * 0.8d), (int) (blueSum / samples * 0.8d));
                            }
                        }
                        fill = average != null ? average : color;
                    }
                    putRect(written, covers, scaledLeft, scaledTop, scaledRight, scaledBottom, type, fill);
                }
            }
            if (drawMode == 2) {
                // Bar height is 6 dp, so a density of 2.0 gives 12 px.
                putRect(written, covers, 0.0f, 0.0f, width, 6 * this.service.getResources().getDisplayMetrics().density, 91, -65536);
            }
            if (edgeStrip) {
                float stripWidth = this.service.getResources().getDisplayMetrics().density * 16.0f;
                float middle = height / 2;
                // The strip is a 16 dp square whose top edge sits at the screen's vertical middle.
                putRect(written, covers, 0.0f, middle, stripWidth, middle + stripWidth, 99, -65281);
            }
            int coverCount = written.element;
            try {
                ICoverService coverService = coverController.service;
                if (coverService != null) {
                    coverService.update(covers, coverCount);
                }
            } catch (Throwable failure) {
                // Dropping the service makes later updates skip sending, and checkHealth then
                // finds no service and falls back to windows.
                coverController.service = null;
            }
            return;
        }
        if (this.overlayWindows.isEmpty()) {
            return;
        }
        // Any mode other than APP_OVERLAY hands every rect to the first window without moving it.
        if (this.hostMode != GrantMethod.APP_OVERLAY) {
            this.overlayWindows.get(0).view.updateRects(rects, count, snapshot, drawMode, edgeStrip, screenBounds);
            this.overlayWindows.get(0).view.invalidate();
            return;
        }
        // The copy keeps the caller's array, which pushRects caches, unchanged; type 4 bottoms are
        // limited to 0.88 of the screen height.
        float[] clipped = Arrays.copyOf(rects, count * 5);
        for (int index = 0; index < count; index++) {
            int typeIndex = (index * 5) + 4;
            if (((int) clipped[typeIndex]) == 4) {
                clipped[typeIndex - 1] = Math.min(clipped[typeIndex - 1], 0.88f);
            }
        }
        float density = this.service.getResources().getDisplayMetrics().density;
        ArrayList<int[]> boxes = new ArrayList<>();
        if (drawMode == 1) {
            boxes.add(new int[]{0, 0, screenBounds.width(), screenBounds.height()});
        } else {
            for (int index = 0; index < count; index++) {
                int base = index * 5;
                // Left and top are truncated and right and bottom rounded up, so a box never loses
                // a partial pixel: a right edge at 270.4 px becomes 271.
                boxes.add(new int[]{(int) (clipped[base] * screenBounds.width()), (int) (clipped[base + 1] * screenBounds.height()), (int) Math.ceil(clipped[base + 2] * screenBounds.width()), (int) Math.ceil(clipped[base + 3] * screenBounds.height())});
            }
        }
        if (drawMode == 2) {
            Rect bar = PixelatedRectView.statusPillBounds(screenBounds, density);
            boxes.add(new int[]{bar.left, bar.top, bar.right, bar.bottom});
        }
        if (edgeStrip) {
            int stripWidth = ((int) (density * 16.0f)) + 1;
            boxes.add(new int[]{0, screenBounds.height() / 2, stripWidth, (screenBounds.height() / 2) + stripWidth});
        }
        int windowCount = this.overlayWindows.size();
        ArrayList<int[]> merged = new ArrayList<>();
        for (int[] box : boxes) {
            // Boxes with no width or height are dropped.
            if (box[2] > box[0] && box[3] > box[1]) {
                merged.add(Arrays.copyOf(box, box.length));
            }
        }
        // fold boxes together until no pair passes RectMath.contains
        boolean changed = true;
        while (changed) {
            changed = false;
            int size = merged.size();
            search:
            for (int first = 0; first < size; first++) {
                int size2 = merged.size();
                for (int second = first + 1; second < size2; second++) {
                    if (RectMath.contains(merged.get(first), merged.get(second))) {
                        merged.set(first, RectMath.union(merged.get(first), merged.get(second)));
                        merged.remove(second);
                        changed = true;
                        break search;
                    }
                }
            }
        }
        // join the cheapest pairs until every box fits in a window
        int limit = windowCount < 1 ? 1 : windowCount;
        while (merged.size() > limit) {
            int size = merged.size();
            long bestCost = Long.MAX_VALUE;
            int second = 1;
            int target = 0;
            for (int first = 0; first < size; first++) {
                int size2 = merged.size();
                for (int other = first + 1; other < size2; other++) {
                    // The cost is the extra area the union adds beyond both boxes: two 10x10 boxes
                    // side by side at x 0..10 and 10..20 join at cost 0.
                    long cost = RectMath.area(RectMath.union(merged.get(first), merged.get(other))) - RectMath.area(merged.get(first)) - RectMath.area(merged.get(other));
                    if (cost < bestCost) {
                        second = other;
                        target = first;
                        bestCost = cost;
                    }
                }
            }
            merged.set(target, RectMath.union(merged.get(target), merged.get(second)));
            merged.remove(second);
            boolean absorbed = true;
            // The grown box may now contain others; those are folded in too, and target shifts
            // down when an earlier entry is removed so it still points at the grown box.
            while (absorbed) {
                absorbed = false;
                int size3 = merged.size();
                for (int other = 0; other < size3; other++) {
                    if (other != target && RectMath.contains(merged.get(target), merged.get(other))) {
                        merged.set(target, RectMath.union(merged.get(target), merged.get(other)));
                        merged.remove(other);
                        if (other < target) {
                            target--;
                        }
                        absorbed = true;
                        break;
                    }
                }
            }
        }
        ArrayList<OverlayHolder> overlays = this.overlayWindows;
        // Current bounds of each window, in overlay order, as left, top, right, bottom.
        ArrayList<int[]> windowBounds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(overlays, 10));
        for (OverlayHolder holder : overlays) {
            WindowManager.LayoutParams params = holder.params;
            windowBounds.add(new int[]{params.x, params.y, params.x + params.width, params.y + params.height});
        }
        int slotCount = windowBounds.size();
        int[][] assigned = new int[slotCount][];
        ArrayList<int[]> pending = new ArrayList<>(merged);
        // give each box to the free window it overlaps most, so windows move as little as possible
        while (!pending.isEmpty()) {
            int bestBox = -1;
            int bestSlot = -1;
            long bestOverlap = 0L;
            int boxIndex = 0;
            for (int[] box : pending) {
                int slot = 0;
                for (int[] bounds : windowBounds) {
                    if (assigned[slot] == null) {
                        int overlapWidth = Math.min(box[2], bounds[2]) - Math.max(box[0], bounds[0]);
                        int overlapHeight = Math.min(box[3], bounds[3]) - Math.max(box[1], bounds[1]);
                        long overlap = (overlapWidth > 0 && overlapHeight > 0) ? (long) overlapWidth * overlapHeight : 0L;
                        if (overlap > bestOverlap) {
                            bestBox = boxIndex;
                            bestSlot = slot;
                            bestOverlap = overlap;
                        }
                    }
                    slot++;
                }
                boxIndex++;
            }
            // When no remaining box overlaps any free window, the greedy pass stops and the
            // leftovers take the first free slots in order.
            if (bestBox < 0) {
                break;
            }
            assigned[bestSlot] = pending.remove(bestBox);
        }
        for (int[] box : pending) {
            int freeSlot = -1;
            for (int slot = 0; slot < slotCount; slot++) {
                if (assigned[slot] == null) {
                    freeSlot = slot;
                    break;
                }
            }
            if (freeSlot < 0) {
                break;
            }
            assigned[freeSlot] = box;
        }
        int slot = 0;
        for (OverlayHolder overlayHolder : this.overlayWindows) {
            int[] box = assigned[slot];
            // A window without a box is parked at fallbackRect, which gives it a width and height
            // of 1.
            int[] target = box == null ? fallbackRect : box;
            WindowManager.LayoutParams params = overlayHolder.params;
            int left = target[0];
            int top = target[1];
            // The layout is updated only when the position or size changed, so windows that stay
            // put cause no window manager call.
            if (params.x != left || params.y != top || params.width != target[2] - left || params.height != target[3] - top) {
                params.x = left;
                params.y = top;
                params.width = target[2] - left;
                params.height = target[3] - top;
                PixelatedRectView view = overlayHolder.view;
                // The view receives the window's screen origin along with its new bounds.
                view.scrollX = left;
                view.scrollY = top;
                try {
                    ViewManager manager = this.windowManager;
                    if (manager != null) {
                        manager.updateViewLayout(view, params);
                    }
                } catch (Throwable failure) {
                    kotlin.ResultKt.createFailure(failure);
                }
                overlayHolder.view.post(new SkipScreenshotTask(this, overlayHolder, 0));
            }
            // A window with a box receives the full clipped list, not only its own box; a parked
            // window gets a count of 0 and no snapshot.
            if (box != null) {
                overlayHolder.view.updateRects(clipped, count, snapshot, drawMode, edgeStrip, screenBounds);
            } else {
                overlayHolder.view.updateRects(clipped, 0, null, 0, false, screenBounds);
            }
            overlayHolder.view.invalidate();
            slot++;
        }
    }

    /**
     * Full display bounds from the maximum window metrics on API 30 and up, or the real display
     * size below. It falls back to the service's WindowManager so it works before any window
     * exists.
     */
    public final Rect getScreenBounds() {
        WindowManager manager = this.windowManager;
        if (manager == null) {
            manager = this.service.getSystemService(WindowManager.class);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            Rect bounds = manager.getMaximumWindowMetrics().getBounds();
            return bounds;
        }
        Point point = new Point();
        manager.getDefaultDisplay().getRealSize(point);
        return new Rect(0, 0, point.x, point.y);
    }

    /**
     * Caches the unmodified arguments for replay, then applies the per-app switch and hand covers
     * before calling updateCovers.
     */
    public final void pushRects(float[] rects, int count, Bitmap snapshot, int drawMode, boolean edgeStrip) {
        this.cachedRects = rects;
        this.rectCount = count;
        this.snapshot = snapshot;
        this.drawMode = drawMode;
        this.edgeStrip = edgeStrip;
        boolean isCurrentAppOff = FixController.offNow;
        this.lastAppOff = isCurrentAppOff;
        ArrayList handCovers = FixController.pendingHandCovers;
        int handLength;
        float[] handRects;
        // Hand covers are copied while holding the shared list's lock; each contributes its first
        // four floats.
        synchronized (handCovers) {
            handLength = handCovers.size() * 4;
            handRects = new float[handLength];
            int index = 0;
            for (float[] cover : (ArrayList<float[]>) handCovers) {
                System.arraycopy(cover, 0, handRects, index * 4, 4);
                index++;
            }
        }
        if (isCurrentAppOff || handLength != 0) {
            // hand covers go first, as type 72, followed by the detected rects
            int handCount = handLength / 4;
            if (isCurrentAppOff) {
                // With the current app switched off, detected rects are dropped and drawMode
                // becomes 0, leaving only hand covers and the edge strip; the cached rects stay
                // intact for a later replay.
                count = 0;
            }
            int total = handCount + count;
            // Two hand covers plus three rects give a total of 5 and 25 floats, with the hand
            // covers at 0..9 and the rects from 10 on.
            float[] combined = new float[total * 5];
            for (int index = 0; index < handCount; index++) {
                int base = index * 5;
                System.arraycopy(handRects, index * 4, combined, base, 4);
                combined[base + 4] = 72.0f;
            }
            System.arraycopy(rects, 0, combined, handCount * 5, count * 5);
            updateCovers(combined, total, snapshot, isCurrentAppOff ? 0 : drawMode, edgeStrip);
            return;
        }
        updateCovers(rects, count, snapshot, drawMode, edgeStrip);
    }

    // Appends one cover as eight floats: bounds, type and normalized RGB.
    public static final void putRect(Ref.IntRef written, float[] out, float left, float top, float right, float bottom, int type, int color) {
        // written.element is the running cover count, so after the calls it is the count sent to update;
        // out must hold at least (index + 1) * 8 floats. Each channel is divided by 255, so 255
        // becomes 1.0.
        int index = written.element;
        written.element = index + 1;
        int base = index * 8;
        out[base] = left;
        out[base + 1] = top;
        out[base + 2] = right;
        out[base + 3] = bottom;
        out[base + 4] = type;
        out[base + 5] = Color.red(color) / 255.0f;
        out[base + 6] = Color.green(color) / 255.0f;
        out[base + 7] = Color.blue(color) / 255.0f;
    }
}
