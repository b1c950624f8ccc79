package com.seltalia.wisdomclean.manager

import android.os.Environment
import java.io.File

/**
 * Walks external storage recursively on a new thread for each call.
 */
object FileScanModel {
    interface ScanCallback {
        fun onScanComplete(files: ArrayList<String>?)
    }

    /**
     * 文件路径
     */
    private val eligibleFiles by lazy {
        ArrayList<String>()
    }

    private val bigFiles by lazy {
        ArrayList<String>()
    }

    private fun collectLargeFiles(files: Array<File>) {
        for (file in files) {
            if (file.isDirectory) {
                // listFiles() returns null for unreadable directories, and those are skipped.
                val fileArr = file.listFiles() ?: continue
                collectLargeFiles(fileArr)
            } else {
                // 10 * 1024 * 1024 = 10,485,760 bytes. A file of exactly that size is not
                // included.
                if (file.length() > 10 * 1024 * 1024) {
                    bigFiles.add(file.absolutePath)
                }
            }
        }
    }

    private fun runBigFileScan(callback: ScanCallback) {
        collectLargeFiles(Environment.getExternalStorageDirectory().listFiles())
        // Runs on the scan thread and passes the shared list itself, which the next start call
        // clears.
        callback.onScanComplete(bigFiles)
    }

    /**
     * 根据后缀收集文件
     * @param files 文件地址
     * @param suffix 后缀集合
     */
    private fun collectFilesBySuffix(files: Array<File>, vararg suffix: String) {
        for (file in files) {
            if (file.isDirectory) {
                val fileArr = file.listFiles() ?: continue
                collectFilesBySuffix(fileArr,*suffix)
            } else {
                val fileName = file.name
                for (fileSuffix in suffix) {
                    // Case-sensitive and requires the dot, so "mp4" matches "a.mp4" but not
                    // "a.MP4". A repeated suffix adds the same path twice.
                    if (fileName.endsWith(".${fileSuffix}")) {
                        eligibleFiles.add(file.absolutePath)
                    }
                }
            }
        }
    }

    private fun runSuffixScan(suffix: Array<out String>, callback: ScanCallback) {
        collectFilesBySuffix(Environment.getExternalStorageDirectory().listFiles(),*suffix)
        callback.onScanComplete(eligibleFiles)
    }

    fun scanOthers(callback: ScanCallback) {
        // Cleared before the thread starts so results do not accumulate across scans.
        bigFiles.clear()
        Thread {
            runBigFileScan(callback)
        }.start()
    }

    /**
     * 文件后缀扫描
     */
    fun scanByExtensions(callback: ScanCallback,vararg suffix: String) {
        eligibleFiles.clear()
        Thread {
            runSuffixScan(suffix, callback)
        }.start()
    }
}
