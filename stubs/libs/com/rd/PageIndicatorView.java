// A small stand-in for library com.romandanylyk:pageindicatorview (com.rd.PageIndicatorView):
// a row of dots, one per page, the selected one drawn dark so that it shows on every guide page.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int selection;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        // The attributes go only to View; none of the indicator's own XML attributes (count,
        // colours, radius) are read, unlike the library.
        super(context, attrs);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
        invalidate();
    }

    private float radius() {
        return 3 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float r = radius();
        setMeasuredDimension(resolveSize((int) (r * 2 + Math.max(0, count - 1) * r * 4), widthMeasureSpec),
                resolveSize((int) (r * 2), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? Color.parseColor("#333333") : Color.parseColor("#CCCCCC"));
            canvas.drawCircle(r + i * r * 4, getHeight() / 2f, r, paint);
        }
    }
}
