// Stand-in for Firebase (not to be had here): the default app, holding one instance of each Firebase product,
// as the real app does.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context context;
    private final Map<Class<?>, Object> products = new HashMap<>();

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** The default app, when it was initialised for this application. */
    public static List<FirebaseApp> getApps(Context context) {
        // Only the default app is returned in this stub, and only for the application it was made
        // with; Firebase's getApps lists every initialised app.
        if (defaultApp == null || defaultApp.context != context.getApplicationContext()) return Collections.emptyList();
        return Collections.singletonList(defaultApp);
    }

    public static FirebaseApp initializeApp(Context context) {
        if (!getApps(context).isEmpty()) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    public static FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    /** This app's instance of a product, made on first use. */
    public <T> T get(Class<T> product, Supplier<T> make) {
        return product.cast(products.computeIfAbsent(product, key -> make.get()));
    }
}
