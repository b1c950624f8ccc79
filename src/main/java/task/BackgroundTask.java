/*
 * Subclasses read param, fixed at construction, in both steps, and keep any result in their own
 * fields between the two void calls.
 */
package task;

/** A job for TaskRunner: doInBackground runs on a worker thread, then onPostExecute on the main thread. */
public abstract class BackgroundTask<T> {

    protected final T param;

    public BackgroundTask(T param) {
        this.param = param;
    }

    public abstract void doInBackground();

    public abstract void onPostExecute();
}
