/*
 * Runs a two-phase scan-then-clean screen: a Timer fires every 2000 ms after a 200 ms delay and,
 * on the UI thread, handles one category group per tick. In the scan phase it fills groups from
 * CleanScanTask results; in the clean phase it kills checked background apps or deletes checked
 * files, then slides their rows out. cleanGroups is the shared model behind CleanGroupAdapter,
 * indexed by the SCAN_TYPE_* constants, and scanType sets how many groups exist (1 for the boost
 * mode, 4 by default). The scanning, cleaning and finished flags gate the button in onClick, while
 * itemAnimationIdle makes each tick wait until the previous scan or removal chain is done. The
 * groups are built before the scan starts, cleaning begins only from a button tap after the scan
 * ends, and IncreasespeedActivity opens when cleaning completes.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.core.content.ContextCompat
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.utils.DimenUtils
import com.seltalia.wisdomclean.utils.FileUtils
import com.seltalia.wisdomclean.utils.SpanUtils
import cleanlist.CleanGroup
import cleanlist.CleanGroup.CleanItem
import cleanlist.CleanGroupAdapter
import scanner.CleanScanTask
import scanner.ScanResult
import config.CleanStats
import kotlinx.android.synthetic.main.activity_oneclean.*
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random

@SuppressLint("SetTextI18n")
class OneCleanActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created in initExpandableList; stays null until then, and later code guards it with ?. or a
     * null check.
     */
    private var cleanAdapter: CleanGroupAdapter? = null
    /**
     * True from startScanTask until the last group's scan result arrives; onClick refuses to clean
     * while it is set.
     */
    private var scanning = false
    private var cleaning = false
    /**
     * Set once cleaning completes; after that, a button tap only shows a toast and closes the
     * screen.
     */
    private var finished = false
    /**
     * Busy flag shared by both phases: a timer tick does nothing while it is false, so a group's
     * scan or row-removal chain finishes before the next group starts.
     */
    private var itemAnimationIdle = true
    private var scanTimer: Timer? = null
    private var cleanTimer: Timer? = null
    /**
     * Endless pulse started when the scan ends; onClick stops it before cleaning.
     */
    private var pulseAnimation: YoYo.YoYoString? = null
    /**
     * Read from the extras key ROUTER_FROM_OUT, default false.
     */
    private var routerFromOut = false

    /**
     * Group titles by index, filled in init in the order of SCAN_TYPE_JIASU to SCAN_TYPE_LAJI.
     */
    private val categoryNames: Array<String>
    /**
     * Used both as the number of groups to build and scan (0 until scanType) and as the mode: 1
     * gives the boost title and BOOST result page.
     */
    private var scanType: Int = SCAN_TYPE_CHUQING
    /**
     * One CleanGroup per index below scanType, so cleanGroups[SCAN_TYPE_JIASU] is the running-apps
     * group.
     */
    private val cleanGroups: MutableList<CleanGroup> = ArrayList()


    /**
     * 切换子项复选框
     * @param groupIndex    分组索引
     * @param childIndex    子项索引，如果-1则操作整个分组
     * @param checked       是否选中
     */
    private fun setCheckState(groupIndex: Int, childIndex: Int, checked: Boolean) {
        // groupIndex and any childIndex other than -1 must be valid, or the list access throws.
        val group = this.cleanGroups[groupIndex]
        var totalSize = 0L
        // The group total always counts checked children only. For example, with children of 100
        // and 50 bytes, unchecking the second leaves checked = false and totalSize = 100.
        if (childIndex != -1) {
            // 如果是单选，则直接选中，并刷新大小
            group.childList[childIndex].checked = checked
            var allChecked = true

            group.childList.forEach {
                if (it.checked)
                    totalSize += it.size
                else
                    allChecked = false
            }
            group.checked = allChecked
            group.totalSize = totalSize
        } else {
            // In the whole-group branch, every child takes the same state, so the total is either
            // the sum of all sizes or 0; an empty group gets 0.
            group.checked = checked
            group.childList.forEach {
                it.checked = checked
                if (it.checked)
                    totalSize += it.size
            }
            group.totalSize = totalSize
        }
        cleanAdapter?.notifyDataSetChanged()
    }

    /**
     * Kills each listed package except this app's own; the try wraps the whole loop, so one
     * exception stops the remaining kills.
     */
    private fun killBackgroundApps(context: Context, list: List<CleanItem>) {
        try {
            val activityManager =
                context.getSystemService(android.content.Context.ACTIVITY_SERVICE) as ActivityManager
            list.forEach {
                if (it.packageName != "com.seltalia.wisdomclean") {
                    activityManager.killBackgroundProcesses(it.packageName)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds scanType empty, checked groups before any scan runs. scanType must be 1 to 4, since
     * categoryNames has four entries.
     */
    private fun initExpandableList() {
        (0 until scanType).forEach { index ->
            val group = CleanGroup().apply {
                this.name = categoryNames[index]
                this.totalSize = 0
                this.checked = true
                this.childList = ArrayList()
            }
            cleanGroups.add(group)
        }
        cleanAdapter = CleanGroupAdapter(this, cleanGroups)
        elv_clean.setAdapter(cleanAdapter)
        elv_clean.setHasTransientState(false)

        (0 until cleanGroups.size).forEach {
            elv_clean.expandGroup(it)
        }
        // Checkbox taps in the adapter feed back into setCheckState, which updates the model and
        // refreshes the list.
        cleanAdapter?.onGroupCheckListener =
            object : CleanGroupAdapter.OnGroupCheckListener {
                override fun onGroupChecked(groupIndex: Int, checked: Boolean) {
                    setCheckState(groupIndex, -1, checked)
                }
            }
        cleanAdapter?.onChildCheckListener =
            object : CleanGroupAdapter.OnChildCheckListener {
                override fun onChildChecked(groupIndex: Int, childIndex: Int, checked: Boolean) {
                    setCheckState(groupIndex, childIndex, checked)
                }
            }
        // Shows a toast on any child tap and returns false, so the tap is not reported as handled.
        elv_clean.setOnChildClickListener { _, _, _, _, _ ->
            showToast("\u6B64\u6587\u4EF6\u6E05\u7406\u540E\u65E0\u5F71\u54CD\uFF0C\u8BF7\u653E\u5FC3\u6E05\u7406")
            false
        }
    }

    private fun initHeader() {
        // The back icon is hidden, but it still gets the click listener; onClick handles it with
        // finish().
        headerContainer.setBackgroundColor(Color.parseColor("#8278DC"))
        line.visibility = View.GONE
        // scan type 1 is the boost mode
        tv_title.text = if (scanType == 1) "一键加速" else "垃圾清理"
        tv_title.setTextColor(Color.WHITE)
        iv_left_icon.visibility = View.GONE
        iv_left_icon.setImageResource(R.mipmap.ic_arrow_back)
        iv_left_icon.setOnClickListener(this)
        btnClean.setOnClickListener(this)
    }

    /**
     * 滑出动画
     */
    private fun animateChildRemoval(groupIndex: Int, childIndex: Int, item: CleanItem?) {
        // Removes item from group groupIndex with a 400 ms slide, then continues with the next
        // checked child of the same group, so one call clears every checked child in turn.
        if (childIndex == -1 || item == null) return
        var childrenAbove = 0
        (0 until groupIndex).forEach {
            childrenAbove += cleanGroups[it].childList.size
        }
        // Flat row index, assuming every group is expanded with one header row each. For example,
        // groupIndex 2 with 3 and 5 children above and childIndex 1 gives 2 + 1 + 8 + 1 = 12.
        val flatPosition = groupIndex + 1 + childrenAbove + childIndex

        // getChildAt counts only rows on screen, so a row out of view is null: it is removed at
        // once, without the slide.
        val view = elv_clean.getChildAt(flatPosition - elv_clean.firstVisiblePosition)

        // Slides the row left by its own width; a null view gives a zero-distance animation that
        // is never started.
        val slideLeft = TranslateAnimation(0f, -(view?.width ?: 0).toFloat(), 0f, 0f).apply {
            duration = 400
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(p0: Animation?) {

                }

                override fun onAnimationStart(p0: Animation?) {

                }

                // Runs after the slide, or straight away through also when the row is off screen,
                // so off-screen rows are removed in one synchronous recursion.
                override fun onAnimationEnd(p0: Animation?) {
                    // 清除动画
                    view?.clearAnimation()
                    // 移除数据
                    cleanGroups[groupIndex].childList.remove(item)
                    cleanAdapter?.notifyDataSetChanged()
                    var anyRemain = false
                    val childList = cleanGroups[groupIndex].childList
                    for (index in childList.indices) {
                        if (childList[index].checked) {
                            anyRemain = true
                            // Recursion restarts the search from index 0, because the removal
                            // shifted later indexes down.
                            animateChildRemoval(groupIndex, index, childList[index])
                            break
                        }
                    }
                    // itemAnimationIdle goes back to true only after the group has no checked
                    // child left, which lets the next clean tick proceed.
                    if (!anyRemain) {
                        itemAnimationIdle = true
                    }
                }
            }.also { if (view == null) it.onAnimationEnd(null) })
        }
        view?.startAnimation(slideLeft)
    }

    /**
     * Each acting tick cleans group taskType and then advances; a tick that arrives while a
     * removal chain runs is skipped. With scanType 4, groups 0 to 3 are handled on four acting
     * ticks, and a fifth tick finishes.
     */
    private fun startCleanTask() {
        elv_clean.smoothScrollToPosition(0)
        btnClean.startCycle()
        var taskType = 0
        // Set before the timer starts, so a second button tap only shows the cleaning toast.
        cleaning = true
        itemAnimationIdle = true
        cleanTimer = Timer()
        cleanTimer!!.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (itemAnimationIdle) {
                        // Completion is checked before any work, so the last group's rows are
                        // fully gone before the result page opens.
                        if (itemAnimationIdle && taskType == scanType) {
                            btnClean.pauseCycle()
                            btnClean.text = "清理完成"
                            cleaning = false
                            finished = true
                            cleanTimer?.cancel()
                            openIncreaseSpeedPage()
                            return@runOnUiThread
                        }
                        (when (taskType) {
                            SCAN_TYPE_JIASU -> "\u6B63\u5728\u6E05\u7406 \u8FD0\u884C\u7A0B\u5E8F..."
                            SCAN_TYPE_HUANCUN -> "\u6B63\u5728\u6E05\u7406 \u7CFB\u7EDF\u7F13\u5B58..."
                            SCAN_TYPE_LINSHI -> "\u6B63\u5728\u6E05\u7406 \u4E34\u65F6\u6587\u4EF6..."
                            SCAN_TYPE_LAJI -> "\u6B63\u5728\u6E05\u7406 \u5E7F\u544A\u5783\u573E..."
                            else -> null
                        })?.also {
                            btnClean.text = it
                        }
                        // With no adapter, the group is skipped, but taskType still advances.
                        if (cleanAdapter != null) {
                            // The running-apps group is cleaned by killing its checked packages;
                            // every other group deletes the checked files that have a path.
                            if (taskType == SCAN_TYPE_JIASU) {
                                killBackgroundApps(
                                    mContext,
                                    cleanGroups[taskType].childList.filter { it.checked }
                                )
                            }
                            if (taskType != SCAN_TYPE_JIASU) {
                                try {
                                    cleanGroups[taskType].childList.forEach {
                                        val path = it.path
                                        if (path != null && it.checked) {
                                            FileUtils.deleteFile(path)
                                            FileUtils.notifyFileDeleted(path, this@OneCleanActivity)
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    showToast("\u5220\u9664\u5931\u8D25")
                                }
                            }
                            val list = cleanGroups[taskType].childList
                            val firstChecked = list.indexOfFirst { it.checked }
                            // A group with nothing checked leaves itemAnimationIdle true, so the
                            // next tick moves on at once.
                            if (firstChecked >= 0) {
                                itemAnimationIdle = false
                                animateChildRemoval(taskType, firstChecked, list[firstChecked])
                            }
                        }
                        ++taskType
                    }
                }
            }
        }, 200L, 2000L)
    }

    /**
     * taskType lives in this closure and is only changed on the UI thread. The ticks repeat every
     * 2000 ms until all scanType groups have reported.
     */
    private fun startScanTask() {
        var taskType = 0
        scanning = true
        container.setIntercept(scanning)
        btnClean.startCycle()
        scanTimer = Timer()
        scanTimer!!.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // Skips the tick while a scan is in flight (onStart cleared the flag) or once
                    // all groups are done.
                    if (!itemAnimationIdle || taskType == scanType) return@runOnUiThread
                    CleanScanTask(taskType, object : CleanScanTask.ScanCallback {
                        override fun onScanResult(scanResult: MutableList<ScanResult>?) {
                            if (scanResult != null) {
                                // Marks the scan as finished so later ticks may start the next
                                // group.
                                itemAnimationIdle = true
                                scanResult.forEach {
                                    // Every result arrives checked, so the total below is the full
                                    // size of the group.
                                    cleanGroups[taskType].childList.add(CleanItem().apply {
                                        type = it.type()
                                        name = it.name()
                                        size = it.size()
                                        path = it.path()
                                        packageName = it.packageName()
                                        hint = "建议清理"
                                        checked = true
                                    })
                                }
                                val maxIndex = 15 + Random.nextInt(5)
                                // maxIndex is 15 to 19. If the boost group holds more than
                                // maxIndex + 1 entries it is cut to maxIndex + 1. With 25 entries
                                // and maxIndex = 17, indexes 24 down to 18 go, leaving 18. Removing
                                // from the end keeps the lower indexes valid.
                                if (taskType == SCAN_TYPE_JIASU && (cleanGroups[SCAN_TYPE_JIASU].childList.size - 1) > maxIndex) {
                                    for (j in cleanGroups[SCAN_TYPE_JIASU].childList.size - 1 downTo (maxIndex + 1)) {
                                        cleanGroups[SCAN_TYPE_JIASU].childList.removeAt(j)
                                    }
                                }
                                cleanGroups[taskType].totalSize = cleanGroups[taskType].childList.filter { it.checked }.sumOf { it.size }
                                cleanAdapter?.notifyDataSetChanged()
                                // After the last group: release the touch intercept, scroll to the
                                // bottom and pulse the button with no end (YoYo.INFINITE). post waits
                                // for the button to be laid out. onClick stops the pulse before
                                // cleaning starts.
                                if (taskType == scanType - 1) {
                                    container.setIntercept(false)
                                    elv_clean.smoothScrollToPosition(elv_clean.count)
                                    btnClean?.post {
                                        pulseAnimation = YoYo.with(Techniques.Pulse)
                                            .duration(500)
                                            .repeat(YoYo.INFINITE).playOn(btnClean)
                                    }
                                }
                            }
                            // taskType advances after every result, null or not, and reaching
                            // scanType ends the scan phase.
                            if (++taskType == scanType) {
                                scanTimer?.cancel()
                                btnClean.pauseCycle()
                                btnClean.text = "开始清理"
                                scanning = false
                                if (tvClean.visibility == View.VISIBLE) {
                                    // junkCount is set only while it is still 0, to the
                                    // running-apps count of the first completed scan; later scans
                                    // leave it unchanged.
                                    if (CleanStats.junkCount == 0) {
                                        CleanStats.junkCount = cleanGroups[0].childList.size
                                    }
                                    // Builds the summary text with the app count styled by the
                                    // settings that follow it: colour, bold and 30 dp.
                                    tvClean.text = SpanUtils().apply {
                                        append("\u68C0\u6D4B\u5230\u60A8\u7684\u540E\u53F0\u8F6F\u4EF6\u5171\u8FD0\u884C\n")
                                        append(cleanGroups[0].childList.size.toString())
                                        setForegroundColor(ContextCompat.getColor(mContext, R.color.color_FDEB98))
                                        setBold()
                                        setFontSize(DimenUtils.dpToPx(30))
                                        append("\u6B3E")
                                        setForegroundColor(ContextCompat.getColor(mContext, R.color.color_FDEB98))
                                    }.create()
                                }
                            }
                        }

                        // Clearing itemAnimationIdle here makes the timer skip ticks until
                        // onScanResult sets it back.
                        override fun onStart() {
                            itemAnimationIdle = false
                            (when (taskType) {
                                SCAN_TYPE_JIASU -> "\u6B63\u5728\u626B\u63CF \u8FD0\u884C\u7A0B\u5E8F..."
                                SCAN_TYPE_HUANCUN -> "\u6B63\u5728\u626B\u63CF \u7CFB\u7EDF\u7F13\u5B58..."
                                SCAN_TYPE_LINSHI -> "\u6B63\u5728\u626B\u63CF \u4E34\u65F6\u6587\u4EF6..."
                                SCAN_TYPE_LAJI -> "\u6B63\u5728\u626B\u63CF \u5E7F\u544A\u5783\u573E..."
                                else -> null
                            })?.let {
                                btnClean.text = it
                            }
                            // Selects the group being scanned in the list.
                            elv_clean.setSelectedGroup(taskType)
                        }
                    }).execute()
                }
            }
        }, 200, 2000)
    }

    /**
     * Does nothing if the activity is already destroyed, because a late timer tick can call this.
     * Otherwise it resets the matching CleanStats flag and passes BOOST for scanType 1 or CLEAN
     * for any other value.
     */
    private fun openIncreaseSpeedPage() {
        if (isDestroyed) return
        val bundle = Bundle()
        if (scanType == 1) {
            CleanStats.boostDone = false
            bundle.putString("INCREASE_TYPE", "BOOST")
        } else {
            CleanStats.cleanDone = false
            bundle.putString("INCREASE_TYPE", "CLEAN")
        }
        launchActivityWithBundle(IncreasespeedActivity::class.java, bundle)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_oneclean
    }

    override fun readIntentExtras(extras: Bundle?) {
        super.readIntentExtras(extras)
        // With no extras, scanType stays SCAN_TYPE_CHUQING (all four groups) and routerFromOut
        // stays false.
        extras ?: return
        scanType = extras.getInt(SCAN_TYPE, SCAN_TYPE_CHUQING)
        routerFromOut = extras.getBoolean(ROUTER_FROM_OUT, false)
    }

    /**
     * The order matters: the header and groups must exist before startScanTask reads cleanGroups
     * and btnClean.
     */
    override fun initViewsAndData() {
        initHeader()
        initExpandableList()
        startScanTask()
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    /**
     * Empty and without super, so the back key does not close this screen.
     */
    override fun onBackPressed() {

    }

    /**
     * The button checks are applied in order: finished, scanning, cleaning, then VIP status. Only
     * a VIP tap after a completed scan starts cleaning.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_left_icon -> finish()
            R.id.btnClean -> {
                if (finished) {
                    showToast("您的手机已经很干净啦！")
                    finish()
                    return
                }
                if (this.scanning) {
                    showToast("正在扫描中...")
                    return
                }
                if (this.cleaning) {
                    showToast("正在清理中...")
                    return
                }
                if (!VipManager.getInstance().isVip()) {
                    launchActivity(VipActivity::class.java)
                    return
                }
                pulseAnimation?.stop()
                this.startCleanTask()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The show-when-locked setting is applied before super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { //API 28及以上可以直接通过这个方法设置
            setShowWhenLocked(true) //设置Activity可以显示在锁屏界面上面
        } else {
            //API 28以下使用addFlags方法
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Cancelling the timers prevents new ticks from touching views after destruction.
     */
    override fun onDestroy() {
        scanTimer?.cancel()
        scanTimer = null
        cleanTimer?.cancel()
        cleanTimer = null
        super.onDestroy()
    }

    init {
        categoryNames = arrayOf(
            "运行程序",
            "系统缓存",
            "临时文件",
            "广告垃圾"
        )
    }

    companion object {
        /**
         * Group indexes in cleanGroups and categoryNames, from 0 to 3.
         */
        const val SCAN_TYPE_JIASU = 0
        const val SCAN_TYPE_HUANCUN = 1
        const val SCAN_TYPE_LINSHI = 2
        const val SCAN_TYPE_LAJI = 3
        /**
         * Default scanType. As a count, it covers all four groups.
         */
        const val SCAN_TYPE_CHUQING = 4

        /**
         * Intent extra keys read in readIntentExtras.
         */
        private const val SCAN_TYPE = "SCAN_TYPE"
        private const val ROUTER_FROM_OUT = "ROUTER_FROM_OUT"
    }
}
