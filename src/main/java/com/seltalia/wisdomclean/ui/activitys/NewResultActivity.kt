/*
 * Shows a timed progress animation and then a result screen, in one of the modes INCREASE_JUNK,
 * INCREASE_WECHAT or INCREASE_SAFE, chosen by an intent extra. In the junk and WeChat modes,
 * initViews shows the animation layer and starts a Timer that ticks once a second. On the seventh
 * tick, a non-VIP user is sent to VipActivity and this screen closes. A VIP user either gets the
 * result view directly (WeChat) or starts CleanJunkTask (junk), whose listener posts messages to
 * ResultHandler until the finish message swaps in the result layout. Any other mode skips the
 * animation, and shared counters and done flags live in CleanStats.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.image.ImageLoader
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.clean.bean.JunkItem
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.utils.SpanUtils
import task.CleanJunkTask
import listener.CleanListener
import helper.ItemLoader
import config.CleanStats
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import kotlin.random.Random

class NewResultActivity : BaseActivity(), View.OnClickListener {
    private var adContainer: FrameLayout? = null
    private var timer: Timer? = null
    private var pulseAnimation: YoYo.YoYoString? = null
    private var handler: ResultHandler? = null
    private var cleanTask: CleanJunkTask? = null
    private var junkItems: ArrayList<JunkItem>? = null
    private var cleaning = false
    /**
     * Defaults to the junk mode. readIntentExtras overwrites it, and must do so before initViews,
     * which branches on it.
     */
    private var increaseType = INCREASE_JUNK
    /**
     * initViews sets this to 9 for both animated modes. The deciding tick is therefore step 7.
     */
    private var totalSteps = 5

    private val layoutManager by lazy { LinearLayoutManager(this) }
    /**
     * Starts empty. schedulePulse does nothing while it stays empty.
     */
    private var pendingItems: List<String> = ArrayList()

    companion object {
        private const val INCREASE_TYPE = "INCREASE_TYPE"
        private const val INCREASE_JUNK = "INCREASE_JUNK"
        private const val INCREASE_SAFE = "INCREASE_SAFE"
        private const val INCREASE_WECHAT = "INCREASE_WECHAT"

        // The `what` codes that cleanListener posts and ResultHandler dispatches on.
        private const val MSG_CLEAN_PROGRESS = 4100
        private const val MSG_CLEAN_FINISH = 4101
        private const val MSG_CLEAN_START = 4102
    }

    /**
     * Runs only in junk mode, before startAnimation. It must come before startCleanTask, because
     * every cleanListener callback dereferences handler with `!!`.
     */
    private fun initJunkData() {
        cleaning = false
        junkItems = ItemLoader.getInstance().junkItems
        handler = ResultHandler(this)
    }
    /**
     * The no-argument Handler binds to the looper of the thread that constructs it, so callbacks
     * from the task's worker thread are handled there. Only the finish message has an effect;
     * start and progress are consumed and ignored.
     */
    inner class ResultHandler(activity: NewResultActivity) : Handler() {
        private val activityRef: WeakReference<NewResultActivity> =
            WeakReference<NewResultActivity>(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get()
            // Drops the message once the activity has been collected.
            if (activity == null) {
                return
            }
            when (msg.what) {
                MSG_CLEAN_START -> {}
                MSG_CLEAN_PROGRESS -> {}
                MSG_CLEAN_FINISH -> showResultView()
            }
        }
    }
    /**
     * Posts a message for each task callback instead of touching views, because the task calls it
     * off the thread that owns the views. The progress message carries the JunkItem in obj.
     */
    private val cleanListener: CleanListener = object : CleanListener {

        override fun onProgress(item: JunkItem) {
            val msg = handler!!.obtainMessage(MSG_CLEAN_PROGRESS)
            msg.obj = item
            msg.sendToTarget()
        }

        override fun onFinish() {
            val msg = handler!!.obtainMessage(MSG_CLEAN_FINISH)
            msg.sendToTarget()
        }

        override fun onStart() {
            val msg = handler!!.obtainMessage(MSG_CLEAN_START)
            msg.sendToTarget()
        }

    }

    /**
     * Fills the header, info line and toolbar for the current mode. The branches differ only in
     * text and in which CleanStats counter they seed. An unrecognized mode leaves title and info
     * empty.
     */
    private fun updateTitles() {
        var title = ""
        var info = ""
        var topText: SpannableStringBuilder

        when (increaseType) {
            INCREASE_JUNK -> {
                // 文件清理
                if (CleanStats.junkCount == 0) {
                    CleanStats.junkCount = Random.nextInt(10) + 3
                }
                topText =
                    SpanUtils().append("清理完成").append("").setForegroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.color_FFDD0C
                        )
                    ).create()
                title = "文件清理"
                info = "文件清理完成"
            }

            INCREASE_SAFE -> {
                topText = SpanUtils().append("病毒查杀完成").append("").setForegroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.color_FFDD0C
                    )
                ).create()
                title = "病毒查杀"
                info = "未在您的手机中发现病毒"
            }

            INCREASE_WECHAT -> {
                // Same seeding for WeChat: nextInt(15) is 0..14, plus 10 gives 10..24.
                if (CleanStats.wechatCount == 0) {
                    CleanStats.wechatCount = Random.nextInt(15) + 10
                }
                topText = SpanUtils().append("清理完成").append("").setForegroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.color_FFDD0C
                    )
                ).create()
                title = "微信清理"
                info = "微信清理完成"
            }

            else -> {
                topText = SpanUtils().create()
                title = ""
            }
        }
        findViewById<TextView>(R.id.tv_title_1).text = topText
        findViewById<TextView>(R.id.tv_info_1).text = info
        findViewById<View>(R.id.line).visibility = View.GONE
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_title).setTextColor(Color.WHITE)
        findViewById<ImageView>(R.id.iv_left_icon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_left_icon).setImageResource(R.mipmap.ic_arrow_back_white)
        findViewById<ImageView>(R.id.iv_left_icon).setOnClickListener(this)

    }

    /**
     * Reached from three places: ResultHandler after a junk clean, the timer tick for a VIP user
     * in WeChat mode, and initViews for every other mode.
     */
    private fun showResultView() {
        findViewById<RelativeLayout>(R.id.containerAnim).visibility = View.GONE
        findViewById<FrameLayout>(R.id.container).visibility = View.VISIBLE

        updateTitles()
        schedulePulse()
    }

    fun schedulePulse() {
        if (pendingItems.isEmpty()) return
        // The 200 ms delay gives the list time to lay out its first row before it is looked up.
        Handler(Looper.getMainLooper()).postDelayed({
            startPulseWhenReady()
        }, 200)
    }

    private fun startPulseWhenReady() {
        // findViewByPosition returns null when no view is laid out at position 0. In that case the
        // safe calls end the chain and no pulse starts.
        val targetView = layoutManager.findViewByPosition(0)?.findViewById<TextView>(R.id.item_task_click)
        targetView?.post {
            playPulseAnimation(targetView)
        }
    }

    private fun playPulseAnimation(targetView: TextView) {
        // Kept in pulseAnimation so stopPulse can end the infinitely repeating 500 ms pulse. Once
        // onStop has stopped it, only another schedulePulse call starts it again.
        pulseAnimation = YoYo.with(Techniques.Pulse)
            .duration(500)
            .repeat(YoYo.INFINITE)
            .playOn(targetView)
    }
    fun stopPulse() {
        pulseAnimation?.stop()
        pulseAnimation = null
    }


    /**
     * The guard runs the task only while cleaning is false. The task gets the junkItems loaded by
     * initJunkData and a newly created cached thread pool.
     */
    private fun startCleanTask() {
        if (!cleaning) {
            cleanTask = CleanJunkTask(this, cleanListener)
            cleanTask!!.executeOnExecutor(Executors.newCachedThreadPool(), junkItems)
        }
    }

    /**
     * Picks the animation image and background for the mode, then ticks once a second after a 200
     * ms delay. Tick n therefore fires at about 200 + (n−1)·1000 ms, so tick 7 comes near 6.2 s.
     */
    private fun startAnimation() {
        var step = 0
        val gifRes: Int

        if (INCREASE_JUNK == increaseType) {
            // 文件清理
            findViewById<RelativeLayout>(R.id.containerAnim).setBackgroundColor(
                Color.parseColor("#906cf4")
            )
            gifRes = R.drawable.rubbish
            ImageLoader.loadResourceImage(this, gifRes, findViewById<ImageView>(R.id.iv_gif))
        } else if (INCREASE_WECHAT == increaseType) {
            // 微信加速
            findViewById<RelativeLayout>(R.id.containerAnim).setBackgroundColor(
                Color.parseColor("#906cf4")
            )
            gifRes = R.drawable.rocket_anim
            ImageLoader.loadResourceImage(this, gifRes, findViewById<ImageView>(R.id.iv_gif))
        } else {
            // 手机加速
            findViewById<RelativeLayout>(R.id.containerAnim).setBackgroundColor(
                Color.parseColor("#906cf4")
            )
            gifRes = R.drawable.rocket_anim
            ImageLoader.loadResourceImage(this, gifRes, findViewById<ImageView>(R.id.iv_gif))
            findViewById<TextView>(R.id.tv_progress).text = "正在检测后台常驻软件..."
        }

        timer= Timer()
        timer?.schedule(object : TimerTask() {

            override fun run() {
                runOnUiThread(Runnable {
                    // step is captured from startAnimation, and it is only changed inside
                    // runOnUiThread, so all increments happen on one thread.
                    step++
                    // The animation ends two ticks before the total step count
                    if (step == totalSteps - 2) {
                        if (increaseType == INCREASE_JUNK) { // 文件清理
                            // Cancelled before the branch. The timer is stopped whether the user
                            // leaves for VipActivity or starts the clean.
                            timer?.cancel()
                            if (!VipManager.getInstance().isVip()) {
                                openActivity(VipActivity::class.java)
                                finish() // the animation layer ignores back, so it is not left behind
                            } else {
                                // nextInt(351) yields 0..350, so the stored size is 50..400.
                                CleanStats.junkSize = java.util.Random().nextInt(351) + 50
                                startCleanTask()
                            }
                        } else  {
                            // In this branch the timer is cancelled only for VIP users. When the
                            // screen finishes instead, onDestroy cancels it.
                            if (!VipManager.getInstance().isVip()) {
                                openActivity(VipActivity::class.java)
                                finish() // the animation layer ignores back, so it is not left behind
                            } else {
                                showResultView()
                                timer?.cancel()
                            }
                        }
                    }
                })
            }
        }, 200, 1000)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_increasespeed
    }

    override fun isToolbarEnabled(): Boolean {
        return false
    }

    override fun initViews() {
        findViewById<View>(R.id.line).visibility = View.GONE
        adContainer = findViewById<FrameLayout>(R.id.fl_ad_incre)
        // Both animated modes hide the result container first. Only the junk mode loads data and
        // creates the handler, which the clean task requires.
        if (increaseType == INCREASE_WECHAT) {
            findViewById<FrameLayout>(R.id.container).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.containerAnim).visibility = View.VISIBLE
            totalSteps = 9
            startAnimation()
        } else if (increaseType == INCREASE_JUNK) {
            findViewById<FrameLayout>(R.id.container).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.containerAnim).visibility = View.VISIBLE
            totalSteps = 9
            initJunkData()
            startAnimation()
        } else {
            // With no animation in this mode, the result screen is shown straight away.
            showResultView()
        }
    }

    override fun onStop() {
        super.onStop()
        stopPulse() // 隐藏时停止动画
    }

    override fun readIntentExtras(bundle: Bundle?) {
        super.readIntentExtras(bundle)
        if (bundle != null) {
            // A missing key falls back to the junk mode. A null bundle keeps the field's default,
            // which is the same mode.
            increaseType =
                bundle.getString(INCREASE_TYPE, INCREASE_JUNK)
        }
    }

    override fun onBackPressed() {
        // Back is swallowed while the animation layer is visible, so the timer's deciding tick
        // always gets to run.
        if (findViewById<RelativeLayout>(R.id.containerAnim).visibility == View.VISIBLE) {
            return
        }
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_left_icon -> finish()
        }
    }

    override fun onDestroy() {
        // Every done flag is set to true on destroy, whichever mode this screen ran.
        if (!CleanStats.junkDone) {
            CleanStats.junkDone = true
        }
        if (!CleanStats.wechatDone) {
            CleanStats.wechatDone = true
        }
        if (!CleanStats.safeDone) {
            CleanStats.safeDone = true
        }
        // Cancelling here stops further ticks from calling showResultView or opening VipActivity
        // after destruction.
        timer?.cancel()
        timer = null
        // A clean still running is cancelled and its queued messages dropped, for the same reason.
        cleanTask?.cancel(true)
        handler?.removeCallbacksAndMessages(null)
        if (adContainer != null) {
            adContainer!!.removeAllViews()
        }
        adContainer = null
        // Clears any Glide request on the animation image through the application context, so the
        // load does not outlive this activity.
        if (findViewById<ImageView>(R.id.iv_gif) != null) {
            Glide.with(applicationContext).clear(findViewById<ImageView>(R.id.iv_gif))
        }
        super.onDestroy()
    }
}
