// A small stand-in for ByteDance's channel SDK (com.bytedance.hume.readapk.HumeSDK): the real SDK reads a
// channel written into the APK; none is written into this build, so it answers none.
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {

    public static String getChannel(Context context) {
        return "";
    }
}
