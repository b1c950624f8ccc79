/*
 * Draws a round swatch for choosing a background colour: a gray disc, a smaller disc in the chosen
 * colour on top, and a tick when selected. setColor and setChecked store their value and call
 * invalidate. onDraw paints from those fields and from the mWidth and mHeight that onMeasure
 * stores.
 */
package com.seltalia.wisdomclean.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.seltalia.wisdomclean.R

/**
 * 单选证件照背景色
 */
class BgChooseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Also used as the tick colour on a white swatch, where a white tick would not show.
     */
    private val mGray = context.resources.getColor(R.color.id_photo_gray)
    private var mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mColor: String = BG_COLOR_BLUE
    private var mHeight = 0f
    private var mWidth = 0f
    private var mIsChecked = false

    init {
        mPaint.strokeWidth = 6f
    }

    companion object {
        const val BG_COLOR_BLUE = "#00BFF3"
        /**
         * Not a colour string, so onDraw checks for it before any parsing. Any other value given
         * to setColor must be one that Color.parseColor accepts, or drawing throws
         * IllegalArgumentException.
         */
        const val BG_COLOR_BLUE_GRADUAL = "BLUE_GRADUAL"
        const val BG_COLOR_WHITE = "#FFFFFF"
        const val BG_COLOR_RED = "#FF0000"
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 小灰圈外圈
        mPaint.setShader(null)
        mPaint.color = mGray
        mPaint.style = Paint.Style.FILL
        canvas.drawCircle(mWidth / 2, mHeight / 2, mWidth / 2, mPaint)
        // 颜色圈
        if (mColor == BG_COLOR_BLUE_GRADUAL) {
            val pos = floatArrayOf(0f, 1f)
            val colors = intArrayOf(Color.parseColor(BG_COLOR_BLUE), Color.WHITE)
            // Runs from the top edge of the view (blue) to the bottom edge (white), so the swatch
            // shades downward.
            val lg = LinearGradient(0f, 0f, 0f, mHeight, colors, pos, Shader.TileMode.MIRROR)
            mPaint.shader = lg
        } else {
            mPaint.setShader(null)
            mPaint.color = Color.parseColor(mColor)
            mPaint.style = Paint.Style.FILL
        }
        // Inset by 12 px so a gray ring shows around the colour. Both radii come from the width
        // alone: at a width of 100, the outer radius is 50 and this one is 38.
        canvas.drawCircle(mWidth / 2, mHeight / 2, mWidth / 2 - 12, mPaint)
        if (mIsChecked) {// 画对勾
            mPaint.style = Paint.Style.STROKE
            // The gradient swatch left its shader on the paint; the tick takes the plain colour.
            mPaint.setShader(null)
            mPaint.color = Color.WHITE
            if (mColor == BG_COLOR_WHITE) {
                mPaint.color = mGray
            }
            // The tick starts 25 px left of centre, goes down to 20 px below centre, then rises to
            // 25 px right of centre and 20 px above it, drawn with the 6 px stroke set in init.
            canvas.translate(mWidth / 2 - 25, mHeight / 2)
            val mPath = Path()
            mPath.lineTo(25f, 20f)
            mPath.lineTo(50f, -20f)
            canvas.drawPath(mPath, mPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width: Int = suggestedMinimumWidth
        var height: Int = suggestedMinimumHeight
        width = measureWidth(width, widthMeasureSpec)
        height = measureHeight(height, heightMeasureSpec)
        mWidth = width.toFloat()
        mHeight = height.toFloat()
        setMeasuredDimension(width, height)
    }

    private fun measureWidth(def: Int, measureSpec: Int): Int {
        val result: Int
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        when (specMode) {
            MeasureSpec.EXACTLY -> result = specSize
            // EXACTLY and AT_MOST take the parent's size as it is. UNSPECIFIED takes the larger of
            // that size and the suggested minimum; for example, a spec of 0 with a minimum of 48
            // gives 48.
            MeasureSpec.UNSPECIFIED -> result = Math.max(def, specSize)
            MeasureSpec.AT_MOST -> result = specSize
            else -> result = def
        }
        return result
    }

    private fun measureHeight(def: Int, measureSpec: Int): Int {
        val result: Int
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        when (specMode) {
            MeasureSpec.EXACTLY -> result = specSize
            MeasureSpec.UNSPECIFIED -> result = Math.max(def, specSize)
            MeasureSpec.AT_MOST -> result = specSize
            else -> result = def
        }
        return result
    }

    fun setChecked(checked: Boolean) {
        mIsChecked = checked
        invalidate()
    }

    fun setColor(color: String) {
        mColor = color
        invalidate()
    }

}
