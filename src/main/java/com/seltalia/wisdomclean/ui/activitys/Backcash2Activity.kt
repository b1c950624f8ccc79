/*
 * Submits a refund request built from two text fields and writes the outcome into
 * tv_backcash_result. Success and failure both land in that same view, so the user sees either the
 * server's message or the error text.
 */
package com.seltalia.wisdomclean.ui.activitys

import callback.HttpCallback
import com.google.gson.JsonObject
import com.seltalia.library.net.neterror.Throwable
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.NetworkCaller
import com.seltalia.wisdomclean.mvp.model.BaseResponse
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_backcash2.*

/**
 * The refund request: sends the reason and the contact number and shows the backend's answer.
 */
class Backcash2Activity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_backcash2

    override fun initViews() {
        tv_title.text = "申请退款"
        iv_left_icon.setOnClickListener { finish() }
        tv_backcash_submit.setOnClickListener { requestRefund() }
    }

    private fun requestRefund() {
        // Both fields are sent as typed, empty ones included; nothing is checked before the call.
        val params = hashMapOf<String, Any>(
            "reason" to et_backcash_reason.text.toString(),
            "mobile" to et_backcash_mobile.text.toString()
        )
        NetworkCaller.of(presenter).call(presenter.api.requestFund(params), object : HttpCallback<BaseResponse<JsonObject>>() {
            override fun onSuccess(t: BaseResponse<JsonObject>) {
                // No status check here: whatever message the reply carries is what gets shown.
                tv_backcash_result.text = t.message
            }

            override fun onError(e: Throwable) {
                tv_backcash_result.text = e.message
            }
        })
    }
}
