/*
 * Shows the order list in a pull-to-refresh RecyclerView and gives access to renewal management.
 * initViews sets up the title bar and refresh layout, builds the adapter over the records list,
 * then calls loadOrders; each pull-to-refresh calls loadOrders again. Each successful load
 * replaces the records and stores the returned agreement. That agreement field is shared state: it
 * decides whether tv_right shows and whether tapping it opens ManageOrderActivity or only shows a
 * toast. Tapping a row copies that order's orderid to the clipboard.
 */
package com.seltalia.wisdomclean.ui.activitys

import adapter.OrderRecordAdapter
import android.os.Bundle
import android.view.View
import callback.HttpCallback
import com.seltalia.library.net.neterror.Throwable
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.NetworkCaller
import com.seltalia.wisdomclean.mvp.model.BaseResponse
import com.seltalia.wisdomclean.mvp.model.OrderRecordBean
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.utils.ClipboardUtils
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.activity_order_record.*
import listener.ItemClickListener

class OrderRecordActivity : BaseActivity(), View.OnClickListener, OnRefreshListener {

    /**
     * Cleared and refilled in place by loadOrders rather than reassigned, because this same
     * instance is the list handed to OrderRecordAdapter in initRecyclerView.
     */
    private var records: MutableList<OrderRecordBean.RecordsBean> = ArrayList()
    private var adapter: OrderRecordAdapter? = null
    /**
     * Null until a successful load; a later successful load that carries no agreement sets it back
     * to null.
     */
    private var agreement: OrderRecordBean.AgreementDTO? = null

    override fun initViews() {
        tv_title.text = "我的订单"
        iv_left_icon.visibility = View.VISIBLE
        iv_left_icon.setImageResource(R.mipmap.ic_arrow_back)
        iv_left_icon.setOnClickListener(this)
        tv_right.visibility = View.VISIBLE
        tv_right.setOnClickListener(this)
        tv_right.text = "续费管理"
        srl_drawcash.setOnRefreshListener(this)
        initRecyclerView()
        loadOrders()
    }

    /**
     * Only status 200 counts as success; an error or any other status ends the refresh as failed
     * and leaves the current records and agreement as they were.
     */
    private fun loadOrders() {
        NetworkCaller.of(presenter).call(presenter.api.orderList, object : HttpCallback<BaseResponse<OrderRecordBean>>() {
            override fun onError(e: Throwable) {
                srl_drawcash.finishRefresh(false)
            }

            override fun onSuccess(t: BaseResponse<OrderRecordBean>) {
                if (t.status == 200) {
                    srl_drawcash.finishRefresh(true)
                    agreement = t.data.agreement
                    // tv_right shows while the load returns an agreement.
                    tv_right.visibility = if (agreement == null) View.GONE else View.VISIBLE
                    records.clear()
                    records.addAll(t.data.records)
                    adapter?.notifyDataSetChanged()
                } else {
                    srl_drawcash.finishRefresh(false)
                }
            }

        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_order_record
    }

    /**
     * Runs before the first loadOrders call, so adapter is already set when a response is handled.
     */
    private fun initRecyclerView() {
        adapter = OrderRecordAdapter(this, records)
        recy_drawcash.adapter = adapter
        adapter!!.setOnItemClickListener(object : ItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Guards only the empty list; otherwise the click position is used directly as an
                // index into records.
                if (records.size > 0) {
                    showToast("订单号已复制到剪切板!")
                    val orderid = records[position].orderid
                    ClipboardUtils.copy(orderid)
                }
            }
        })
    }

    override fun hasTitleBar(): Boolean {
        return false
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_left_icon -> {
                finish()
            }
            R.id.tv_right -> {
                // tv_right starts visible in initViews, so a tap before the first load returns
                // reaches here with agreement still null.
                if (agreement == null)
                    showToast("暂未开通自动续费")
                else{
                    var bundle: Bundle = Bundle()
                    // Passed as a Serializable under the key "agreement" for ManageOrderActivity
                    // to read.
                    bundle.putSerializable("agreement", agreement)
                    openActivity(ManageOrderActivity::class.java, bundle)
                }
            }
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadOrders()
    }
}
