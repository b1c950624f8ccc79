package com.seltalia.wisdomclean.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the application's manifest meta-data (e.g. CHANNEL_NAME).
 */
object AppConfig2 {

    fun getString(context: Context, key: String): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get(key)?.toString() ?: ""
    }
}
