/*
 * Finds large video, audio and document files through MediaStore on a background task and shows
 * them in three categories above a bar of storage usage. initContent binds the views, takes the
 * three file lists from FileCache, wraps each in a FileTypeItem for FileTypeAdapter, and starts
 * the scan only if storage permission is granted. ScanTask sets the resolver and marks the
 * categories as scanning on the main thread. It then runs the three queries off the main thread,
 * appending to the lists the categories were given. After at least 1.5 s it marks each category by
 * whether it found files and draws the storage figures; onDestroy cancels the task and clears
 * FileCache.
 */
package com.seltalia.wisdomclean.bigfile

import android.Manifest
import android.content.ContentResolver
import android.graphics.Color
import android.os.AsyncTask
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.utils.FileSizeUtils
import app.cleaner.FileFilterUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.concurrent.Executors
import permission.PermissionRequest
import files.FileCache
import files.FileItem
import files.FileTypeAdapter
import files.FileTypeItem
import files.StorageInfoProvider

class ActivityBigFile : BaseActivity() {

    private lateinit var sizeBigView: TextView
    private lateinit var sizeUnitView: TextView
    private lateinit var otherSizeView: TextView
    private lateinit var freeSizeView: TextView
    private lateinit var categoryBar: CategoryBar
    private lateinit var recyclerView: RecyclerView

    /**
     * Replaced in initTypeList by a new list in the order video, audio, document, which is the
     * order the adapter shows; the adapter must be built after that replacement or it would hold
     * this empty list.
     */
    private var typeList = ArrayList<FileTypeItem>()

    private lateinit var videoType: FileTypeItem
    private lateinit var audioType: FileTypeItem
    private lateinit var documentType: FileTypeItem

    private lateinit var adapter: FileTypeAdapter

    /**
     * These three lists are filled on the background thread by the query methods and read on the
     * main thread by refreshCategories and updateStorageStats after the scan ends.
     */
    private var documentFiles = ArrayList<FileItem>()
    private var videoFiles = ArrayList<FileItem>()
    private var audioFiles = ArrayList<FileItem>()
    /**
     * Assigned in ScanTask.onPreExecute; every query dereferences it with !!, so the queries need
     * onPreExecute to have run first.
     */
    private var resolver: ContentResolver? = null
    private var scanTask: ScanTask? = null
    private var refreshTimer: Timer? = null
    private var scanDone = false

    override fun getLayoutId(): Int = R.layout.activity_big_file
    private val TAG = ActivityBigFile::class.java.simpleName

    /**
     * Views are bound first because updateStorageStats writes to them, and typeList must be
     * rebuilt before the adapter is created around it.
     */
    override fun initContent() {
        initBigFileViews()
        initTypeList()
        adapter = FileTypeAdapter(this, typeList)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter)
        // If permission is refused, no scan runs and every category keeps the state 1 that
        // initTypeList gave it.
        PermissionRequest.with(this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE).request { granted, _, _ ->
            if (granted) startScan() else showPermissionDeniedTip("存储")
        }
    }

    override fun isSwipeBackEnabled(): Boolean {
        return true
    }

    /**
     * cancel(true) may interrupt the running queries, and a cancelled AsyncTask does not call
     * onPostExecute, so no refresh reaches a destroyed activity.
     */
    private fun releaseResources() {
        scanTask?.let {
            if (!it.isCancelled) it.cancel(true)
        }
        scanTask = null
        refreshTimer?.let {
            it.cancel()
        }
        refreshTimer = null
        FileCache.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }


    /**
     * Adds to audioFiles one FileItem of type 1 for each MediaStore audio row whose path is
     * non-empty and exists on disk, whose size is at least 3 MB and which
     * FileFilterUtils.isValidFile accepts. The rows arrive largest first.
     */
    private fun queryAudioFiles() {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DISPLAY_NAME
        )
        // A null cursor returns with audioFiles unchanged.
        val cursor = resolver!!.query(uri, projection, null, null, MediaStore.Audio.Media.SIZE + " desc") ?: return

        if (cursor.moveToFirst()) {
            val idColum = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
            val nameColum = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
            val pathColum = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
            val sizeColum = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)
            val dateColum = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)
            // A continue inside this do-while jumps to the moveToNext() condition, so skipped rows
            // still move the cursor on.
            do {
                val url = cursor.getString(pathColum)
                if (TextUtils.isEmpty(url)) continue

                val file = File(url)
                if (!file.exists()) continue

                val size = cursor.getLong(sizeColum)
                // audio files below 3 MB are skipped
                if (size < 3145728L || !FileFilterUtils.isValidFile(this, url)) continue

                val id = cursor.getString(idColum)
                var name = cursor.getString(nameColum)
                val date = cursor.getString(dateColum)

                val audioInfo = FileItem()
                audioInfo.id = id
                audioInfo.type = 1
                // An empty DISPLAY_NAME falls back to the file's own name on disk.
                audioInfo.name = if (TextUtils.isEmpty(name)) file.name else name
                audioInfo.path = url
                audioInfo.size = size
                audioInfo.date = date
                audioInfo.isChecked = false
                audioFiles.add(audioInfo)
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    //    "Document Files"
    private fun queryDocumentFiles() {

        val uri = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns._ID,
                                 MediaStore.Files.FileColumns.SIZE,
                                 MediaStore.Files.FileColumns.DATA,
                                 MediaStore.Files.FileColumns.DATE_MODIFIED,
                                 MediaStore.Files.FileColumns.TITLE,
                                 MediaStore.Files.FileColumns.MIME_TYPE
        )

        val cursor = resolver!!.query(uri, projection, null, null, MediaStore.Files.FileColumns.SIZE + " desc") ?: return;
        // An empty result closes the cursor here, since the loop below assumes a current row.
        if (!cursor.moveToFirst()) {
            cursor.close()
            return
        }

        val idColum = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
        val nameColum = cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE)
        val pathColum = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
        val sizeColum = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
        val dateColum = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
        do {
            val path = cursor.getString(pathColum)
            if (!FileFilterUtils.isValidPath(path)) continue
            val file = File(path)
            if (!file.exists()) continue
            val size = cursor.getLong(sizeColum)
            // documents below 5 MB are skipped
            if (size < 5242880L) continue

            if (!FileFilterUtils.isValidFile(this@ActivityBigFile, path)) continue
            val id = cursor.getString(idColum)
            // The name comes from FileFilterUtils.displayName using TITLE and the path, and falls
            // back to the file name if that is empty.
            val name = FileFilterUtils.displayName(cursor.getString(nameColum), path)
            val date = cursor.getString(dateColum)
            val docInfo = FileItem()
            docInfo.id = id
            docInfo.type = 2
            docInfo.name = if (TextUtils.isEmpty(name)) file.name else name
            docInfo.path = path
            docInfo.size = size
            docInfo.date = date
            docInfo.isChecked = false
            documentFiles.add(docInfo)
        } while (cursor.moveToNext())

        cursor.close()
    }

    //查找视频
    private fun queryVideoFiles() {
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(     //projection指定返回的列
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DISPLAY_NAME
        )

        val cursor = resolver!!.query(uri, projection, null, null, MediaStore.Video.Media.SIZE+" desc") ?: return
        if (cursor.moveToFirst()) {
            val idColum = cursor.getColumnIndex(MediaStore.Video.Media._ID)
            val sizeColum = cursor.getColumnIndex(MediaStore.Video.Media.SIZE)
            val urlColum = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
            val dateColum = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)
            val nameColum = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)
            do {
                val url = cursor.getString(urlColum)
                if (TextUtils.isEmpty(url)) continue
                val fileCheck = File(url)
                if (!fileCheck.exists()) continue //判断文件是否存在,存在则添加
                val size = cursor.getLong(sizeColum)
                // videos below 5 MB are skipped
                if (size<5242880L||!FileFilterUtils.isValidFile(this@ActivityBigFile, url)) continue

                val id = cursor.getString(idColum)
                val date = cursor.getString(dateColum)
                var name = cursor.getString(nameColum)

                val videoInfo = FileItem()
                videoInfo.id = id
                videoInfo.type = 0
                videoInfo.name = if (TextUtils.isEmpty(name)) {fileCheck.name} else {name}
                videoInfo.path = url
                videoInfo.size = size
                videoInfo.date = date
                videoInfo.isChecked=false

                videoFiles.add(videoInfo)
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Clears FileCache, then takes fresh lists from it, so every category starts from whatever
     * FileCache returns after a clear rather than from an earlier scan.
     */
    private fun initTypeList() {
        FileCache.clear()
        scanDone = true
        this.videoFiles = FileCache.videoFiles()
        this.audioFiles = FileCache.audioFiles()
        this.documentFiles = FileCache.documentFiles()

        // State 1 is also what refreshCategories(2) sets for a category with no files;
        // refreshCategories(1) sets 0 for every category while the scan runs.
        videoType = FileTypeItem().apply {
            title = getString(R.string.Video)
            description = getString(R.string.video_advice)
            icon = R.mipmap.icon_type_video
            files = videoFiles
            state = 1
        }
        audioType = FileTypeItem().apply {
            title = getString(R.string.Audio)
            description = getString(R.string.audio_advice)
            icon = R.mipmap.icon_type_audio
            files = audioFiles
            state = 1
        }
        documentType = FileTypeItem().apply {
            title = getString(R.string.Document)
            description = getString(R.string.document_advice)
            icon = R.mipmap.icon_type_document
            files = documentFiles
            state = 1
        }
        typeList = arrayListOf(videoType, audioType, documentType)
    }

    /**
     * Styles the shared title bar and binds the lateinit views that updateStorageStats and the
     * RecyclerView setup use later.
     */
    private fun initBigFileViews() {


        val titleBar = findViewById<View>(R.id.tv_title_back)
        titleBar.setBackgroundColor(resources.getColor(R.color.applock_bg_green))
        val line = findViewById<View>(R.id.line)
        line.visibility = View.GONE
        val titleView = findViewById<TextView>(R.id.tv_title_name)
        titleView.setTextColor(Color.WHITE)
        titleView.setText(R.string.big_file_clean)
        val backView = findViewById<ImageView>(R.id.iv_photo_back)
        backView.visibility = View.VISIBLE
        backView.setOnClickListener { onBackPressed() }
        backView.setImageResource(R.mipmap.ic_arrow_back_white)
        sizeBigView = findViewById(R.id.size_big)
        sizeUnitView = findViewById(R.id.size_unit)
        otherSizeView = findViewById(R.id.text_other)
        freeSizeView = findViewById(R.id.text_free)
        categoryBar = findViewById(R.id.category_bar)
        recyclerView = findViewById(R.id.recyclerView)
    }

    private fun startScan() {
        scanTask = ScanTask(this)
        // Each call creates a new cached thread pool for the task.
        scanTask?.executeOnExecutor(Executors.newCachedThreadPool())
    }

    /**
     * Fills the header and the category bar from StorageInfoProvider totals and the summed sizes
     * of every file found. Other = total − free − used. For example, 64 GB total, 20 GB free and 4
     * GB found gives 40 GB other.
     */
    private fun updateStorageStats() {

        val info = StorageInfoProvider.getStorageInfo(this)
        val total = info.totalSize
        val free = info.freeSize
        var used = 0L
        typeList.forEach {
            // Iterates over a new ArrayList built from each category's files instead of the list
            // itself.
            ArrayList(it.files).forEach { file -> used += file.size }
        }
        val other = info.totalSize - info.freeSize - used
        val sSize = FileSizeUtils.formatFileSize(used)
        // Splits the formatted text on a space into number and unit, such as "4.2" and "GB", so
        // formatFileSize output must contain a space.
        val sizeParts = sSize.split(" ".toRegex())
        val size = sizeParts[0]
        val unit = sizeParts[1]
        val oSize = FileSizeUtils.formatFileSize(other)
        val fSize = FileSizeUtils.formatFileSize(free)
        val tSize = FileSizeUtils.formatFileSize(total)
        sizeBigView.setText(size)
        sizeUnitView.setText(unit)
        otherSizeView.setText(getString(R.string.single_result, oSize, tSize))
        freeSizeView.setText(getString(R.string.single_result, fSize, tSize))

        val colors = intArrayOf(
            R.color.square_yellow,
            R.color.square_green
        )
        // Index 0 (used) gets the first colour and index 1 (other) the second, both measured
        // against total as the full value.
        colors.forEach { categoryBar.addColor(it) }
        categoryBar.setFullValue(total)
        categoryBar.setCategoryValue(0, used)
        categoryBar.setCategoryValue(1, other)
        categoryBar.startAnimation()
    }

    // mode 1: scan started, mode 2: scan finished
    private fun refreshCategories(mode: Int) {
        if (mode == 1) {
            videoType.state = 0
            audioType.state = 0
            documentType.state = 0
        } else if (mode == 2) {
            val vSize = videoFiles.size
            val aSize = audioFiles.size
            val dSize = documentFiles.size
            // A category shows state 2 if it found at least one file and state 1 if it found none;
            // for example, 0 videos and 3 audio files give video 1 and audio 2.
            videoType.state = if (vSize > 0) 2 else 1
            audioType.state = if (aSize > 0) 2 else 1
            documentType.state = if (dSize > 0) 2 else 1
            updateStorageStats()
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Runs the three MediaStore queries off the main thread; onPreExecute and onPostExecute run on
     * the main thread around them.
     */
    inner class ScanTask(activityBigFile: ActivityBigFile) : AsyncTask<Void, Void, Void>() {
        private val activityRef: WeakReference<ActivityBigFile> = WeakReference(activityBigFile)
        private var startTime: Long = 0
        private var endTime: Long = 0

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = activityRef.get() ?: return
            activity.resolver = activity.contentResolver
            // If the resolver is null, startTime stays 0 and the categories are not switched to
            // scanning.
            if (activity.resolver == null) return
            this.startTime = System.currentTimeMillis()
            activity.refreshCategories(1)
        }

        /**
         * Each query is guarded on its own, so an IllegalStateException in one still lets the
         * others run, and the rows added before the exception stay in the list.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            val activity = activityRef.get() ?: return null
            try {
                activity.queryVideoFiles()
            } catch (ignored: IllegalStateException) {
            }
            try {
                activity.queryAudioFiles()
            } catch (ignored: IllegalStateException) {
            }
            try {
                activity.queryDocumentFiles()
            } catch (ignored: IllegalStateException) {
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            val activity = activityRef.get() ?: return
            this.endTime = System.currentTimeMillis()
            // keep the scanning state visible for at least 1.5 s
            val delay = 1500-(endTime-startTime)
            if (delay > 0) {
                // Handler() binds to the looper of the calling thread, which is the main thread
                // here because onPostExecute runs there.
                Handler().postDelayed({ activity.refreshCategories(2) }, delay)
            } else {
                activity.refreshCategories(2)
            }

        }
    }
}
