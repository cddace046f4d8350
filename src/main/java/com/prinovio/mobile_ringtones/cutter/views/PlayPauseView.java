/*
 * A clickable round button whose icon depends on one flag. setPlaying and toggle only change
 * playMark and invalidate, and onDraw draws the disc, then either a closed triangle or two bars
 * from that flag. The flag starts false, so the bars show until a caller changes it.
 */
package com.prinovio.mobile_ringtones.cutter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round button showing the play mark or the pause bars. setPlaying(true) shows the play mark,
 * false the pause bars; toggle switches between them.
 */
public class PlayPauseView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();
    // true: the play mark, false: the pause bars
    private boolean playMark;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, touches on the view would not register as clicks.
        setClickable(true);
        circlePaint.setColor(0xFF0288D1);
        iconPaint.setColor(0xFFFFFFFF);
    }

    public void setPlaying(boolean playing) {
        playMark = playing;
        invalidate();
    }

    public void toggle() {
        setPlaying(!playMark);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // All shapes scale with r, half the smaller side, so the icon keeps its proportions at any
        // size.
        float r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, circlePaint);
        if (playMark) {
            triangle.reset();
            // The triangle spans from 0.25r left to 0.4r right of the centre, so it sits almost
            // centred.
            triangle.moveTo(cx - 0.25f * r, cy - 0.4f * r);
            triangle.lineTo(cx + 0.4f * r, cy);
            triangle.lineTo(cx - 0.25f * r, cy + 0.4f * r);
            triangle.close();
            canvas.drawPath(triangle, iconPaint);
        } else {
            // Each bar is 0.22r wide and 0.76r tall, with a 0.2r gap across the centre.
            canvas.drawRect(cx - 0.32f * r, cy - 0.38f * r, cx - 0.1f * r, cy + 0.38f * r, iconPaint);
            canvas.drawRect(cx + 0.1f * r, cy - 0.38f * r, cx + 0.32f * r, cy + 0.38f * r, iconPaint);
        }
    }
}
