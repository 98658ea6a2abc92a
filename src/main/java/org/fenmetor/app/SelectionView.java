package org.fenmetor.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Overlay for dragging a rectangle. It records raw screen coordinates and shifts them into view
 * coordinates only when drawing.
 */
public final class SelectionView extends View {
    public final Paint dimPaint;
    public boolean dragged;
    public float endX;
    public float endY;
    public final Paint fillPaint;
    public final SelectionListener listener;
    public final int[] screenLocation;
    public final RectF selectionRect;
    public final Paint strokePaint;
    public float startX;
    public float startY;

    public SelectionView(FixMistakesActivity activity, SelectionListener selectionListener) {
        super(activity);
        this.listener = selectionListener;
        Paint paint = new Paint();
        paint.setColor(Color.argb(70, 0, 0, 0));
        this.dimPaint = paint;
        Paint paint2 = new Paint();
        paint2.setColor(activity.getColor(R.color.selection_fill));
        this.fillPaint = paint2;
        Paint paint3 = new Paint(1);
        paint3.setColor(activity.getColor(R.color.selection_stroke));
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setStrokeWidth(3 * activity.getResources().getDisplayMetrics().density);
        this.strokePaint = paint3;
        this.screenLocation = new int[2];
        this.selectionRect = new RectF();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "c");
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), this.dimPaint);
        // A zero-size selection, as right after touch down, draws only the dim layer.
        if (this.startX == this.endX && this.startY == this.endY) {
            return;
        }
        int[] location = this.screenLocation;
        // The position is read on every draw, so the shift follows the view if its window moves.
        getLocationOnScreen(location);
        RectF rectF = this.selectionRect;
        float offsetX = location[0];
        // Touch points are in screen coordinates; shift them into view coordinates
        rectF.set(Math.min(this.startX, this.endX) - offsetX, Math.min(this.startY, this.endY) - location[1], Math.max(this.startX, this.endX) - offsetX, Math.max(this.startY, this.endY) - location[1]);
        canvas.drawRect(rectF, this.fillPaint);
        canvas.drawRect(rectF, this.strokePaint);
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        int actionMasked = motionEvent.getActionMasked();
        // 0 is ACTION_DOWN. It resets the end point to the start and clears dragged.
        if (actionMasked == 0) {
            this.startX = motionEvent.getRawX();
            this.startY = motionEvent.getRawY();
            this.endX = this.startX;
            this.endY = this.startY;
            this.dragged = false;
        } else if (actionMasked == 1 || actionMasked == 2) {
            this.endX = motionEvent.getRawX();
            this.endY = motionEvent.getRawY();
            float threshold = 12 * getResources().getDisplayMetrics().density;
            // Both width and height must reach 12 dp, so a thin line never counts; at density 2.75
            // the threshold is 33 px.
            this.dragged = ((double) Math.abs(this.endX - this.startX)) >= ((double) threshold) && ((double) Math.abs(this.endY - this.startY)) >= ((double) threshold);
            // The listener hears the drag state on every move and on release.
            this.listener.invoke(Boolean.valueOf(this.dragged));
        }
        invalidate();
        // Every event is consumed; other actions, such as cancel, leave the selection unchanged.
        return true;
    }
}
