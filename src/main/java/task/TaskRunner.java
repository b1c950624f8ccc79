/*
 * Each task gets a pool thread for doInBackground and then a post of onPostExecute to the main
 * looper, so execute may be called from any thread. If doInBackground throws, nothing is posted.
 */
package task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs BackgroundTasks on a worker pool and hands each finish back to the main thread. */
public class TaskRunner {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(final BackgroundTask<?> task) {
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            task.doInBackground();
            handler.post(task::onPostExecute);
        });
    }
}
