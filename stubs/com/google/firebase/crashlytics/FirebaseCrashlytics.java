// Stand-in for Firebase (not to be had here): writes each custom key to the log under "FirebaseCrashlytics".
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        // No crash report gets this key here, unlike in Firebase.
        Log.d("FirebaseCrashlytics", key + "=" + value);
    }
}
