/*
 * Draws a progress ring from one int. setProgress stores it and invalidates, and each draw strokes
 * the full track and then the progress arc over the same oval, so the arc sits on top.
 */
package com.prinovio.mobile_ringtones.cutter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing progress from 0 to 10000: a faint full track, and the part done drawn over it
 * clockwise from the top.
 */
public class CircleProgressBar extends View {

    /**
     * progress / MAX sets the arc: 2500 sweeps 360 * 2500 / 10000 = 90 degrees, a quarter ring.
     */
    private static final int MAX = 10000;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both rings share a 4 dp stroke, which is 8 px at density 2.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x40FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF4FC3F7);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke straddles its path, so the oval is pulled in by half the width to keep the ring
        // inside the padding. For an 8 px stroke that is 4 px.
        float inset = trackPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // Angle -90 is the top, and positive sweeps go clockwise on Android's y-down canvas.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, progressPaint);
    }
}
