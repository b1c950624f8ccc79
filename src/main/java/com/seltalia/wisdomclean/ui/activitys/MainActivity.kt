/*
 * Hosts the two tabs in one container and keeps the current tab in DataHolder.currentTab;
 * switchTab writes it, and onClick reads it to skip re-selecting the tab already shown. On
 * re-creation, initViews reuses the fragments the fragment manager still holds under the tags
 * "tab0" and "tab2" and reopens the stored tab; a fresh start opens tab 0. The feedback button
 * disables itself on submit, and FeedbackPresenter re-enables it through hideLoading.
 * onSubmitSuccess then clears the form and closes the drawer.
 */
package com.seltalia.wisdomclean.ui.activitys

import account.FeedbackPresenter
import android.view.View
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.AppManager
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.ui.fragment.FirstFragment
import com.seltalia.wisdomclean.ui.fragment.MyFragment
import kotlinx.android.synthetic.main.activity_main.*
import views.FeedbackView
import config.DataHolder

/**
 * The main screen: the home tab (0) and the profile tab (2), switched with the bottom bar by showing
 * one fragment and hiding the other, and a drawer holding the feedback form.
 */
class MainActivity : BaseActivity(), View.OnClickListener, FeedbackView {

    private lateinit var tabs: Map<Int, Fragment>
    private val feedbackPresenter by lazy { FeedbackPresenter() }

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initViews() {
        // Registered here and removed in onDestroy, so AppManager's list holds this screen only
        // while it is alive.
        AppManager.getInstance().addActivity(this)
        feedbackPresenter.attachView(this)
        // After a restore the fragment manager already holds the tabs' fragments.
        tabs = mapOf(
            0 to (supportFragmentManager.findFragmentByTag("tab0") ?: FirstFragment()),
            2 to (supportFragmentManager.findFragmentByTag("tab2") ?: MyFragment())
        )
        tv_tab_home.setOnClickListener(this)
        tv_tab_my.setOnClickListener(this)
        btn_feedback_submit.setOnClickListener(this)
        // savedInstanceState is non-null only on re-creation, so a fresh launch always starts on
        // home.
        switchTab(if (savedInstanceState != null) DataHolder.currentTab else 0)
    }

    /** Shows the tab's fragment and hides the other, so each gets onHiddenChanged. */
    fun switchTab(tab: Int) {
        DataHolder.currentTab = tab
        val transaction = supportFragmentManager.beginTransaction()
        // Tab keys are 0 and 2, and the loop visits every tab so that only the chosen one ends up
        // visible. For example, switchTab(2) after a fresh start adds MyFragment with tag "tab2"
        // and hides FirstFragment.
        for ((index, fragment) in tabs) {
            if (index == tab) {
                if (fragment.isAdded) transaction.show(fragment)
                else transaction.add(R.id.fl_main_content, fragment, "tab$index")
            } else if (fragment.isAdded) {
                transaction.hide(fragment)
            }
        }
        // commitNow applies the transaction before returning, so isAdded is already true on the
        // next call and a quick second tap cannot add the same fragment twice.
        transaction.commitNow()
        tv_tab_home.isSelected = tab == 0
        tv_tab_my.isSelected = tab == 2
    }

    /** Opens the drawer, or closes it when open. */
    fun toggleDrawer() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            drawer_layout.openDrawer(GravityCompat.START)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_tab_home -> if (DataHolder.currentTab != 0) switchTab(0)
            R.id.tv_tab_my -> if (DataHolder.currentTab != 2) switchTab(2)
            R.id.btn_feedback_submit -> {
                // Stays disabled until hideLoading re-enables it, which blocks a second submission
                // while one is in flight.
                btn_feedback_submit.isEnabled = false
                feedbackPresenter.submitFeedback(
                    et_feedback_mobile.text.toString(),
                    et_feedback_reason.text.toString(),
                    et_feedback_suggest.text.toString(),
                    et_feedback_nickname.text.toString()
                )
            }
        }
    }

    override fun onSubmitSuccess() {
        showToast("提交成功，感谢您的反馈")
        et_feedback_mobile.text = null
        et_feedback_reason.text = null
        et_feedback_suggest.text = null
        et_feedback_nickname.text = null
        drawer_layout.closeDrawer(GravityCompat.START)
    }

    override fun showMessage(message: String?) {
        showToast(message ?: "")
    }

    override fun hideLoading() {
        btn_feedback_submit.isEnabled = true
    }

    override fun onDestroy() {
        // Detached before super.onDestroy so the presenter stops calling back into a view that is
        // being destroyed.
        feedbackPresenter.detachView()
        AppManager.getInstance().removeActivity(this)
        super.onDestroy()
    }
}
