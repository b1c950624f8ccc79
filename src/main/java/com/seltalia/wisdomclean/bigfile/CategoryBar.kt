/*
 * Custom view that draws stacked coloured segments over a white bar, one per added colour. Each
 * segment is sized by its category's share of the full value and scaled by an animation progress
 * running from 0 to 1.
 */
package com.seltalia.wisdomclean.bigfile

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/**
 * A horizontal bar: each category takes a part in proportion to its value against the full value, in the
 * colour added for it (colour resource ids), the rest stays white. startAnimation() grows the parts from zero.
 */
class CategoryBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * List order gives the category index; a value with no colour at its index is never drawn.
     */
    private val colors = ArrayList<Int>()
    private val values = HashMap<Int, Long>()
    private var fullValue = 0L
    /**
     * Starts at 1, so the bar is drawn full before any animation.
     */
    private var progress = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun addColor(colorRes: Int) {
        colors.add(ContextCompat.getColor(context, colorRes))
    }

    fun setFullValue(value: Long) {
        fullValue = value
    }

    fun setCategoryValue(index: Int, value: Long) {
        values[index] = value
    }

    /** The share of the bar's width that category index takes (0..1). */
    fun getCategoryFraction(index: Int): Float =
        if (fullValue <= 0) 0f else ((values[index] ?: 0L).coerceAtLeast(0L).toFloat() / fullValue).coerceAtMost(1f)

    fun startAnimation() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 800
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = Color.WHITE
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        var left = 0f
        for (i in colors.indices) {
            // Segments follow each other from the left, so shares that add up to more than 1 run
            // past the right edge.
            val w = width * getCategoryFraction(i) * progress
            paint.color = colors[i]
            canvas.drawRect(left, 0f, left + w, height.toFloat(), paint)
            left += w
        }
    }
}
