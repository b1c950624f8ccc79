/*
 * Has no layout, since getLayoutId stays 0; it opens the result screen with INCREASE_SAFE and
 * finishes at once, so Back from the result skips it.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.os.Bundle
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity

/** Virus scan: hands on to the result screen's safe flow. */
class VirusCleanActivity : BaseActivity() {
    override fun initViews() {
        readyGo(NewResultActivity::class.java, Bundle().apply { putString("INCREASE_TYPE", "INCREASE_SAFE") })
        finish()
    }
}
