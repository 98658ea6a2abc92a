package org.fenmetor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import kotlin.ranges.RangesKt;

/**
 * Overlay that covers the rects passed to updateRects. Each rect is either filled, or
 * pixelated from the last content frame (average-pooled into at most 8x8 blocks) and then
 * dimmed; transparent holes are dimmed together in one pass. Buffers, paints and rects
 * are reused across draws.
 */
public final class PixelatedRectView extends View {

    /**
     * thumbnail and thumbPixels are GRID x GRID, and cols and rows are capped at GRID, so every
     * block has a slot in thumbPixels.
     */
    private static final int GRID = 8;

    public final Paint fillPaint;
    public final Paint textPaint;
    public final Paint pillPaint;
    public final Paint pillTextPaint;
    public final RectF pillRect = new RectF();
    public final float density;

    /**
     * The array only grows, so only the first rectCount * 5 entries belong to the current pass.
     */
    public float[] rects = new float[0];  // per rect: left, top, right, bottom (fractions of bounds), segment mode
    public int rectCount;
    public int mode = MODE_NONE;

    // offset of the visible part within the content
    public int scrollX;
    public int scrollY;

    /**
     * Row-major ARGB, with row stride bitmapWidth; it may be longer than bitmapWidth *
     * bitmapHeight after a larger frame.
     */
    public int[] pixels = new int[0];
    public int bitmapWidth;
    public int bitmapHeight;
    public final Bitmap thumbnail = Bitmap.createBitmap(GRID, GRID, Bitmap.Config.ARGB_8888);
    public final int[] thumbPixels = new int[GRID * GRID];
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public final RectF tmpRect = new RectF();
    public final android.graphics.Rect sourceRect = new android.graphics.Rect();
    public final android.graphics.Rect destRect = new android.graphics.Rect();

    public final android.graphics.Paint dimPaint;

    /**
     * Accumulates the transparent holes of this pass, so their dim is painted once as one
     * path and overlapping holes cannot compound its opacity.
     */
    public final android.graphics.Region hiddenRegion = new android.graphics.Region();
    public final android.graphics.Path regionPath = new android.graphics.Path();
    public final android.graphics.Path clipPath = new android.graphics.Path();

    public boolean showMarker;

    /**
     * the frame the rect fractions are relative to
     */
    public Rect bounds = new android.graphics.Rect();

    public PixelatedRectView(FilterService context) {
        super(context);

        // purely visual; nothing here for a screen reader
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        dimPaint = new Paint();
        dimPaint.setColor(android.graphics.Color.argb(200, 30, 30, 30));

        fillPaint = new Paint();
        fillPaint.setColor(context.getColor(R.color.pixelated_rect_fill));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(context.getColor(R.color.pixelated_rect_label));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity makes the label follow the user's font scale as well as screen density.
        textPaint.setTextSize(16f * context.getResources().getDisplayMetrics().scaledDensity);

        // background of the status pill
        pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pillPaint.setColor(context.getColor(R.color.panic_pill_background));

        pillTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pillTextPaint.setColor(0xFFFFFFFF);
        pillTextPaint.setTextAlign(Paint.Align.CENTER);
        pillTextPaint.setTextSize(12f * context.getResources().getDisplayMetrics().scaledDensity);

        markerPaint = new Paint();
        markerPaint.setColor(android.graphics.Color.rgb(0xFF, 0x00, 0xFF));

        // Scales the corner radius, the block size and the marker.
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sets the rects the next draw should show. [rects] is copied into an internal array,
     * and the frame's pixels into an internal buffer; both are reused and only grow.
     */
    public final void updateRects(
            float[] rects, int rectCount,
            Bitmap contentFrame, int mode, boolean showMarker, Rect bounds
    ) {
        // The caller's array must hold at least rectCount * 5 floats, or arraycopy throws.
        if (this.rects.length < rectCount * 5) this.rects = new float[rectCount * 5];
        System.arraycopy(rects, 0, this.rects, 0, rectCount * 5);
        this.rectCount = rectCount;
        this.mode = mode;
        this.showMarker = showMarker;
        // Kept by reference, so later changes to the caller's Rect show up in the next draw.
        this.bounds = bounds;

        // Zeroing the size makes onDraw fill the rects instead of sampling; pixels keeps its old
        // contents.
        if (contentFrame == null || contentFrame.isRecycled()) {
            bitmapWidth = 0;
            bitmapHeight = 0;
            return;
        }

        bitmapWidth = contentFrame.getWidth();
        bitmapHeight = contentFrame.getHeight();
        final int pixelCount = bitmapWidth * bitmapHeight;
        if (pixels.length < pixelCount) pixels = new int[pixelCount];
        // onDraw reads only this copy, never the bitmap itself.
        contentFrame.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // the rects are laid out in content space; shift by the visible offset
        canvas.translate(-scrollX, -scrollY);
        final float frameW = bounds.width();
        final float frameH = bounds.height();

        if (mode == MODE_FULLSCREEN) {
            // Fullscreen mode ignores the rects and covers the whole frame.
            canvas.drawRect(0, 0, frameW, frameH, fillPaint);

            canvas.drawText(getContext().getString(R.string.mask_label_fullscreen), frameW / 2, frameH / 2, textPaint);
            return;
        }

        // corner radius of a rounded mask clip
        final float cornerRadius = 12f * density;
        // target on-screen size of one pixelation block
        final float pixelSize = 140f * density;

        for (var i = 0; i < rectCount; i += 1) {
            // frame-relative fractions scaled to the frame's size
            tmpRect.set(
                    rects[i * 5] * frameW,
                    rects[i * 5 + 1] * frameH,
                    rects[i * 5 + 2] * frameW,
                    rects[i * 5 + 3] * frameH
            );

            // skip rects outside the visible part
            if (tmpRect.right < scrollX || tmpRect.bottom < scrollY) continue;
            if (tmpRect.left > scrollX + getWidth() || tmpRect.top > scrollY + getHeight()
            ) continue;

            // each rect carries its own mode: 72 = filled, 4 = filled with label,
            // bit 0x10 (unless 72) = transparent hole, anything else = pixelated
            final int segmentMode = (int) rects[i * 5 + 4];
            final boolean filled = segmentMode == 72;
            final boolean showLabel = segmentMode == 4;
            final boolean transparent = !filled && (segmentMode & 0x10) != 0;
            // Paired with the restore after the rect is drawn; a skipped rect never reaches this
            // save.
            canvas.save();
            // labelled rects and holes are clipped square, the rest gets rounded corners
            if (showLabel || transparent) canvas.clipRect(tmpRect);
            else {
                clipPath.reset();
                clipPath.addRoundRect(tmpRect, cornerRadius, cornerRadius, Path.Direction.CW);
                canvas.clipPath(clipPath);
            }

            if (showLabel || filled) {
                canvas.drawRect(tmpRect, fillPaint);
            }
            else {
                // roughly pixelSize-sized blocks, between 1 and GRID per side
                var cols = RangesKt.coerceIn(Math.round(tmpRect.width() / pixelSize), 1, GRID);
                var rows = RangesKt.coerceIn(Math.round(tmpRect.height() / pixelSize), 1, GRID);

                if (bitmapWidth != 0 && bitmapHeight != 0) {
                    for (var y = 0; y < rows; y += 1) {
                        for (var x = 0; x < cols; x += 1) {
                            // The block's slice of the rect is mapped to bitmap columns through
                            // its fraction of the frame width.
                            final int startX = RangesKt.coerceIn(
                                    (int) (bitmapWidth * ((tmpRect.left + tmpRect.width() * x / cols) /
                                           frameW)), 0, bitmapWidth - 1
                            );
                            // Forcing end to at least start + 1 gives every block one or more
                            // samples, so sampleCount is never zero.
                            final int endX = RangesKt.coerceIn(
                                    (int) ((tmpRect.left + tmpRect.width() * (x + 1) /
                                                                         cols) / frameW * bitmapWidth),
                                    startX + 1, bitmapWidth
                            );
                            final int startY = RangesKt.coerceIn(
                                    (int) ((tmpRect.top + tmpRect.height() * y / rows) / frameH *
                                           bitmapHeight),
                                    0, bitmapHeight - 1
                            );
                            final int endY = RangesKt.coerceIn(
                                    (int) ((tmpRect.top + tmpRect.height() * (y + 1) /
                                                                         rows) / frameH * bitmapHeight), startY + 1,
                                    bitmapHeight
                            );

                            // Int channel sums hold up to about 8.4 million samples per block.
                            var sampleCount = 0;
                            var red = 0;
                            var green = 0;
                            var blue = 0;

                            for (var sampleY = startY; sampleY < endY; sampleY += 1) {
                                for (var sampleX = startX; sampleX < endX; sampleX += 1) {
                                    final int color = pixels[sampleY * bitmapWidth + sampleX];
                                    red += android.graphics.Color.red(color);
                                    green += android.graphics.Color.green(color);
                                    blue += android.graphics.Color.blue(color);
                                    sampleCount += 1;
                                }
                            }

                            // Row-major with stride GRID; slots past cols or rows keep old values,
                            // but only the top-left cols x rows area is drawn.
                            thumbPixels[y * GRID + x] = android.graphics.Color.rgb(
                                    red / sampleCount, green / sampleCount, blue / sampleCount
                            );
                        }
                    }

                    thumbnail.setPixels(thumbPixels, 0, GRID, 0, 0, GRID, GRID);

                    // draw the block grid over the rect grown by half a block on each side,
                    // clipped back to the rect
                    sourceRect.set(0, 0, cols, rows);

                    // Example: a 400 px wide rect with 4 columns grows by 50 px on each side, to
                    // 500 px.
                    destRect.set(
                            (int) (tmpRect.left - tmpRect.width() / cols / 2),
                            (int) (tmpRect.top - tmpRect.height() / rows / 2),
                            (int) (tmpRect.right + tmpRect.width() / cols / 2),
                            (int) (tmpRect.bottom + tmpRect.height() / rows / 2)
                    );

                    canvas.save();
                    // The enlarged bitmap is clipped back to the rect.
                    canvas.clipRect(tmpRect);
                    canvas.drawBitmap(thumbnail, sourceRect, destRect, thumbPaint);
                    canvas.restore();
                }
                else {
                    // no content frame to sample: fill the rect instead
                    canvas.drawRect(tmpRect, fillPaint);
                }
                // holes are collected and dimmed together after the loop;
                // every other rect is dimmed here
                if (transparent) {
                    // Region is integer-based; right and bottom are rounded up so the region is
                    // not smaller than the rect.
                    hiddenRegion.op((int) tmpRect.left, (int) tmpRect.top, (int) Math.ceil(tmpRect.right), (int) Math.ceil(tmpRect.bottom), android.graphics.Region.Op.UNION);
                }
                else {
                    // Drawn under the rect's clip, so the dim follows the rounded corners.
                    canvas.drawRect(tmpRect, dimPaint);
                }
            }
            // Restored before the label, so the label is not clipped to the rect.
            canvas.restore();

            if (showLabel) {
                canvas.drawText(getContext().getString(R.string.mask_label_text), tmpRect.centerX(), tmpRect.centerY(), textPaint);
            }
        }

        // one dim pass for every hole, each pixel painted once
        if (!hiddenRegion.isEmpty()) {
            // rewind clears the path but keeps its storage for reuse.
            regionPath.rewind();
            hiddenRegion.getBoundaryPath(regionPath);
            canvas.drawPath(regionPath, dimPaint);
            // Emptied so holes from this draw do not carry into the next; the region is in content
            // space, the same as the translated canvas.
            hiddenRegion.setEmpty();
        }

        // status pill with its label centred in it
        if (mode == MODE_BLOCK) {
            final Rect pillRect = statusPillBounds(bounds, density);
            var centerX = pillRect.exactCenterX();
            var centerY = pillRect.exactCenterY();
            this.pillRect.set(pillRect);

            // A radius of half the height gives fully rounded ends.
            canvas.drawRoundRect(this.pillRect, pillRect.height() / 2f, pillRect.height() / 2f, pillPaint);

            canvas.drawText(
                    getContext().getString(R.string.panic_status), centerX,
                    centerY - ((pillTextPaint.ascent() + pillTextPaint.descent()) / 2),
                    pillTextPaint
            );
        }

        // a small square marker, sized by density
        if (showMarker) {
            final float marker = 16f * density;
            // mid-left of the frame, half the frame height down
            final float left = 0f;
            final float top = frameH / 2f;
            canvas.drawRect(left, top, left + marker, top + marker, markerPaint);
        }
    }

    /**
     * magenta, for the marker square
     */
    public final android.graphics.Paint markerPaint;

    public static final int MODE_NONE = 0;
    static final int MODE_FULLSCREEN = 1;
    // status pill
    static final int MODE_BLOCK = 2;

    /**
     * The status pill of the blur overlay (draw mode 2): 240 dp wide at most, 32 dp high,
     * centred 40 dp below the top of bounds, clear of the status bar.
     */
    public static Rect statusPillBounds(Rect bounds, float density) {
        int width = Math.min((int) (240 * density), bounds.width());
        int top = bounds.top + (int) (40 * density);
        int left = bounds.centerX() - width / 2;
        return new Rect(left, top, left + width, top + (int) (32 * density));
    }
}
