/*
 * Shows a spinning image with a percentage that counts from 0 up to 101 over a given time, then
 * hides the view. showLoading starts the run and creates any missing piece: the rotation, the
 * counter, or the AnimatorSet that times it. delayLoading either jumps ahead or restarts the count
 * over one second. hideLoading stops all three pieces, drops them and hides the view; the counter
 * calls it itself on reaching 101.
 */
package com.seltalia.wisdomclean.ui.widgets

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.utils.AppConfig

class CleanLoadingView : LinearLayout {
    private var tvLoadingProgress: TextView? = null
    private var ivLoading: ImageView? = null
    private var animator: ValueAnimator? = null
    private var set: AnimatorSet? = null
    /**
     * showLoading(time) multiplies by this, so its argument is in seconds: 3 gives a 3000 ms run.
     */
    private val TIME_INTERVAL = 1000L
    private val DEFAULT_LOAD_TIME = 1500L
    private var circleAnimator: Animation? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        val view = LayoutInflater.from(context).inflate(R.layout.view_clean_loading, this)
        tvLoadingProgress = view.findViewById(R.id.tv_loading_progress)
        ivLoading = view.findViewById(R.id.iv_loading)
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun start(time: Long) {
        // A finished loading hid the view, so each start shows it again.
        visibility = VISIBLE
        if (circleAnimator == null) {
            circleAnimator =
                RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        }
        circleAnimator?.run {
            interpolator = LinearInterpolator()
            duration = 500
            repeatCount = Animation.INFINITE
            fillAfter = false
            ivLoading?.startAnimation(this)
        }
        if (animator == null) {
            animator = ValueAnimator.ofInt(0, 101)
        }
        animator?.run {
            // Each update shows the current value, such as "42%". The update that reaches 101
            // tears everything down through hideLoading.
            addUpdateListener {
                tvLoadingProgress?.text = "${it.animatedValue}%"
                if (it.animatedValue == 101) {
                    hideLoading()
                }
            }
        }
        if (set == null) {
            set = AnimatorSet()
        }
        set?.run {
            playTogether(animator)
            // The set's duration is applied to the counter, so time alone fixes how long the count
            // takes.
            duration = time
            start()
        }
    }

    fun delayLoading() {
        // Does nothing when no run is active, since hideLoading leaves set null.
        set?.run {
            if(AppConfig.shouldSkipLoading()){
                // Seeks 4000 ms into the set, or to its end when the run is shorter (the default
                // 1500 ms), since a seek past the end throws.
                currentPlayTime = minOf(4000, duration)
            } else {
                cancel()
                // Restarting plays the count from 0 again, now over 1000 ms.
                duration = 1000
                start()
            }
        }
    }

    fun hideLoading() {
        animator?.run {
            cancel()
            removeAllListeners()
            animator = null
        }
        set?.run {
            cancel()
            set = null
        }
        circleAnimator?.run {
            cancel()
            circleAnimator = null
        }
        visibility = GONE

    }

    fun showLoading() {
        start(DEFAULT_LOAD_TIME)
    }

    fun showLoading(time: Long) {
        start(time * TIME_INTERVAL)
    }
}
