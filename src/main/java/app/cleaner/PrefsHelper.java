/*
 * Reads one string from the private manager_data preferences, returning null when the key is
 * absent, and keeps the latest result in lastValue.
 */
package app.cleaner;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
	public static String lastValue;

	public static String readPreference(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences("manager_data",
                Context.MODE_PRIVATE);
        lastValue = preferences.getString(key, null);
        return lastValue;
    }
}
