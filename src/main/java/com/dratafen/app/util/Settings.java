/*
 * Reads configuration from resources through AppState's static context. It works only after
 * AppState.onCreate has run; before that getContext is null and both methods throw
 * NullPointerException.
 */
package com.dratafen.app.util;

import com.dratafen.app.AppState;
import com.dratafen.app.R;

/** The app's settings, kept in res/values. */
public class Settings {

    public static boolean customerIOEnabled() {
        return AppState.getContext().getResources().getBoolean(R.bool.CUSTOMER_IO_ENABLED);
    }

    public static String[] getFirebaseTopics() {
        return AppState.getContext().getResources().getStringArray(R.array.FIREBASE_TOPICS);
    }
}
