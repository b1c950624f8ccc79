/*
 * Layout-less screen that starts NewResultActivity with INCREASE_WECHAT and finishes, so Back from
 * the result skips it.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.os.Bundle
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity

/** WeChat clean: hands on to the result screen's WeChat flow. */
class WxCleanActivity : BaseActivity() {
    override fun initViews() {
        readyGo(NewResultActivity::class.java, Bundle().apply { putString("INCREASE_TYPE", "INCREASE_WECHAT") })
        finish()
    }
}
