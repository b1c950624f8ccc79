/*
 * Signs the device in as a visitor for the quick-login screen, then registers device details and
 * reloads the user profile. loginByDevice stores the returned user in VipManager's singleton and
 * calls uploadDeviceInfo. A 200 status from that upload calls fetchUserInfo, which overwrites the
 * stored user and hands it to showUserInfo. Any step that fails with an error or a non-200 status
 * ends the chain there. Every callback returns first when the view is detached.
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
import views.QuickLoginView

class QuickLoginPresenter : BasePresenter<QuickLoginView>() {

    /**
     * Stores the profile before showing it, so VipManager already holds the fetched user when
     * showUserInfo runs.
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

                // The error parameter is nullable here, so showError receives null when there is
                // no error object.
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

    fun uploadDeviceInfo() {
        val hashMap = hashMapOf<String, Any>()
        val appEnvironment = AppEnvironment.getInstance()
        val macAddress = appEnvironment.macAddress()
        // The colon-free address goes under mac and the raw one under mac1; aa:bb:cc:dd:ee:ff
        // gives aabbccddeeff and aa:bb:cc:dd:ee:ff.
        hashMap["mac"] = macAddress.replace(":", "")
        hashMap["mac1"] = macAddress
        hashMap["androidid"] = appEnvironment.androidId(null)
        hashMap["imei"] = appEnvironment.imei()
        hashMap["oaid"] = MintsApplication.OAID
        // os is android-HarmonyOS when isHarmonyOs() is true and plain android otherwise, unlike
        // fetchUserInfo, which always sends android.
        hashMap["os"] = if (appEnvironment.isHarmonyOs()) "android-HarmonyOS" else "android"
        hashMap["model"] = appEnvironment.model()
        hashMap["uuid"] = DeviceUuidFactory().getDeviceUuid()
        hashMap["osversion"] = appEnvironment.osVersion()
        hashMap["appversion"] = appEnvironment.appVersion()

        NetworkCaller.getInstance(context)
            .call(apiService.saveTerminalInfo(hashMap), object : HttpCallback<BaseResponse<Any?>>() {
                override fun onSuccess(baseResponse: BaseResponse<Any?>) {
                    if (isViewDetached) return
                    // Upload errors and non-200 statuses are not reported to the view; they simply
                    // leave the profile unfetched.
                    if(baseResponse.status == 200){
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
                    // Loading is hidden before the status check. With status 200 but null data,
                    // the chain stops without storing a user or showing an error.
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
