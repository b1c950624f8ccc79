/*
 * Fills the self-drawn title bar and shows the app name and the installed version name.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.view.View
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_aboutus.*

/**
 * About: the app's name and version.
 */
class AboutusActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_aboutus

    override fun initViews() {
        tv_title.text = "关于我们"
        iv_left_icon.visibility = View.VISIBLE
        iv_left_icon.setImageResource(R.mipmap.ic_arrow_back)
        iv_left_icon.setOnClickListener { finish() }
        tv_about_name.text = getString(R.string.app_name)
        // Looks up this app's own package, which is always installed, so getPackageInfo's
        // NameNotFoundException does not arise here.
        tv_about_version.text = "版本号：V" + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
