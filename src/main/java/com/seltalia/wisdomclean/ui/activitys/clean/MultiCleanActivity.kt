/*
 * Lists the files of one category, picked by a string argument (AUDIO, VIDEO, APK, ZIP or OTHERS),
 * and lets the user open, select and delete them. initialize builds the header, loading view and
 * RecyclerView, then starts the load for the stored category. The load callbacks fill fileList,
 * which is the same list the FileAdapter draws from, then refresh the adapter and dismiss the
 * loading view on the UI thread. The adapter reports clicks and selection changes back through the
 * two listener interfaces. Those callbacks drive how a file is opened and the delete button's size
 * label.
 */
package com.seltalia.wisdomclean.ui.activitys.clean

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.FileManager
import com.seltalia.wisdomclean.manager.FileScanModel
import com.seltalia.wisdomclean.mvp.model.FileBean
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.ui.widgets.CleanLoadingView
import com.seltalia.wisdomclean.utils.FileBeanFactory
import com.seltalia.wisdomclean.utils.FileOpenIntents
import com.seltalia.wisdomclean.utils.FileSizeFormatter
import com.seltalia.wisdomclean.utils.FileUtils
import adapter.FileAdapter
import java.io.File
import java.util.ArrayList
import java.util.Comparator
import java.util.Timer
import java.util.TimerTask

class MultiCleanActivity : BaseActivity(), FileAdapter.FileSelectionListener,
    FileAdapter.FileItemClickListener {

    companion object
    //是否全选
    private var allSelected = false
    /**
     * Picks the load branch, the header text and how a clicked item is opened. Null or an unknown
     * value matches no load branch, so nothing is loaded.
     */
    private var cleanType: String? = null
    private val fileList = arrayListOf<FileBean>()
    /**
     * The adapter holds this very list, so every change to fileList needs a notifyDataSetChanged
     * call before it shows on screen.
     */
    private val fileAdapter = FileAdapter(this, fileList)

    override fun getLayoutId(): Int {
        return R.layout.activity_multi_clean
    }

    /**
     * initMultiView runs first so the title can use cleanType and showLoading is already up before any
     * scan callback calls delayLoading.
     */
    override fun initialize() {
        initMultiView()
        getDatas()
    }

    override fun isActionBarEnabled(): Boolean = false
    override fun readArguments(bundle: Bundle?) {
        super.readArguments(bundle)
        // The category string is read under the key "VIDEO" for every type. A missing bundle
        // leaves cleanType null.
        cleanType = bundle?.getString("VIDEO")
    }

    private fun getDatas() {
        // Clearing first keeps a repeated call from stacking new results onto the old list.
        fileList.clear()
        when (cleanType) {
            "AUDIO" -> {
                // Audio results are appended inside the listener, and only the refresh and the
                // loading dismissal are posted to the UI thread.
                FileManager.loadAudioFiles(this, object : FileManager.FileListListener {
                    override fun onFilesLoaded(files: ArrayList<FileBean>?) {
                        // Null files add nothing, but the refresh and the dismissal still run.
                        if (files != null) {
                            fileList.addAll(files)
                        }
                        runOnUiThread {
                            fileAdapter.notifyDataSetChanged()
                            findViewById<CleanLoadingView>(R.id.clv_loading).delayLoading()
                        }
                    }
                })
            }

            "VIDEO" -> {
                FileManager.loadVideoFiles(this, object : FileManager.FileListListener {
                    override fun onFilesLoaded(files: ArrayList<FileBean>?) {
                        if (files != null) {
                            fileList.addAll(files)
                        }

                        // A second refresh runs once, 1000 ms later, on the Timer thread and is
                        // posted back to the UI thread; the timer then ends its thread. The
                        // immediate refresh below runs first.
                        val timer = Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                runOnUiThread { fileAdapter.notifyDataSetChanged() }
                                timer.cancel()
                            }
                        }, 1000L)
                        runOnUiThread {
                            fileAdapter.notifyDataSetChanged()
                            findViewById<CleanLoadingView>(R.id.clv_loading).delayLoading()
                        }
                    }
                })

            }

            "APK" -> {
                // "apk" is the only extension passed to the scan, and each bean comes from
                // createApkBean with this activity as context.
                FileScanModel.scanByExtensions(object : FileScanModel.ScanCallback {
                    override fun onScanComplete(filePaths: ArrayList<String>?) {
                        // With null paths nothing is added or sorted, but the loading view below
                        // is still dismissed. The beans are built on the scan thread and reach
                        // the adapter's list only on the UI thread.
                        val found = arrayListOf<FileBean>()
                        if (filePaths != null) {
                            for (path in filePaths) {
                                val apkBean = FileBeanFactory.createApkBean(this@MultiCleanActivity, path)
                                found.add(apkBean)
                            }

                            // Sorts largest first: sizes 10, 30 and 20 come out as 30, 20, 10.
                            // Equal sizes compare as 0, and since sortWith is stable they keep
                            // their scan order.
                            found.sortWith(Comparator<FileBean> { o1, o2 ->
                                when {
                                    o1.size < o2.size -> {
                                        return@Comparator 1
                                    }

                                    o1.size > o2.size -> {
                                        return@Comparator -1
                                    }

                                    else -> {
                                        return@Comparator 0
                                    }
                                }
                            })
                        }

                        // Unlike the ZIP and OTHERS branches, the list is not cleared here, so
                        // results are appended to whatever getDatas left behind, which is empty
                        // after its clear.
                        runOnUiThread {
                            fileList.addAll(found)
                            fileAdapter.notifyDataSetChanged()
                            findViewById<CleanLoadingView>(R.id.clv_loading).delayLoading()
                        }
                    }

                }, "apk")
            }

            "ZIP" -> {
                FileScanModel.scanByExtensions(object : FileScanModel.ScanCallback {
                    override fun onScanComplete(filePaths: ArrayList<String>?) {
                        val found = arrayListOf<FileBean>()
                        if (filePaths != null) {
                            for (path in filePaths) {
                                // Archive beans are built from the path alone, with no context.
                                found.add(FileBeanFactory.createArchiveBean(path))
                            }
                            // Uses the same descending size order as the APK branch.
                            found.sortWith(Comparator<FileBean> { o1, o2 ->
                                when {
                                    o1.size < o2.size -> {
                                        return@Comparator 1
                                    }

                                    o1.size > o2.size -> {
                                        return@Comparator -1
                                    }

                                    else -> {
                                        return@Comparator 0
                                    }
                                }
                            })
                        }

                        runOnUiThread {
                            // The list is cleared again on the UI thread right before the new
                            // results go in, so only this scan's results are shown.
                            fileList.clear()
                            fileList.addAll(found)
                            fileAdapter.notifyDataSetChanged()
                            findViewById<CleanLoadingView>(R.id.clv_loading).delayLoading()
                        }
                    }
                }, "7z", "zip") // 传入多个扩展名
            }

            "OTHERS" -> {
                // scanOthers takes no extension list, and each returned path becomes a generic
                // bean via createFileBean.
                FileScanModel.scanOthers(object : FileScanModel.ScanCallback {
                    override fun onScanComplete(filePaths: ArrayList<String>?) {
                        val found = arrayListOf<FileBean>()
                        if (filePaths != null) {
                            for (path in filePaths) {
                                val otherBean = FileBeanFactory.createFileBean(this@MultiCleanActivity, path)
                                found.add(otherBean)
                            }

                            found.sortWith(Comparator<FileBean> { o1, o2 ->
                                when {
                                    o1.size < o2.size -> {
                                        return@Comparator 1
                                    }

                                    o1.size > o2.size -> {
                                        return@Comparator -1
                                    }

                                    else -> {
                                        return@Comparator 0
                                    }
                                }
                            })

                        }
                        runOnUiThread {
                            fileList.clear()
                            fileList.addAll(found)
                            fileAdapter.notifyDataSetChanged()
                            findViewById<CleanLoadingView>(R.id.clv_loading).delayLoading()
                        }
                    }
                })
            }
        }
    }

    private fun initMultiView() {
        // The back arrow in the header leaves through onBackPressed.
        findViewById<ImageView>(R.id.iv_left_icon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_left_icon).setImageResource(R.mipmap.ic_arrow_back)
        findViewById<ImageView>(R.id.iv_left_icon).setOnClickListener { ivLeft() }
        // The right text view is shown for every category, but only VIDEO and AUDIO give it a
        // label and a click action below.
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        if (cleanType == "VIDEO") {
            findViewById<TextView>(R.id.tv_title).text = getString(R.string.video_clean)
            findViewById<TextView>(R.id.tv_right).text = getString(R.string.full_choice)
            // Tapping toggles between selecting every item and selecting none. When selecting, the
            // title shows the count, e.g. 12 files gives 已选中12项, and clearing restores the
            // category title. The flag flips after the branch has run.
            findViewById<TextView>(R.id.tv_right).setOnClickListener {
                if (!allSelected) {
                    fileAdapter.selectAll()
                    findViewById<TextView>(R.id.tv_right).text =
                        getString(R.string.cancel_full_choice)
                    findViewById<TextView>(R.id.tv_title).text = "已选中" +
                            fileAdapter.getSelectedFiles().size + "项"
                } else {
                    fileAdapter.clearSelection()
                    findViewById<TextView>(R.id.tv_right).text = getString(R.string.full_choice)
                    findViewById<TextView>(R.id.tv_title).text = getString(R.string.video_clean)

                }
                allSelected = !allSelected
            }
        } else if (cleanType == "AUDIO") {
            findViewById<TextView>(R.id.tv_title).text = getString(R.string.music_clean)
            findViewById<TextView>(R.id.tv_right).text = getString(R.string.full_choice)
            findViewById<TextView>(R.id.tv_right).setOnClickListener {
                if (!allSelected) {
                    fileAdapter.selectAll()
                    findViewById<TextView>(R.id.tv_right).text =
                        getString(R.string.cancel_full_choice)
                    findViewById<TextView>(R.id.tv_title).text = "已选中" +
                            fileAdapter.getSelectedFiles().size + "项"
                } else {
                    fileAdapter.clearSelection()
                    findViewById<TextView>(R.id.tv_right).text = getString(R.string.full_choice)
                    findViewById<TextView>(R.id.tv_title).text = getString(R.string.music_clean)

                }
                allSelected = !allSelected
            }
        }
        // The loading view is started here so that each load callback's delayLoading has something
        // to dismiss.
        findViewById<CleanLoadingView>(R.id.clv_loading).showLoading(5L)
        initRecycler()

        // The clean button deletes whatever the adapter currently reports as selected.
        findViewById<AppCompatButton>(R.id.btn_clean).setOnClickListener { v -> deleteSelectedFiles(v) }
    }

    /**
     * 删除时刷新媒体库的改动（广播）
     *
     * @param filePath 文件全路径
     */
    private fun notifyMediaScanner(filePath: String) {
        // One broadcast is sent per path, carrying a file URI built straight from that path.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val file = File(filePath)
        val outputFileUri = Uri.fromFile(file)
        intent.data = outputFileUri
        sendBroadcast(intent)
    }

    /**
     * 删除选中的文件
     */
    private fun deleteSelectedFiles(view: View) {
        // With nothing selected, the method returns before touching any file or the list.
        val selectedFiles = fileAdapter.getSelectedFiles()
        if (selectedFiles.isEmpty()) {
            return
        }
        //删除选中的文件
        for (selectedFile in selectedFiles) {
            // A failed deletion is caught and printed so the rest of the selection is still
            // processed, and the file stays listed. The media scanner is notified for the path
            // either way.
            try {
                FileUtils.deleteFile(selectedFile.path)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            notifyMediaScanner(selectedFile.path)
        }
        //更新列表数据并重置adapter
        // Only the files that are gone leave the list.
        fileList.removeAll(selectedFiles.filter { !File(it.path).exists() })
        // Selection is reset before refreshing, as the deleted beans are no longer in the list.
        fileAdapter.resetSelection()
        // A full refresh is used because the removed beans may sit anywhere in the list.
        fileAdapter.notifyDataSetChanged()
    }

    private fun ivLeft() {
        onBackPressed()
    }

    private fun initRecycler() {
        // Vertical dividers separate the rows. The adapter's selection and click callbacks are
        // routed to this activity before the adapter is attached.
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview_multi)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )

        fileAdapter.setSelectionListener(this)
        fileAdapter.setItemClickListener(this)
        recyclerView.adapter = fileAdapter
        recyclerView.setHasFixedSize(true)
        // With item animations off, the full notifyDataSetChanged refreshes used throughout redraw
        // rows without animating them.
        recyclerView.itemAnimator = null


        // This local flag is captured by the listener. It lets IDLE resume Glide only after a drag
        // or fling paused it, not on every idle event.
        var isScrolling = false
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                        isScrolling = true
                        // 暂停图片加载
                        if (!isFinishing) {
                            // The isFinishing checks keep Glide from being called for an activity
                            // that is going away.
                            Glide.with(this@MultiCleanActivity).pauseRequests()
                        }
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // 恢复图片加载
                        if (isScrolling && !isFinishing) {
                            Glide.with(this@MultiCleanActivity).resumeRequests()
                        }
                        isScrolling = false
                    }
                }
            }
        })
    }


    override fun onDestroy() {
        super.onDestroy()
        // The loading view is hidden on destroy, which covers a destroy that happens before any
        // load callback dismissed it.
        findViewById<CleanLoadingView>(R.id.clv_loading).hideLoading()
    }

    override fun onItemClick(fileBean: FileBean, position: Int) {
        val type = cleanType
        // The intent is chosen by category. OTHERS, and any other value, falls through to choosing
        // by the file's extension.
        val intent = when (type) {
            "APK" -> {
                FileOpenIntents.openApk(this, fileBean.path)
            }

            "ZIP" -> {
                FileOpenIntents.openOther(this, fileBean.path)
            }

            "AUDIO" -> {
                FileOpenIntents.openAudio(this, fileBean.path)
            }

            "VIDEO" -> {
                FileOpenIntents.openVideo(this, fileBean.path)
            }

            else -> {
                //获取扩展名
                val extension = FileUtils.getExtension(fileBean.path)
                when (extension) {
                    "7z", "rar", "zip" -> {
                        FileOpenIntents.openOther(this, fileBean.path)
                    }

                    "jpg", "png", "jpeg" -> {
                        FileOpenIntents.openImage(this, fileBean.path)
                    }

                    "mp4" -> {
                        FileOpenIntents.openVideo(this, fileBean.path)
                    }

                    "mp3" -> {
                        FileOpenIntents.openAudio(this, fileBean.path)
                    }

                    "txt" -> {
                        FileOpenIntents.openText(fileBean.path, false)
                    }

                    else -> {
                        // An extension not listed returns early, so no activity is started for
                        // that item.
                        return
                    }
                }
            }
        }

        startActivity(intent)
    }

    /**
     * Called by the adapter with the new selection count; the button's background and label follow
     * that count.
     */
    override fun onSelectionChanged(selectedCount: Int) {
        if (selectedCount > 0) {
            findViewById<AppCompatButton>(R.id.btn_clean).background = ContextCompat.getDrawable(this,R.drawable.btn_clean_selected)
            val selectedFiles = fileAdapter.getSelectedFiles()
            // Sizes are summed as a Long, e.g. 1500 and 2500 give 4000, which FileSizeFormatter
            // turns into the label text.
            var allSize = 0L
            for (selectedFile in selectedFiles) {
                allSize += selectedFile.size
            }
            val formatSize = FileSizeFormatter.format(allSize)
            findViewById<AppCompatButton>(R.id.btn_clean).text = "删除($formatSize)"
        } else {
            findViewById<AppCompatButton>(R.id.btn_clean).background = ContextCompat.getDrawable(this,R.drawable.btn_clean_unselected)
            // With nothing selected, the label is fixed text rather than a formatted zero.
            findViewById<AppCompatButton>(R.id.btn_clean).text = "删除(0KB)"
        }
    }


}
