// Stand-in for Firebase (not to be had here): writes what analytics receives to the log under
// "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setUserId(String id) {
        Log.d(TAG, "setUserId " + id);
    }

    public void logEvent(String name, Bundle params) {
        // The params are dropped in this stub, unlike Firebase, which records them.
        Log.d(TAG, "logEvent " + name);
    }
}
