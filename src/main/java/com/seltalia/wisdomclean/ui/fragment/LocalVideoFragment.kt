/*
 * Lists the .mp4 files directly inside the public Movies directory in a three-column grid, and
 * opens VedioComingActivity with the path of a tapped file. initViews builds the grid, then
 * loadVideos runs scanDirectory as a background task. The scan reads each file's duration through
 * getVideoDuration and collects the results in a separate list. A timer then copies that list into
 * fileList, which is the list the adapter was built on.
 */
package com.seltalia.wisdomclean.ui.fragment

import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Environment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltalia.wisdomclean.R
import adapter.VideoAdapter
import com.seltalia.wisdomclean.mvp.model.FileBean
import com.seltalia.wisdomclean.ui.activitys.VedioComingActivity
import android.text.format.DateUtils
import base.BaseFragment
import task.BackgroundTask
import task.TaskRunner
import java.io.File
import java.util.Timer
import java.util.TimerTask

class LocalVideoFragment : BaseFragment(), VideoAdapter.OnItemClickListener {
    private var adapter: VideoAdapter? = null
    /**
     * The adapter holds this same list object, so its contents are replaced in place and the field
     * is never reassigned.
     */
    private val fileList: MutableList<FileBean> = ArrayList()
    private val moviesPath: String =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).absolutePath

    /**
     * Matches on the name alone and ignores case, so "clip.MP4" passes; the isFile check in
     * scanDirectory then drops a directory with such a name.
     */
    private fun isVideoFile(dir: File?, name: String): Boolean {
        return name.endsWith(".mp4", true)
    }

    private fun initRecycler() {
        val gridLayoutManager = GridLayoutManager(requireActivity(), 3)
        requireView().findViewById<RecyclerView>(R.id.recyclerview_vedioright).layoutManager =
            gridLayoutManager
        adapter = VideoAdapter(requireContext(), fileList)
        requireView().findViewById<RecyclerView>(R.id.recyclerview_vedioright).adapter = adapter
        adapter?.setItemClickListener(this)
    }

    /**
     * Appends the files found to the given list. A missing path or a plain file adds nothing.
     */
    fun scanDirectory(directoryPath: String, found: MutableList<FileBean>) {
        val directory = File(directoryPath)
        if (directory.exists() && directory.isDirectory) {
            // Lists one level only, so subfolders are not searched. listFiles gives null when the
            // directory cannot be read, and the safe call turns that into no items.
            val files = directory.listFiles { dir, name -> isVideoFile(dir, name) }
            files?.forEach { file ->
                if (file.isFile) {
                    val absolutePath = file.absolutePath
                    // Milliseconds are cut to whole seconds before formatting: 125400 ms becomes
                    // 125 s and the text "02:05". An unreadable file gives 0 and "00:00".
                    val durationText = DateUtils.formatElapsedTime(getVideoDuration(absolutePath) / DateUtils.SECOND_IN_MILLIS)
                    // The absolute path fills both of the first two arguments, followed by the
                    // duration text, an empty string and the size in bytes.
                    found.add(
                        FileBean(
                            absolutePath,
                            absolutePath,
                            durationText,
                            "",
                            file.length()
                        )
                    )
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onItemClick(path: String) {
        val bundle = Bundle()
        bundle.putString("LOCAL_FILE_PATH", path)
        launchActivity(VedioComingActivity::class.java, bundle)

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_vediocompressed
    }

    override fun initViews() {
        initRecycler()
        loadVideos()
    }
    companion object {
        fun newInstance(): LocalVideoFragment {
            return LocalVideoFragment();
        }

    }

    /**
     * Returns the duration in milliseconds. A file the retriever cannot open or that has no
     * duration gives 0, and the retriever is released on every path.
     */
    fun getVideoDuration(filePath: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(filePath)
            val duration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A non-numeric value makes toLong throw NumberFormatException, which is a
            // RuntimeException, so it also ends in the catch below.
            duration?.toLong() ?: 0
        } catch (e: RuntimeException) {
            e.printStackTrace()
            0
        } finally {
            retriever.release()
        }
    }

    fun loadVideos() {
        val found = ArrayList<FileBean>()
        val backgroundTask: BackgroundTask<*> = object : BackgroundTask<String>("") {
            override fun doInBackground() {
                scanDirectory(moviesPath, found)
            }

            override fun onPostExecute() {
                val timer = Timer()
                // Same hop back to the UI thread as in VideoCompressFragment, about 500 ms after
                // the scan ends; there the result replaces the list the adapter shows.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        activity?.runOnUiThread {
                            fileList.clear()
                            fileList.addAll(found)
                            adapter?.notifyDataSetChanged()
                        }
                        // Each load makes its own Timer, and cancelling it after this one run ends
                        // its thread. If the fragment has no activity by then, the result is
                        // dropped.
                        timer.cancel()
                    }
                }, 500)
            }
        }
        TaskRunner.execute(backgroundTask)
    }

}
