/*
 * Process-wide registry of activities that add themselves, searched newest first. Entries are
 * strong references, so each activity must remove itself when destroyed.
 */
package com.seltalia.wisdomclean.manager;

import android.app.Activity;

import java.util.Stack;

/** Keeps the running activities that register with it, so others can find one by class. */
public class AppManager {

    private static final AppManager INSTANCE = new AppManager();
    private final Stack<Activity> activities = new Stack<>();

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** The most recently added running activity of that class, or null. */
    public Activity getActivity(Class<?> cls) {
        // Scans from the top of the stack, so the most recently added match wins.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            // Exact class match only, so subclasses are excluded; finishing activities are passed
            // over.
            if (a.getClass().equals(cls) && !a.isFinishing()) return a;
        }
        return null;
    }
}
