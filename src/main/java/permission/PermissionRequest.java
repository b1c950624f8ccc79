/*
 * A builder that collects permission names, after which request splits them by their current grant
 * state. When all are granted it answers at once, on the calling thread. Otherwise it attaches a
 * RequestFragment carrying the granted list, the missing names and the callback, asks the system
 * for the missing ones, and on the answer merges both lists, detaches itself and calls back.
 */
package permission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for runtime permissions: those already granted answer at once, the others through a
 * headless fragment's permission request. Every asked permission reaches the callback as granted
 * or denied.
 */
public class PermissionRequest {

    private static final String TAG = "permission.PermissionRequest";

    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private final List<String> permissions = new ArrayList<>();

    private PermissionRequest(FragmentActivity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    public static PermissionRequest with(FragmentActivity activity) {
        return new PermissionRequest(activity, activity.getSupportFragmentManager());
    }

    public static PermissionRequest with(Fragment fragment) {
        // A fragment's request goes through its child fragment manager, so the helper fragment
        // lives under that fragment.
        return new PermissionRequest(fragment.requireActivity(), fragment.getChildFragmentManager());
    }

    public static PermissionRequest of(Fragment fragment) {
        return with(fragment);
    }

    public static PermissionRequest init(FragmentActivity activity) {
        return with(activity);
    }

    public PermissionRequest permission(String... names) {
        // Calls add up, and duplicates are kept and checked once per copy.
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    public PermissionRequest permissions(String... names) {
        return permission(names);
    }

    public void callback(PermissionCallback callback) {
        request(callback);
    }

    public void request(PermissionCallback callback) {
        // Example: asking for A and B with A already granted sends only B to the dialog, and if B
        // is refused the callback gets false, [A], [B]. An empty request answers true with two
        // empty lists.
        List<String> granted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED) {
                granted.add(p);
            } else {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(true, granted, new ArrayList<>());
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.granted = granted;
        fragment.asked = missing;
        fragment.callback = callback;
        // commitNow attaches the fragment before the next line runs, because requestPermissions
        // needs an attached fragment.
        fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), 1);
    }

    /** Receives the answer of the system's permission dialog. */
    public static class RequestFragment extends Fragment {
        List<String> granted = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        PermissionCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                if (results.length > i && results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(names[i]);
                } else {
                    denied.add(names[i]);
                }
            }
            // A cancelled dialog answers with empty arrays: the asked permissions stay denied.
            if (names.length == 0) denied.addAll(asked);
            // Removal allows state loss, so an answer that arrives after the activity saved its
            // state does not throw.
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // The callback is null in a fragment the system recreated, since these fields are set
            // directly and not restored.
            if (callback != null) callback.onResult(denied.isEmpty(), granted, denied);
        }
    }
}
