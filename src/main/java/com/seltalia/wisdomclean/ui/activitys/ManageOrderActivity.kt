/*
 * Shows the auto-renew agreement passed in by the caller and cancels it on request. The screen
 * closes only when the cancel reply has status 200; otherwise it stays open with the reply's
 * message shown.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.os.Bundle
import callback.HttpCallback
import com.google.gson.JsonObject
import com.seltalia.library.net.neterror.Throwable
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.NetworkCaller
import com.seltalia.wisdomclean.mvp.model.BaseResponse
import com.seltalia.wisdomclean.mvp.model.OrderRecordBean
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_manage_order.*

/**
 * Auto-renew management: shows the signed agreement (extra "agreement") and cancels it.
 */
class ManageOrderActivity : BaseActivity() {

    private var agreement: OrderRecordBean.AgreementDTO? = null

    override fun readIntentExtras(extras: Bundle?) {
        // A missing extra leaves agreement null, and the templates below then print null as text,
        // e.g. "续费金额:￥null".
        agreement = extras?.getSerializable("agreement") as OrderRecordBean.AgreementDTO?
    }

    override fun getLayoutId(): Int = R.layout.activity_manage_order

    override fun initViews() {
        tv_title.text = "续费管理"
        iv_left_icon.setOnClickListener { finish() }
        tv_manage_title.text = agreement?.title
        tv_manage_amount.text = "续费金额:￥${agreement?.amount}"
        tv_manage_sign_time.text = "签约时间:${agreement?.signTime}"
        tv_manage_next_time.text = "下次扣费:${agreement?.nextTime}"
        tv_manage_cancel.setOnClickListener { cancelAgreement() }
    }

    private fun cancelAgreement() {
        NetworkCaller.of(presenter).call(presenter.api.unSign(), object : HttpCallback<BaseResponse<JsonObject>>() {
            override fun onSuccess(t: BaseResponse<JsonObject>) {
                // The message is toasted for every reply, so a refusal is shown too while the
                // screen stays open.
                showToast(t.message)
                if (t.status == 200) finish()
            }

            override fun onError(e: Throwable) {
                showToast(e.message ?: "")
            }
        })
    }
}
