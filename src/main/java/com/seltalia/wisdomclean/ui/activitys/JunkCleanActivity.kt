/*
 * Runs two background junk scans and shows what they find as five selectable groups in an
 * expandable list. The scans report through two listeners, which post messages to MainHandler. The
 * handler adds up the sizes per category, collects the found items into the lists owned by the
 * groups, and calls updateScanResults when each scan finishes. JunkAdapter reads the groups in
 * groupMap by position and handles taps on items and on whole groups. initData must bind the views
 * before initScanState, which needs progressBar and creates the handler and groupMap before any
 * scan starts. When both scans are done, the progress bar turns into a button that gathers the
 * selected items into ItemLoader and opens NewResultActivity.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.clean.bean.JunkItem
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.ui.widgets.StickyLayout
import com.seltalia.wisdomclean.utils.FileSizeUtils
import helper.IconCache
import helper.ImageUtils
import helper.ItemLoader
import listener.JunkScanListener
import model.JunkGroup
import permission.PermissionRequest
import task.CacheScanTask
import task.FileScanTask
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.Executors

/**
 * The lint suppression covers texts built by joining strings, such as the progress number plus "
 * %".
 */
@SuppressLint("SetTextI18n")
class JunkCleanActivity : BaseActivity(), View.OnClickListener {
    /**
     * View references are set by bindViews and stay null until initData has run.
     */
    private var backImageView: ImageView? = null
    private var junkSizeView: TextView? = null
    private var junkUnitView: TextView? = null
    private var totalView: TextView? = null
    private var progressPathView: TextView? = null
    private var expandableListView: ExpandableListView? = null
    private var stickyLayout: StickyLayout? = null
    private var progressBar: ProgressBar? = null
    private var progressTextView: TextView? = null
    /**
     * Sum of the sizes of all selected items in every group, rebuilt from zero each time
     * updateSelectedSize runs.
     */
    private var selectedSize: Long = 0
    /**
     * Running total of every progress item from both scans, shown in the large size readout. The
     * progress messages only add to it.
     */
    private var totalScannedSize: Long = 0
    /**
     * The five category sums are built from progress messages. updateScanResults copies them into
     * the group sizes once the matching scan has finished.
     */
    private var systemCacheSize: Long = 0
    private var appCacheSize: Long = 0
    private var obsoleteApkSize: Long = 0
    private var logFileSize: Long = 0
    private var tempFileSize: Long = 0
    /**
     * Keys are the GROUP_* constants 0 to 4, which are also the list positions in JunkAdapter.
     * Loops go from 0 until size, so the keys must stay contiguous from 0.
     */
    private var groupMap: HashMap<Int, JunkGroup>? = null
    private var systemCacheGroup: JunkGroup? = null
    private var appCacheGroup: JunkGroup? = null
    private var obsoleteApkGroup: JunkGroup? = null
    private var logFileGroup: JunkGroup? = null
    private var tempFileGroup: JunkGroup? = null
    /**
     * These are the same list objects assigned to the groups' items, so adding to them fills the
     * groups. Only the finish messages add to them.
     */
    private var systemCacheItems: ArrayList<JunkItem>? = null
    private var appCacheItems: ArrayList<JunkItem>? = null
    private var obsoleteApkItems: ArrayList<JunkItem>? = null
    private var logFileItems: ArrayList<JunkItem>? = null
    private var tempFileItems: ArrayList<JunkItem>? = null
    private var adapter: BaseExpandableListAdapter? = null
    /**
     * Set true by either start message and set false only when finishAnimator ends. While true,
     * group taps and new calls to startScans do nothing.
     */
    private var scanning = false
    /**
     * Each flag is set by its own finish message. updateScanResults finalises a category only when
     * its flag is set, and runs the finish animation only when both are set.
     */
    private var cacheScanDone = false
    private var fileScanDone = false
    private var handler: MainHandler? = null
    private var cacheScanTask: CacheScanTask? = null
    private var fileScanTask: FileScanTask? = null
    /**
     * One Animation object is started on the check icon of every group row that is in the scanning
     * state.
     */
    private var loadingAnimation: Animation? = null
    /**
     * progressAnimator shows made-up progress up to 99 while the scans run. finishAnimator is
     * built only after both scans are done.
     */
    private var progressAnimator: ObjectAnimator? = null
    private var finishAnimator: ObjectAnimator? = null
    private var scanPending = false

    /**
     * These callbacks may come from the scan task's worker threads, so each one only posts a
     * message. All field and view changes then happen on the handler's thread. handler must exist
     * before the task starts, and initScanState makes sure of that.
     */
    private val cacheScanListener: JunkScanListener = object : JunkScanListener {
        override fun onStart() {
            handler!!.obtainMessage(MSG_CACHE_SCAN_START).sendToTarget()
        }

        override fun onProgress(item: JunkItem) {
            val message = handler!!.obtainMessage(MSG_CACHE_SCAN_PROGRESS)
            // The message carries the found JunkItem, which MainHandler casts back from obj.
            message.obj = item
            message.sendToTarget()
        }

        override fun onFinish(items: ArrayList<JunkItem>) {
            val message = handler!!.obtainMessage(MSG_CACHE_SCAN_FINISH)
            message.obj = items
            message.sendToTarget()
        }
    }
    /**
     * Same as cacheScanListener, but it uses the file-scan message codes so MainHandler can tell
     * which scan is reporting.
     */
    private val fileScanListener: JunkScanListener = object : JunkScanListener {
        override fun onStart() {
            handler!!.obtainMessage(MSG_FILE_SCAN_START).sendToTarget()
        }

        override fun onProgress(item: JunkItem) {
            val message = handler!!.obtainMessage(MSG_FILE_SCAN_PROGRESS)
            message.obj = item
            message.sendToTarget()
        }

        override fun onFinish(items: ArrayList<JunkItem>) {
            val message = handler!!.obtainMessage(MSG_FILE_SCAN_FINISH)
            message.obj = items
            message.sendToTarget()
        }
    }

    /**
     * The order matters. bindViews must come before initScanState, whose animator targets
     * progressBar, and initScanState must come before the adapter is built, because it creates
     * groupMap. Scans already start inside initScanState. The handler shares this thread, so their
     * messages are handled only after initData returns and the adapter is attached.
     */
    override fun initData() {
        requestStoragePermission()
        bindViews()
        initScanState()
        adapter = JunkAdapter(this, groupMap!!)
        // The footer is added before setAdapter, which older platform versions require for list
        // footers.
        expandableListView!!.addFooterView(
            LayoutInflater.from(this).inflate(R.layout.footview_of_expandablelistview, null)
        )
        expandableListView!!.setAdapter(adapter)
        if (scanPending) {
            startScans()
        }
    }

    /**
     * Nothing here holds back the scan: initData goes straight on to bind views and start
     * scanning, whatever the answer.
     */
    private fun requestStoragePermission() {
        PermissionRequest.init(this)
            .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .request { granted, _, _ ->
                if (!granted) {
                    // On denial, it only shows the missing-permission dialog with a label string.
                    showMissingPermissionDialog("存储")
                }
            }
    }

    /**
     * Sets up the fake progress animation and resets the scan flags. Then it creates the five
     * empty groups, each tied to its own item list, registers them in groupMap, and finally starts
     * both scans.
     */
    private fun initScanState() {
        handler = MainHandler(this)
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading)
        // The animation ends at 99, not 100, so the bar never looks complete until finishAnimator
        // takes it to 100.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 99)
        progressAnimator?.setInterpolator(AccelerateInterpolator())
        // With AccelerateInterpolator the value grows with the square of elapsed time. At 15 of
        // the 30 seconds the fraction is 0.25, so the bar shows about 24.
        progressAnimator?.setDuration(30000L)
        progressAnimator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // While the made-up progress runs, the bar is not clickable, so it can't act as
                // the clean button too early.
                progressBar!!.setClickable(false)
            }

            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        // Mirrors each animated value into the label, for example 42 becomes "42 %".
        progressAnimator?.addUpdateListener(AnimatorUpdateListener { animation: ValueAnimator ->
            if (progressBar != null) {
                progressTextView!!.text = progressBar!!.progress.toString() + " %"
            }
        })
        cacheScanDone = false
        scanning = false
        fileScanDone = false
        systemCacheItems = ArrayList()
        appCacheItems = ArrayList()
        obsoleteApkItems = ArrayList()
        logFileItems = ArrayList()
        tempFileItems = ArrayList()
        // Every group starts UNSELECTED with size 0. The scan start messages switch the groups to
        // SCANNING.
        systemCacheGroup = JunkGroup()
        systemCacheGroup!!.name = resources.getString(R.string.system_cache)
        systemCacheGroup!!.size = 0L
        systemCacheGroup!!.state = GROUP_STATE_UNSELECTED
        systemCacheGroup!!.items = systemCacheItems
        appCacheGroup = JunkGroup()
        appCacheGroup!!.name = resources.getString(R.string.app_cache)
        appCacheGroup!!.size = 0L
        appCacheGroup!!.state = GROUP_STATE_UNSELECTED
        appCacheGroup!!.items = appCacheItems
        obsoleteApkGroup = JunkGroup()
        obsoleteApkGroup!!.name = resources.getString(R.string.obsolete_apk)
        obsoleteApkGroup!!.size = 0L
        obsoleteApkGroup!!.state = GROUP_STATE_UNSELECTED
        obsoleteApkGroup!!.items = obsoleteApkItems
        logFileGroup = JunkGroup()
        logFileGroup!!.name = resources.getString(R.string.log_file)
        logFileGroup!!.size = 0L
        logFileGroup!!.state = GROUP_STATE_UNSELECTED
        logFileGroup!!.items = logFileItems
        tempFileGroup = JunkGroup()
        tempFileGroup!!.name = resources.getString(R.string.temp_file)
        tempFileGroup!!.size = 0L
        tempFileGroup!!.state = GROUP_STATE_UNSELECTED
        tempFileGroup!!.items = tempFileItems
        // The same integers pick the icons in getGroupView and getChildView, so a group's key,
        // position and icon stay in step.
        groupMap = HashMap()
        groupMap!![GROUP_SYSTEM_CACHE] = systemCacheGroup!!
        groupMap!![GROUP_APP_CACHE] = appCacheGroup!!
        groupMap!![GROUP_OBSOLETE_APK] = obsoleteApkGroup!!
        groupMap!![GROUP_LOG_FILE] = logFileGroup!!
        groupMap!![GROUP_TEMP_FILE] = tempFileGroup!!
        // handler and the listeners' target are ready at this point, so progress messages have
        // somewhere to go.
        startScans()
    }

    private fun bindViews() {
        backImageView = findViewById(R.id.imageView_back_junk_cleaner)
        // The back arrow uses the normal back handling instead of calling finish directly.
        backImageView!!.setOnClickListener(View.OnClickListener { v: View? -> onBackPressed() })
        junkSizeView = findViewById(R.id.textView_junk_size)
        junkUnitView = findViewById(R.id.textView_junk_unit)
        totalView = findViewById(R.id.textView_total)
        progressPathView = findViewById(R.id.textView_progress_path)
        expandableListView = findViewById(R.id.expandableListView)
        progressTextView = findViewById(R.id.progress_text_view)
        progressBar = findViewById(R.id.progress_bar)
        // This click listener only has effect once finishAnimator's end has made the bar clickable
        // again.
        progressBar!!.setOnClickListener { view ->
            // Collect the selected items of every group into the shared loader list
            ItemLoader.reset()
            val allItems = ItemLoader.getInstance().junkItems
            // The loop reads keys 0 until size. A missing key would make groupMap!![i]!! throw.
            val groupNum = groupMap!!.size
            for (i in 0 until groupNum) {
                val group: JunkGroup = groupMap!![i]!!
                val items = group.items
                for (item in items) {
                    // Only items marked selected are collected. For example, 2 selected items out
                    // of 7 in total add 2 entries.
                    if (item != null && item.isSelected) {
                        allItems.add(item)
                    }
                }
            }
            // If nothing is selected, a warning toast is shown and no screen is opened.
            if (allItems.size == 0) {
                showToast(getString(R.string.select_empty_warn))
            } else {
                val bundle = Bundle()
                // This extra tells NewResultActivity which kind of result to show.
                bundle.putString("INCREASE_TYPE", "INCREASE_JUNK")
                readyGo(NewResultActivity::class.java, bundle)
            }
        }
        stickyLayout = findViewById(R.id.sticky_layout)
        // Returns true only when the list is at its very top: the first item is visible and the
        // first child's top is not above the list. An empty list returns false.
        stickyLayout?.setOnGiveUpTouchEventListener {
            expandableListView!!.firstVisiblePosition == 0 &&
                (expandableListView!!.getChildAt(0)?.let { child -> child.top >= 0 } ?: false)
        }
    }

    /**
     * This only guards against a scan already reported as started. Between launching and the first
     * start message, scanning is still false.
     */
    private fun startScans() {
        if (scanning) {
            return
        }
        // Icons are cached by path while rows are drawn, so clearing here makes rows for the new
        // scan load their icons again.
        IconCache.clear()
        cacheScanTask = CacheScanTask(this, cacheScanListener)
        // Each task gets its own new cached thread pool, so the cache scan and the file scan run
        // side by side.
        cacheScanTask!!.executeOnExecutor(Executors.newCachedThreadPool())
        fileScanTask = FileScanTask(this, fileScanListener)
        fileScanTask!!.executeOnExecutor(Executors.newCachedThreadPool())
        // The fake progress starts with the scans and runs until updateScanResults cancels it.
        progressAnimator?.start()
    }

    /**
     * Works out a group's check state from its items. Example: 3 items with 2 selected gives
     * PART_SELECTED, all 3 gives SELECTED, and none gives UNSELECTED. An empty list also gives
     * UNSELECTED, not NO_DATA.
     */
    private fun applyGroupState(group: JunkGroup) {
        var selectedNum = 0
        var unselectedNum = 0
        for (item in group.items) {
            if (item.isSelected) {
                selectedNum++
            } else if (!item.isSelected) {
                unselectedNum++
            }
        }
        if (selectedNum > 0 && unselectedNum == 0) {
            group.state = GROUP_STATE_SELECTED
        } else if (selectedNum > 0 && unselectedNum > 0) {
            group.state = GROUP_STATE_PART_SELECTED
        } else if (selectedNum == 0) {
            group.state = GROUP_STATE_UNSELECTED
        }
    }

    /**
     * Adds up the sizes of all selected items across every group and shows either the formatted
     * total or the no_selection text.
     */
    private fun updateSelectedSize() {
        selectedSize = 0L
        val groupNum = groupMap!!.size
        for (i in 0 until groupNum) {
            val group: JunkGroup = groupMap!![i]!!
            for (item in group.items) {
                if (item.isSelected) {
                    // Example: a selected item of 1048576 and one of 524288 give a selectedSize of
                    // 1572864. Unselected items add nothing.
                    selectedSize += item.size
                }
            }
        }
        if (progressPathView != null) {
            val selectHow = getString(R.string.how_much_junk_selected, FileSizeUtils.formatFileSize(selectedSize))
            val noSelect = resources.getString(R.string.no_selection)
            progressPathView!!.text = if (selectedSize <= 0) noSelect else selectHow
        }
    }

    /**
     * If the formatted size has a space, e.g. "12.5 MB", the part before it goes to junkSizeView
     * and the part after it to junkUnitView. With no space, only junkSizeView changes.
     */
    private fun updateSizeText(size: Long) {
        val sizeText = FileSizeUtils.formatFileSize(size)
        // The text is split on each single space. Any parts after the second are ignored by the
        // checks below.
        val sizeItems = sizeText.split(" ".toRegex()).toTypedArray()
        if (junkSizeView != null && junkUnitView != null) {
            if (sizeItems.size > 0) {
                junkSizeView!!.text = sizeItems[0]
            }
            if (sizeItems.size > 1) {
                junkUnitView!!.text = sizeItems[1]
            }
        }
    }

    /**
     * Called after each finish message. On the first call only the finished scan's groups are
     * updated. On the call where both flags are true, the finish animation also runs. The adapter
     * is refreshed either way.
     */
    private fun updateScanResults() {
        if (cacheScanDone) {
            // Group sizes come from the sums built by progress messages, not from adding up the
            // items in the finish lists.
            systemCacheGroup!!.size = systemCacheSize
            appCacheGroup!!.size = appCacheSize
            systemCacheGroup!!.items = systemCacheItems
            appCacheGroup!!.items = appCacheItems
            // Lists are sorted with JunkItem's own ordering only when they hold more than one
            // item. A cache group with any items becomes SELECTED, and an empty one becomes
            // NO_DATA, which turns off its group tap.
            if (systemCacheItems?.size!! > 1) {
                systemCacheItems?.sort()
                systemCacheGroup!!.state = GROUP_STATE_SELECTED
            } else if (systemCacheItems?.size == 1) {
                systemCacheGroup!!.state = GROUP_STATE_SELECTED
            } else {
                systemCacheGroup!!.state = GROUP_STATE_NO_DATA
            }
            if (appCacheItems!!.size > 1) {
                appCacheItems!!.sort()
                appCacheGroup!!.state = GROUP_STATE_SELECTED
            } else if (appCacheItems!!.size == 1) {
                appCacheGroup!!.state = GROUP_STATE_SELECTED
            } else {
                appCacheGroup!!.state = GROUP_STATE_NO_DATA
            }
        }
        if (fileScanDone) {
            obsoleteApkGroup!!.size = obsoleteApkSize
            logFileGroup!!.size = logFileSize
            tempFileGroup!!.size = tempFileSize
            obsoleteApkGroup!!.items = obsoleteApkItems
            logFileGroup!!.items = logFileItems
            tempFileGroup!!.items = tempFileItems
            // Unlike the other categories, the obsolete APK group takes its state from its items'
            // own flags through applyGroupState. This lets its checkbox show all, some or none,
            // depending on the scan results.
            if (obsoleteApkItems!!.size > 1) {
                Collections.sort(obsoleteApkItems)
                applyGroupState(obsoleteApkGroup!!)
            } else if (obsoleteApkItems!!.size == 1) {
                applyGroupState(obsoleteApkGroup!!)
            } else {
                obsoleteApkGroup!!.state = GROUP_STATE_NO_DATA
            }
            // Log and temp groups with any items are marked SELECTED, the same way as the cache
            // groups.
            if (logFileItems!!.size > 1) {
                Collections.sort(logFileItems)
                logFileGroup!!.state = GROUP_STATE_SELECTED
            } else if (logFileItems!!.size == 1) {
                logFileGroup!!.state = GROUP_STATE_SELECTED
            } else {
                logFileGroup!!.state = GROUP_STATE_NO_DATA
            }
            if (tempFileItems!!.size > 1) {
                Collections.sort(tempFileItems)
                tempFileGroup!!.state = GROUP_STATE_SELECTED
            } else if (tempFileItems!!.size == 1) {
                tempFileGroup!!.state = GROUP_STATE_SELECTED
            } else {
                tempFileGroup!!.state = GROUP_STATE_NO_DATA
            }
        }
        // Reached only on the second finish message, whichever scan ends last.
        if (cacheScanDone && fileScanDone) {
            if (progressPathView != null) {
                progressPathView!!.gravity = Gravity.CENTER_HORIZONTAL
                progressPathView!!.setText(R.string.scan_finished)
            }
            progressPathView!!.gravity = Gravity.CENTER
            // updateSelectedSize sets the text of this same view to the selection summary or to
            // no_selection.
            updateSelectedSize()
            if (progressAnimator != null) {
                if (progressAnimator!!.isRunning()) {
                    // The fake animator's end and cancel callbacks are empty, so cancelling just
                    // freezes the bar where it is. finishAnimator starts from that point.
                    progressAnimator!!.cancel()
                }
            }
            if (progressBar != null) {
                val progress = progressBar!!.progress
                // The time left depends on how far the bar already got. Example: stopped at 35, it
                // takes 800 ms to reach 100. Stopped at 85, it takes 300 ms. Stopped at 10, it
                // takes 1000 ms.
                finishAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress, 100)
                val duration: Long
                duration = if (progress < 20) {
                    1000
                } else if (progress < 50) {
                    800
                } else if (progress < 80) {
                    600
                } else {
                    300
                }
                finishAnimator!!.setDuration(duration)
                finishAnimator!!.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // Only reached if the finish animation runs to its end. That is what releases
                    // scanning and turns the bar into the clean button.
                    override fun onAnimationEnd(animation: Animator) {
                        scanning = false
                        if (progressBar != null && progressTextView != null) {
                            progressBar!!.progress = 100
                            progressTextView!!.setText(R.string.clean)
                            progressBar!!.isClickable = true
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                // Keeps the percent label in step during the final run, the same way as the fake
                // progress listener.
                finishAnimator!!.addUpdateListener(AnimatorUpdateListener { animation: ValueAnimator ->
                    if (progressBar != null) {
                        progressTextView!!.text = progressBar!!.progress.toString() + " %"
                    }
                })
                finishAnimator!!.start()
            }
        }
        // Refreshes on every call, so group states and sizes from a single finished scan also
        // appear right away.
        adapter!!.notifyDataSetChanged()
    }

    override fun getLayoutId(): Int = R.layout.activity_junkclean

    override fun isTitleBarEnabled(): Boolean = false
    /**
     * Reacts only to the view with id textView_lockScreen_back by finishing the activity. Other
     * ids are ignored.
     */
    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.textView_lockScreen_back -> finish()
            }
        }
    }

    /**
     * Bound to the looper of the thread that creates it in initScanState, so every message is
     * handled there one at a time.
     */
    private class MainHandler(activity: JunkCleanActivity) :
        Handler(Looper.myLooper()!!) {
        private val activityReference: WeakReference<JunkCleanActivity>

        init {
            activityReference = WeakReference(activity)
        }

        override fun handleMessage(message: Message) {
            super.handleMessage(message)
            val activity = activityReference.get() ?: return
            when (message.what) {
                // Either start message sets scanning to true. The spinner shows on the cache
                // groups, and the path text announces the cache scan.
                MSG_CACHE_SCAN_START -> {
                    activity.scanning = true
                    if (activity.systemCacheGroup != null) {
                        activity.systemCacheGroup!!.state = GROUP_STATE_SCANNING
                    }
                    if (activity.appCacheGroup != null) {
                        activity.appCacheGroup!!.state = GROUP_STATE_SCANNING
                    }
                    if (activity.adapter != null) {
                        activity.adapter!!.notifyDataSetChanged()
                    }
                    if (activity.progressPathView != null) {
                        activity.progressPathView!!.setText(R.string.start_scan_cache)
                    }
                }

                // Adds the item's size to its category by groupType. Any other type still counts
                // toward the total. Example: an app-cache item of 2048 adds 2048 to appCacheSize
                // and to totalScannedSize.
                MSG_CACHE_SCAN_PROGRESS -> {
                    val item = message.obj as JunkItem
                    val groupType = item.groupType
                    val size = item.size
                    when (groupType) {
                        GROUP_SYSTEM_CACHE -> activity.systemCacheSize += size
                        GROUP_APP_CACHE -> activity.appCacheSize += size
                    }
                    activity.totalScannedSize += size
                    activity.updateSizeText(activity.totalScannedSize)
                    if (activity.progressPathView != null) {
                        activity.progressPathView!!.text =
                            activity.getString(R.string.scanning_with_path, item.packageName)
                    }
                }

                // States go back to UNSELECTED first so the spinner stops. The items are then
                // filed by groupType, and updateScanResults sets the final state.
                MSG_CACHE_SCAN_FINISH -> {
                    activity.cacheScanDone = true
                    if (activity.systemCacheGroup != null) {
                        activity.systemCacheGroup!!.state = GROUP_STATE_UNSELECTED
                    }
                    if (activity.appCacheGroup != null) {
                        activity.appCacheGroup!!.state = GROUP_STATE_UNSELECTED
                    }
                    // onFinish in cacheScanListener puts an ArrayList of JunkItem into obj, which
                    // makes this unchecked cast match. Items with other group types are not added.
                    val cacheItems = message.obj as ArrayList<JunkItem>
                    for (item in cacheItems) {
                        when (item.groupType) {
                            GROUP_SYSTEM_CACHE -> if (activity.systemCacheItems != null) {
                                activity.systemCacheItems!!.add(item)
                            }

                            GROUP_APP_CACHE -> if (activity.appCacheItems != null) {
                                activity.appCacheItems!!.add(item)
                            }
                        }
                    }
                    activity.updateScanResults()
                }

                // Same as the cache start, but for the three file groups.
                MSG_FILE_SCAN_START -> {
                    activity.scanning = true
                    if (activity.obsoleteApkGroup != null) {
                        activity.obsoleteApkGroup!!.state = GROUP_STATE_SCANNING
                    }
                    if (activity.logFileGroup != null) {
                        activity.logFileGroup!!.state = GROUP_STATE_SCANNING
                    }
                    if (activity.tempFileGroup != null) {
                        activity.tempFileGroup!!.state = GROUP_STATE_SCANNING
                    }
                    if (activity.adapter != null) {
                        activity.adapter!!.notifyDataSetChanged()
                    }
                    if (activity.progressPathView != null) {
                        activity.progressPathView!!.setText(
                            activity.resources.getString(R.string.start_scan_file)
                        )
                    }
                }

                // Same as the cache progress, except the path text shows the file path instead of
                // the package name.
                MSG_FILE_SCAN_PROGRESS -> {
                    val item = message.obj as JunkItem
                    val size = item.size
                    when (item.groupType) {
                        GROUP_OBSOLETE_APK -> activity.obsoleteApkSize += size
                        GROUP_LOG_FILE -> activity.logFileSize += size
                        GROUP_TEMP_FILE -> activity.tempFileSize += size
                    }
                    activity.totalScannedSize += size
                    activity.updateSizeText(activity.totalScannedSize)
                    if (activity.progressPathView != null) {
                        activity.progressPathView!!.text =
                            activity.getString(R.string.scanning_with_path, item.path)
                    }
                }

                // Mirrors the cache finish for the three file categories, then updates the shown
                // results.
                MSG_FILE_SCAN_FINISH -> {
                    activity.fileScanDone = true
                    if (activity.obsoleteApkGroup != null) {
                        activity.obsoleteApkGroup!!.state = GROUP_STATE_UNSELECTED
                    }
                    if (activity.logFileGroup != null) {
                        activity.logFileGroup!!.state = GROUP_STATE_UNSELECTED
                    }
                    if (activity.tempFileGroup != null) {
                        activity.tempFileGroup!!.state = GROUP_STATE_UNSELECTED
                    }
                    val fileItems = message.obj as ArrayList<JunkItem>
                    for (item in fileItems) {
                        when (item.groupType) {
                            GROUP_OBSOLETE_APK -> if (activity.obsoleteApkItems != null) {
                                activity.obsoleteApkItems!!.add(item)
                            }

                            GROUP_LOG_FILE -> if (activity.logFileItems != null) {
                                activity.logFileItems!!.add(item)
                            }

                            GROUP_TEMP_FILE -> if (activity.tempFileItems != null) {
                                activity.tempFileItems!!.add(item)
                            }
                        }
                    }
                    activity.updateScanResults()
                }
            }
        }
    }

    /**
     * An inner class, so it can use the activity's loadingAnimation and pass
     * this@JunkCleanActivity to the click handlers. Group positions are the groupMap keys.
     */
    inner class JunkAdapter(
        private val context: Context,
        private val groupMap: HashMap<Int, JunkGroup>
    ) : BaseExpandableListAdapter() {
        /**
         * Flips one item, works out the group's check state again, recomputes the selected total
         * and redraws the list.
         */
        private fun onChildClick(
            item: JunkItem,
            activity: JunkCleanActivity,
            group: JunkGroup,
            v: View
        ) {
            item.isSelected = !item.isSelected
            activity.applyGroupState(group)
            activity.updateSelectedSize()
            if (activity.adapter != null) {
                activity.adapter!!.notifyDataSetChanged()
            }
        }

        /**
         * Ignored while scanning or for an empty group. A fully selected group is cleared. An
         * unselected or partly selected group is fully selected: with 2 of 3 items checked, one
         * tap checks all 3.
         */
        private fun onGroupClick(activity: JunkCleanActivity, group: JunkGroup, v: View) {
            if (activity.scanning) {
                return
            }
            if (group.state == GROUP_STATE_NO_DATA) {
                return
            }
            if (group.state == GROUP_STATE_SELECTED) {
                group.state = GROUP_STATE_UNSELECTED
                for (item in group.items) {
                    item.setSelected(false)
                }
            } else {
                group.state = GROUP_STATE_SELECTED
                for (item in group.items) {
                    item.setSelected(true)
                }
            }
            activity.updateSelectedSize()
            if (activity.adapter != null) {
                activity.adapter!!.notifyDataSetChanged()
            }
        }

        /**
         * Returns null when the group is missing. An index outside the list throws from get.
         */
        override fun getChild(groupPosition: Int, childPosition: Int): JunkItem? {
            val group = groupMap[groupPosition]
            return group?.items?.get(childPosition)
        }

        /**
         * Child ids are just positions, which matches hasStableIds returning false.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * Reuses the row and its ChildHolder from the tag when a recycled view is passed in.
         * Otherwise it inflates a new row and stores a holder.
         */
        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            var convertView = convertView
            val holder: ChildHolder
            val group = groupMap[groupPosition]
            val item = group!!.items[childPosition]
            if (convertView == null) {
                holder = ChildHolder()
                convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_junk_child, parent, false)
                holder.dividerView = convertView.findViewById(R.id.bottom_divider_view)
                holder.typeImageView = convertView.findViewById(R.id.imageView_child_type)
                holder.nameTextView = convertView.findViewById(R.id.textView_child_name)
                holder.adviceTextView = convertView.findViewById(R.id.textView_child_advice)
                holder.sizeTextView = convertView.findViewById(R.id.textView_child_size)
                holder.checkLayout = convertView.findViewById(R.id.layout_child_check)
                holder.checkImageView = convertView.findViewById(R.id.imageView_child_check)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ChildHolder
            }
            // Cache rows use the app's icon, looked up by package name but cached under the item
            // path. Obsolete APK rows read the icon from the APK file at that path.
            when (groupPosition) {
                GROUP_SYSTEM_CACHE, GROUP_APP_CACHE -> {
                    var icon = IconCache.get(item.path)
                    if (icon == null) {
                        icon = ImageUtils.getAppIcon(context, item.packageName)
                        IconCache.put(item.path, icon)
                    }
                    // If scaling gives no bitmap, the generic apk_img icon is shown instead.
                    val scaledIcon = ImageUtils.scaleToView(icon, holder.typeImageView)
                    if (scaledIcon != null) {
                        holder.typeImageView!!.setImageBitmap(scaledIcon)
                    } else {
                        holder.typeImageView!!.setImageResource(R.mipmap.apk_img)
                    }
                }

                GROUP_OBSOLETE_APK -> {
                    var icon = IconCache.get(item.path)
                    if (icon == null) {
                        icon = ImageUtils.getApkIcon(context, item.path)
                        IconCache.put(item.path, icon)
                    }
                    val scaledIcon = ImageUtils.scaleToView(icon, holder.typeImageView)
                    if (scaledIcon != null) {
                        holder.typeImageView!!.setImageBitmap(scaledIcon)
                    } else {
                        holder.typeImageView!!.setImageResource(R.mipmap.apk_img)
                    }
                }

                GROUP_LOG_FILE -> holder.typeImageView!!.setImageResource(R.mipmap.icon_child_log)
                GROUP_TEMP_FILE -> holder.typeImageView!!.setImageResource(R.mipmap.icon_child_temp)
            }
            holder.nameTextView!!.text = item.name
            holder.adviceTextView!!.text = item.advice
            holder.sizeTextView!!.text = FileSizeUtils.formatFileSize(item.size)
            // The check icon follows item.isSelected. The click listener below is set again on
            // every bind, so a recycled row always acts on the item it now shows.
            if (item.isSelected) {
                holder.checkImageView!!.setImageResource(R.mipmap.icon_check_on)
            } else {
                holder.checkImageView!!.setImageResource(R.mipmap.icon_check_off)
            }
            // Click事件在下面处理
            holder.checkLayout!!.setOnClickListener { v ->
                onChildClick(
                    item,
                    this@JunkCleanActivity,
                    group,
                    v
                )
            }
            return convertView!!
        }

        /**
         * A missing group or missing item list counts as zero children.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            val group = groupMap[groupPosition]
            return group?.items?.size ?: 0
        }

        /**
         * getGroup throws for a position that has no key in groupMap.
         */
        override fun getGroup(groupPosition: Int): Any = groupMap[groupPosition]!!

        /**
         * Always 5 after initScanState, one for each GROUP_* key.
         */
        override fun getGroupCount(): Int = groupMap.size

        override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

        /**
         * Uses the same holder-reuse pattern as getChildView, with a GroupHolder in the tag.
         */
        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var convertView = convertView
            val holder: GroupHolder
            val group = groupMap[groupPosition]
            val groupState = group!!.state
            if (convertView == null) {
                holder = GroupHolder()
                convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_junk_group, parent, false)
                holder.topDividerView = convertView.findViewById(R.id.top_divider_view)
                holder.typeImageView = convertView.findViewById(R.id.imageView_group_type)
                holder.nameTextView = convertView.findViewById(R.id.textView_group_name)
                holder.indicatorImageView = convertView.findViewById(R.id.imageView_group_indicator)
                holder.sizeTextView = convertView.findViewById(R.id.textView_group_size)
                holder.checkLayout = convertView.findViewById(R.id.layout_group_check)
                holder.checkImageView = convertView.findViewById(R.id.imageView_group_check)
                convertView.tag = holder
            } else {
                holder = convertView.tag as GroupHolder
            }
            when (groupPosition) {
                GROUP_SYSTEM_CACHE -> holder.typeImageView!!.setImageResource(R.mipmap.icon_group_sys_cache)
                GROUP_APP_CACHE -> holder.typeImageView!!.setImageResource(R.mipmap.icon_group_cache)
                GROUP_OBSOLETE_APK -> holder.typeImageView!!.setImageResource(R.mipmap.icon_group_apk)
                GROUP_LOG_FILE -> holder.typeImageView!!.setImageResource(R.mipmap.icon_group_log)
                GROUP_TEMP_FILE -> holder.typeImageView!!.setImageResource(R.mipmap.icon_group_temp)
            }
            holder.nameTextView!!.text = group.name
            // The indicator icon shows whether the group is currently expanded.
            if (isExpanded) {
                holder.indicatorImageView!!.setImageResource(R.mipmap.icon_uncollapse)
            } else {
                holder.indicatorImageView!!.setImageResource(R.mipmap.icon_collapse)
            }
            val groupSize = group.size
            // A size of 0 shows the no_junk text. Other sizes are formatted by FileSizeUtils.
            holder.sizeTextView!!.setText(if (groupSize == 0L) context.resources.getString(R.string.no_junk) else FileSizeUtils.formatFileSize(
                groupSize
            ))
            // The scanning state hides the size and spins the loading icon. Every other state
            // clears any animation first, because a recycled row may still be spinning from an
            // earlier bind. NO_DATA hides the checkbox but keeps the size visible.
            when (groupState) {
                GROUP_STATE_NO_DATA -> {
                    holder.sizeTextView!!.visibility = View.VISIBLE
                    holder.checkImageView!!.clearAnimation()
                    holder.checkImageView!!.visibility = View.INVISIBLE
                }

                GROUP_STATE_SCANNING -> {
                    holder.sizeTextView!!.visibility = View.INVISIBLE
                    holder.checkImageView!!.visibility = View.VISIBLE
                    holder.checkImageView!!.setImageResource(R.mipmap.icon_check_loading)
                    holder.checkImageView!!.startAnimation(loadingAnimation)
                }

                GROUP_STATE_SELECTED -> {
                    holder.sizeTextView!!.visibility = View.VISIBLE
                    holder.checkImageView!!.clearAnimation()
                    holder.checkImageView!!.visibility = View.VISIBLE
                    holder.checkImageView!!.setImageResource(R.mipmap.icon_check_on)
                }

                GROUP_STATE_PART_SELECTED -> {
                    holder.sizeTextView!!.visibility = View.VISIBLE
                    holder.checkImageView!!.clearAnimation()
                    holder.checkImageView!!.visibility = View.VISIBLE
                    holder.checkImageView!!.setImageResource(R.mipmap.icon_check_part)
                }

                GROUP_STATE_UNSELECTED -> {
                    holder.sizeTextView!!.visibility = View.VISIBLE
                    holder.checkImageView!!.clearAnimation()
                    holder.checkImageView!!.visibility = View.VISIBLE
                    holder.checkImageView!!.setImageResource(R.mipmap.icon_check_off)
                }
            }

            // Click事件在下面处理
            holder.checkLayout!!.setOnClickListener { v ->
                onGroupClick(
                    this@JunkCleanActivity,
                    group,
                    v
                )
            }
            return convertView!!
        }

        /**
         * Stable ids are off, so the list can't match rows across refreshes by id.
         */
        override fun hasStableIds(): Boolean = false
        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
    }

    /**
     * Caches a group row's child views on its tag, so rebinding doesn't look them up again.
     */
    class GroupHolder {
        var topDividerView: View? = null
        var typeImageView: ImageView? = null
        var nameTextView: TextView? = null
        var indicatorImageView: ImageView? = null
        var sizeTextView: TextView? = null
        var checkLayout: RelativeLayout? = null
        var checkImageView: ImageView? = null
    }

    /**
     * Same role as GroupHolder, but for item rows.
     */
    class ChildHolder {
        var dividerView: View? = null
        var typeImageView: ImageView? = null
        var nameTextView: TextView? = null
        var adviceTextView: TextView? = null
        var sizeTextView: TextView? = null
        var checkLayout: RelativeLayout? = null
        var checkImageView: ImageView? = null
    }

    /**
     * The 4097 to 4099 codes belong to the cache scan and 4129 to 4131 to the file scan. Group
     * keys 0 to 4 double as list positions. State values 5 to 9 don't overlap the group keys.
     */
    companion object {
        private const val MSG_CACHE_SCAN_START = 4097
        private const val MSG_CACHE_SCAN_PROGRESS = 4098
        private const val MSG_CACHE_SCAN_FINISH = 4099
        private const val MSG_FILE_SCAN_START = 4129
        private const val MSG_FILE_SCAN_PROGRESS = 4130
        private const val MSG_FILE_SCAN_FINISH = 4131

        private const val GROUP_SYSTEM_CACHE = 0
        private const val GROUP_APP_CACHE = 1
        private const val GROUP_OBSOLETE_APK = 2
        private const val GROUP_LOG_FILE = 3
        private const val GROUP_TEMP_FILE = 4

        private const val GROUP_STATE_NO_DATA = 5
        private const val GROUP_STATE_SCANNING = 6
        private const val GROUP_STATE_SELECTED = 7
        private const val GROUP_STATE_PART_SELECTED = 8
        private const val GROUP_STATE_UNSELECTED = 9
    }
}
