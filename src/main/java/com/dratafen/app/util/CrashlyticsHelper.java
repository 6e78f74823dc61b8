/*
 * The name of each enum constant is the Crashlytics custom key it sets, so userId.set(v) records v
 * under the key "userId".
 */
package com.dratafen.app.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsHelper {

    /** The custom keys attached to crash reports. */
    public enum CrashlyticsKeys {
        userId;

        public void set(String value) {
            FirebaseCrashlytics.getInstance().setCustomKey(name(), value);
        }
    }
}
