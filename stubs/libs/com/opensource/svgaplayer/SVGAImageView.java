// A small stand-in for the SVGAPlayer-Android library (com.github.yyued:SVGAPlayer-Android), which is not served here.
package com.opensource.svgaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/** Shows an SVGADrawable; startAnimation() turns it until stopAnimation(). */
public class SVGAImageView extends ImageView {

    private boolean animating;

    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAnimating() {
        return animating;
    }

    public void startAnimation() {
        // Spins the whole view once per second without end, whereas the real SVGAImageView steps
        // through its drawable's animation frames.
        RotateAnimation spin = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        startAnimation(spin);
        animating = true;
    }

    public void stopAnimation() {
        clearAnimation();
        animating = false;
    }
}
