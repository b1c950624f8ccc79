/*
 * Searches external storage for files larger than 10 MB or ending in given suffixes, and reports
 * their absolute paths through ScanCallback. Each public call starts a new thread. That thread
 * runs a synchronized method which clears a shared list, walks the tree recursively and passes a
 * copy of the list to the callback on that same thread. Both scan methods lock the same object, so
 * scans of either kind run one after another.
 */
package com.seltalia.wisdomclean.manager

import android.os.Environment
import java.io.File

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
                // A directory that cannot be listed is skipped.
                val fileArr = file.listFiles() ?: continue
                collectLargeFiles(fileArr)
            } else {
                // The size must be strictly greater than 10485760 bytes, so a file of exactly 10
                // MB is left out.
                if (file.length() > 10 * 1024 * 1024) {
                    bigFiles.add(file.absolutePath)
                }
            }
        }
    }

    // One scan at a time fills the shared list; the callback, still on the scan thread, gets a
    // copy, so the next scan cannot clear it. No readable storage gives an empty list.
    @Synchronized
    private fun runBigFileScan(callback: ScanCallback) {
        bigFiles.clear()
        collectLargeFiles(Environment.getExternalStorageDirectory().listFiles() ?: emptyArray())
        callback.onScanComplete(ArrayList(bigFiles))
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
                // Matching is case-sensitive and needs a dot before the suffix. A file matching
                // several suffixes is added once per match: with "gz" and "tar.gz", the file
                // a.tar.gz appears twice.
                for (fileSuffix in suffix) {
                    if (fileName.endsWith(".${fileSuffix}")) {
                        eligibleFiles.add(file.absolutePath)
                    }
                }
            }
        }
    }

    @Synchronized
    private fun runSuffixScan(suffix: Array<out String>, callback: ScanCallback) {
        eligibleFiles.clear()
        collectFilesBySuffix(Environment.getExternalStorageDirectory().listFiles() ?: emptyArray(),*suffix)
        callback.onScanComplete(ArrayList(eligibleFiles))
    }

    fun scanOthers(callback: ScanCallback) {
        Thread {
            runBigFileScan(callback)
        }.start()
    }

    /**
     * 文件后缀扫描
     */
    fun scanByExtensions(callback: ScanCallback,vararg suffix: String) {
        // Returns at once; the results arrive only through the callback.
        Thread {
            runSuffixScan(suffix, callback)
        }.start()
    }
}
