/*
 * Keeps one shared Logger that forwards each message to android.util.Log at debug, info, warning
 * or error level, always under the same tag, so all of the app's output can be filtered together.
 */
package com.obnovan.MiaAndroid.infrastructure;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "MiaAndroid";
    private static final Logger logger = new Logger();

    public static Logger getLogger() {
        return logger;
    }

    public void d(String message) {
        Log.d(TAG, message);
    }

    public void i(String message) {
        Log.i(TAG, message);
    }

    public void w(String message) {
        Log.w(TAG, message);
    }

    public void e(String message) {
        Log.e(TAG, message);
    }
}
