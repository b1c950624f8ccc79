/*
 * What a presenter tells the feedback screen: the submit succeeded, a message to show, or loading
 * ended.
 */
package views;

public interface FeedbackView {
    void onSubmitSuccess();

    void showMessage(String message);

    void hideLoading();
}
