/*
 * Renders the colour-choice swatch to a real bitmap and counts pure white pixels, which only the
 * selection tick draws. There are none when unchecked and more than 20 when checked, for both the
 * solid red swatch and the blue gradient swatch.
 */
package com.seltalia.wisdomclean.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing produce real pixels that can be counted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BgChooseViewTest {

    /**
     * Lays the view out at exactly 100×100, draws it into an ARGB bitmap and counts pixels equal
     * to Color.WHITE. For red it also checks that pixel (50, 20) is solid red, proving the swatch
     * itself was drawn.
     */
    private int whitePixels(String color, boolean checked) {
        BgChooseView v = new BgChooseView(RuntimeEnvironment.getApplication());
        v.setColor(color);
        v.setChecked(checked);
        v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 100, 100);
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        if (color.equals(BgChooseView.BG_COLOR_RED)) assertEquals(Color.RED, bmp.getPixel(50, 20));
        int white = 0;
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) if (bmp.getPixel(x, y) == Color.WHITE) white++;
        return white;
    }

    @Test
    public void drawsTheSwatchAndTheTickOnlyWhenSelected() {
        assertEquals(0, whitePixels(BgChooseView.BG_COLOR_RED, false));
        assertTrue(whitePixels(BgChooseView.BG_COLOR_RED, true) > 20);
        // On the gradient swatch the tick is plain white too, not drawn with the gradient.
        assertEquals(0, whitePixels(BgChooseView.BG_COLOR_BLUE_GRADUAL, false));
        assertTrue(whitePixels(BgChooseView.BG_COLOR_BLUE_GRADUAL, true) > 20);
    }
}
