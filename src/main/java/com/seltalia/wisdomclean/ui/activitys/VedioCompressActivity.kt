/*
 * Shows a two-tab pager under a mint-coloured header, pairing a VideoCompressFragment with a
 * LocalVideoFragment. setupViewPager either builds new fragments or, after recreation, fetches the
 * instances that onSaveInstanceState stored in the fragment manager under the tag_vedio_left and
 * tag_vedio_right keys, so those keys must stay identical in both places. The back icon is the
 * only click handled here.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.cleaner.CategoryPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.ui.fragment.LocalVideoFragment
import com.seltalia.wisdomclean.ui.fragment.VideoCompressFragment
import java.util.ArrayList

class VedioCompressActivity : BaseActivity(), View.OnClickListener {

    /**
     * Titles are matched by position: the first goes with the left fragment and the second with
     * the right one, in the order setupViewPager adds them.
     */
    private val tabTitles = intArrayOf(
        R.string.tab_fragment_app_yes, R.string.tab_fragment_app_no
    )
    private var fragments: ArrayList<Fragment>? = null
    private var rightFragment: LocalVideoFragment? = null
    private var leftFragment: VideoCompressFragment? = null

    private fun setupViewPager() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Inherited saved state; when it is non-null, the activity is being recreated and the
        // fragments already exist in the manager.
        val savedState = savedInstanceState
        // The if expression assigns leftFragment as a side effect in each branch and yields the
        // right fragment as its value.
        rightFragment = if (savedState != null) {
            leftFragment = fragmentManager.getFragment(savedState, "tag_vedio_left") as VideoCompressFragment?
            fragmentManager.getFragment(savedState, "tag_vedio_right") as LocalVideoFragment?
        } else {
            leftFragment = VideoCompressFragment.newInstance()
            LocalVideoFragment.newInstance()
        }
        // Adding left then right fixes the page order, which lines up with tabTitles.
        fragments = ArrayList()
        fragments?.add(leftFragment!!)
        fragments?.add(rightFragment!!)
        transaction.commit()

        val adapter = CategoryPagerAdapter(this, supportFragmentManager, fragments, tabTitles)
        findViewById<ViewPager>(R.id.vp_vediocom)?.adapter = adapter
        // Binding the TabLayout to the pager makes the tabs mirror the adapter's pages and titles.
        findViewById<TabLayout>(R.id.tab_vediocom)?.setupWithViewPager(findViewById(R.id.vp_vediocom))
    }

    override fun initViews() {
        findViewById<TextView>(R.id.tv_title).text = "视频压缩"
        findViewById<ImageView>(R.id.iv_left_icon).run {
            visibility = View.VISIBLE
            setImageResource(R.mipmap.ic_arrow_back_white)
        }
        //改变颜色
        findViewById<View>(R.id.line).visibility=View.GONE
        // Together with the hidden divider and the white title text, this recolours the shared
        // title bar for this screen.
        findViewById<ConstraintLayout>(R.id.headerContainer).setBackgroundResource(R.color.main_mints)
        findViewById<TextView>(R.id.tv_title).setTextColor(resources.getColor(R.color.white))
        setupViewPager()
        bindClickListeners()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys are read back in setupViewPager on recreation; a fragment that is null is not
        // stored.
        leftFragment?.let { supportFragmentManager.putFragment(outState, "tag_vedio_left", it) }
        rightFragment?.let { supportFragmentManager.putFragment(outState, "tag_vedio_right", it) }
    }

    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.iv_left_icon).setOnClickListener(this)
    }

    override fun getLayoutId(): Int = R.layout.activity_vedio_compress

    override fun isTitleHidden(): Boolean = false

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.iv_left_icon -> finish()
        }
    }


}
