/*
 * Fades a straight line by interpolating its paint's alpha over the animation and draws it from
 * startPoint to endPoint. paint, startPoint and endPoint must be non-null before draw, setAlpha or
 * setColor is called.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Random;

public class LineAnimation extends Animation {

    public PointF position;

    public float offset;
    protected PointF startPoint;
    protected PointF endPoint;

    protected float fromAlpha;
    protected float toAlpha;

    protected Paint paint;

    public void draw(Canvas canvas) {
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend: with fromAlpha 0 and toAlpha 1, time 0.5 gives 0.5.
        float alpha = fromAlpha + (toAlpha - fromAlpha) * interpolatedTime;
        setAlpha(alpha);
    }

    public void randomizeOffset(int maxOffset) {
        // nextInt returns 0..maxOffset-1, so the offset lands in 1..maxOffset; a non-positive
        // maxOffset makes nextInt throw.
        offset = -new Random().nextInt(maxOffset) + maxOffset;
    }

    public void setAlpha(float alpha) {
        // Maps 0..1 onto 0..255 by truncation, so 0.5 becomes 127.
        paint.setAlpha((int) (alpha * 255));
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

}
