// Stand-in for Firebase (not to be had here): this device's FCM token, made once, and topic subscriptions,
// written to the log under "FirebaseMessaging".
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private String token;

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class, FirebaseMessaging::new);
    }

    public synchronized Task<String> getToken() {
        // A random UUID made on the device here; Firebase's token comes from FCM's servers.
        if (token == null) token = UUID.randomUUID().toString();
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribeToTopic " + topic);
        return Tasks.forResult(null);
    }
}
