/*
 * Sends user feedback to the server and tells the view whether it was accepted.
 */
package account

import callback.HttpCallback
import com.seltalia.library.net.neterror.Throwable
import com.seltalia.wisdomclean.manager.NetworkCaller
import com.seltalia.wisdomclean.mvp.model.BaseResponse
import views.FeedbackView

class FeedbackPresenter:BasePresenter<FeedbackView>() {
    fun submitFeedback(
        orderMobile: String,
        orderCause: String,
        orderSuggest: String,
        orderNickname: String
    ) {
        val hashMap = hashMapOf<String, Any>()
            .apply {
                put("reason", orderCause)
                put("mobile", orderMobile)
                put("name", orderNickname)
                put("remarks", orderSuggest)
            }
        NetworkCaller.getInstance(context)
            .call(apiService.feedback(hashMap), object : HttpCallback<BaseResponse<Any?>>() {

                override fun onSuccess(baseResponse: BaseResponse<Any?>) {
                    if (isViewDetached) return

                    // A 200 status calls onSubmitSuccess, and any other status shows the server
                    // message. Loading is hidden in onComplete rather than here.
                    if (baseResponse.status == 200) {
                        view.onSubmitSuccess()
                    } else {
                        view.showMessage(baseResponse.message)
                    }
                }

                override fun onError(e: Throwable) {
                    if (isViewDetached) return

                    view.hideLoading()
                    // toString() turns a null error message into the text null instead of passing
                    // null to showMessage.
                    view.showMessage(e.message.toString())
                }

                override fun onComplete() {
                    if (isViewDetached) return

                    view.hideLoading()
                }
            })
    }
}
