/*
 * Lists the images of every folder AlbumManager returns in a three-column grid, and deletes the
 * ones the user selects. initContent sets up the header, grid and delete button first, then starts
 * loadAlbums, which flattens the folders into the images list the adapter draws from. The adapter
 * reports selection changes through onSelectionChanged, and the delete button label then shows the
 * selected total size. The header toggle and a completed delete both update adapter selection, the
 * allSelected flag and the header texts together. Deleting requires VIP status; without it the
 * button opens VipActivity instead.
 */
package com.seltalia.wisdomclean.ui.activitys.clean

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import adapter.AlbumAdapter
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.AlbumManager
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.mvp.model.Folder
import com.seltalia.wisdomclean.mvp.model.Image
import com.seltalia.wisdomclean.ui.activitys.PreviewActivity
import com.seltalia.wisdomclean.ui.activitys.VipActivity
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.utils.FileSizeFormatter
import com.seltalia.wisdomclean.utils.FileUtils
import kotlinx.android.synthetic.main.activity_album_clean.*

import java.io.File
import java.util.ArrayList

class AlbumCleanActivity : BaseActivity(), AlbumAdapter.AlbumSelectionListener,
    AlbumAdapter.AlbumItemClickListener {

    /**
     * Decides what the next header tap does. It is flipped after every tap and reset to false
     * after a delete.
     */
    private var allSelected = false // 是否全选状态
    /**
     * The list given to the adapter. loadAlbums appends to it and the delete path removes from it,
     * and each change is followed by notifyDataSetChanged.
     */
    private val images = ArrayList<Image>()
    private val albumAdapter = AlbumAdapter(getContext(), images)
    override fun initContent() {
        initAlbumViews()
        loadAlbums()
    }

    override fun hasTitleBar(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_album_clean
    }

    /**
     * Images are appended without clearing first, so a second call would list each image twice. A
     * null list adds nothing, but it still refreshes the grid and ends the loading view.
     */
    fun loadAlbums() {
        AlbumManager
            .queryAlbums(this, object : AlbumManager.AlbumCallback {
                override fun onAlbumsLoaded(list: ArrayList<Folder>?) {
                    list?.let {
                        for ( folder in it) {
                            images.addAll(folder.images)
                        }
                    }
                    // Only the view work is posted to the UI thread. The list itself is filled on
                    // whatever thread runs the callback.
                    runOnUiThread {
                        albumAdapter.notifyDataSetChanged()
                        clv_loading.delayLoading()
                    }

                }
            })
    }

    override fun onSelectionChanged(selectedCount: Int) {
        updateCleanButton(selectedCount)
    }

    fun initAlbumViews() {
        iv_left_icon.visibility = View.VISIBLE
        iv_left_icon.setImageResource(R.mipmap.ic_arrow_back_white)
        iv_left_icon.setOnClickListener {
            onBackPressed()
        }
        headerContainer.setBackgroundResource(R.color.main_mints)
        tv_right.visibility = View.VISIBLE
        line.visibility = View.GONE

        tv_title.text = getString(R.string.album_clean)
        tv_title.setTextColor(resources.getColor(R.color.white))
        tv_right.setTextColor(resources.getColor(R.color.white))
        tv_right.text = getString(R.string.full_choice)

        // 全选/取消全选逻辑（需结合 Adapter 选中状态）
        tv_right.setOnClickListener {
            if (!allSelected) {
                // 全选：调用 Adapter 方法标记所有项目为选中
                albumAdapter.selectAll()
                tv_right.text = getString(R.string.cancel_full_choice)
                tv_title.text = "已选中${albumAdapter.getSelectedImages().size}项"
            } else {
                // 取消全选：清空 Adapter 选中状态
                albumAdapter.clearSelection()
                tv_right.text = getString(R.string.full_choice)
                tv_title.text = getString(R.string.album_clean)
            }
            // The flag flips after the branch, so the branch tests the state from before the tap.
            // The first tap selects all and sets true, and the second tap clears the selection and
            // sets false.
            if (!allSelected) {
                allSelected = true
            } else {
                allSelected = false
            }
        }
        // The loading view stays up until loadAlbums calls delayLoading.
        clv_loading.showLoading(5L)
        initRecyclerView()
        btn_clean.setOnClickListener {
            if (!VipManager.getInstance().isVip()) {
                launchActivity(VipActivity::class.java)
                return@setOnClickListener
            }
            val selectedImages = albumAdapter.getSelectedImages()
            // An empty selection leaves everything as it is.
            if (selectedImages.isNotEmpty()) {
                // 删除选中的图片文件（实际删除文件系统中的文件）
                selectedImages.forEach {
                    FileUtils.deleteFile(it.path, this)
                    notifyMediaScanner(it.path) // 通知媒体库更新
                }
                // 从列表中移除已删除项并刷新
                images.removeAll(selectedImages.filter { !File(it.path).exists() })
                albumAdapter.resetSelection()
                albumAdapter.notifyDataSetChanged()
                // The selection is empty now, so the header offers select-all again.
                allSelected = false
                tv_right.text = getString(R.string.full_choice)
                tv_title.text = getString(R.string.album_clean)
            }
        }
    }

    private fun initRecyclerView() {
        val recyclerView: RecyclerView = recyclerview_album
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = albumAdapter

        // 设置选中状态监听
        albumAdapter.setSelectionListener(this)

        albumAdapter.setItemClickListener(this)
    }

    /**
     * The tapped Image is passed as a Parcelable under the key "image"; position is not used.
     */
    override fun onItemClick(image: Image, position: Int) {
        val bundle = Bundle()
        bundle.putParcelable("image", image)
        launchActivityWithBundle(PreviewActivity::class.java, bundle)
    }


    /**
     * 通知媒体库更新
     */
    private fun notifyMediaScanner(path: String) {
        // Sent once for each deleted path, so the media library can update its entry for that
        // file.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(File(path))
        sendBroadcast(intent)
    }

    private fun updateCleanButton(selectedCount: Int) {
        // The count only chooses the branch; the size is summed again from the adapter's selected
        // images. For example, two images of 1 MB each give a label of two megabytes, in the
        // format FileSizeFormatter produces.
        if (selectedCount > 0) {
            val selectedSize = albumAdapter.getSelectedImages().sumOf { it.size }
            btn_clean.background = ContextCompat.getDrawable(this, R.drawable.btn_clean_selected)
            btn_clean.text = "删除(${FileSizeFormatter.format(selectedSize)})"
        } else {
            btn_clean.background = ContextCompat.getDrawable(this, R.drawable.btn_clean_unselected)
            btn_clean.text = "删除(0KB)"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy, so the view is accessed during teardown.
        clv_loading.hideLoading()
    }
}
