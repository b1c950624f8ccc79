/*
 * Payment runs as a chain of presenter calls and view callbacks. Tapping pay calls requestPayment,
 * then showWxPay shows the order id and calls checkOrder. onOrderChecked sets checkingOrder and
 * reloads the user, and the next showVip turns that flag into a one-time result toast. selectedPid
 * keeps the chosen product across reloads, so the selection survives showVip rebuilding the list.
 */
package com.seltalia.wisdomclean.ui.activitys

import account.PaymentPresenter
import android.view.View
import android.widget.TextView
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.mvp.model.VipBean
import com.seltalia.wisdomclean.mvp.model.WxPayParamBean
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import kotlinx.android.synthetic.main.activity_vip.*
import view.PaymentView

/**
 * The membership screen: loads the user and the products; paying for the chosen one asks for the
 * WeChat pay parameters, then checks the order and reloads the user to see whether it was paid.
 */
class VipActivity : BaseActivity(), PaymentView {

    private val paymentPresenter by lazy { PaymentPresenter() }
    private var selectedPid: String? = null
    /**
     * Set only by onOrderChecked and cleared by the next showVip, so the result toast appears once
     * per order check rather than on every product load.
     */
    private var checkingOrder = false

    override fun getLayoutId(): Int = R.layout.activity_vip

    override fun initViews() {
        tv_title.text = "开通会员"
        iv_left_icon.setOnClickListener { finish() }
        tv_vip_pay.setOnClickListener {
            val pid = selectedPid
            // Nothing is requested until a product row has been tapped.
            if (pid == null) showToast("请选择会员套餐") else paymentPresenter.requestPayment("wxpay", pid, isAlipayInstalled())
        }
        paymentPresenter.attachView(this)
        showMemberStatus()
        paymentPresenter.loadUserInfo(isAlipayInstalled())
    }

    private fun isAlipayInstalled(): Boolean =
        packageManager.getLaunchIntentForPackage("com.eg.android.AlipayGphone") != null

    private fun showMemberStatus() {
        tv_vip_status.text =
            if (VipManager.getInstance().isVip()) "会员已开通" else "未开通会员"
    }

    override fun showVip(vipBean: VipBean) {
        showMemberStatus()
        val list = ll_vip_products
        list.removeAllViews()
        // orEmpty turns a null product list into no rows.
        for (product in vipBean.products.orEmpty()) {
            val row = layoutInflater.inflate(R.layout.item_vip_product, list, false) as TextView
            row.text = "${product.title}  ￥${product.price}"
            row.isSelected = product.pid == selectedPid
            row.setOnClickListener {
                selectedPid = product.pid
                // Marks only the tapped row as selected; tapping the third of three rows, for
                // example, sets child 2 to true and children 0 and 1 to false.
                for (i in 0 until list.childCount) list.getChildAt(i).isSelected = list.getChildAt(i) == row
            }
            list.addView(row)
        }
        if (checkingOrder) {
            checkingOrder = false
            // Membership is judged from VipManager's stored user, not from the isPay value passed
            // to onOrderChecked.
            showToast(if (VipManager.getInstance().isVip()) "开通成功" else "支付未完成")
        }
    }

    override fun showWxPay(payChannel: String, params: WxPayParamBean) {
        tv_vip_order.text = "订单编号:${params.tid}"
        paymentPresenter.checkOrder(params.tid, true)
    }

    override fun onOrderChecked(isPay: Boolean) {
        checkingOrder = true
        paymentPresenter.loadUserInfo(isAlipayInstalled())
    }

    override fun showError(message: String?) {
        showToast(message ?: "")
    }

    override fun showLoading(message: String) {
        pb_vip_loading.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        pb_vip_loading.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        paymentPresenter.detachView()
    }
}
