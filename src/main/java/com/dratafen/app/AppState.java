/*
 * Keeps this Application in a static field once onCreate runs, so code without a Context, such as
 * Settings, can reach resources through getContext; before that it returns null. It also holds an
 * in-memory string map that MainActivity writes and other code reads, where an unset key reads as
 * an empty string and everything is lost when the process ends.
 */
package com.dratafen.app;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: gives the app context to code without one and keeps the app's state in memory.
 */
public class AppState extends Application {

    private static Context context;

    private final Map<String, String> values = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    /** An unset key gives "", so callers may call contains on the result. */
    public String get(String key) {
        return values.getOrDefault(key, "");
    }

    public void set(String key, String value) {
        values.put(key, value);
    }
}
