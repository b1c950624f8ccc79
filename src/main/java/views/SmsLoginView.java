/*
 * What a presenter tells the SMS login screen: loading shown or hidden, an error, or a successful
 * login.
 */
package views;

public interface SmsLoginView {
    void showLoading(String message);

    void hideLoading();

    void showError(String message);

    void onLoginSuccess();
}
