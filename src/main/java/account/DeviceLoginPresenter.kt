/*
 * Signs the device in as a visitor and then reports its hardware and system details to the server.
 * loginByDevice posts the device UUID. On a 200 status with a user body, it stores that user in
 * VipManager's singleton and starts uploadDeviceInfo. The upload feeds nothing back to the view.
 * Every callback first returns early when the view is detached, so a late response never touches a
 * detached view.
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
import views.DeviceLoginView

class DeviceLoginPresenter: BasePresenter<DeviceLoginView>() {

    fun uploadDeviceInfo() {
        val hashMap = hashMapOf<String, Any>()
        val appEnvironment = AppEnvironment.getInstance()
        val macAddress = appEnvironment.macAddress()
        // mac carries the address with colons removed, while mac1 keeps it as read; for example,
        // aa:bb:cc:dd:ee:ff is sent as aabbccddeeff and aa:bb:cc:dd:ee:ff.
        hashMap["mac"] = macAddress.replace(":", "")
        hashMap["mac1"] = macAddress
        hashMap["androidid"] = appEnvironment.androidId(null)
        hashMap["imei"] = appEnvironment.imei()
        hashMap["oaid"] = MintsApplication.OAID
        hashMap["os"] = if(appEnvironment.isHarmonyOs()) "android-HarmonyOS" else "android"
        hashMap["model"] = appEnvironment.model()
        // The UUID object goes into the map as returned, whereas loginByDevice sends its
        // toString() form.
        hashMap["uuid"] = DeviceUuidFactory().getDeviceUuid()
        hashMap["osversion"] = appEnvironment.osVersion()
        hashMap["appversion"] = appEnvironment.appVersion()

        NetworkCaller.getInstance(context)
            .call(apiService.saveTerminalInfo(hashMap), object : HttpCallback<BaseResponse<Any?>>(){
                // None of the three callbacks reads the response, so the outcome of this upload
                // never reaches the view.
                override fun onSuccess(baseResponse: BaseResponse<Any?>) {
                    if(isViewDetached) return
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

                    // Loading is hidden here before the status is checked. On a 200 status with
                    // null data nothing else happens, so the screen gets neither a user nor an
                    // error.
                    view.hideLoading()
                    val status = baseResponse.status
                    val message = baseResponse.message
                    val bean = baseResponse.data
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
