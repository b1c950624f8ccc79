/*
 * Reads the external storage's file system sizes anew on each call; the free figure is the bytes
 * available to apps, as StatFs reports them.
 */
package files

import android.content.Context
import android.os.Environment
import android.os.StatFs

/** Total and free bytes of the external storage (StatFs). */
object StorageInfoProvider {

    class StorageInfo(val totalSize: Long, val freeSize: Long)

    @JvmStatic
    fun getStorageInfo(context: Context): StorageInfo {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        return StorageInfo(stat.totalBytes, stat.availableBytes)
    }
}
