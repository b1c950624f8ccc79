/*
 * Wraps one private preferences file reached through the application context. Each write uses its
 * own editor and apply(), which saves in the background.
 */
package com.seltalia.wisdomclean.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltalia.wisdomclean.MintsApplication;

/**
 * The app's one SharedPreferences file.
 */
public class SpUtils {

    private final SharedPreferences sp;

    private SpUtils(Context context) {
        sp = context.getSharedPreferences("wisdomclean", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on each call. The platform returns the same SharedPreferences object
     * for the same name, so all wrappers see one store.
     */
    public static SpUtils get() {
        return new SpUtils(MintsApplication.getContext());
    }

    public static SpUtils getPreferences() {
        return get();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }

    /**
     * Long, Integer and Boolean keep their type. Anything else is stored as text through
     * String.valueOf, so null becomes "null". A key must be read with the getter of its stored
     * type, or SharedPreferences throws ClassCastException.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
