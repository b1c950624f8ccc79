/*
 * What a presenter can tell this screen: stop loading, or show an error message.
 */
package views;

public interface DeviceLoginView {
    void hideLoading();

    void showError(String message);
}
