/*
 * Sends debug messages, with or without a throwable, to Logcat under the one tag Dratafen, which
 * the tests filter on.
 */
package com.dratafen.app.util;

import android.util.Log;

public class DratafenLog {

    public static final String TAG = "Dratafen";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }
}
