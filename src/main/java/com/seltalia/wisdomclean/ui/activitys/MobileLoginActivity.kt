/*
 * Drives SmsLoginPresenter from two buttons: one requests a code for the number in
 * et_login_mobile, and the other sends that number with the typed code. The presenter answers
 * through SmsLoginView, which toggles the progress bar and toasts errors. On success the screen
 * toasts and finishes.
 */
package com.seltalia.wisdomclean.ui.activitys

import account.SmsLoginPresenter
import android.view.View
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_mobile_login.*
import views.SmsLoginView

/**
 * Binds a mobile number: asks for an SMS code, then logs in with it.
 */
class MobileLoginActivity : BaseActivity(), SmsLoginView {

    private val smsLoginPresenter by lazy { SmsLoginPresenter() }

    override fun getLayoutId(): Int = R.layout.activity_mobile_login

    override fun initViews() {
        tv_title.text = "手机号登录"
        iv_left_icon.setOnClickListener { finish() }
        smsLoginPresenter.attachView(this)
        tv_login_send.setOnClickListener {
            smsLoginPresenter.sendSmsCode(mobile())
        }
        tv_login_submit.setOnClickListener {
            smsLoginPresenter.loginWithSms(mobile(), et_login_code.text.toString())
        }
    }

    /**
     * Read fresh on each tap, so editing the number between sending the code and logging in sends
     * the edited number.
     */
    private fun mobile(): String = et_login_mobile.text.toString()

    override fun showLoading(message: String) {
        pb_login_loading.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        pb_login_loading.visibility = View.GONE
    }

    override fun showError(message: String?) {
        showToast(message ?: "")
    }

    override fun onLoginSuccess() {
        showToast("登录成功")
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        smsLoginPresenter.detachView()
    }
}
