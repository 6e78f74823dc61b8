/*
 * Links Firebase Authentication to the app's own user session and keeps one record per device
 * under the user in Realtime Database. The constructor makes sure a FirebaseApp exists, builds the
 * auth-state listener and resolves any dynamic link in the launching intent, loading it into the
 * activity. authenticate signs in with a custom token, stores the user ID, token and database
 * root, registers the device and subscribes to the topics from Settings. deauthenticate deletes
 * the device record, signs out and clears those fields. Device paths are built from the stored
 * root and user ID, so device reads and writes are meant to follow a successful authenticate.
 */
package com.dratafen.app.firebase;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dratafen.app.AppState;
import com.dratafen.app.MainActivity;
import com.dratafen.app.util.CrashlyticsHelper;
import com.dratafen.app.util.DratafenLog;
import com.dratafen.app.util.Settings;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class FirebaseHelper {

    /**
     * Passed as the owner of the task listeners, so the Task API removes those callbacks when the
     * activity stops.
     */
    private final MainActivity activity;
    private final FirebaseAuth auth;
    private final FirebaseAuth.AuthStateListener authListener;

    /**
     * These three fields are set together on sign-in success and cleared together on
     * deauthentication; initialized() treats any null as no session.
     */
    private String firebaseUserId;
    private String firebaseToken;
    private String firebaseDbRoot;

    public FirebaseHelper(MainActivity activity) {
        this.activity = activity;

        this.firebaseUserId = null;
        this.firebaseToken = null;
        this.firebaseDbRoot = null;

        // The default app is initialized only when none exists yet, so FirebaseAuth.getInstance
        // below has an app to attach to.
        if (FirebaseApp.getApps(AppState.getContext()).isEmpty())
            FirebaseApp.initializeApp(AppState.getContext());
        this.auth = FirebaseAuth.getInstance();

        this.authListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            // The signed-in branch needs a non-anonymous user and a finished authenticate. If the
            // listener fires while Firebase already has a user but the fields are still null, the
            // IDs are cleared; authenticate's success path then sets the Crashlytics ID and
            // registers the device itself. The ID reported is the app's stored user ID, not the
            // Firebase UID.
            if (user != null && !user.isAnonymous() && initialized()) {
                // User is signed in
                FirebaseAnalytics.getInstance(activity.getApplicationContext()).setUserId(this.firebaseUserId);
                CrashlyticsHelper.CrashlyticsKeys.userId.set(this.firebaseUserId);
                DratafenLog.d("FirebaseAuth onAuthStateChanged signed in:" + this.firebaseUserId);
                updateDevice();
            } else {
                // User is signed out
                DratafenLog.d("FirebaseAuth onAuthStateChanged NOT signed in");
                FirebaseAnalytics.getInstance(activity.getApplicationContext()).setUserId(null);
                CrashlyticsHelper.CrashlyticsKeys.userId.set(null);
            }
        };

        // The lookup runs once, at construction, against the intent that launched the activity.
        // data is null when that intent carried no dynamic link, and then nothing is loaded.
        FirebaseDynamicLinks.getInstance().getDynamicLink(activity.getIntent())
                .addOnSuccessListener(activity, data -> {
                    DratafenLog.d("Firebase getDynamicLink addOnSuccessListener");
                    if (data != null) {
                        FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("APP_DYNAMIC_LINK_OPEN", null);
                        DratafenLog.d("Firebase pendingDynamicLinkData...");
                        String deepLink = data.getLink().toString();
                        DratafenLog.d("Firebase deepLink: " + deepLink);
                        activity.loadUrl(deepLink);
                    }
                })
                .addOnFailureListener(activity, e -> {
                    FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("APP_DYNAMIC_LINK_FAILURE", null);
                    DratafenLog.d("Firebase getDynamicLink addOnFailureListener", e);
                });
    }

    /**
     * The device key is the lowercase hex SHA-256 of the token's bytes: 32 bytes give 64
     * characters, each byte as two digits, so 0x0a becomes "0a". If the digest throws, tokenPath
     * stays empty and the raw token is used as the key. The result has the form
     * root/users/userId/devices/key.
     */
    private String getDeviceDBPath(String deviceToken) {
        String tokenPath = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(deviceToken.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                hexString.append(String.format("%02x", b));
            }
            tokenPath = hexString.toString();
        } catch (Exception ignored) {

        }
        return firebaseDbRoot + "/users/" + firebaseUserId + "/devices/" + (tokenPath.length() == 0 ? deviceToken : tokenPath);
    }

    private boolean initialized() {
        return (this.firebaseUserId != null && this.firebaseToken != null && this.firebaseDbRoot != null);
    }

    /**
     * Fetches the current FCM token and reads that device's node once. An existing node gets its
     * last-seen time and version refreshed; a missing node is created with a full record.
     * ServerValue.TIMESTAMP is filled in with the server's time when the write is applied.
     */
    private void updateDevice() {
        FirebaseMessaging.getInstance().getToken()
                .addOnFailureListener(exception -> DratafenLog.d("FirebaseHelper::updateDevice getToken OnFailure => Fetch FCM registration token failed, " + exception.getMessage(), exception)).addOnCompleteListener(task -> {
                    // A failed fetch is logged by both listeners; this one also returns, so no
                    // database work is done.
                    if (!task.isSuccessful()) {
                        DratafenLog.d("FirebaseHelper::updateDevice getToken OnComplete => Fetch FCM registration token failed, " + task.getException().getMessage(), task.getException());
                        return;
                    }
                    final String deviceToken = task.getResult();
                    // A single-value listener reads the node once and then detaches, so later
                    // changes to the record trigger nothing here.
                    FirebaseDatabase.getInstance().getReference().child(this.getDeviceDBPath(deviceToken)).addListenerForSingleValueEvent(new ValueEventListener() {

                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                // The two fields are written separately, not atomically. Each
                                // write reports its own error, and one can succeed while the other
                                // fails.
                                FirebaseDatabase.getInstance().getReference().child(getDeviceLastSeenDBPath(deviceToken)).setValue(ServerValue.TIMESTAMP, (error, ref) -> {
                                    if (error != null) DratafenLog.d("Unable to write on Firebase DB", error.toException());
                                });
                                FirebaseDatabase.getInstance().getReference().child(getDeviceLastSeenVersionDBPath(deviceToken)).setValue("1.8.1", (error, ref) -> {
                                    if (error != null) DratafenLog.d("Unable to write on Firebase DB", error.toException());
                                });
                            } else {
                                // A new record gets the same server timestamp for registered-at
                                // and last-seen. The analytics event is logged only after the
                                // write succeeds.
                                Map<String, Object> deviceObject = new HashMap<>();
                                deviceObject.put("device-token", deviceToken);
                                deviceObject.put("device-type", "android");
                                deviceObject.put("registered-at", ServerValue.TIMESTAMP);
                                deviceObject.put("last-seen", ServerValue.TIMESTAMP);
                                deviceObject.put("last-seen-version", "1.8.1");
                                FirebaseDatabase.getInstance().getReference().child(getDeviceDBPath(deviceToken)).setValue(deviceObject, (error, ref) -> {
                                    if (error != null) {
                                        DratafenLog.d("Unable to write on Firebase DB", error.toException());
                                    } else {
                                        FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("APP_NEW_DEVICE_REGISTERED", null);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            // On a failed read, the device record is neither created nor updated.
                            DratafenLog.d("Unable to read (snapshot) from FBD." + error.getMessage());
                        }
                    });
                });
    }

    public void authenticate(String userId, String token, String dbRoot) {
        // Sign-in is skipped only when a session exists for the same user ID and token. For
        // example, a second call with the same arguments does nothing, while a new token signs in
        // again.
        if (!(initialized() && userId.equals(this.firebaseUserId) && this.firebaseToken.equals(token)))
            this.auth.signInWithCustomToken(token)
                    .addOnCompleteListener(activity, task -> {
                        if (task.isSuccessful()) {
                            DratafenLog.d("Firebase signInWithCustomToken success");
                            // The fields are assigned only on success, so a failed sign-in leaves
                            // any previous session state as it was.
                            this.firebaseUserId = userId;
                            this.firebaseToken = token;
                            this.firebaseDbRoot = dbRoot;

                            CrashlyticsHelper.CrashlyticsKeys.userId.set(this.firebaseUserId);

                            // Registers the device directly instead of waiting for the auth
                            // listener, which may already have run while the fields were still
                            // null.
                            updateDevice();

                            // Each topic subscription completes on its own. A failure is only
                            // logged and does not affect the session or the other topics.
                            for(String topic : Settings.getFirebaseTopics()) {
                                FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(task1 -> {
                                    if (!task1.isSuccessful()) {
                                        String message;
                                        if (task1.getException() != null)
                                            message = String.format("FirebaseMessaging subscribeToTopic %s fail: %s", topic, task1.getException());
                                        else message = String.format("FirebaseMessaging subscribeToTopic %s fail: unknown error", topic);
                                        DratafenLog.d(message);
                                    } else
                                        DratafenLog.d(String.format("FirebaseMessaging subscribeToTopic %s success", topic));
                                });
                            }

                        } else {
                            if (task.getException() != null)
                                DratafenLog.d("Firebase signInWithCustomToken fail: " + task.getException().getMessage(), task.getException());
                            else
                                DratafenLog.d("Firebase signInWithCustomToken fail: unknown error");
                        }
                    });
    }

    /**
     * Each deauthenticate call reaches exactly one of these callbacks, once its token fetch and,
     * if reached, its delete have finished.
     */
    public interface OnDeAuthenticate {
        void onSuccess();
        void onFail();
    }

    /**
     * The device record is deleted before signing out. If the token fetch or the delete fails, the
     * user stays signed in with the fields intact, so the caller can retry.
     */
    public void deauthenticate(OnDeAuthenticate onDeAuthenticate) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                DratafenLog.d("Unable to retrieve Firebase Instance Token.", task.getException());
                onDeAuthenticate.onFail();
                return;
            }
            // The path is built from the still-set session fields, which are cleared only after
            // the record is gone.
            final String deviceDBPath = getDeviceDBPath(task.getResult());
            FirebaseDatabase.getInstance().getReference().child(deviceDBPath).removeValue().addOnCompleteListener(task1 -> {
                if (!task1.isSuccessful()) {
                    DratafenLog.d("Unable to delete on RTDB: " + deviceDBPath, task1.getException());
                    onDeAuthenticate.onFail();
                } else {
                    this.auth.signOut();
                    this.firebaseUserId = null;
                    this.firebaseToken = null;
                    this.firebaseDbRoot = null;
                    onDeAuthenticate.onSuccess();
                }
            });
        });
    }

    public void unregisterAuthListener() {
        if (this.authListener != null) this.auth.removeAuthStateListener(this.authListener);
    }

    public void registerAuthListener() {
        // Firebase calls the listener right away with the current state and again on each change.
        // Pair this with unregisterAuthListener so the listener does not outlive the activity.
        this.auth.addAuthStateListener(this.authListener);
    }

    /**
     * Points to the child keys written when the device record is created, so updates touch only
     * these fields and leave registered-at alone.
     */
    private String getDeviceLastSeenDBPath(String deviceToken) {
        return getDeviceDBPath(deviceToken) + "/last-seen";
    }

    private String getDeviceLastSeenVersionDBPath(String deviceToken) {
        return getDeviceDBPath(deviceToken) + "/last-seen-version";
    }

}
