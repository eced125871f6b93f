/*
 * Static helpers that read and write string and int values in one private SharedPreferences file,
 * named by PREFERENCES_NAME. Every call gets that same file through getPreferences.
 */
package com.obnovan.MiaAndroid.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept on the phone between launches, in the app's default shared preferences file.
 */
public class LocalStorageUtils {
    /**
     * Changing this name would switch to a new file, and values saved under the old name would no
     * longer be found.
     */
    private static final String PREFERENCES_NAME = "MiaAndroid";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * defaultValue is returned when the key is absent.
     */
    public static String getStringFromSharedPreferences(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static int getIntFromSharedPreferences(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    /**
     * apply updates the in-memory copy at once and writes to disk in the background, so later
     * reads in the same process see the value right away.
     */
    public static void saveStringToSharedPreferences(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void saveIntToSharedPreferences(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }
}
