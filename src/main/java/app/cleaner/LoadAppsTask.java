/*
 * Runs in the background to walk the whole external storage for files ending in .apk. It then
 * reads each file as a package archive and compares its version code with the installed package.
 * The resulting list goes to a listener on the main thread. The scan can be paused between files
 * and stops at cancellation.
 */
package app.cleaner;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.text.format.Formatter;

import androidx.fragment.app.FragmentActivity;

import com.seltalia.wisdomclean.mvp.model.AppBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the APK files on the external storage and reads each one's package, version and size, and
 * how it stands against the installed package (AppBean.apkStats).
 */
public class LoadAppsTask extends AsyncTask<Void, Void, List<AppBean>> {

    public interface ResultListener {
        void onResult(List<AppBean> result);
    }

    private final FragmentActivity activity;
    private ResultListener resultListener;
    /**
     * Written from the main thread and read by the background loop, hence volatile.
     */
    private volatile boolean paused;

    public LoadAppsTask(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /** While paused the scan waits before its next file. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    protected List<AppBean> doInBackground(Void... voids) {
        List<File> apks = new ArrayList<>();
        findApks(Environment.getExternalStorageDirectory(), apks);
        PackageManager pm = activity.getPackageManager();
        List<AppBean> result = new ArrayList<>();
        for (File f : apks) {
            while (paused && !isCancelled()) SystemClock.sleep(100);
            // The loop above polls every 100 ms while paused. After cancellation AsyncTask calls
            // onCancelled instead of onPostExecute, so the partial list reaches no listener.
            if (isCancelled()) break;
            PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
            // Null for files that can't be parsed as packages; they are left out.
            if (archive == null) continue;
            AppBean bean = new AppBean();
            bean.setPath(f.getAbsolutePath());
            bean.setFileName(f.getName());
            bean.setPackageName(archive.packageName);
            bean.setVersionName(archive.versionName);
            bean.setCodeSize(Formatter.formatFileSize(activity, f.length()));
            try {
                PackageInfo installed = pm.getPackageInfo(archive.packageName, 0);
                int have = installed.versionCode;
                int file = archive.versionCode;
                // 1 when the file's version code is higher than the installed one, 0 when equal,
                // -1 when lower; e.g. installed 12 and file 15 give 1.
                bean.setApkStats(file > have ? 1 : file == have ? 0 : -1);
            } catch (PackageManager.NameNotFoundException e) {
                // -2 means no package of that name is installed.
                bean.setApkStats(-2);
            }
            result.add(bean);
        }
        return result;
    }

    private void findApks(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Checked on every entry so a deep walk stops soon after cancellation.
            if (isCancelled()) return;
            if (f.isDirectory()) {
                findApks(f, out);
            } else if (f.getName().toLowerCase().endsWith(".apk")) {
                out.add(f);
            }
        }
    }

    @Override
    protected void onPostExecute(List<AppBean> result) {
        if (resultListener != null) resultListener.onResult(result);
    }
}
