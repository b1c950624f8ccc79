/*
 * Runs the visitor sign-in chain for the home screen: loginByDevice, then uploadDeviceInfo, then
 * fetchUserInfo, each started from the previous call's success callback. The user from the login
 * response is stored in VipManager's singleton first. It is then replaced by the user
 * fetchUserInfo returns, which is also passed to the view. Each step needs a 200 status to go on.
 * An error or a failing status ends the chain with showError from the step that failed, except for
 * the upload, whose failures are not reported. Callbacks return early once the view is detached,
 * which also stops the chain.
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
import views.HomeView

class DeviceSessionPresenter : BasePresenter<HomeView>() {

    fun uploadDeviceInfo() {
        val hashMap = hashMapOf<String, Any>()
        val appEnvironment = AppEnvironment.getInstance()
        val macAddress = appEnvironment.macAddress()
        // mac sends the address without colons (aa:bb:cc:dd:ee:ff becomes aabbccddeeff) and mac1
        // sends it unchanged.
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
                override fun onSuccess(baseResponse: BaseResponse<Any?>) {
                    if (isViewDetached) return
                    // The next step runs only on a 200 status. Any other status, or a network
                    // error, stops the chain without telling the view.
                    if (baseResponse.status == 200) {
                        fetchUserInfo()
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

    /**
     * Reads the current user's profile with os fixed to android. onSuccess does not hide loading
     * and relies on onComplete for that, while onError hides it itself.
     */
    fun fetchUserInfo() {
        val hashMap = hashMapOf<String, Any>()
        hashMap["os"] = "android"
        NetworkCaller.getInstance(context)
            .call(apiService.getBaseMsg(hashMap), object : HttpCallback<BaseResponse<UserBean>>() {
                override fun onSuccess(baseResponse: BaseResponse<UserBean>) {
                    if (isViewDetached) return
                    val status = baseResponse.status
                    val msg = baseResponse.message
                    if (status == 200) {
                        VipManager.getInstance().user = baseResponse.data
                        view.showUserInfo(baseResponse.data)
                    } else {
                        view.showError(msg)
                    }
                }

                // This override takes a nullable error, so the message is read with a safe call
                // and showError may receive null.
                override fun onError(e: Throwable?) {
                    if (isViewDetached) return
                    view.hideLoading()
                    view.showError(e?.message)
                }

                override fun onComplete() {
                    if (isViewDetached) return
                    view.hideLoading()
                }
            })
    }

    fun loginByDevice() {
        val hashMap = hashMapOf<String, Any>()
        hashMap["device"] = DeviceUuidFactory().getDeviceUuid().toString()
        NetworkCaller.getInstance(context)
            .call(apiService.visitorLogin(hashMap), object : HttpCallback<BaseResponse<UserBean?>>() {
                override fun onSuccess(baseResponse: BaseResponse<UserBean?>) {
                    if (isViewDetached) return

                    view.hideLoading()
                    val status = baseResponse.status
                    val message = baseResponse.message
                    val bean = baseResponse.data
                    // A 200 status with null data hides loading and then stops, with no upload and
                    // no error shown.
                    if (status == 200) {
                        bean?.let {
                            VipManager.getInstance().user = it
                            uploadDeviceInfo()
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
                }
            })
    }
}
