/*
 * Formats byte counts and millisecond times as short display text, using the device's default
 * locale for both, so the decimal mark and digits follow that locale.
 */
package com.seltalia.wisdomclean.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileSizeFormatter {

    /** A size in bytes as text, e.g. 1.5MB. */
    fun format(size: Long): String {
        if (size < 1024) return "${size}B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = size / 1024.0
        var i = 0
        // Divides until the value drops under 1024 or the unit reaches TB: 1572864 gives 1536 then
        // 1.5, so "1.5MB". Sizes past 1024 TB stay in TB.
        while (value >= 1024 && i < units.size - 1) { value /= 1024; i++ }
        return String.format(Locale.getDefault(), "%.1f%s", value, units[i])
    }

    /** A time in milliseconds as a date, e.g. 2024-05-01. */
    fun formatDate(time: Long): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(time))
    }
}
