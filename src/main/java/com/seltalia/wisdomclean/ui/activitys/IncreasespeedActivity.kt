/*
 * Runs a one-tap optimisation screen that either plays a timed animation for the chosen task or
 * goes straight to a result panel, depending on the task's done flag in CleanStats. While the
 * animation plays, a Timer ticks once a second and its handler hops to the UI thread. The handler
 * then hands off to OneCleanActivity, sends non-VIP users to VipActivity, or swaps in the result
 * panel. The result panel fills in the headline numbers, stamps usage times and lists one or two
 * other tasks as suggestions. Tapping a suggestion marks that task done and reopens this activity
 * for it, so the new instance plays its animation.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.CleanDataManager
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.utils.DimenUtils
import com.seltalia.wisdomclean.utils.FrequencyLimiter
import com.seltalia.wisdomclean.utils.LogUtils
import com.seltalia.wisdomclean.utils.SpanUtils
import adapter.CleanAdapter
import app.image.ImageLoader
import listener.OnItemClickListener
import config.CleanStats
import kotlinx.android.synthetic.main.activity_increasespeed.*
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random

/**
 * 一键加速 - 动画
 */
class IncreasespeedActivity : BaseActivity(), View.OnClickListener {

    private var isLoadExpress = false
    private var timer: Timer? = null            //动画计时器
    /**
     * Forwarded unchanged as ROUTER_FROM_OUT when the timer hands off to OneCleanActivity.
     */
    private var routerFromOut = false
    private var adContainer: FrameLayout? = null //广告容器
    private var pulseAnimation: YoYo.YoYoString? = null
    /**
     * Drives every branch in this class. Values outside the listed ones fall through to the else
     * branches and get a "---" headline.
     */
    private var increaseType =
        "BOOST"           // BOOST | CLEAN | SAVE_ELECTRICITY | COOL | SPEED_TEST
    private var wifiSpeed = "10Mbps"           // 加速结果 网速
    /**
     * Tick count that ends the animation. The hand-off check fires when the counter equals
     * stepTarget - 2.
     */
    private var stepTarget = 5                   // 动画结束时间
    private var statType = ""

    /**
     * Lazy so that one instance is shared by the recycler and by startPulseOnFirstItem, which
     * looks up row 0 through it.
     */
    private val layoutManager by lazy { LinearLayoutManager(this) }
    /**
     * Suggestion types shown in recy_clean. The click handler maps a tapped position back to a
     * type through this same list, so it must not change after the adapter gets it.
     */
    private val typeList = mutableListOf<String>()


    override fun getLayoutId(): Int {
        return R.layout.activity_increasespeed
    }

    override fun isToolbarEnabled() = false

    /**
     * Bundle.getString with a default also returns the default when the key maps to null, so
     * increaseType and wifiSpeed never become null here.
     */
    override fun readArguments(arguments: Bundle?) {
        super.readArguments(arguments)
        arguments?.let {
            increaseType = it.getString("INCREASE_TYPE", "BOOST")
            wifiSpeed = it.getString("INCREASE_WIFI_SPEED", "10Mbps")
            isLoadExpress = it.getBoolean("IS_LOAD_EXPRESS", false)
            routerFromOut = it.getBoolean("ROUTER_FROM_OUT", false)
        }
    }

    override fun initViews() {

        line.visibility = View.GONE

        adContainer = findViewById<FrameLayout>(R.id.fl_ad_incre)

        // COOL is not listed, so it maps to "unknown" like any other unmatched type.
        statType = when (increaseType) {
            "BOOST" -> "BOOST"
            "CLEAN" -> "CLEAN"
            "SAVE_ELECTRICITY" -> "SAVE_POWER"
            "SPEED_TEST" -> "SPEED_TEST"
            else -> "unknown"
        }



        // The animation plays only when the type's done flag is already true, and each done flag
        // is set by a suggestion tap or by onDestroy. SPEED_TEST has no flag, so it always goes
        // straight to the results.
        if ((increaseType == "BOOST" && CleanStats.boostDone) || (increaseType == "CLEAN" && CleanStats.cleanDone)
            || (increaseType == "SAVE_ELECTRICITY" && CleanStats.saveDone) || (increaseType == "COOL" && CleanStats.coolDone)
        ) {

            container.visibility = View.GONE
            containerAnim.visibility = View.VISIBLE
            // A target of 9 moves the COOL hand-off to tick 7, about 6.2 s in (first tick at 200
            // ms, then one per second). SAVE_ELECTRICITY shows its results earlier, at tick 3.
            if (increaseType == "SAVE_ELECTRICITY" || increaseType == "COOL") stepTarget = 9

        } else {
            // Returning here skips startAnimation, so no Timer is created and onBackPressed is not
            // blocked.
            showResultPanel()
            return
        }



        startAnimation()

    }

    /**
     * setupRecycler runs before recordUsage, so it still sees the previous last*Time for the
     * current type. The explicit removal of the current type in setupRecycler covers that case.
     */
    private fun showResultPanel() {
        containerAnim.visibility = View.GONE
        container.visibility = View.VISIBLE
        setupTitles()
        setupRecycler()

        recordUsage()

        // This first attempt can find no row 0 if the list has not been laid out yet. The
        // global-layout listener in setupRecycler schedules a second try.
        scheduleRecyclerPulse()

    }

    private fun startPulseOnFirstItem() {
        // Returns null until the recycler has laid out row 0. In that case nothing pulses and the
        // call does nothing.
        val firstRow = layoutManager.findViewByPosition(0)
        val btn = firstRow?.findViewById<TextView>(R.id.item_task_click)
        // 等待按钮布局完成后再开始动画
        btn?.post { playPulse(btn) }
    }

    /** 按钮循环脉冲动画 */
    private fun playPulse(view: TextView) {
        // The pulse repeats indefinitely, so it must be stopped in stopPulse. A pulse scheduled
        // twice (directly and from the first layout) replaces the earlier one instead of leaving it
        // running.
        stopPulse()
        pulseAnimation = YoYo.with(Techniques.Pulse)
            .duration(500)
            .repeat(YoYo.INFINITE)
            .playOn(view)
    }

    override fun onStop() {
        super.onStop()
        stopPulse()
    }

    /**
     * Called from onStop and before every new pulse, so at most one infinite YoYo animation is
     * held at a time.
     */
    fun stopPulse() {
        pulseAnimation?.stop()
        pulseAnimation = null
    }

    private fun setupTitles() {
        val top: CharSequence
        val middle: String
        val btnTxt: String
        when (increaseType) {
            "BOOST" -> {
                // The value is generated only while it is still 0, so repeat visits show the same
                // number until CleanStats resets it. nextInt excludes its upper bound, so the
                // result is 10 to 24.
                if (CleanStats.boostPercent == 0)
                    CleanStats.boostPercent = Random.nextInt(10, 25)

                top = SpanUtils()
                    .append("运行速度已提升")
                    .append("${CleanStats.boostPercent}%")
                    .setForegroundColor(ContextCompat.getColor(this, R.color.color_FFDD0C))
                    .create()
                middle = "成功清理完成"
                btnTxt = "一键加速"
            }

            "CLEAN" -> {
                // Gives 3 to 12 apps, kept in CleanStats the same way as boostPercent.
                if (CleanStats.cleanAppCount == 0)
                    CleanStats.cleanAppCount = Random.nextInt(3, 13)

                top = SpanUtils()
                    .append("已经清理后台软件")
                    .append("${CleanStats.cleanAppCount}个")
                    .setForegroundColor(ContextCompat.getColor(this, R.color.color_FFDD0C))
                    .create()
                middle = "成功清理完成"
                btnTxt = "一键清理"

            }

            "SAVE_ELECTRICITY" -> {

                // Gives 20 to 59 minutes, generated only while the stored value is 0.
                if (CleanStats.standbyMinutes == 0)
                    CleanStats.standbyMinutes = Random.nextInt(20, 60)

                top = SpanUtils()
                    .append("延长待机时间")
                    .append("${CleanStats.standbyMinutes}分钟")
                    .setForegroundColor(ContextCompat.getColor(this, R.color.color_FFDD0C))
                    .create()
                middle = "电池已达到最佳状态"
                btnTxt = "超强省电"

            }

            "COOL" -> {
                // Gives 2 to 6 degrees, generated only while the stored value is 0.
                if (CleanStats.coolDegrees == 0)
                    CleanStats.coolDegrees = Random.nextInt(2, 7)

                top = SpanUtils()
                    .append("电池成功降温")
                    .append("${CleanStats.coolDegrees}°C")
                    .setForegroundColor(ContextCompat.getColor(this, R.color.color_FFDD0C))
                    .create()
                middle = "电池已达到最佳状态"
                btnTxt = "瞬间降温"

            }

            "SPEED_TEST" -> {
                // Shows the INCREASE_WIFI_SPEED argument as passed, or "10Mbps" if it was missing.
                top = SpanUtils()
                    .append("您的网速达到了\n")
                    .append(wifiSpeed)
                    .setForegroundColor(ContextCompat.getColor(this, R.color.color_FFDD0C))
                    .create()
                middle = "网速像飞一样快~"
                btnTxt = "网络测速"
            }

            else -> {
                top = SpanUtils()
                    .append("---")
                    .create()
                middle = ""
                btnTxt = ""
            }
        }

        tv_title_1.text = top
        tv_info_1.text = middle
        line.visibility = View.GONE
        tv_title.text = btnTxt
        tv_title.setTextColor(Color.WHITE)
        iv_left_icon.visibility = View.VISIBLE
        iv_left_icon.setImageResource(R.mipmap.ic_arrow_back_white)
        iv_left_icon.setOnClickListener(this)
    }

    /**
     * Each of the four task types records "now" in CleanStats every time. The CleanDataManager
     * stamp is refreshed only when FrequencyLimiter reports it as more than 3 days old. SPEED_TEST
     * and other types record nothing.
     */
    private fun recordUsage() {

        LogUtils.log("AAAA" + increaseType)
        when (increaseType) {
            "BOOST" -> {
                CleanStats.lastBoostTime = System.currentTimeMillis()
                if (FrequencyLimiter.isOverDays(CleanDataManager.getFakeBoostTime(), 3))
                    CleanDataManager.setFakeBoostTime(System.currentTimeMillis())
                LogUtils.log("AAAA" + increaseType + "" + CleanDataManager.getFakeBoostTime())
            }

            "CLEAN" -> {
                CleanStats.lastCleanTime = System.currentTimeMillis()
                if (FrequencyLimiter.isOverDays(CleanDataManager.getFakeCleanTime(), 3))
                    CleanDataManager.setFakeCleanTime(System.currentTimeMillis())
                LogUtils.log("AAAA" + increaseType + "" + CleanDataManager.getFakeCleanTime())

            }

            "SAVE_ELECTRICITY" -> {
                CleanStats.lastSaveBatteryTime = System.currentTimeMillis()
                if (FrequencyLimiter.isOverDays(CleanDataManager.getFakeSaveBatteryTime(), 3))
                    CleanDataManager.setFakeSaveBatteryTime(System.currentTimeMillis())
                LogUtils.log("AAAA" + increaseType + "" + CleanDataManager.getFakeSaveBatteryTime())

            }

            "COOL" -> {
                CleanStats.lastCoolTime = System.currentTimeMillis()
                if (FrequencyLimiter.isOverDays(CleanDataManager.getFakeCoolTime(), 3))
                    CleanDataManager.setFakeCoolTime(System.currentTimeMillis())
                LogUtils.log("AAAA" + increaseType + "" + CleanDataManager.getFakeCoolTime())

            }
        }


    }

    private fun setupRecycler() {

        // Speed test results never show suggestions, so recy_clean keeps its layout visibility.
        if (TextUtils.equals(increaseType, "SPEED_TEST")) return
        // 添加推荐项
        if (FrequencyLimiter.isOverDays(CleanStats.lastBoostTime, 2)) {
            typeList.add("BOOST")
        }
        if (FrequencyLimiter.isOverDays(CleanStats.lastCleanTime, 2)) {
            typeList.add("CLEAN")
        }
        if (FrequencyLimiter.isOverDays(CleanStats.lastSaveBatteryTime, 2)) {
            typeList.add("SAVE_ELECTRICITY")
        }

        // Returning with an empty list also makes scheduleRecyclerPulse return at once.
        if (typeList.size == 0) return

        // Example for BOOST with all three types stale: [BOOST, CLEAN, SAVE_ELECTRICITY] becomes
        // [CLEAN, SAVE_ELECTRICITY] here, and the random drop below leaves one item. For COOL,
        // nothing is removed here, so the drop leaves two.
        var isContains = false
        typeList.forEach {
            if (TextUtils.equals(it, increaseType)) isContains = true
        }

        if (isContains) {
            typeList.remove(increaseType)
        }

        if (typeList.size == 0) return

        // When more than one suggestion remains, a random one is dropped.
        if (typeList.size > 1)
            typeList.removeAt(Random.nextInt(0, typeList.size))


        recy_clean.visibility = View.VISIBLE
        recy_clean.layoutManager = layoutManager
        val adapter =
            CleanAdapter(this, typeList)
        recy_clean.adapter = adapter

        // Runs once after the first layout, when row 0 exists, then unregisters itself so later
        // layouts do not restart the pulse.
        recy_clean.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                scheduleRecyclerPulse()
                recy_clean.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Setting the target's done flag before launching makes the new instance's initViews play
        // the animation instead of jumping to the results.
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val extras = Bundle()
                val type = typeList[position]

                when (type) {
                    "BOOST" -> {
                        CleanStats.boostDone = true
                        extras.putString("INCREASE_TYPE", "BOOST")
                    }

                    "CLEAN" -> {
                        CleanStats.cleanDone = true
                        extras.putString("INCREASE_TYPE", "CLEAN")
                    }

                    "SAVE_ELECTRICITY" -> {
                        CleanStats.saveDone = true
                        extras.putString("INCREASE_TYPE", "SAVE_ELECTRICITY")
                    }

                    else -> {
                        // Any type without a done flag is ignored and nothing is launched.
                        return
                    }
                }
                launchActivityWithExtras(
                    IncreasespeedActivity::class.java,
                    extras
                )

            }
        })
    }

    /**
     * Public and called from two places. The 200 ms delay on the main looper gives the first row
     * time to exist before it is looked up.
     */
    fun scheduleRecyclerPulse() {
        if (typeList.size == 0) return
        Handler(Looper.getMainLooper())
            .postDelayed({ startPulseOnFirstItem() }, 200)
    }

    override fun onBackPressed() {
        // Back is swallowed while the animation layer is showing. The timer then ends the screen
        // itself by handing off, opening VipActivity or showing the results.
        if (containerAnim.visibility == View.VISIBLE) return
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_left_icon -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // On Android P and later the Activity method is used; on older versions the window flag is
        // used. Both are set before super.onCreate runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setShowWhenLocked(true)

        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {

        // The boost, clean and power-saving done flags are all true once any instance is
        // destroyed, so later opens of those types play the animation.
        if (!CleanStats.boostDone)
            CleanStats.boostDone = true
        if (!CleanStats.cleanDone)
            CleanStats.cleanDone = true
        if (!CleanStats.saveDone)
            CleanStats.saveDone = true

        // Cancelling stops further ticks, so no UI work is posted to a destroyed activity.
        timer?.cancel()
        timer = null
        adContainer?.removeAllViews()
        adContainer = null
        // Clears any Glide request still loading into iv_gif.
        if (iv_gif != null) Glide.with(applicationContext).clear(iv_gif)
        super.onDestroy()
    }


    private fun startAnimation() {

        // Only the four flagged types reach this point (see initViews), so the else branch runs
        // for BOOST.
        when (increaseType) {
            "CLEAN" -> {
                containerAnim.setBackgroundColor(Color.parseColor("#906cf4"))
                ImageLoader.loadResourceImage(this, R.drawable.rubbish, iv_gif)
            }

            "COOL" -> {
                containerAnim.setBackgroundColor(Color.parseColor("#187CFB"))
                ImageLoader.loadResourceImage(this, R.drawable.cool_optimize, iv_gif)
            }

            "SAVE_ELECTRICITY" -> {
                containerAnim.setBackgroundColor(ContextCompat.getColor(this, R.color.color_main))
                // Widens the image view to 200 dp only for the battery animation. The other types
                // keep the layout's width.
                iv_gif.layoutParams.width = DimenUtils.dp(200)
                ImageLoader.loadResourceImage(this, R.drawable.battery, iv_gif)
            }

            else -> {
                containerAnim.setBackgroundColor(Color.parseColor("#906cf4"))
                ImageLoader.loadResourceImage(this, R.drawable.rocket_anim, iv_gif)
                tv_progress.text = "正在检测后台常驻软件..."
            }
        }


        // A local counter captured by the task and changed only inside runOnUiThread, so it is
        // never touched from the Timer thread.
        var step = 0
        timer = Timer()
        // First tick after 200 ms, then every 1000 ms. Each tick posts its work to the main
        // thread, since TimerTask runs on the Timer's own thread.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    step++
                    if (increaseType == "SAVE_ELECTRICITY" && step >= 3) {
                        showResultPanel()
                        timer?.cancel()

                    }

                    // With the default target of 5, this runs on tick 3. CLEAN and BOOST hand off
                    // to OneCleanActivity with SCAN_TYPE 4 and 1. The other types go through the
                    // VIP check before the results. A hand-off or a trip to VipActivity closes this
                    // screen, whose animation layer ignores back.
                    if (step == stepTarget - 2) {
                        if (increaseType == "CLEAN") {
                            timer?.cancel()
                            val cleanExtras = Bundle()
                            cleanExtras.putInt(
                                "SCAN_TYPE",
                                OneCleanActivity.SCAN_TYPE_CHUQING
                            )
                            cleanExtras.putBoolean(
                                "ROUTER_FROM_OUT",
                                routerFromOut
                            )
                            launchActivityWithExtras(
                                OneCleanActivity::class.java,
                                cleanExtras
                            )
                            finish()
                            return@runOnUiThread
                        }

                        if (increaseType == "BOOST") {
                            timer?.cancel()
                            val boostExtras = Bundle()
                            boostExtras.putInt("SCAN_TYPE", 1)

                            boostExtras.putBoolean(
                                "ROUTER_FROM_OUT",
                                routerFromOut
                            )
                            launchActivityWithExtras(
                                OneCleanActivity::class.java,
                                boostExtras
                            )
                            finish()
                            return@runOnUiThread

                        }

                        // Reached for COOL and any other type without a hand-off. Non-VIP users
                        // leave for VipActivity and never see the results.
                        if (!VipManager.getInstance().isVip()) {
                            launchActivity(VipActivity::class.java)
                            finish()
                            return@runOnUiThread
                        }

                        // VIP users get the result panel in place. The timer is cancelled
                        // afterwards so no further ticks repeat this work.
                        showResultPanel()
                        timer?.cancel()
                    }
                }

            }
        }, 200, 1000)

    }

    companion object {


    }


}
