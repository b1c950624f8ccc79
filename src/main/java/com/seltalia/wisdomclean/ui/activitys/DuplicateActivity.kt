/*
 * Builds the click handlers in initContent from a single id-to-kind map, so a new kind needs only
 * one map entry and a matching row in the layout.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.os.Bundle
import android.view.View
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.ui.activitys.clean.MultiCleanActivity

/** Download clean: one row per file kind; each opens MultiCleanActivity with that kind under the key "VIDEO". */
class DuplicateActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_duplicate

    override fun initContent() {
        findViewById<View>(R.id.iv_duplicate_back).setOnClickListener { onBackPressed() }
        mapOf(
            R.id.ll_kind_audio to "AUDIO",
            R.id.ll_kind_video to "VIDEO",
            R.id.ll_kind_apk to "APK",
            R.id.ll_kind_zip to "ZIP",
            R.id.ll_kind_others to "OTHERS"
        ).forEach { (id, kind) ->
            findViewById<View>(id).setOnClickListener {
                // Each click starts a new screen, and this one stays on the back stack beneath it.
                openActivity(MultiCleanActivity::class.java, Bundle().apply { putString("VIDEO", kind) })
            }
        }
    }
}
