/*
 * Drives SMS sign-in: sendSmsCode asks the server to text a code to a number, and loginWithSms
 * posts that number and code along with the device UUID and MAC. On a 200 status with a user body,
 * the user is stored in VipManager's singleton, uploadDeviceInfo is started, and onLoginSuccess is
 * called without waiting for the upload. Every callback returns early when the view is detached.
 */
package account

import callback.HttpCallback
import com.seltalia.library.net.neterror.Throwable
import com.seltalia.wisdomclean.MintsApplication
import com.seltalia.wisdomclean.manager.NetworkCaller
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.mvp.model.BaseResponse
import com.seltalia.wisdomclean.mvp.model.UserBean
import com.seltalia.wisdomclean.utils.DeviceUuidFactory
import environment.AppEnvironment
import views.SmsLoginView

class SmsLoginPresenter : BasePresenter<SmsLoginView>() {
    /**
     * Shows loading before the request. onSuccess and onComplete both hide it, and onError hides
     * it on failure.
     */
    fun loginWithSms(mobile: String, smsCode: String) {
        view.showLoading("加载中...")
        val hashMap = hashMapOf<String, Any>()
        hashMap["mobile"] = mobile
        hashMap["smsCode"] = smsCode
        hashMap["device"] = DeviceUuidFactory().getDeviceUuid().toString()
        // The MAC is sent without colons, so aa:bb:cc:dd:ee:ff is sent as aabbccddeeff.
        hashMap["mac"] = AppEnvironment.getInstance().macAddress().replace(":", "")
        NetworkCaller.getInstance(context)
            .call(apiService.mobileLogin(hashMap), object : HttpCallback<BaseResponse<UserBean?>>() {
                override fun onSuccess(baseResponse: BaseResponse<UserBean?>) {
                    if (isViewDetached) return

                    view.hideLoading()
                    val status = baseResponse.status
                    val message = baseResponse.message
                    val bean = baseResponse.data
                    // With status 200 but null data, neither onLoginSuccess nor showError is
                    // called, so the screen only loses its loading state.
                    if (status == 200) {
                        bean?.let {
                            VipManager.getInstance().user = it
                            uploadDeviceInfo()
                            // onLoginSuccess follows right after the upload is started, so the
                            // screen moves on before the upload finishes and whether or not it
                            // succeeds.
                            view.onLoginSuccess()
                        }
                    } else {
                        view.showError(message)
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
     * Collects device and system identifiers and posts them. mac1 keeps the raw address next to
     * the colon-free mac, and the UUID object is stored as returned.
     */
    fun uploadDeviceInfo() {
        val hashMap = hashMapOf<String, Any>()
        val appEnvironment = AppEnvironment.getInstance()
        val macAddress = appEnvironment.macAddress()
        hashMap["mac"] = macAddress.replace(":", "")
        hashMap["mac1"] = macAddress
        hashMap["androidid"] = appEnvironment.androidId(null)
        hashMap["imei"] = appEnvironment.imei()
        hashMap["oaid"] = MintsApplication.OAID
        hashMap["os"] = if (appEnvironment.isHarmonyOs()) "android-HarmonyOS" else "android"
        hashMap["model"] = appEnvironment.model()
        hashMap["uuid"] = DeviceUuidFactory().getDeviceUuid()
        hashMap["osversion"] = appEnvironment.osVersion()
        hashMap["appversion"] = appEnvironment.appVersion()

        NetworkCaller.getInstance(context)
            .call(apiService.saveTerminalInfo(hashMap), object : HttpCallback<BaseResponse<Any?>>() {
                // No callback reads the result, so a failed upload goes unnoticed by the view.
                override fun onSuccess(baseResponse: BaseResponse<Any?>) {
                    if (isViewDetached) return
                }

                override fun onError(e: Throwable) {
                    if (isViewDetached) return
                }

                override fun onComplete() {
                    if (isViewDetached) return
                }
            })
    }

    /**
     * Sends the mobile number with type 1 and shows loading with a blank label. Success needs no
     * further action, and only a non-200 status or an error reaches showError.
     */
    fun sendSmsCode(mobile: String) {
        view.showLoading("")
        val hashMap = hashMapOf<String, Any>()
        hashMap["mobile"] = mobile
        hashMap["type"] = 1
        NetworkCaller.getInstance(context)
            .call(apiService.sendMobileCode(hashMap), object : HttpCallback<BaseResponse<Any?>>() {
                override fun onSuccess(baseResponse: BaseResponse<Any?>) {
                    if (isViewDetached) return

                    view.hideLoading()
                    val status = baseResponse.status
                    val message = baseResponse.message
                    if (status != 200) {
                        view.showError(message)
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
}
