/*
 * Shows the video files that FileManager.scanVideoFiles reports in a three-column grid, and opens
 * VedioComingActivity with the path of a tapped file. It follows LocalVideoFragment step for step.
 * initViews builds the grid and then starts the load, and the scan runs as a background task that
 * collects into its own list. About 500 ms after onPostExecute, a one-shot timer copies that list
 * into fileList on the UI thread.
 */
package com.seltalia.wisdomclean.ui.fragment

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltalia.wisdomclean.R
import adapter.VideoAdapter
import com.seltalia.wisdomclean.manager.FileManager
import com.seltalia.wisdomclean.mvp.model.FileBean
import com.seltalia.wisdomclean.ui.activitys.VedioComingActivity
import base.BaseFragment
import task.BackgroundTask
import task.TaskRunner
import java.util.Timer
import java.util.TimerTask

class VideoCompressFragment : BaseFragment(), VideoAdapter.OnItemClickListener {
    private var adapter: VideoAdapter? = null
    /**
     * Shared with the adapter built in initRecycler; loadVideoFiles only clears and refills it.
     */
    private val fileList: MutableList<FileBean> = ArrayList()


    companion object {
        fun newInstance(): VideoCompressFragment {
            return VideoCompressFragment();
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_vediocompress
    }

    override fun initViews() {
        initRecycler()
        loadVideoFiles()
    }

    private fun initRecycler() {
        val gridLayoutManager = GridLayoutManager(requireActivity(), 3)
        // Looks up recyclerview_vedioleft in fragment_vediocompress. requireView throws
        // IllegalStateException if the fragment has no view.
        requireView().findViewById<RecyclerView>(R.id.recyclerview_vedioleft).layoutManager =
            gridLayoutManager
        adapter = VideoAdapter(requireContext(), fileList)
        requireView().findViewById<RecyclerView>(R.id.recyclerview_vedioleft).adapter = adapter
        adapter?.setItemClickListener(this)
    }

    /**
     * The scan fills a list of its own; its result then replaces the contents of the list the
     * adapter holds, on the UI thread, so the adapter is only refreshed.
     */
    fun loadVideoFiles() {
        val found = ArrayList<FileBean>()
        val backgroundTask: BackgroundTask<*> = object : BackgroundTask<String>("") {
            override fun doInBackground() {
                // Each batch the listener receives is appended to found, so several callbacks add
                // up rather than replace one another.
                FileManager.scanVideoFiles(
                    requireContext(), object : FileManager.FileListListener {
                        override fun onFilesLoaded(files: java.util.ArrayList<FileBean>?) {
                            if (files != null) {
                                // A null result adds nothing.
                                found.addAll(files)
                            }
                        }
                    }
                )
            }

            override fun onPostExecute() {
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // activity is null once the fragment is detached, and the result is then
                        // dropped. The Timer is cancelled after this single run either way.
                        activity?.runOnUiThread {
                            fileList.clear()
                            fileList.addAll(found)
                            adapter?.notifyDataSetChanged()
                        }
                        timer.cancel()
                    }
                }, 500)
            }
        }
        TaskRunner.execute(backgroundTask)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onItemClick(path: String) {
        val bundle = Bundle()
        // Same key as in LocalVideoFragment.
        bundle.putString("LOCAL_FILE_PATH", path)
        launchActivity(VedioComingActivity::class.java, bundle)

    }


}
