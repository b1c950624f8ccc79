/*
 * showUserInfo forwards to onUserLoaded, while hideLoading and showError default to doing nothing,
 * so an implementer supplies only onUserLoaded.
 */
package views;

import com.seltalia.wisdomclean.mvp.model.UserBean;

/**
 * The profile tab as its presenter sees it: the loaded user reaches onUserLoaded.
 */
public interface QuickLoginView {
    void onUserLoaded(UserBean userBean);

    default void showUserInfo(UserBean userBean) {
        onUserLoaded(userBean);
    }

    default void hideLoading() {
    }

    default void showError(String message) {
    }
}
