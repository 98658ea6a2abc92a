/*
 * Covers its window with a dim layer and lets the user drag out a rectangle. Touch points are
 * tracked in raw screen coordinates. On every move or lift it redraws and tells the listener
 * whether the drag is large enough to count. SelectionCallback reads startX, startY, endX, endY
 * and dragged directly once the user confirms.
 */
package org.fenmetor.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class SelectionView extends View {
    public final Paint dimPaint;
    /**
     * Set only when the drag spans the threshold on both axes.
     */
    public boolean dragged;
    public float endX;
    public float endY;
    public final Paint fillPaint;
    public final SelectionListener listener;
    public final int[] screenLocation;
    public final RectF selectionRect;
    public final Paint strokePaint;
    /**
     * startX, startY, endX and endY are raw screen coordinates from getRawX and getRawY, not view
     * coordinates.
     */
    public float startX;
    public float startY;

    public SelectionView(FixMistakesActivity activity, SelectionListener listener) {
        super(activity);
        this.listener = listener;
        Paint dim = new Paint();
        // Alpha 70 of 255 gives a light black tint over the whole view.
        dim.setColor(Color.argb(70, 0, 0, 0));
        this.dimPaint = dim;
        Paint fill = new Paint();
        fill.setColor(activity.getColor(R.color.selection_fill));
        this.fillPaint = fill;
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setColor(activity.getColor(R.color.selection_stroke));
        stroke.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp. At density 2.75 that is 8.25 px.
        stroke.setStrokeWidth(3 * activity.getResources().getDisplayMetrics().density);
        this.strokePaint = stroke;
        // Reused on every draw, so onDraw allocates nothing.
        this.screenLocation = new int[2];
        this.selectionRect = new RectF();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "c");
        canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), this.dimPaint);
        // No rectangle is drawn while the start and end points are the same, as they are right
        // after ACTION_DOWN.
        if (this.startX == this.endX && this.startY == this.endY) {
            return;
        }
        int[] location = this.screenLocation;
        getLocationOnScreen(location);
        RectF rect = this.selectionRect;
        float offsetX = location[0];
        // Touch points are in screen coordinates; shift them into view coordinates
        rect.set(Math.min(this.startX, this.endX) - offsetX, Math.min(this.startY, this.endY) - location[1], Math.max(this.startX, this.endX) - offsetX, Math.max(this.startY, this.endY) - location[1]);
        canvas.drawRect(rect, this.fillPaint);
        canvas.drawRect(rect, this.strokePaint);
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "e");
        int action = event.getActionMasked();
        // A new touch discards the previous selection and its dragged flag.
        if (action == MotionEvent.ACTION_DOWN) {
            this.startX = event.getRawX();
            this.startY = event.getRawY();
            this.endX = this.startX;
            this.endY = this.startY;
            this.dragged = false;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            this.endX = event.getRawX();
            this.endY = event.getRawY();
            // The threshold is 12 dp on each axis. At density 3 that is 36 px, so a 100×20 px drag
            // does not count.
            float threshold = 12 * getResources().getDisplayMetrics().density;
            this.dragged = ((double) Math.abs(this.endX - this.startX)) >= ((double) threshold) && ((double) Math.abs(this.endY - this.startY)) >= ((double) threshold);
            this.listener.invoke(Boolean.valueOf(this.dragged));
        }
        // Every event, including unhandled ones such as ACTION_CANCEL, triggers a redraw.
        // Returning true keeps the gesture stream coming to this view.
        invalidate();
        return true;
    }
}
