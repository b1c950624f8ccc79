/*
 * Receives one request's result; allGranted is true exactly when the denied list is empty.
 */
package permission;

import java.util.List;

/** The answer to a permission request: whether all were granted, which were, and which were denied. */
public interface PermissionCallback {
    void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList);
}
