/*
 * Common fragment base that records the context on attach and inflates the subclass's layout
 * without attaching it. Once the view exists, it calls three empty init hooks in a fixed order. It
 * also offers toasts, activity starts with optional extras, and a permission-refused message shown
 * through the hosting activity.
 */
package base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity;

/**
 * The one base of the fragments: inflates getLayoutId(), then runs the init hooks once the view exists.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onAttach, so it is null before the fragment is first attached.
     */
    protected Context mContext;
    protected View rootView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here would give the view a parent twice.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hooks run in this order after onCreateView, so views found through rootView already
        // exist.
        initView();
        initViews();
        initData();
    }

    public abstract int getLayoutId();

    protected void initView() {
    }

    protected void initViews() {
    }

    protected void initData() {
    }

    public void showToast(String message) {
        // requireContext throws IllegalStateException once the fragment is no longer attached,
        // e.g. when a late callback shows a toast.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void openActivity(Class<?> cls) {
        openActivity(cls, null);
    }

    public void openActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(requireContext(), cls);
        if (bundle != null) intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Same as openActivity.
     */
    public void launchActivity(Class<?> cls) {
        openActivity(cls, null);
    }

    public void launchActivity(Class<?> cls, Bundle bundle) {
        openActivity(cls, bundle);
    }

    /** Tells the user that a permission was refused and what for. */
    public void showPermissionDenied(String what) {
        ((BaseActivity) requireActivity()).showPermissionDeniedTip(what);
    }
}
