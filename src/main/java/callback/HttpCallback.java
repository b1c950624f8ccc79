/*
 * A request's listener with required success and error handlers plus an optional end hook.
 */
package callback;

import com.seltalia.library.net.neterror.Throwable;

/**
 * What a request answers, delivered on the main thread: the reply, or the failure, then the end.
 */
public abstract class HttpCallback<T> {

    public abstract void onSuccess(T t);

    public abstract void onError(Throwable e);

    /**
     * NetworkCaller calls this only after success, never after onError.
     */
    public void onComplete() {
    }
}
