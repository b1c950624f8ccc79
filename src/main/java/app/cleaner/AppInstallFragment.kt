/*
 * Lists the user-installed, non-system apps other than this one, lets the user select some, and
 * uninstalls the selection one package at a time. On the first visible pass, onVisible binds an
 * InstallAdapter to the list from AppInstallCache, starts a ScanAppsTask and registers a
 * PackageChangeReceiver. The scan builds AppBeans in the background, and onPostExecute refills
 * appList on the main thread. Selection callbacks keep selectedApps, selectedCount and the
 * uninstall button in step. A VIP click starts a chain in which each removal broadcast leads to
 * the next uninstall, until reset clears all selection state.
 */
package app.cleaner

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.AsyncTask
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.mvp.model.AppBean
import com.seltalia.wisdomclean.ui.activitys.VipActivity
import com.seltalia.wisdomclean.utils.AppUtils
import com.seltalia.wisdomclean.utils.FileSizeFormatter
import com.seltalia.wisdomclean.utils.ScanUtils
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import base.BaseFragment2
import cache.AppInstallCache
import java.lang.reflect.InvocationTargetException

/**
 *
 * @Description : ●应用安装
 *
 */

class AppInstallFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Receives appList through setApps after every scan, removal and reset.
     */
    private var appAdapter: InstallAdapter? = null
    /**
     * Null until the first onVisible, where updateEmptyState and reset return early. The scan
     * refills this list in place with clear and addAll instead of replacing the reference.
     */
    private var appList: ArrayList<AppBean?>? = null
    private var emptyLayout: View? = null
    private var appRecyclerView: RecyclerView? = null
    private var loadingView: SVGAImageView? = null
    private var buttonLayout: View? = null
    private var uninstallButton: Button? = null
    private var packageReceiver: PackageChangeReceiver? = null
    /**
     * Set to null when onPause cancels the scan, and replaced by each startScan.
     */
    private var scanTask: ScanAppsTask? = null

    /**
     * 当前要卸载的应用的索引
     */
    private var uninstallIndex = 0

    /**
     * 是否已注册监听应用安装、卸载广播
     */
    private var receiverRegistered = false

    /**
     * 卸载链进行中：系统卸载界面会暂停本页，此时保留已勾选的应用
     */
    private var uninstalling = false

    /**
     * 已勾选的应用
     */
    private val selectedApps = ArrayList<AppBean>()

    /**
     * 被勾选的总数
     */
    private var selectedCount = 0

    override fun getLayoutId(): Int {
        return R.layout.fragment_app_install
    }

    override fun initData() {
    }

    /**
     * onVisible and the selection callbacks use these views with !!, so initView must run before
     * them.
     */
    override fun initView() {
        emptyLayout = requireView().findViewById(R.id.empty_layout)
        appRecyclerView = requireView().findViewById<View>(R.id.rcv_category_apps_install) as RecyclerView
        loadingView = requireView().findViewById<View>(R.id.svga_loading_view) as SVGAImageView
        // The parse finishes later through the callback, and onError leaves the view with no
        // drawable.
        var parser = SVGAParser(mContext)
        parser.parse("demo.svga", object:SVGAParser.ParseCompletion {
            override fun onComplete(videoItem: SVGAVideoEntity) {
                Log.e("test", "parse onComplete")
                val drawable = SVGADrawable(videoItem)
                loadingView!!.setImageDrawable(drawable)
                loadingView!!.startAnimation()
            }
            override fun onError() {
            }
        })
        buttonLayout = requireView().findViewById(R.id.button_layout)
        uninstallButton = requireView().findViewById<View>(R.id.btn_apps_uninstall) as Button
        uninstallButton?.setOnClickListener(this)

    }

    override fun onVisible() {
        super.onVisible()
        // The adapter, receiver and listeners are set up only once, on the first visible pass.
        if (!isInit) {
            appList = AppInstallCache.getAppList()
            appAdapter = InstallAdapter(mContext)

            appRecyclerView!!.layoutManager = LinearLayoutManager(mContext)
            appRecyclerView!!.adapter = appAdapter

            // 启动扫描任务
            startScan()

            // 注册应用安装广播接收
            packageReceiver = PackageChangeReceiver.register(mContext)
            // An install starts a full rescan, while a removal goes to the uninstall chain.
            packageReceiver?.setCallback { intent, packageName ->
                val action = intent.action
                if (Intent.ACTION_PACKAGE_ADDED == action) {
                    startScan()
                } else if (Intent.ACTION_PACKAGE_REMOVED == action) {
                    onPackageRemoved(packageName)
                }
            }
            // onDestroyView checks this flag before unregistering.
            receiverRegistered = true

            // 选择应用监听
            appAdapter?.setItemSelectListener { view, position, isSelect ->
                when (view.id) {
                    // While an item is selected, a tap on its details or open control deselects it
                    // and does not navigate.
                    R.id.tv_app_details -> {
                        if (isSelect) {
                            updateSelection(false, position)
                        } else {
                            openAppDetails(position)
                        }
                    }
                    R.id.ll_app_item_install -> {
                        updateSelection(isSelect, position)
                    }
                    R.id.tv_app_open -> {
                        if (isSelect) {
                            updateSelection(false, position)
                        } else {
                            openApp(position)
                        }
                    }
                }

            }
            appAdapter?.setItemLongPressListener { view, position, isCheck ->
                updateSelection(isCheck, position)
            }
            appAdapter?.setCheckListener {position: Int, isCheck: Boolean ->
                updateSelection(isCheck, position)
            }
        }else{
            // This is the later visible pass, after the setup above is done.
            scanTask?.apply {
                if(!isCancelled){
                    setCancelled(false)
                }
            }
            // A scan that onPause cancelled left the loading view up: it starts again.
            if (scanTask == null && loadingView?.visibility == View.VISIBLE) startScan()
        }
    }

    override fun onInvisible() {
        super.onInvisible()
        // During the uninstall chain the system dialog hides this page, and the selection must
        // survive that.
        if (!uninstalling) reset()
    }

    override fun onPause() {
        super.onPause()
        if (!uninstalling) reset()
        // cancel makes AsyncTask call onCancelled instead of onPostExecute, so hideLoadingView
        // does not run for this task.
        scanTask?.let {
            it.setCancelled(true)
            it.cancel(true)
            scanTask = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The receiver stays registered while paused, so a removal during the system uninstall
        // dialog still reaches the chain. receiverRegistered guards against unregistering twice.
        if (null != packageReceiver && receiverRegistered) {
            mContext.unregisterReceiver(packageReceiver)
            receiverRegistered = false
        }
    }

    override fun onRefresh() {
        super.onRefresh()
        // Clears the old selection first, because its positions would not match the list the new
        // scan fills in.
        reset()
        startScan()
    }

    /**
     * 启动扫描任务
     */
    private fun startScan() {
        // An AsyncTask runs only once, so each scan needs a new instance. An earlier task is not
        // cancelled here, and its onPostExecute can still refill appList.
        scanTask = ScanAppsTask()
        scanTask?.execute()
    }

    /**
     * 更新是否已选择
     * @param isSelect
     * @param position
     */
    private fun updateSelection(isSelect: Boolean, position: Int){
        // The count must change before updateButton reads it.
        updateSelectedApp(isSelect, position)
        updateButton(isSelect, position)
    }

    /**
     * 更新已选择的应用列表
     * @param isSelect
     * @param position
     */
    private fun updateSelectedApp(isSelect: Boolean, position: Int){
        // position is an index into appList. remove drops only the first entry equal to the bean.
        val bean = appList!![position]!!
        if (isSelect) {
            selectedCount++
            selectedApps.add(bean)
        } else {
            selectedCount--
            selectedApps.remove(bean)
        }
    }

    /**
     * 更新按钮选择状态
     */
    private fun updateButton(isSelected: Boolean, position: Int){
        // 更新按钮状态
        AppInstallCache.setButtonVisibility(View.VISIBLE)
        // Selecting the first app makes the count 1, so this branch is skipped and the layout
        // shows "1". Deselecting the last app makes the count 0 with isSelected false, so the
        // layout is hidden.
        if (0 == selectedCount) {
            AppInstallCache.setButtonVisibility(if (isSelected) View.VISIBLE else View.GONE)
        }
        // Puts selectedCount into the R.string.uninstall format.
        uninstallButton!!.text = getString(R.string.uninstall, selectedCount)
        buttonLayout!!.visibility = AppInstallCache.getButtonVisibility()
    }

    /**
     * 列表为空时显示空布局
     */
    private fun updateEmptyState(){
        // Does nothing before the first onVisible has loaded the list.
        val apps = appList ?: return
        emptyLayout!!.visibility = if (apps.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * 打开应用详情界面
     * @param position 应用位置索引
     */
    private fun openAppDetails(position: Int) {
        val pkg = appList!![position]!!.packageName
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // Builds a "package:" URI for the package name, which the details settings screen expects.
        intent.data = Uri.fromParts("package", pkg, null)
        startActivity(intent)
    }

    /**
     * 卸载所有已勾选的应用
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btn_apps_uninstall -> {
                // A non-VIP user is sent to VipActivity, and the selection is kept.
                if (VipManager.getInstance().isVip()) {
                    // Set before the system uninstall UI pauses this page, so onPause and
                    // onInvisible skip reset.
                    uninstalling = true
                    uninstallNext()
                } else {
                    openActivity(VipActivity::class.java)
                }
            }
        }
    }


    /**
     * 卸载当前索引对应的已选应用
     */
    private fun uninstallNext() {
        // 当前要卸载的应用已经超出选择列表则直接return
        if (uninstallIndex >= selectedApps.size) return
        // uninstallIndex counts through selectedApps, not through appList.
        val pkg = selectedApps.get(uninstallIndex).packageName
        // The chain moves on only when a removal broadcast for this package arrives. Until then it
        // stays at this index.
        AppUtils.uninstallApp(mContext, pkg)
    }

    /**
     * 应用卸载回调
     */
    private fun onPackageRemoved(packageName: String) {
        // Uninstalls run one at a time: each removal broadcast of selectedApps[uninstallIndex]
        // drops it from the list and moves to the next. With 3 selected, the index goes 0, 1, 2,
        // 3, and at 3 reset() ends the run. Removals of other packages are ignored.
        if (selectedApps.size == 0 || appList == null|| appList?.size == 0) return
        // Ignores any removed package that is not the one at the current index.
        if (selectedApps.getOrNull(uninstallIndex)?.packageName != packageName) return
        // Removes by equality, because positions in appList shift after every removal.
        appList?.remove(selectedApps[uninstallIndex])
        appAdapter!!.setApps(appList)

        uninstallIndex += 1
        // selectedCount matches selectedApps.size, because updateSelectedApp changes both
        // together.
        if (uninstallIndex < selectedCount) {
            uninstallNext()
        } else {
            reset()
        }
        // Shows the empty layout once the last listed app is gone.
        updateEmptyState()
    }

    /**
     * 重置状态
     */
    private fun reset(){
        uninstalling = false
        uninstallIndex = 0
        selectedCount = 0
        selectedApps.clear()
        // Writes the companion field that every instance of this fragment shares.
        checkedIconRes = R.drawable.check_box_z2_04
        AppInstallCache.setButtonVisibility(View.GONE)
        // Updates the cached value and the visible layout together.
        buttonLayout!!.visibility = View.GONE
        val apps = appList ?: return
        apps.forEach {
            // Clears the selection flag on each bean before the adapter redraws the list.
            it?.setSelect(false)
        }
        appAdapter!!.setApps(appList)
    }

    /**
     * 显示Loading
     */
    private fun showLoadingView() {
        loadingView?.visibility = View.VISIBLE
        loadingView?.startAnimation()
    }

    /**
     * 隐藏Loading
     */
    private fun hideLoadingView() {
        loadingView?.stopAnimation()
        loadingView?.visibility = View.GONE
    }

    /**
     * 打开应用
     */
    private fun openApp(position: Int) {
        val pkg = appList!![position]!!.packageName
        AppUtils.openApp(mContext, pkg)
    }

    /**
     * 进行扫描获取当前安装应用
     */
    inner class ScanAppsTask : AsyncTask<Any, Any, Any>() {

        private var cancelled = false

        /**
         * These lists are read when the task is constructed in startScan, on the calling thread
         * and before execute.
         */
        private val oneMonthPackages: MutableList<String> = ScanUtils.getOverOneMonth(activity)
        private val threeMonthPackages:MutableList<String> = ScanUtils.getOverThreeMonth(activity)
        private val sixMonthPackages:MutableList<String> = ScanUtils.getOverSixMonth(activity)
        /**
         * Each bean gets this value through setHaveAccess.
         */
        private val haveAccess = ScanUtils.hasAccess()

        /**
         * Written by onPause and onVisible from the main thread, and read by doInBackground and
         * onPostExecute.
         */
        fun setCancelled(value:Boolean){
            cancelled = value
        }

        override fun onPreExecute() {
            super.onPreExecute()
            Log.e("Test", "call showLoadingIndicator")
            showLoadingView()
            Log.e("Test", "called showLoadingIndicator")
        }

        override fun doInBackground(vararg params: Any?): Any? {
            // The flag is checked only once, before scanning starts, and returning null keeps the
            // current list.
            if (cancelled) return null
            // 扫描所有本地已安装的应用
            val pm = mContext.packageManager
            // Flags 0 asks for no extra package details.
            val packages: List<PackageInfo> = pm.getInstalledPackages(0)
            // The scan fills its own list; onPostExecute puts it into the shared appList on the
            // main thread, so the adapter's list never changes while the scan runs.
            val apps = ArrayList<AppBean?>()
            packages.forEach { pkg ->
                val app = pkg.applicationInfo!!
                // The infix and binds tighter than <=, so this tests (flags and FLAG_SYSTEM) and
                // keeps only apps without the system bit.
                if (app.flags and ApplicationInfo.FLAG_SYSTEM <= 0) {
                    // 跳过本应用
                    if (TextUtils.equals(pkg.packageName, (mContext.packageName))) return@forEach
                    val appName = pm.getApplicationLabel(app) // 应用名称
                    val versionName = pkg.versionName // 版本号
                    val firstInstall = pkg.firstInstallTime // 首次安装日期
                    // Joins the formatted install date, " V" and the version name. A null
                    // versionName appears as "null" through string concatenation.
                    val desc =
                        FileSizeFormatter.formatDate(firstInstall) + " V" + versionName // 描述(包含安装日期和版本号)
                    val updateTime = pkg.lastUpdateTime // 升级日期
                    var bean = AppBean()
                    bean.setName(appName.toString())
                    bean.setPackageName(pkg.packageName)
                    bean.setVersionName(versionName)
                    bean.setFirstInstallTime(firstInstall)
                    bean.setLastUpdateTime(updateTime)
                    bean.setDesc(desc)
                    bean.setHaveAccess(haveAccess)

                    // The first match wins, so a package in both the one-month and three-month
                    // lists gets 1.
                    when {
                        oneMonthPackages.contains(pkg.packageName) -> {
                            bean.setTimeType(1)
                        }
                        threeMonthPackages.contains(pkg.packageName) -> {
                            bean.setTimeType(2)
                        }
                        sixMonthPackages.contains(pkg.packageName) -> {
                            bean.setTimeType(3)
                        }
                        else -> {
                            bean.setTimeType(0)
                        }
                    }

                    // If a reflection exception is thrown, the bean built above is still added,
                    // with no size set by getPkgSize.
                    try {
                        bean = AppUtils.getPkgSize(mContext, pkg.packageName, bean)
                    } catch (e: NoSuchMethodException) {
                        e.printStackTrace()
                    } catch (e: InvocationTargetException) {
                        e.printStackTrace()
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                    }
                    apps.add(bean)
                }
                // With usage access, the list is re-sorted on every pass by timeType, highest
                // first: 3 (six months), then 2, then 1, then 0. Equal types keep their scan order.
                if(haveAccess){
                    // The !! holds, because only non-null beans are added to apps.
                    apps.sortWith(Comparator<AppBean?> { bean1, bean2 ->
                        bean2!!.getTimeType().compareTo(bean1!!.getTimeType())
                    })
                }
            }
            // AsyncTask passes this list to onPostExecute on the main thread.
            return apps
        }

        override fun onCancelled() {
            super.onCancelled()
            // Keeps the flag in step with AsyncTask's own cancellation state.
            cancelled = true
        }

        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            hideLoadingView()
            // 如果扫描任务被取消则不刷新列表
            if (!cancelled) {
                if (result != null) {
                    // A null result keeps the old contents, but they are still pushed to the
                    // adapter below.
                    appList?.clear()
                    appList?.addAll(result as ArrayList<AppBean?>)
                }
                appAdapter?.setApps(appList)
            }
            // Runs even for a cancelled task, so the empty layout matches whatever appList now
            // holds.
            updateEmptyState()
        }
    }

    companion object {
        /**
         * checkbox 选中icon
         */
        private var checkedIconRes = R.drawable.check_box_z2_04

        /**
         * Creates the fragment with no arguments.
         */
        fun newInstance(): AppInstallFragment {
            return AppInstallFragment()
        }
    }
}
