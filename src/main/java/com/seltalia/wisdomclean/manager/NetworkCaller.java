/*
 * Holds one caller per application context. It subscribes a request on RxJava's io scheduler and
 * delivers each event to an HttpCallback on the main looper, wrapping errors in the app's failure
 * type. The returned Subscription lets the caller stop deliveries.
 */
package com.seltalia.wisdomclean.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.seltalia.wisdomclean.MintsApplication;

import account.BasePresenter;
import callback.HttpCallback;
import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Runs a request off the main thread and hands its answer to the callback on the main looper.
 */
public class NetworkCaller {

    private static NetworkCaller instance;

    private final Context context;
    private final Scheduler mainThread;

    private NetworkCaller(Context context) {
        // Only the application context is kept, so no activity is held.
        this.context = context.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        // Handler.post serves as the executor, so callbacks run on the main thread in posting
        // order.
        this.mainThread = Schedulers.from(handler::post);
    }

    public static synchronized NetworkCaller getInstance(Context context) {
        // Replaced only when a different application context is passed, so in practice there is
        // one instance per process.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new NetworkCaller(context);
        }
        return instance;
    }

    public static NetworkCaller of(BasePresenter<?> presenter) {
        return getInstance(MintsApplication.getContext());
    }

    public <T> Subscription call(Observable<T> observable, final HttpCallback<T> callback) {
        return observable.subscribeOn(Schedulers.io())
                .observeOn(mainThread)
                .subscribe(new Subscriber<T>() {
                    @Override
                    public void onNext(T t) {
                        // Runs once per emitted item, so a single-reply request calls it once.
                        callback.onSuccess(t);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Fully qualified because the plain name in this file is
                        // java.lang.Throwable.
                        callback.onError(new com.seltalia.library.net.neterror.Throwable(e));
                    }

                    @Override
                    public void onCompleted() {
                        callback.onComplete();
                    }
                });
    }
}
