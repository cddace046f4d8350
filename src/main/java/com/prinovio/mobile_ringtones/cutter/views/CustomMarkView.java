/*
 * Draws a filled disc and a check mark whose drawn share comes from drawn. setupAnimations runs a
 * ValueAnimator that writes drawn from 0 to 1 over 600 ms and invalidates, and onDraw rebuilds the
 * path from drawn on every frame. Before setupAnimations runs, only the disc shows.
 */
package com.prinovio.mobile_ringtones.cutter.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A green disc with a check mark, shown once the tone is set. setupAnimations draws the mark
 * stroke by stroke.
 */
public class CustomMarkView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mark = new Path();
    // the part of the check mark drawn, from 0 to 1
    private float drawn;

    public CustomMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(0xFF43A047);
        markPaint.setColor(0xFFFFFFFF);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setStrokeJoin(Paint.Join.ROUND);
        markPaint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
    }

    public void setupAnimations() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawn = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the smaller side, so a 200 by 120 view gets a 60 px disc centred in
        // it.
        float r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, circlePaint);

        // the short stroke down to the corner, then the long one up
        float ax = cx - 0.45f * r, ay = cy;
        float bx = cx - 0.1f * r, by = cy + 0.35f * r;
        float ex = cx + 0.45f * r, ey = cy - 0.35f * r;
        // With r as the unit, the first stroke is hypot(0.35, 0.35) ≈ 0.495 and the second
        // hypot(0.55, 0.7) ≈ 0.89. The corner is therefore reached near drawn 0.36.
        float first = (float) Math.hypot(bx - ax, by - ay);
        float second = (float) Math.hypot(ex - bx, ey - by);
        float length = drawn * (first + second);
        mark.reset();
        mark.moveTo(ax, ay);
        if (length <= first) {
            mark.lineTo(ax + (bx - ax) * length / first, ay + (by - ay) * length / first);
        } else {
            // Example, drawn 0.5: length ≈ 0.69r, which is 0.2r past the corner, so t ≈ 0.22 of
            // the long stroke.
            float t = (length - first) / second;
            mark.lineTo(bx, by);
            mark.lineTo(bx + (ex - bx) * t, by + (ey - by) * t);
        }
        // At drawn 0 the path is a zero-length line at the start point, and this check keeps it
        // from being stroked.
        if (drawn > 0) {
            canvas.drawPath(mark, markPaint);
        }
    }
}
