/*
 * Paints a moving translucent highlight over the normal text. A repeating 1.2 s animator drives
 * offset from 0 to 1, and onDraw places a quarter-width gradient band from it. An offset of -1
 * means idle and draws nothing, so startCycle and pauseCycle switch the effect on and off.
 */
package com.seltalia.wisdomclean.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A button text with a light band that sweeps across it while a scan or clean runs. */
public class CycleTextView extends AppCompatTextView {
    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator cycle;
    private float offset = -1f;

    public CycleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCycle() {
        // A repeated start while the sweep runs is ignored, so the band doesn't jump back.
        if (cycle != null && cycle.isRunning()) return;
        cycle = ValueAnimator.ofFloat(0f, 1f);
        cycle.setDuration(1200);
        cycle.setRepeatCount(ValueAnimator.INFINITE);
        cycle.addUpdateListener(a -> {
            offset = (float) a.getAnimatedValue();
            invalidate();
        });
        cycle.start();
    }

    public void pauseCycle() {
        if (cycle != null) cycle.cancel();
        cycle = null;
        offset = -1f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (offset < 0 || getWidth() == 0) return;
        float band = getWidth() / 4f;
        // The band travels from fully off the left edge to fully off the right. With width 400 the
        // band is 100 wide, and offset 0.5 gives x 150.
        float x = -band + offset * (getWidth() + band);
        bandPaint.setShader(new LinearGradient(x, 0, x + band, 0,
                new int[]{Color.TRANSPARENT, 0x66FFFFFF, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(x, 0, x + band, getHeight(), bandPaint);
    }
}
