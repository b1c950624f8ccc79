/*
 * Keeps four Long timestamps in the SpUtils preferences, each under its own key, behind
 * getter/setter pairs. Getters return 0 for a key that was never written.
 */
package com.seltalia.wisdomclean.manager

import com.seltalia.wisdomclean.utils.SpUtils

object CleanDataManager {
    /**
     * The preferences are fetched on first use, not when the object is created.
     */
    private val sp by lazy {
        SpUtils.getPreferences()
    }

    private const val FAKE_COOL_TIME = "FAKE_COOL_TIME"
    private const val FAKE_CLEAN_TIME = "FAKE_CLEAN_TIME"
    private const val FAKE_BOOST_TIME = "FAKE_BOOST_TIME"
    private const val FAKE_SAVE_BATTERY_TIME = "FAKE_SAVE_BATTERY_TIME"

    fun getFakeCoolTime(): Long {
        return sp.getLong(FAKE_COOL_TIME, 0)
    }

    fun setFakeCoolTime(time: Long) {
        sp.put(FAKE_COOL_TIME, time)
    }

    fun getFakeCleanTime(): Long {
        return sp.getLong(FAKE_CLEAN_TIME, 0)
    }

    fun setFakeCleanTime(time: Long) {
        sp.put(FAKE_CLEAN_TIME, time)
    }

    fun getFakeBoostTime(): Long {
        return sp.getLong(FAKE_BOOST_TIME, 0)
    }

    fun setFakeBoostTime(time: Long) {
        sp.put(FAKE_BOOST_TIME, time)
    }

    fun getFakeSaveBatteryTime(): Long {
        return sp.getLong(FAKE_SAVE_BATTERY_TIME, 0)
    }

    fun setFakeSaveBatteryTime(time: Long) {
        sp.put(FAKE_SAVE_BATTERY_TIME, time)
    }
}
