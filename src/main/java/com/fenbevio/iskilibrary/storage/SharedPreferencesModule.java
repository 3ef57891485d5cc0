/*
 * Static helpers over private SharedPreferences files; every call names the file and the key.
 * Reads return a default for a missing key instead of failing. Writes use apply, which updates the
 * in-memory values at once and writes to disk in the background, so a read right after a put
 * already sees the new value.
 */
package com.fenbevio.iskilibrary.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesModule {

    private static SharedPreferences preferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * null when the key is not set
     */
    public static String getString(Context context, String file, String key) {
        return preferences(context, file).getString(key, null);
    }

    public static void putString(Context context, String file, String key, String value) {
        // apply gives no result and does not block, so a failed disk write goes unreported here.
        preferences(context, file).edit().putString(key, value).apply();
    }

    /**
     * 0 when the key is not set
     */
    public static int getInt(Context context, String file, String key) {
        return preferences(context, file).getInt(key, 0);
    }

    public static void putInt(Context context, String file, String key, int value) {
        preferences(context, file).edit().putInt(key, value).apply();
    }

    public static void removeKey(Context context, String file, String key) {
        preferences(context, file).edit().remove(key).apply();
    }
}
