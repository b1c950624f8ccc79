/*
 * Shows account and membership status on the tab with index 2 and routes its entries to purchase,
 * settings, record and support screens. initView attaches MyPresenter, fills the contact text and
 * binds listeners. onResume then asks the presenter to fetch user info or log in by device. The
 * presenter's onUserLoaded callback feeds refreshUserInfo, which rewrites the account line, status
 * line and purchase banner. onClick mostly picks an activity class, while a few entries handle
 * their own action and return early.
 */
package com.seltalia.wisdomclean.ui.fragment

import account.MyPresenter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import views.UserInfoView
import com.daimajia.androidanimations.library.YoYo
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.mvp.model.UserBean
import com.seltalia.wisdomclean.ui.activitys.Backcash2Activity
import com.seltalia.wisdomclean.ui.activitys.MainActivity
import com.seltalia.wisdomclean.ui.activitys.OrderRecordActivity
import com.seltalia.wisdomclean.ui.activitys.SettingsActivity
import com.seltalia.wisdomclean.ui.activitys.VipActivity
import com.seltalia.wisdomclean.ui.activitys.WebActivity
import com.seltalia.wisdomclean.ui.widgets.CircleImageView
import com.seltalia.wisdomclean.utils.SpanUtils
import com.seltalia.wisdomclean.utils.TimeFormatUtils
import base.BaseFragment
import com.seltalia.wisdomclean.utils.FrequencyLimiter
import config.DataHolder
import config.WebUrls

class MyFragment : BaseFragment(), UserInfoView, View.OnClickListener {

    private var vipAnimation: YoYo.YoYoString? = null
    private val myPresenter by lazy { MyPresenter() }
    private val userManager by lazy { VipManager.getInstance() }

    private fun bindClickListeners() {
        requireView().findViewById<LinearLayout>(R.id.fl_my_vip).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_my_vip).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_my_set).setOnClickListener(this)
        requireView().findViewById<CircleImageView>(R.id.civ_my).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_my_account).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_my_hint).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_vip_agree).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_contactus2).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_contactus).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_backcash).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_record).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_feedback).setOnClickListener(this)
    }

    /**
     * The account line depends on the stored token rather than the bean: with a token it shows the
     * bean's idcode, without one a login prompt. Any expireTime above 0 counts as membership and
     * hides the purchase banner. At 0 or below the banner is shown, and activiteFlag 1 swaps the
     * button text to the discounted label. For example, expireTime 0 with activiteFlag 1 gives a
     * visible banner with the ¥0.01 label.
     */
    private fun refreshUserInfo(userBean: UserBean) {
        if (!TextUtils.isEmpty(userManager.getToken())) {
            requireView().findViewById<TextView>(R.id.tv_my_account).text = "用户ID:" + userBean.idcode
        } else {
            requireView().findViewById<TextView>(R.id.tv_my_account).text = "点击登录账号"
        }
        if (userBean.expireTime > 0) {
            requireView().findViewById<LinearLayout>(R.id.fl_my_vip).visibility = View.GONE
            // A limited membership shows its expiry formatted with the default pattern; isForever
            // shows the permanent-validity text instead.
            if (!userBean.isForever) {
                requireView().findViewById<TextView>(R.id.tv_my_status).text =
                        "到期时间 " + TimeFormatUtils.formatTime(userBean.expireTime, TimeFormatUtils.getDefaultPattern())
            } else {
                requireView().findViewById<TextView>(R.id.tv_my_status).text = "有效期: 永久有效"
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_my_status).text = "开通会员 立享特权"
            requireView().findViewById<LinearLayout>(R.id.fl_my_vip).visibility = View.VISIBLE
            if (userBean.activiteFlag == 1) {
                requireView().findViewById<TextView>(R.id.tv_my_btn).text = "¥0.01元开通"
            } else {
                requireView().findViewById<TextView>(R.id.tv_my_btn).text = "立即开通"
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        myPresenter.detachView()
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
        val flMyVip = view?.findViewById<LinearLayout>(R.id.fl_my_vip)
        // The banner animation is stopped only while the banner is visible, which means only for
        // non-members. A null view skips the check.
        if (flMyVip != null && flMyVip.visibility == View.VISIBLE) {
            vipAnimation?.stop()
        }
    }

    override fun onUserLoaded(userBean: UserBean) {
        refreshUserInfo(userBean)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes only while tab index 2 is current, so resumes that arrive through
        // onHiddenChanged while another tab is selected do nothing.
        if (DataHolder.currentTab != 2) return
        // The ll_my_vip id goes through the throttle; if the throttle flags a repeat, the refresh
        // is skipped.
        if (FrequencyLimiter.isFastClick(view?.findViewById<LinearLayout>(R.id.ll_my_vip)?.id)) return
        if (!TextUtils.isEmpty(userManager?.getToken())) {
            myPresenter.fetchUserInfo()
        } else {
            myPresenter.loginByDevice()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_main_my

    override fun initView() {
        myPresenter.attachView(this)
        // The contact hint is built as one styled string, with two setForegroundColor calls
        // applying the main_mints colour to parts of it.
        requireView().findViewById<TextView>(R.id.tv_contact).setText(SpanUtils()
                .append("如有问题，请直接联系")
                .append("在线客服\n")
                .setForegroundColor(resources.getColor(R.color.main_mints))
                .append("处理速度更快，")
                .append("无需联系支付宝")
                .setForegroundColor(resources.getColor(R.color.main_mints))
                .create())
        bindClickListeners()
    }

    override fun onClick(v: View?) {
        // Clicks here are not throttled. Only settings, backcash, record and the VIP entries for
        // non-members reach openActivity at the end.
        val activityClass = when (v?.id) {
            R.id.ll_my_vip, R.id.fl_my_vip, R.id.iv_my_hint -> {
                // Members who tap any of the three VIP entries get no action.
                if (userManager.hasVip()) return
                VipActivity::class.java
            }

            R.id.iv_my_set -> SettingsActivity::class.java

            R.id.ll_feedback, R.id.ll_contactus2, R.id.ll_contactus -> {
                (requireActivity() as MainActivity).toggleDrawer()
                return
            }

            R.id.ll_vip_agree -> {
                // The agreement page opens with a web_title and web_url pair, built from the
                // members string and WebUrls.membersUrl().
                val bundle = Bundle().apply {
                    putString("web_title", getString(R.string.members_name))
                    putString("web_url", WebUrls.membersUrl())
                }
                openActivity(WebActivity::class.java, bundle)
                return
            }

            R.id.ll_backcash -> Backcash2Activity::class.java

            R.id.ll_record -> OrderRecordActivity::class.java

            else -> return
        }
        openActivity(activityClass)
    }
}
