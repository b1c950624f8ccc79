/*
 * Splits both colours into alpha, red, green and blue bytes, moves each linearly by fraction with
 * rounding, then packs them again.
 */
package com.seltalia.wisdomclean.utils;

import android.animation.TypeEvaluator;

/** Interpolates two packed ARGB colours channel by channel, for ObjectAnimator.ofInt on a colour. */
public class ColorEvaluator implements TypeEvaluator<Integer> {

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int from = startValue;
        int to = endValue;
        // Alpha uses an unsigned shift. Halfway from 0xFF000000 to 0xFFFFFFFF, red rounds 127.5 to
        // 128, giving 0xFF808080.
        int a = channel(from >>> 24, to >>> 24, fraction);
        int r = channel((from >> 16) & 0xff, (to >> 16) & 0xff, fraction);
        int g = channel((from >> 8) & 0xff, (to >> 8) & 0xff, fraction);
        int b = channel(from & 0xff, to & 0xff, fraction);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int channel(int from, int to, float fraction) {
        return Math.round(from + (to - from) * fraction);
    }
}
