/*
 * onCreate sets an order every screen relies on. It stores savedInstanceState, passes the intent's
 * extras (possibly null) to four extras hooks, sets the layout only when getLayoutId is non-zero,
 * then runs seven init hooks in a fixed order. Every hook is empty here, so a subclass may
 * override whichever names it likes. The several open, launch and readyGo methods all route to
 * openActivity. The permission and privacy helpers give screens one shared dialog and one privacy
 * callback.
 */
package com.seltalia.wisdomclean.ui.activitys.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.seltalia.wisdomclean.MintsApplication;

import account.BasePresenter;

/**
 * The one base of every screen. Screens override its hooks under several names: the layout, the
 * extras hooks (run with the intent's extras before setContentView) and the init hooks (run after).
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** What the privacy dialogs report back to. */
    public interface PrivacyHandler {
        void onPrivacyAgreed();

        void onPrivacyRefused();
    }

    protected Bundle savedInstanceState;
    /**
     * Set to this at construction; it is usable as a Context only once the Activity is attached,
     * that is, from onCreate on.
     */
    protected Context mContext = this;
    /**
     * One presenter per screen, created with the Activity; screens pass it to NetworkCaller and
     * use its api for requests.
     */
    protected BasePresenter<Object> presenter = new BasePresenter<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before any hook runs, so initViews can tell a fresh start (null) from a
        // re-creation.
        this.savedInstanceState = savedInstanceState;
        // getExtras returns null when the intent carries no extras, so every extras hook must
        // accept null.
        Bundle extras = getIntent().getExtras();
        readIntentExtras(extras);
        readArguments(extras);
        initData(extras);
        handleBundle(extras);
        int layoutId = getLayoutId();
        // A screen with no layout (0) skips setContentView, as the forwarding screens do, and its
        // init hooks must then touch no views.
        if (layoutId != 0) setContentView(layoutId);
        // The init hooks run in this order after the layout is set, so the layout's views exist in
        // every one of them.
        initViews();
        initView();
        initContent();
        setupContent();
        initialize();
        initViewsAndData();
        initData();
    }

    public Context getContext() {
        return this;
    }

    public int getLayoutId() {
        return 0;
    }

    // Extras hooks, each given the intent's extras before the layout is set.
    protected void readIntentExtras(Bundle extras) {
    }

    protected void readArguments(Bundle arguments) {
    }

    protected void initData(Bundle bundle) {
    }

    protected void handleBundle(Bundle bundle) {
    }

    // Init hooks, run once the layout is set.
    protected void initViews() {
    }

    protected void initView() {
    }

    protected void initContent() {
    }

    protected void setupContent() {
    }

    protected void initialize() {
    }

    protected void initViewsAndData() {
    }

    protected void initData() {
    }

    // Title-bar flags: every screen draws its own title bar inside its layout.
    protected boolean isTitleHidden() {
        return true;
    }

    protected boolean hasTitleBar() {
        return false;
    }

    protected boolean isTitleBarEnabled() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean hasToolbar() {
        return false;
    }

    protected boolean isActionBarEnabled() {
        return false;
    }

    protected boolean isSwipeBackEnabled() {
        return false;
    }

    protected boolean swipeable() {
        return false;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void openActivity(Class<?> cls) {
        openActivity(cls, null);
    }

    public void openActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        // A null bundle starts the screen with no extras.
        if (bundle != null) intent.putExtras(bundle);
        startActivity(intent);
    }

    public void launchActivity(Class<?> cls) {
        openActivity(cls, null);
    }

    public void launchActivityWithBundle(Class<?> cls, Bundle bundle) {
        openActivity(cls, bundle);
    }

    public void launchActivityWithExtras(Class<?> cls, Bundle bundle) {
        openActivity(cls, bundle);
    }

    public void readyGo(Class<?> cls, Bundle bundle) {
        openActivity(cls, bundle);
    }

    public void startWebActivity(Class<?> cls, Bundle bundle) {
        openActivity(cls, bundle);
    }

    /** Tells the user that a permission was refused and what for. */
    public void showPermissionDeniedTip(String what) {
        // The button has no action: it only closes the dialog, and opening settings is left to the
        // user.
        new AlertDialog.Builder(this)
                .setTitle("权限被拒绝")
                .setMessage("缺少" + what + "权限，请在设置中开启后重试")
                .setPositiveButton("确定", null)
                .show();
    }

    public void showMissingPermissionDialog(String what) {
        showPermissionDeniedTip(what);
    }

    public PrivacyHandler getPrivacyHandler() {
        // Returns a new handler on each call, each one referring back to this Activity.
        return new PrivacyHandler() {
            @Override
            public void onPrivacyAgreed() {
                ((MintsApplication) getApplication()).onPrivacyAgreed();
            }

            @Override
            public void onPrivacyRefused() {
                // Closes this Activity and those below it in the same task.
                finishAffinity();
            }
        };
    }
}
