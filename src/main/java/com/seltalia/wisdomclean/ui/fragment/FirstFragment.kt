/*
 * Drives the home tab: a three-page guide carousel with a dot indicator, a grid of cleaning tiles,
 * and a user refresh on resume. initView attaches DeviceSessionPresenter first, then builds the
 * pager and binds the tile listeners, which both need the inflated view. onResume asks the
 * presenter either to fetch user info or to log in by device, depending on whether VipManager
 * holds a token. onClick maps each tile to a screen. The storage-dependent tiles first go through
 * a runtime permission request or, on API 30 and above, the all-files-access check.
 */
package com.seltalia.wisdomclean.ui.fragment

import account.DeviceSessionPresenter
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager
import views.HomeView
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.appmanagement.CategoryAppsActivity
import com.seltalia.wisdomclean.bigfile.ActivityBigFile
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.mvp.model.UserBean
import com.seltalia.wisdomclean.ui.activitys.DuplicateActivity
import com.seltalia.wisdomclean.ui.activitys.VirusCleanActivity
import com.seltalia.wisdomclean.ui.activitys.WxCleanActivity
import com.seltalia.wisdomclean.ui.activitys.clean.AlbumCleanActivity
import com.rd.PageIndicatorView
import adapter.GuidePagerAdapter
import base.BaseFragment
import permission.PermissionRequest
import permission.PermissionCallback
import com.seltalia.wisdomclean.utils.FrequencyLimiter
import config.DataHolder

class FirstFragment : BaseFragment(), HomeView, View.OnClickListener {

    private var adapter: GuidePagerAdapter? = null
    /**
     * Each layout id becomes one guide page and one indicator dot, so the size (3) is both the
     * page list given to the adapter and the modulus used when syncing the indicator.
     */
    val guideLayouts = listOf(R.layout.item_guide1, R.layout.item_guide2, R.layout.item_guide3).toIntArray()
    private val homePresenter by lazy { DeviceSessionPresenter() }
    private val userManager by lazy { VipManager.getInstance() }

    private fun bindClickListeners() {
        requireView().findViewById<LinearLayout>(R.id.ll_main_weixin).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_main_repeatfile).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_main_virus).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_main_vediocompress).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_main_img).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_main_bigfile).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_main_repeatfile2).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_main_weixin2).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_main_vediocompress2).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_main_unused).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_main_downclean).setOnClickListener(this)
    }

    /**
     * Keeps the dot indicator and the adapter background in step with the selected page. position
     * % 3 keeps the dot index in 0..2, so position 4 selects dot 1, while the unreduced position
     * still goes to changeBackground.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            requireView().findViewById<PageIndicatorView>(R.id.pageIndicatorView).setSelection(position % guideLayouts.size)
            adapter?.changeBackground(position)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageScrollStateChanged(state: Int) {}
    }

    private fun initGuideViewPager() {
        requireView().findViewById<PageIndicatorView>(R.id.pageIndicatorView).count = guideLayouts.size
        adapter = GuidePagerAdapter(requireContext(), guideLayouts)
        // ViewPager does not report onPageSelected for the page it starts on, so page 0's
        // background is applied explicitly. post queues that call behind the current UI work,
        // after the adapter has been set on the pager.
        requireView().findViewById<ViewPager>(R.id.vp_guide_viewpager).apply {
            this.adapter = this@FirstFragment.adapter
            setOnPageChangeListener(pageChangeListener)
        }.post { applyFirstGuideBackground() }
    }

    private fun applyFirstGuideBackground() {
        adapter?.changeBackground(0)
    }

    /**
     * All four permission handlers share this shape: on success they open their target screen,
     * otherwise they show the same storage-denied message.
     */
    private fun onVirusPermissionResult(success: Boolean, granted: List<String>, denied: List<String>) {
        if (success) openActivity(VirusCleanActivity::class.java) else showPermissionDenied("存储")
    }

    private fun onAlbumPermissionResult(success: Boolean, granted: List<String>, denied: List<String>) {
        if (success) openActivity(AlbumCleanActivity::class.java) else showPermissionDenied("存储")
    }

    private fun onAppPermissionResult(success: Boolean, granted: List<String>, denied: List<String>) {
        if (success) openActivity(CategoryAppsActivity::class.java) else showPermissionDenied("存储")
    }

    private fun onDuplicatePermissionResult(success: Boolean, granted: List<String>, denied: List<String>) {
        if (success) openActivity(DuplicateActivity::class.java) else showPermissionDenied("存储")
    }

    /**
     * view may already be null at this point, in which case the listener removal is skipped.
     * detachView pairs with the attachView call in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        view?.findViewById<ViewPager>(R.id.vp_guide_viewpager)?.setOnPageChangeListener(null)
        homePresenter.detachView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Hiding the fragment counts as pausing it, showing it again as resuming it
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) onPause() else onResume()
        super.onHiddenChanged(hidden)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onUserLoaded(userBean: UserBean) {
        // No user data handling needed for this fragment
    }

    /**
     * Only refreshes while the home tab (index 0) is current, so a resume that arrives through
     * onHiddenChanged while another tab is selected does nothing here.
     */
    override fun onResume() {
        super.onResume()
        if (DataHolder.currentTab != 0) return
        // The scroll view's id is passed to the same throttle that onClick uses; when it flags a
        // repeat, this resume skips the user refresh.
        if (FrequencyLimiter.isFastClick(view?.findViewById<NestedScrollView>(R.id.srlMainPage)?.id)) return
        // With a stored token only user info is fetched; an empty or null token falls back to
        // device login.
        if (!TextUtils.isEmpty(userManager?.getToken())) {
            homePresenter.fetchUserInfo()
        } else {
            homePresenter.loginByDevice()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_main_first

    /**
     * The presenter is attached before anything else so its callbacks have a view to reach. The
     * pager and listener setup call requireView, which throws if the view does not exist yet.
     */
    override fun initView() {
        homePresenter.attachView(this)
        initGuideViewPager()
        bindClickListeners()
    }

    override fun onClick(v: View?) {
        // Taps that the throttle flags for the same view id are ignored.
        if (FrequencyLimiter.isFastClick(v?.id)) return

        // Branches that handle their own flow return early. Only the two weixin tiles and the
        // bigfile tile yield a class that reaches openActivity at the end.
        val activityClass = when (v?.id) {
            R.id.ll_main_weixin, R.id.ll_main_weixin2 -> WxCleanActivity::class.java

            R.id.ll_main_img -> {
                // Below API 30 the WRITE_EXTERNAL_STORAGE runtime permission gates the album
                // screen, and the result callback opens it.
                if (Build.VERSION.SDK_INT < 30) {
                    PermissionRequest.with(this)
                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request(PermissionCallback { success, granted, denied ->
                                onAlbumPermissionResult(success, granted, denied)
                            })
                    return
                } else {
                    // From API 30 all-files access is checked instead. If it is missing, the
                    // system settings page for this package opens (the package Uri targets this
                    // app) and the album screen does not, so the user must tap the tile again
                    // after granting.
                    if (!Environment.isExternalStorageManager()) {
                        val intentA = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                            data = Uri.fromParts("package", requireContext().packageName, null)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        requireContext().startActivity(intentA)
                        return
                    } else {
                        openActivity(AlbumCleanActivity::class.java)
                    }
                }
                return
            }

            R.id.ll_main_bigfile -> ActivityBigFile::class.java

            // Same two-path storage check as the album tile, but success leads to
            // DuplicateActivity.
            R.id.ll_main_downclean -> {
                if (Build.VERSION.SDK_INT < 30) {
                    PermissionRequest.with(this)
                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request(PermissionCallback { success, granted, denied ->
                                onDuplicatePermissionResult(success, granted, denied)
                            })
                    return
                } else {
                    if (!Environment.isExternalStorageManager()) {
                        val intentA = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                            data = Uri.fromParts("package", requireContext().packageName, null)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        requireContext().startActivity(intentA)
                    } else {
                        openActivity(DuplicateActivity::class.java)
                    }
                }
                return
            }

            // This tile and the virus tile request WRITE_EXTERNAL_STORAGE on every API level, with
            // no all-files-access branch.
            R.id.ll_main_unused -> {
                PermissionRequest.with(this)
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .request(PermissionCallback { success, granted, denied ->
                            onAppPermissionResult(success, granted, denied)
                        })
                return
            }

            R.id.ll_main_virus -> {
                PermissionRequest.with(this)
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .request(PermissionCallback { success, granted, denied ->
                            onVirusPermissionResult(success, granted, denied)
                        })
                return
            }

            // These tiles, like the video-compress ones below, open nothing and only show a fixed
            // toast.
            R.id.ll_main_repeatfile, R.id.ll_main_repeatfile2 -> {
                showToast("无需清理")
                return
            }

            R.id.ll_main_vediocompress, R.id.ll_main_vediocompress2 -> {
                showToast("敬请期待")
                return
            }

            else -> return
        }
        openActivity(activityClass)
    }
}
