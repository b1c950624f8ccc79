/*
 * Draws a circular progress ring with its percentage in the middle. The value comes either from a
 * one-second ValueAnimator that steps progress from 0 to 100, or from a direct jump to full. Each
 * update stores the value in progress and invalidates, and onDraw reads only that field. Any
 * running animator is cancelled before a new pass, on completion and on detach.
 */
package com.seltalia.wisdomclean.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** The splash's ring progress: one animated pass from 0 to 100 %, with the percentage in the middle. */
public class CycleProgress extends View {

    private static final long ONE_ANIM_DURATION = 1000;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator animator;
    private int progress;

    public CycleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setColor(Color.parseColor("#3321C19A"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#21C19A"));
        textPaint.setColor(Color.parseColor("#21C19A"));
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getProgress() {
        return progress;
    }

    /** Runs the ring once from empty to full. */
    public void startOneAnim() {
        // A pass that is still running is cancelled, so two animators never write progress at
        // once.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(ONE_ANIM_DURATION);
        animator.addUpdateListener(a -> {
            progress = (int) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** Shows the ring full at once, stopping a running pass. */
    public void setCompleteNoAnim() {
        // Cancelling first matters, because a live animator's next update would overwrite the 100.
        if (animator != null) animator.cancel();
        progress = 100;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by the full stroke width from the top-left square of side min(width,
        // height). The stroke straddles the oval's edge, so this keeps the ring inside the square.
        float inset = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        oval.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // The arc starts at -90°, the top, and sweeps clockwise by the progress percentage: 25
        // gives 90°.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
        // The baseline moves by half of ascent plus descent, so the text's vertical middle sits at
        // the square's centre.
        float baseline = size / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", size / 2, baseline, textPaint);
    }
}
