/*
 * Lists storage volume paths by calling StorageManager's getVolumePaths through reflection, and
 * keeps the array in a static cache after the first success.
 */
package app.cleaner;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.Method;

public class StorageVolumes {

	private volatile static String[] volumePaths;

	public static String[] getVolumePaths(Context context) {
		// A failed lookup leaves the cache null, so each later call tries again.
		if (volumePaths == null) {
			StorageManager sm = (StorageManager) context
					.getSystemService(Context.STORAGE_SERVICE);
			try {
				Method method = StorageManager.class.getMethod("getVolumePaths");
				method.setAccessible(true);
				Object result = method.invoke(sm);
				volumePaths = (String[]) result;
			} catch (Exception e) {
				volumePaths = null;
			}
		}
		return volumePaths;
	}
}
