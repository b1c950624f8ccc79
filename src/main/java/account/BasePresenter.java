/*
 * Shared presenter state: the context and backend service are fetched once per instance, and a
 * view reference is set by attachView and cleared by detachView.
 */
package account;

import android.content.Context;

import com.seltalia.wisdomclean.MintsApplication;

import app.network.ApiService;

/**
 * Base of the presenters: the application context, the backend's service and the attached view.
 */
public class BasePresenter<V> {

    /**
     * Read when the presenter is constructed, so a presenter built before the application's
     * onCreate has run gets a null context.
     */
    protected Context context = MintsApplication.getContext();
    protected ApiService apiService = ApiService.ApiServiceFactory.create(context);
    protected V view;

    public ApiService getApi() {
        return apiService;
    }

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public boolean isViewDetached() {
        return view == null;
    }
}
