/*
 * Keeps the application context in a static field from onCreate on, so code without a Context can
 * reach it. It also holds a static OAID and records privacy consent.
 */
package com.seltalia.wisdomclean;

import android.app.Application;
import android.content.Context;

import com.seltalia.wisdomclean.utils.SpUtils;

/**
 * The application: hands out its context and keeps the device's OAID (empty where the device gives none).
 */
public class MintsApplication extends Application {

    public static String OAID = "";

    /**
     * Null until onCreate has run.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /** The user agreed to the privacy policy: recorded, so later starts know it. */
    public void onPrivacyAgreed() {
        SpUtils.get().putBoolean("privacy_agreed", true);
    }
}
