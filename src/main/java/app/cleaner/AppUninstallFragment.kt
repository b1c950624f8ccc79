/*
 * Lists apps in a RecyclerView so the user can select them for deletion or open, launch or install
 * one. After the storage permission is granted, the list is loaded by a LoadAppsTask, and a
 * package-change receiver reloads it. Selection state lives in selectedCount and selectedApps, and
 * these drive the delete button text and a layout visibility shared through WebUrls. Deleting
 * needs VIP; the chosen files go to FileUtils.delete and then to a FileOperationTask, whose result
 * reaches handleCopyResult, and success removes the apps from the list. Installing on Android O or
 * later may first need the unknown-sources permission, which a background thread polls for.
 */
package app.cleaner

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.mvp.model.AppBean
import com.seltalia.wisdomclean.ui.activitys.VipActivity
import com.seltalia.wisdomclean.utils.AppUtils
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import base.BaseFragment2
import java.io.File
import permission.PermissionRequest
import config.WebUrls

/**
 * 应用卸载
 */
class AppUninstallFragment : BaseFragment2(), View.OnClickListener {
    /**
     * Null until onVisible reads WebUrls.getAppList or a load delivers results. Adapter positions
     * index straight into it, so it must stay in the same order as the adapter's list.
     */
    private var appList: ArrayList<AppBean>? = null
    private var adapter: UninstallAdapter? = null

    /**
     * Changed by one on each toggleSelectedApp call and read by updateDeleteButton, both for the
     * button text and to decide whether the shared layout stays visible.
     */
    private var selectedCount = 0

    /**
     * Handed to each FileOperationTask that startCopy creates; it is built around this fragment.
     */
    private val messageHandler = FragmentMessageHandler(this)

    private var deleteButton: Button? = null
    private var buttonLayout: View? = null

    private var emptyView: View? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Apps the user has chosen. removeDeletedApps removes these from appList before resetSelection
     * clears this list.
     */
    private val selectedApps = ArrayList<AppBean>()
    var selectedFiles = ArrayList<File>()
        private set

    private var installReceiver: PackageChangeReceiver? = null
    private var receiverRegistered = false

    var fileTask: FileOperationTask? = null
        private set
    private var loadTask: LoadAppsTask? = null

    private var pollThread: Thread? = null
    /**
     * Number of polls made so far. At 200 ms per poll and a cap of 2000, the wait lasts at most
     * about 400 seconds.
     */
    private var waitCount = 0

    /**
     * APK to open once the install permission turns up; the polling thread reads it.
     */
    private var pendingApkPath: String? = null

    var spaceDialog: ProgressDialog? = null
        private set

    private var loadingView: SVGAImageView? = null

    /**
     * Loading starts only when the permission is granted. This runs on the first visit, on refresh
     * and on each package change.
     */
    private fun requestStoragePermission() {
        PermissionRequest.of(this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE).callback { granted: Boolean, _: List<String>, _: List<String> ->
            if (granted) {
                loadApps()
            } else {
                showPermissionDenied("存储")
            }
        }
    }

    /**
     * Clears the count and the list together so they stay in step. It hides the shared layout and
     * the button, unchecks every bean and pushes the list to the adapter again. It runs on pause,
     * on becoming invisible, on refresh and after a delete.
     */
    private fun resetSelection() {
        selectedCount = 0
        selectedApps.clear()
        checkBoxIcon = R.drawable.check_box_z2_04

        WebUrls.setLayoutVisibility(View.GONE)
        buttonLayout!!.visibility = View.GONE

        val apps = appList
        if (apps != null) {

            for (a in apps) {
                a.select = false
            }

            adapter!!.setApps(apps)
        }
    }

    /**
     * 删除所有选中的应用
     */
    private fun deleteSelected() {
        // A new list each time: files of an earlier delete are not handled again.
        selectedFiles = ArrayList()
        // One File per selected bean, taken from its path.
        for (a in selectedApps) {
            selectedFiles.add(File(a.path))
        }

        FileUtils.delete(mContext, object : FileUtils.Callback {
            override fun onFinished() {
                // Mode 1 (delete) with no target directory; results return through
                // handleCopyResult.
                startCopy(selectedFiles, null, 1)
            }

        })
    }

    /**
     * Each call replaces fileTask; handleCopyResult cancels whichever task is current.
     */
    private fun startCopy(files: List<File>, targetDir: File?, mode: Int) {
        fileTask = FileOperationTask(mContext)
        fileTask!!.start(messageHandler, files, targetDir, mode)
    }

    /**
     * Dismisses the dialog and cancels the task first, then maps the code. WHAT_FULL shows the
     * insufficient-space toast, 15 shows the cancelled toast, and WHAT_SUCCESS shows success and
     * removes the deleted apps. Any other code returns without a message. Example: cancelling the
     * dialog calls showCopyResult(15), which ends in the cancelled toast.
     */
    fun handleCopyResult(requestCode: Int, resultCode: Int) {
        if (spaceDialog != null) {
            spaceDialog!!.dismiss()
        }
        if (fileTask != null) {
            fileTask!!.cancel()
        }

        // 14: 空间不足，15: 操作取消，16: 操作成功
        val result: Int
        if (resultCode == FileOperationTask.WHAT_FULL) {
            result = R.string.insufficient_space
        } else if (resultCode == 15) {
            result = R.string.operation_canceled
        } else if (resultCode == FileOperationTask.WHAT_SUCCESS) {
            Toast.makeText(mContext, R.string.operation_succeeded, Toast.LENGTH_SHORT).show()
            removeDeletedApps()
            return
        } else {
            return
        }

        Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show()
    }

    /**
     * Built only once. Hiding the dialog makes the task quiet, and cancelling it goes through the
     * same result path as a task result, with code 15.
     */
    private fun initSpaceDialog() {
        if (this.spaceDialog == null) {
            spaceDialog = ProgressDialog(mContext, object : ProgressDialog.ProgressDialogListener {
                override fun onHide() {
                    if (fileTask != null) {
                        fileTask!!.setQuiet(true)
                    }
                }

                override fun onCancel() {
                    showCopyResult(15)
                }

            })
        }
    }

    private fun hideLoading() {
        if (loadingView != null) {
            loadingView!!.stopAnimation()
            loadingView!!.visibility = View.GONE
        }
    }

    /**
     * On O and later, installing unknown APKs needs canRequestPackageInstalls. Without it, the
     * path is kept and the settings screen is opened with request code 1024. Polling then waits
     * for the permission and closes that screen using the same code. Below O, the APK opens
     * directly.
     */
    private fun installApk(bean: AppBean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val can = mContext.packageManager.canRequestPackageInstalls()
            if (!can) {
                pendingApkPath = bean.path
                val packageURI = "package:com.seltalia.wisdomclean"
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse(packageURI))
                requireActivity().startActivityForResult(intent, 1024)
                waitForInstallPermission()
            } else {
                openApkFile(bean.path)
            }
        } else {
            openApkFile(bean.path)
        }
    }

    private fun openApp(bean: AppBean) {
        val pkg = bean.packageName
        AppUtils.launchApp(mContext, pkg)
    }

    /**
     * 轮询安装未知应用权限，授权后关闭设置页并安装
     */
    private fun waitForInstallPermission() {
        // Only one polling thread runs at a time; each new thread, and a repeat call while it is
        // alive, resets waitCount to 0, starting its full wait.
        if (pollThread == null || !pollThread!!.isAlive) {
            val thread: Thread = object : Thread() {
                override fun run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        return
                    }

                    val pm = mContext.packageManager
                    while (waitCount < 2000) {
                        waitCount++

                        try {
                            sleep(200)
                        } catch (e: Exception) {

                        }
                        // The page is gone: nothing is left to close or install from.
                        if (!isAdded) break

                        // Checked after each sleep. Once it is granted, the settings screen
                        // started with code 1024 is closed and pendingApkPath is opened.
                        val can = pm.canRequestPackageInstalls()
                        if (can) {
                            requireActivity().finishActivity(1024)

                            openApkFile(pendingApkPath)
                            break
                        }
                    }
                }
            }
            pollThread = thread
            waitCount = 0
            thread.start()
        } else {
            waitCount = 0
        }
    }

    override fun initData() {
    }

    /**
     * Only the delete button is handled. Users without VIP are sent to VipActivity instead of
     * deleting.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_apps_delete -> if (!VipManager.getInstance().isVip) {
                openActivity(VipActivity::class.java)
            } else {
                deleteSelected()
            }
        }
    }

    /**
     * The empty view and the loading view come from the fragment's own view. The list, the button
     * layout and the delete button are looked up in the host activity, so the activity must
     * contain those ids. The loading animation starts only when the asynchronous parse completes;
     * a parse error leaves the view blank.
     */
    override fun initView() {
        emptyView = requireView().findViewById(R.id.empty_layout)
        recyclerView = requireActivity().findViewById<View>(R.id.rcv_category_apps_uninstall) as RecyclerView

        loadingView = requireView().findViewById<View>(R.id.svga_loading_view) as SVGAImageView
        SVGAParser(mContext).parse("demo.svga", object : SVGAParser.ParseCompletion {
            override fun onComplete(videoItem: SVGAVideoEntity) {
                val drawable = SVGADrawable(videoItem)
                loadingView?.setImageDrawable(drawable)
                loadingView?.startAnimation()
            }

            override fun onError() {

            }
        })

        buttonLayout = requireActivity().findViewById(R.id.button_layout2)

        deleteButton = requireActivity().findViewById<View>(R.id.btn_apps_delete) as Button
        deleteButton!!.setOnClickListener(this)

        initSpaceDialog()
    }

    /**
     * A null list leaves the empty view as it is; an empty list shows it.
     */
    private fun updateEmptyView() {
        val apps = appList
        if (apps == null) {
            return
        }

        if (apps.size == 0) {
            emptyView!!.visibility = View.VISIBLE
        } else {
            emptyView!!.visibility = View.GONE
        }
    }

    override fun onVisible() {
        super.onVisible()

        // The first visit builds the adapter, registers the receiver and loads; later visits
        // resume a load task that is not cancelled, or start again one that onPause cancelled.
        if (!isLoaded) {
            appList = WebUrls.getAppList()

            adapter = UninstallAdapter(mContext)
            recyclerView!!.layoutManager = LinearLayoutManager(mContext)
            recyclerView!!.adapter = adapter
            // Tapping open or folder acts only on an unchecked item and deselects a checked one.
            // Tapping the row itself toggles selection.
            adapter!!.setItemSelectListener { v, position, checked ->
                when (v.id) {
                    R.id.tv_apk_open -> if (!checked) {
                        openOrInstall(position)
                    } else {
                        updateSelection(position, false)
                    }

                    R.id.tv_apk_folder -> if (!checked) {
                        openFolder(position)
                    } else {
                        updateSelection(position, false)
                    }

                    R.id.ll_apk_item -> updateSelection(position, checked)
                }
            }
            adapter!!.setItemLongPressListener { v, position, checked -> updateSelection(position, checked) }
            adapter!!.setCheckListener{ position, checked ->
                updateSelection(position, checked)
            }

            // Every package change asks for the permission again, and this reloads the list when
            // it is granted.
            installReceiver = PackageChangeReceiver.register(mContext)
            installReceiver?.setCallback { _, _ ->
                requestStoragePermission()
            }
            receiverRegistered = true

            requestStoragePermission()
        } else {
            if (loadTask != null && !loadTask!!.isCancelled) {
                loadTask!!.setPaused(false)
            }
            // A load that onPause cancelled left the loading view up: it starts again.
            if (loadTask == null && loadingView?.visibility == View.VISIBLE) loadApps()
        }
    }

    private fun showLoading() {
        loadingView?.let {
            it.visibility = View.VISIBLE
            it.startAnimation()
        }
    }

    /**
     * Each call makes a new task and replaces loadTask. The result is copied into a fresh
     * ArrayList, so later removals never touch the task's own list.
     */
    private fun loadApps() {
        showLoading()

        loadTask = LoadAppsTask(requireActivity())
        loadTask!!.setResultListener { result ->
            hideLoading()

            appList = ArrayList<AppBean>()
            appList!!.addAll(result)

            adapter!!.setApps(appList)
            updateEmptyView()
        }

        loadTask!!.execute()
    }

    /**
     * The count is updated before the button, so the button text shows the new total.
     */
    private fun updateSelection(position: Int, selected: Boolean) {
        toggleSelectedApp(position, selected)

        updateDeleteButton(position, selected)
    }

    /**
     * An app whose apkStats is -2 or 1 goes through the install path; any other app is launched by
     * its package name.
     */
    private fun openOrInstall(position: Int) {
        val apk = appList!![position]

        val stats = apk.apkStats
        if (stats == -2 || stats == 1) {
            installApk(apk)
        } else {
            openApp(apk)
        }
    }

    private fun openFolder(position: Int) {
        val path = appList!![position].path
        val list = ArrayList<String>()
        list.add(path)
    }

    /**
     * The count moves by one per call whatever the list holds. remove drops the first equal entry.
     */
    private fun toggleSelectedApp(position: Int, selected: Boolean) {
        val app = appList!![position]
        if (selected) {
            this.selectedCount = this.selectedCount + 1
            selectedApps.add(app)
        } else {
            this.selectedCount = this.selectedCount - 1
            selectedApps.remove(app)
        }
    }

    /**
     * The shared visibility is first set to visible. When the count is zero, it stays visible only
     * if this call was a selection. Example: deselecting the last app gives count 0 and selected
     * false, so the layout becomes GONE. buttonLayout then copies the shared value.
     */
    private fun updateDeleteButton(position: Int, selected: Boolean) {
        WebUrls.setLayoutVisibility(View.VISIBLE)

        if (this.selectedCount == 0) {
            val btnVisibility = if (selected) View.VISIBLE else View.GONE
            WebUrls.setLayoutVisibility(btnVisibility)
        }

        deleteButton!!.text = getString(R.string.delete, this.selectedCount)

        buttonLayout!!.visibility = WebUrls.getLayoutVisibility()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_app_uninstall
    }

    companion object {
        /**
         * Held in the companion, so it is shared by every instance of this fragment.
         */
        private var checkBoxIcon = R.drawable.check_box_z2_04

        fun newInstance(): AppUninstallFragment {
            return AppUninstallFragment()
        }
    }

    /**
     * The removal must come before resetSelection, because that clears the selectedApps list used
     * here.
     */
    fun removeDeletedApps() {
        appList?.removeAll(selectedApps)
        adapter?.setApps(appList)

        resetSelection()

        updateEmptyView()
    }

    override fun onRefresh() {
        super.onRefresh()

        resetSelection()
        requestStoragePermission()
    }

    override fun onInvisible() {
        super.onInvisible()
        resetSelection()
    }

    /**
     * Feeds a result code into handleCopyResult with request code 0.
     */
    fun showCopyResult(resultCode: Int) {
        this.handleCopyResult(0, resultCode)
    }

    /**
     * The task is paused, cancelled and dropped, so onVisible finds null and reloads if the
     * loading view is still showing.
     */
    override fun onPause() {
        super.onPause()
        resetSelection()

        if (loadTask != null) {
            loadTask!!.setPaused(true)
            loadTask!!.cancel(true)
            loadTask = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Kept registered while paused, so an install done in the system installer still reloads
        // the list. receiverRegistered ensures the receiver is unregistered only once.
        if (installReceiver != null && receiverRegistered) {
            mContext.unregisterReceiver(installReceiver)
            receiverRegistered = false
        }
    }

    /**
     * On N and later, the Uri comes from FileUtils.getFileUri along with a read grant, because
     * file Uris passed outside the app fail there. Below N, a file Uri is used and setFlags
     * replaces any flags with NEW_TASK. CLEAR_TOP is added in both cases, and the APK MIME type
     * sends the intent to the package installer.
     */
    fun openApkFile(filePath: String?) {
        val intent = Intent(Intent.ACTION_VIEW)

        val file = File(filePath)
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileUtils.getFileUri(mContext, file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(file)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        startActivity(intent)
    }
}
