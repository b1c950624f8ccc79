/*
 * The payment screen as its presenter drives it: pay parameters for showWxPay, VIP details, the
 * order check result, errors and the loading indicator.
 */
package view;

import com.seltalia.wisdomclean.mvp.model.VipBean;
import com.seltalia.wisdomclean.mvp.model.WxPayParamBean;

public interface PaymentView {
    void showWxPay(String payChannel, WxPayParamBean params);

    void showVip(VipBean vipBean);

    void onOrderChecked(boolean isPay);

    void showError(String message);

    void showLoading(String message);

    void hideLoading();
}
