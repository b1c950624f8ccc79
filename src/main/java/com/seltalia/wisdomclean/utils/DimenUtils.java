/*
 * Scales dp by the system density and rounds to the nearest pixel by adding 0.5. For example, 3 dp
 * at density 2.75 gives 8.
 */
package com.seltalia.wisdomclean.utils;

import android.content.res.Resources;

/** dp to pixel conversion on the screen's density. */
public class DimenUtils {

    public static int dip2px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(int dp) {
        return dip2px(dp);
    }

    public static int dp(int dp) {
        return dip2px(dp);
    }
}
