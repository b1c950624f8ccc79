/*
 * Each public list call asks UsageStatsManager for thirteen months of aggregated stats. It then
 * walks every installed package and keeps the packages whose idle time falls inside its month
 * range.
 */
package com.seltalia.wisdomclean.utils;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.seltalia.wisdomclean.MintsApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Which installed apps went unused for how long, from the usage stats (needs usage access).
 * The three lists are disjoint: unused 1-3 months, 3-6 months, over 6 months. An app never used
 * counts from its install time.
 */
public class ScanUtils {

    private static final long MONTH = 30L * 24 * 60 * 60 * 1000;

    public static List<String> getOverOneMonth(Context context) {
        return unusedBetween(context, 1, 3);
    }

    public static List<String> getOverThreeMonth(Context context) {
        return unusedBetween(context, 3, 6);
    }

    public static List<String> getOverSixMonth(Context context) {
        return unusedBetween(context, 6, Integer.MAX_VALUE);
    }

    /** Whether this app has usage access. */
    public static boolean hasAccess() {
        // Checks access through MintsApplication.getContext(), not through the context the list
        // methods receive.
        Context context = MintsApplication.getContext();
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private static List<String> unusedBetween(Context context, int fromMonths, int toMonths) {
        List<String> result = new ArrayList<>();
        // Without a context or without usage access, the result is an empty list, not null.
        if (context == null || !hasAccess()) return result;
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Apps last used before this window have no entry, so they fall back to their install
        // time.
        Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(now - 13 * MONTH, now);
        for (PackageInfo pkg : context.getPackageManager().getInstalledPackages(0)) {
            long lastUsed = pkg.firstInstallTime;
            UsageStats s = stats == null ? null : stats.get(pkg.packageName);
            // Takes whichever is later, the install time or the recorded last use.
            if (s != null) lastUsed = Math.max(lastUsed, s.getLastTimeUsed());
            long idle = now - lastUsed;
            // The lower bound is inclusive and the upper bound exclusive. With months of 30 days,
            // 100 idle days passes 90 and stays under 180, so the app lands only in the
            // three-month list. Integer.MAX_VALUE skips the upper test.
            if (idle >= fromMonths * MONTH && (toMonths == Integer.MAX_VALUE || idle < toMonths * MONTH)) {
                result.add(pkg.packageName);
            }
        }
        return result;
    }
}
