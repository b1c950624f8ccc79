/*
 * Hosts two fragment pages, AppInstallFragment and AppUninstallFragment, in a ViewPager linked to
 * a TabLayout, under a green header with a title and a back arrow that finishes the activity.
 * initView styles the header through cached view lookups, then either restores the two fragments
 * from savedInstanceState or creates new ones. It hands them to CategoryPagerAdapter and may pick
 * the starting page from an intent extra. onSaveInstanceState stores both fragments under the same
 * tags that initView reads back, so the two methods must use matching keys.
 */
package com.seltalia.wisdomclean.appmanagement

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity

import app.cleaner.AppInstallFragment
import app.cleaner.AppUninstallFragment
import app.cleaner.CategoryPagerAdapter

class CategoryAppsActivity : BaseActivity() {

    /**
     * Maps a view id to the view found for it, so repeated header lookups in initView search the
     * hierarchy only once per id.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun swipeable(): Boolean {
        return false
    }

    /**
     * Checks the cache first and falls back to findViewById; only non-null results are stored, so
     * an id with no view is searched again on every call.
     */
    fun findViewByIdCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    private var tab_category_download: TabLayout? = null
    private var vp_category_download: ViewPager? = null

    /**
     * List order sets page order: index 0 is the install fragment and index 1 the uninstall
     * fragment, matching TAG_FRAGMENTS and titlesId.
     */
    private var fgList: ArrayList<Fragment>? = null

    private var installAppsFragment: AppInstallFragment? = null
    private var appUninstallFragment: AppUninstallFragment? = null

    private var INDEX_INSTALL_APPS = 0
    private val INDEX_APK_FILES = 1
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of initView, indexed by the
     * two INDEX constants.
     */
    private val TAG_FRAGMENTS = arrayOf("tag_install", "tag_uninstall")

    override fun getLayoutId(): Int {
        return R.layout.activity_category_apps
    }

    override fun initView() {
        (findViewByIdCached(R.id.headerContainer) as ConstraintLayout).setBackgroundColor(
            resources.getColor(R.color.applock_bg_green)
        )
        (findViewByIdCached(R.id.line) as View).setVisibility(View.GONE)
        (findViewByIdCached(R.id.tv_title) as TextView).setText("软件管理")
        (findViewByIdCached(R.id.tv_title) as TextView).setTextColor(
            Color.WHITE
        )
        (findViewByIdCached(R.id.iv_left_icon) as ImageView).setVisibility(View.VISIBLE)
        (findViewByIdCached(R.id.iv_left_icon) as ImageView).setImageResource(R.mipmap.ic_arrow_back_white)
        (findViewByIdCached(R.id.iv_left_icon) as ImageView).setOnClickListener { finish() }

        tab_category_download = findViewById(R.id.tab_category_download)
        vp_category_download = findViewById(R.id.vp_category_download)

        val fragmentManager = supportFragmentManager
        val ft = fragmentManager.beginTransaction()
        // Restore the fragments saved by the fragment manager, or create new ones
        if (savedInstanceState != null) {
            // Both restored fragments must come back non-null, because the !! on the following
            // list additions throws otherwise.
            installAppsFragment =
                fragmentManager.getFragment(savedInstanceState, TAG_FRAGMENTS[INDEX_INSTALL_APPS]) as AppInstallFragment?
            appUninstallFragment =
                fragmentManager.getFragment(savedInstanceState, TAG_FRAGMENTS[INDEX_APK_FILES]) as AppUninstallFragment?
        } else {
            installAppsFragment = AppInstallFragment.newInstance()
            appUninstallFragment = AppUninstallFragment.newInstance()
        }
        fgList = ArrayList()
        fgList?.add(installAppsFragment!!)
        fgList?.add(appUninstallFragment!!)

        ft.commit()

        // Tab titles in the same order as fgList.
        val titlesId = intArrayOf(
            R.string.tab_fragment_app_install, R.string.tab_fragment_app_apk
        )
        val appsPagerAdapter = CategoryPagerAdapter(
            this, supportFragmentManager, fgList, titlesId
        )
        vp_category_download?.setAdapter(appsPagerAdapter)

        // A value of "AppUninstallFg" opens page 1; any other non-empty value opens page 0; a
        // missing or empty extra leaves the pager on the adapter's default item.
        val type = intent.getStringExtra("module_type")
        if (!TextUtils.isEmpty(type)) {
            if (type == "AppUninstallFg") {
                //指定显示应用卸载
                vp_category_download?.setCurrentItem(INDEX_APK_FILES)
            } else {
                vp_category_download?.setCurrentItem(INDEX_INSTALL_APPS)
            }
        }
        // Runs after the adapter is set, so the tabs take their titles and count from that
        // adapter.
        tab_category_download?.setupWithViewPager(vp_category_download)
        vp_category_download?.addOnPageChangeListener(PageChangeListener())
    }

    /**
     * All three callbacks have empty bodies, so page changes trigger no extra work.
     */
    private class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageSelected(position: Int) {
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Registers each fragment under its tag after the superclass saves state, so a recreated
        // activity gets the same instances back in initView.
        supportFragmentManager.putFragment(outState, TAG_FRAGMENTS[INDEX_INSTALL_APPS], installAppsFragment!!)
        supportFragmentManager.putFragment(outState, TAG_FRAGMENTS[INDEX_APK_FILES], appUninstallFragment!!)
    }

    companion object

}
