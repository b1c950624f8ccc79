/*
 * Shows the files of one type (video, audio or document) taken from FileCache, chosen by the
 * intent's "file_type" extra, and lets the user check and delete them. setupContent has to read
 * the data before finding the views, and only then builds a FileAdapter over the same list, so
 * deletions here change what the adapter shows. Check state is kept on each FileItem.
 * updateSummary recounts it to show the checked count, their total size and a three-state
 * check-all icon. The adapter reaches updateSummary through the RefreshCallback. The delete button
 * is open only to VIP users, and its confirmed deletion removes items from the shared list.
 */
package com.seltalia.wisdomclean.bigfile

import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.ui.activitys.VipActivity
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.utils.FileSizeUtils
import java.io.File
import filelist.FileAdapter
import files.FileCache
import files.FileItem
import filelist.RefreshCallback

class ActivityBigFileList : BaseActivity(), View.OnClickListener {
    /**
     * Starts at 0, but initListData overwrites it with the intent value, which defaults to 8 when
     * the extra is missing.
     */
    private var fileType = 0
    private var items: ArrayList<FileItem>? = null
    private var adapter: FileAdapter? = null
    private var selectedSizeView: TextView? = null
    private var selectedIcon: ImageView? = null
    private var emptyLayout: FrameLayout? = null
    private var emptyImage: ImageView? = null
    private var recyclerView: RecyclerView? = null
    private var refreshCallback: RefreshCallback? = null
    /**
     * Snapshot of the checked items, rebuilt on each delete press and read later by
     * deleteSelectedFiles from the dialog.
     */
    private var selectedItems: ArrayList<FileItem>? = null
    /**
     * Only updateSummary sets it, so the check-all toggle in onClick depends on updateSummary
     * having run since the last check change.
     */
    private var selectedCount = 0
    override fun isToolbarEnabled(): Boolean {
        return false
    }

    override fun getLayoutId(): Int
        = R.layout.activity_big_file_list

    override fun setupContent() {
        initListData()
        initListViews()
        // With an unknown type items stays null, so no adapter is attached and the list stays
        // blank.
        items?.let {
            adapter = FileAdapter(this@ActivityBigFileList, fileType, it, refreshCallback)
            recyclerView?.layoutManager = LinearLayoutManager(this)
            recyclerView?.adapter = adapter
        }
    }

    private fun clearState() {
        // Checks are reset before the reference is dropped, so these items carry no check state
        // from this screen.
        uncheckAll()
        items = null
        adapter = null
        selectedItems = null
    }

    private fun initListData() {
        intent?.let {
            // The default 8 matches no case below, leaving items null and the title unset.
            fileType = it.getIntExtra("file_type", 8)
            // 0 = video, 1 = audio, 2 = document
            when (fileType) {
                0 -> items = FileCache.getVideoFiles()
                1 -> items = FileCache.getAudioFiles()
                2 -> items = FileCache.getDocumentFiles()
            }
        }
        selectedItems = ArrayList()
        // Handed to the adapter so that it can trigger updateSummary.
        refreshCallback = RefreshCallback { updateSummary() }
    }

    private fun initListViews() {
        val titleView = findViewById<TextView>(R.id.title)
        val backImageView = findViewById<ImageView>(R.id.back)
        backImageView.visibility = View.VISIBLE
        backImageView.setOnClickListener { onBackPressed() }
        backImageView.setImageResource(R.mipmap.ic_arrow_back)
        when (fileType) {
            0 -> titleView.setText(R.string.Video)
            1 -> titleView.setText(R.string.Audio)
            2 -> titleView.setText(R.string.Document)
        }
        selectedSizeView = findViewById<View>(R.id.selected_size) as TextView
        selectedIcon = findViewById<View>(R.id.file_selected) as ImageView
        findViewById<RelativeLayout>(R.id.layout_check_all).setOnClickListener(this)
        emptyLayout = findViewById<View>(R.id.empty_layout) as FrameLayout
        emptyImage = findViewById<View>(R.id.empty_img) as ImageView
        recyclerView = findViewById<View>(R.id.recyclerView_2) as RecyclerView
        findViewById<Button>(R.id.button).setOnClickListener(this)
    }

    private fun uncheckAll() {
        items?.let { list ->
            if (list.size > 0) {
                for (item in list) {
                    item.setChecked(false)
                }
            }
        }
    }

    private fun deleteSelectedFiles() {
        // Items with an empty path, or whose file no longer exists, are skipped and stay in the
        // list. A file that cannot be deleted stays too, and then no success is shown.
        var failed = false
        // Never null here: initListData creates it and onClick refills it before the dialog can
        // call this method.
        selectedItems!!.let { list ->
            for (item in list) {
                val filePath = item.getPath()
                if (TextUtils.isEmpty(filePath)) {
                    continue
                }
                val file = File(filePath)
                if (file.exists()) {
                    if (!file.delete()) {
                        failed = true
                        continue
                    }
                    // The summary and adapter are refreshed after each deletion, not once at the
                    // end.
                    items?.remove(item)
                    updateSummary()
                    adapter?.notifyDataSetChanged()
                }
            }
            if (!failed) Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateSummary() {
        items?.let { list ->
            if (list.size == 0) {
                // On an empty list this returns before the count text and check icon are touched,
                // so they keep their last values.
                emptyLayout!!.visibility = View.VISIBLE
                val imgId = when (fileType) {
                    0 -> R.mipmap.icon_type_video_none
                    1 -> R.mipmap.icon_type_audio_none
                    2 -> R.mipmap.icon_type_document_none
                    else -> R.mipmap.ic_launcher_main
                }
                emptyImage!!.setImageResource(imgId)
                return
            }

            // Example: two checked items of 5 MB and 1 MB out of five give a count of 2 with 6 MB
            // formatted, and the partial icon.
            var selectedFileSize: Long = 0
            selectedCount = 0
            for (item in items!!) {
                if (item.isChecked()) {
                    selectedCount++
                    selectedFileSize += item.getSize()
                }
            }
            val selectedSizeText = FileSizeUtils.formatFileSize(selectedFileSize)
            selectedSizeView!!.text = getString(R.string.total_result, selectedCount, selectedSizeText)
            // A count of 0 shows off, a count equal to the list size shows on, and anything
            // between shows partial.
            if (selectedCount == 0) {
                selectedIcon!!.setImageResource(R.mipmap.icon_check_off)
            } else if (selectedCount == items!!.size) {
                selectedIcon!!.setImageResource(R.mipmap.icon_check_on)
            } else {
                selectedIcon!!.setImageResource(R.mipmap.icon_check_part)
            }
        }
    }

    override fun onClick(view: View?) {
        items?.let { list ->
            if (list.size == 0) {
                // A null or empty list makes both buttons do nothing.
                return@let
            }
            when (view!!.id) {
                R.id.button -> {
                    // A non-VIP user is sent to VipActivity, and no items are collected.
                    if (!VipManager.getInstance().isVip()) {
                        openActivity(VipActivity::class.java)
                        return
                    }
                    // Reuses the existing list, or creates one if it was null.
                    selectedItems?.clear() ?: ArrayList<FileItem>().also { selectedItems = it }
                    for (item in items!!) {
                        if (item.isChecked()) {
                            selectedItems!!.add(item)
                        }
                    }
                    if (selectedItems!!.size == 0) {
                        Toast.makeText(this, R.string.select_empty_warn, Toast.LENGTH_SHORT).show()
                    } else {
                        AlertDialog.Builder(this@ActivityBigFileList, R.style.DetailDialog)
                            .setTitle(R.string.delete_warn_title)
                            .setMessage(R.string.delete_warn_content)
                            .setNegativeButton(R.string.cancel_btn, null)
                            .setPositiveButton(R.string.Delete) { _, _ -> deleteSelectedFiles() }
                            .create().show()
                    }
                }

                R.id.layout_check_all -> {
                    // A partial selection, such as 2 of 5, checks all 5. Only a full selection
                    // unchecks everything.
                    if (selectedCount != items!!.size) {
                        for (item in items!!) {
                            item.setChecked(true)
                        }
                    } else {
                        for (item in items!!) {
                            item.setChecked(false)
                        }
                    }
                    updateSummary()
                    adapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        clearState()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the summary whenever the screen returns, for example coming back from
        // VipActivity.
        updateSummary()
    }
}
