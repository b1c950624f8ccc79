/*
 * Drives a payment screen through several server calls, each sent via NetworkCaller with a
 * callback that reports back to the attached PaymentView. A VIP setup chain runs in a fixed order.
 * loadUserInfo logs in as a visitor and stores the user in VipManager. It then calls
 * uploadDeviceInfo, whose 200 reply calls loadVipInfo to show the products. Separate methods fetch
 * payment parameters, report a payment error code and check an order.
 */
package account

import com.seltalia.library.net.neterror.Throwable
import com.seltalia.wisdomclean.MintsApplication
import com.seltalia.wisdomclean.manager.NetworkCaller
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.mvp.model.BaseResponse
import com.seltalia.wisdomclean.mvp.model.UserBean
import com.seltalia.wisdomclean.mvp.model.VipBean
import com.seltalia.wisdomclean.mvp.model.WxPayParamBean
import com.seltalia.wisdomclean.utils.DeviceUuidFactory
import environment.AppEnvironment
import callback.HttpCallback
import view.PaymentView
import java.util.HashMap

/**
 * Every callback returns before touching the view when isViewDetached is true, so a reply that
 * arrives after the screen detaches is dropped.
 */
class PaymentPresenter : BasePresenter<PaymentView>() {

    /**
     * Sends the channel, product id and Alipay flag to getVipPayParams. It does not call
     * showLoading itself, but hides loading in onError and onComplete.
     */
    fun requestPayment(payChannel: String, pid: String, isInstallAlipay: Boolean) {
        val params = HashMap<String, Any>()
        params["payChannel"] = payChannel
        params["pid"] = pid
        params["isInstallAlipay"] = isInstallAlipay

        NetworkCaller.getInstance(context)
            .call(api.getVipPayParams(params), object : HttpCallback<BaseResponse<WxPayParamBean>>() {
                override fun onSuccess(response: BaseResponse<WxPayParamBean>) {
                    if (isViewDetached) return
                    // Only status 200 counts as success; any other status shows the server's
                    // message instead.
                    if (response.status == 200) {
                        // The channel is passed along with the data, so the view receives both and
                        // can pick the payment flow.
                        view.showWxPay(payChannel, response.data)
                    } else {
                        view.showError(response.message)
                    }
                }

                override fun onError(e: Throwable) {
                    if (isViewDetached) return
                    view.hideLoading()
                    view.showError(e.message)
                }

                override fun onComplete() {
                    if (isViewDetached) return
                    view.hideLoading()
                }
            })
    }

    /**
     * 加载用户信息
     */
    fun loadUserInfo(isDefaultPaying: Boolean) {
        val params = HashMap<String, Any>()
        // The device UUID, as a string, is the only parameter of the visitor login.
        params["device"] = DeviceUuidFactory().deviceUuid.toString()

        NetworkCaller.getInstance(context)
            .call(api.visitorLogin(params), object : HttpCallback<BaseResponse<UserBean>>() {
                override fun onSuccess(response: BaseResponse<UserBean>) {
                    if (isViewDetached) return
                    // Loading is hidden here on any reply, and in onError on a failed request.
                    view.hideLoading()
                    val msg = response.message
                    val code = response.status
                    val bean = response.data

                    // A 200 reply with null data ends the chain quietly: no user is stored, no
                    // device upload starts and no error is shown.
                    if (code == 200) {
                        if (bean != null) {
                            // The user is stored in VipManager before the device upload begins the
                            // next step of the chain.
                            VipManager.getInstance().updateUserInfo(bean)
                            uploadDeviceInfo(isDefaultPaying)
                        }
                    } else {
                        view.showError(msg)
                    }
                }

                override fun onError(e: Throwable) {
                    if (isViewDetached) return
                    view.hideLoading()
                    view.showError(e.message)
                }

                override fun onComplete() {
                    if (isViewDetached) return
                }
            })
    }

    /**
     * 加载vip信息
     */
    fun loadVipInfo(isDefaultPaying: Boolean) {
        val params = HashMap<String, Any>()
        // isDefaultPaying is sent under the key isInstallAlipay. It arrives unchanged from
        // loadUserInfo through uploadDeviceInfo.
        params["isInstallAlipay"] = isDefaultPaying

        // This is the only method here that calls showLoading; its onError or onComplete hides it
        // again.
        view.showLoading("加载中...")
        NetworkCaller.getInstance(context).call(api.getVipProducts(params),
            object : HttpCallback<BaseResponse<VipBean>>() {
                override fun onSuccess(response: BaseResponse<VipBean>) {
                    if (isViewDetached) return
                    if (response.status == 200) {
                        view.showVip(response.data)
                    } else {
                        view.showError(response.message)
                    }
                }

                override fun onError(e: Throwable) {
                    if (isViewDetached) return
                    view.hideLoading()
                    view.showError(e.message)
                }

                override fun onComplete() {
                    if (isViewDetached) return
                    view.hideLoading()
                }
            })
    }

    /**
     * Reports a payment error code to reportPayError. The reply is not passed to the view, and
     * only loading is hidden afterwards.
     */
    fun submitCode(code: Int) {
        val params = HashMap<String, Any>()
        params["code"] = code

        NetworkCaller.getInstance(context).call(api.reportPayError(params),
            object : HttpCallback<BaseResponse<Any>>() {
                override fun onSuccess(response: BaseResponse<Any>) {
                    if (isViewDetached) return
                    response.status
                }

                override fun onError(e: Throwable) {
                    if (isViewDetached) return
                    view.hideLoading()
                }

                override fun onComplete() {
                    if (isViewDetached) return
                    view.hideLoading()
                }
            })
    }

    /**
     * Queries the order by tid. On 200 it hands the caller's isPay flag back unchanged to
     * onOrderChecked; other statuses and errors show nothing but hide loading.
     */
    fun checkOrder(tid: String, isPay: Boolean) {
        val params = HashMap<String, Any>()
        params["tid"] = tid

        NetworkCaller.getInstance(context).call(api.queryVipOrder(params),
            object : HttpCallback<BaseResponse<Any>>() {
                override fun onSuccess(response: BaseResponse<Any>) {
                    if (isViewDetached) return
                    if (response.status == 200) {
                        view.onOrderChecked(isPay)
                    }
                }

                override fun onError(e: Throwable) {
                    if (isViewDetached) return
                    view.hideLoading()
                }

                override fun onComplete() {
                    if (isViewDetached) return
                    view.hideLoading()
                }
            })
    }

    /**
     * 上传设备信息
     */
    fun uploadDeviceInfo(isDefaultPaying: Boolean) {
        val params = HashMap<String, Any>()
        val deviceInfo = AppEnvironment.getInstance()

        // mac地址
        val mac = deviceInfo.macAddress
        // The MAC is sent twice: here with colons removed, e.g. "AA:BB:CC" becomes "AABBCC", and
        // under mac1 in its raw form.
        params["mac"] = mac.replace(":", "")

        // mac地址
        params["mac1"] = mac

        // android id
        params["androidid"] = deviceInfo.androidId(null)

        // imei
        params["imei"] = deviceInfo.imei

        // oaid
        params["oaid"] = MintsApplication.OAID

        // 操作系统
        var os = "android"
        // The os value is either "android" or, on HarmonyOS, "android-HarmonyOS".
        if (deviceInfo.isHarmonyOs) {
            os += "-HarmonyOS"
        }
        params["os"] = os

        // model
        params["model"] = deviceInfo.model

        // uuid
        params["uuid"] = DeviceUuidFactory().deviceUuid

        // os version
        params["osversion"] = deviceInfo.osVersion

        // app version
        params["appversion"] = deviceInfo.appVersion

        // Only a 200 reply continues the chain into loadVipInfo. Another status or an error ends
        // it without showing anything to the view.
        NetworkCaller.getInstance(context).call(api.saveTerminalInfo(params),
            object : HttpCallback<BaseResponse<Any>>() {
                override fun onSuccess(response: BaseResponse<Any>) {
                    if (isViewDetached) return
                    if (response.status == 200) {
                        loadVipInfo(isDefaultPaying)
                    }
                }

                override fun onError(e: Throwable) {
                    if (isViewDetached) return
                }

                override fun onComplete() {
                    if (isViewDetached) return
                }
            })
    }
}
