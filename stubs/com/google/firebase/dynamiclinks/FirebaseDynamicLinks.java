// Stand-in for Firebase (not to be had here): the link an intent was launched with.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseDynamicLinks {

    public static FirebaseDynamicLinks getInstance() {
        return FirebaseApp.getInstance().get(FirebaseDynamicLinks.class, FirebaseDynamicLinks::new);
    }

    /** The intent's data URI as the link; null when the intent carries none. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        // Any data URI counts as a link here; Firebase gives only URIs that it resolves as dynamic
        // links.
        Uri link = intent == null ? null : intent.getData();
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(link));
    }
}
