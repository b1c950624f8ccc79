/*
 * Keeps one SpannableStringBuilder and the start offset of the last appended piece. Each style
 * call covers the text from that offset to the current end.
 */
package com.seltalia.wisdomclean.utils;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.annotation.ColorInt;

/** Builds styled text piece by piece: each style applies to the piece appended last. */
public class SpanUtils {

    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    private int start;

    public SpanUtils append(CharSequence text) {
        // The start moves on every append, so a style set after the next append cannot reach this
        // piece: append("12").append(" MB").setBold() bolds only " MB".
        start = builder.length();
        builder.append(text);
        return this;
    }

    public SpanUtils setForegroundColor(@ColorInt int color) {
        return span(new ForegroundColorSpan(color));
    }

    public SpanUtils setBold() {
        return span(new StyleSpan(Typeface.BOLD));
    }

    /** Text size of the last piece, in pixels. */
    public SpanUtils setFontSize(int size) {
        return span(new AbsoluteSizeSpan(size));
    }

    public SpannableStringBuilder create() {
        return builder;
    }

    private SpanUtils span(Object what) {
        // EXCLUSIVE_EXCLUSIVE keeps text appended later from picking up this span. Several styles
        // on the same piece stack.
        builder.setSpan(what, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
}
