/*
 * Process-wide static state for the installed-apps page. The one shared list is handed out by
 * reference, so callers fill and clear it in place, and the View visibility constant starts as
 * GONE.
 */
package cache;

import com.seltalia.wisdomclean.mvp.model.AppBean;

import java.util.ArrayList;

/**
 * The installed-apps page's list and the visibility of its uninstall button.
 */
public class AppInstallCache {
    private static final ArrayList<AppBean> appList = new ArrayList<>();
    private static int buttonVisibility = android.view.View.GONE;

    public static ArrayList<AppBean> getAppList() {
        return appList;
    }

    public static int getButtonVisibility() {
        return buttonVisibility;
    }

    public static void setButtonVisibility(int visibility) {
        buttonVisibility = visibility;
    }
}
