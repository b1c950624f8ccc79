// A small stand-in for the SVGAPlayer-Android library (com.github.yyued:SVGAPlayer-Android), which is not served here.
package com.opensource.svgaplayer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Draws the loading figure: an open ring, which SVGAImageView turns while animating. */
public class SVGADrawable extends Drawable {

    private final SVGAVideoEntity videoItem;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SVGADrawable(SVGAVideoEntity videoItem) {
        this.videoItem = videoItem;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
        paint.setColor(0xFF2BB673);
    }

    @Override
    public void draw(Canvas canvas) {
        // videoItem is stored but never drawn: this always strokes the same 270° arc, whereas the
        // real SVGADrawable renders the parsed animation's frames.
        RectF r = new RectF(getBounds());
        r.inset(8f, 8f);
        canvas.drawArc(r, 0f, 270f, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
