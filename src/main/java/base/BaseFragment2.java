/*
 * Turns resume and pause into visibility hooks for subclasses and adds an empty onRefresh hook.
 */
package base;

/**
 * A page fragment that reports when it becomes visible (resumed as the pager's current page) and
 * invisible. isInit / isLoaded are false during the first onVisible() and true afterwards.
 */
public abstract class BaseFragment2 extends BaseFragment {

    protected boolean isInit;
    protected boolean isLoaded;

    @Override
    public void onResume() {
        super.onResume();
        onVisible();
        // Set only after onVisible returns, and both stay true for the fragment's life, including
        // later resumes.
        isInit = true;
        isLoaded = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        onInvisible();
    }

    protected void onVisible() {
    }

    protected void onInvisible() {
    }

    protected void onRefresh() {
    }
}
