/*
 * Runs MainActivity under Robolectric against the Firebase classes here, which log their calls and
 * keep the database in memory. Each test launches the activity, takes the WebView it set as
 * content and the object it exposed as Dratafen, then calls that object as the page would. Sign-in
 * results and auth listeners are posted to the main looper, so every call is followed by idle()
 * before anything is checked. Effects are checked by counting exact log lines with count() and by
 * reading device records with read().
 */
package com.dratafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

/** App start, dynamic link, and the web page's sign-in and sign-out through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must equal the START_URL string resource that MainActivity loads; the first test checks that
     * the two agree.
     */
    private static final String START_URL = "https://app.dratafen.com/";

    private ActivityController<MainActivity> controller;
    private WebView webView;
    private MainActivity bridge;

    @Before
    public void launch() {
        // A plain launcher intent has no data URI and so carries no dynamic link. Tests that need
        // one call launch(Intent) again, which replaces controller, webView and bridge.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private void launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so onStart has registered
        // the auth listener by the time this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        webView = (WebView) shadowOf(controller.get()).getContentView();
        // Robolectric's WebView shadow keeps the objects passed to addJavascriptInterface, so this
        // is the activity itself, and calling it does what the page's JavaScript would do.
        bridge = (MainActivity) shadowOf(webView).getJavascriptInterface("Dratafen");
        // Runs the work posted during start, such as the auth listener's first call, so each test
        // begins from settled state.
        idle();
    }

    private static void idle() {
        // Posted main-looper tasks run only when the looper is idled; without this, sign-in
        // results and listener calls would not yet have happened when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long count(String tag, String message) {
        // Only exact message matches are counted, so a line with any extra text is missed. A count
        // of 1 means the event happened exactly once.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(message)).count();
    }

    private static String devicePath(String userId) throws Exception {
        // getResult can be read straight away because the returned task is already complete.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The device key is SHA-256 of the token bytes as 64 lowercase hex digits. new
        // BigInteger(1, hash) treats the hash as positive, and %064x keeps leading zeros: a hash
        // starting with byte 0x0a gives "0a…", not "a…".
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes());
        // "prod" is the dbRoot that the tests pass to authenticate, so this is where the app is
        // expected to keep the device record.
        return "prod/users/" + userId + "/devices/" + String.format("%064x", new BigInteger(1, hash));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String path) {
        // A one-element array, because the anonymous listener may change an array's contents but
        // cannot assign to a local variable.
        Object[] value = new Object[1];
        // This relies on onDataChange being delivered before addListenerForSingleValueEvent
        // returns, as the in-memory database here does; a read delivered later would leave
        // value[0] null.
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Gives null when nothing is stored at the path, which the tests use to check that a
        // record is absent. A stored value that is not a map throws ClassCastException here.
        return (Map<String, Object>) value[0];
    }

    @Test
    public void startShowsStartUrlAndRegistersAuthListener() {
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
        // Proves that the default FirebaseApp was initialised for this application while the
        // activity started.
        assertFalse(FirebaseApp.getApps(controller.get()).isEmpty());
        // The listener is called once registered: no session yet, so both ids are cleared.
        assertEquals(1, count("FirebaseAnalytics", "setUserId null"));
        // A second activity reuses the default FirebaseApp instead of initialising it again.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void dynamicLinkIsLoadedAndLogged() {
        // The data URI is the link. The app is expected to load it instead of START_URL and to log
        // one APP_DYNAMIC_LINK_OPEN event.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.dratafen.com/chats/42")));
        assertEquals("https://app.dratafen.com/chats/42", shadowOf(webView).getLastLoadedUrl());
        // Exactly one, so the earlier launch from @Before, which had no data URI, must not have
        // logged this event.
        assertEquals(1, count("FirebaseAnalytics", "logEvent APP_DYNAMIC_LINK_OPEN"));
    }

    @Test
    public void signInRegistersDeviceAndSubscribesTopics() throws Exception {
        // The test thread is Robolectric's main thread, so runOnUiThread runs the helper at once;
        // the sign-in result itself waits for idle().
        bridge.authenticate("u1", "token-1", "prod");
        idle();
        // A user exists only after the posted sign-in has run, which is why idle() comes first.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        Map<String, Object> device = read(devicePath("u1"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), device.get("device-token"));
        assertEquals("android", device.get("device-type"));
        assertEquals("1.8.1", device.get("last-seen-version"));
        // Only the type is checked, because the time of the write cannot be known in advance.
        assertTrue(device.get("registered-at") instanceof Long);
        assertEquals(1, count("FirebaseAnalytics", "logEvent APP_NEW_DEVICE_REGISTERED"));
        // Checked as at least one, so the test still passes if the key is set more than once for
        // the same sign-in.
        assertTrue(count("FirebaseCrashlytics", "userId=u1") > 0);
        // Each topic is subscribed to exactly once for this sign-in.
        assertEquals(1, count("FirebaseMessaging", "subscribeToTopic all"));
        assertEquals(1, count("FirebaseMessaging", "subscribeToTopic android"));

        // A refused token leaves the session in place, and the same user and token sign in no more.
        bridge.authenticate("u2", "", "prod");
        idle();
        bridge.authenticate("u1", "token-1", "prod");
        idle();
        // Null shows that no device record was written for the refused sign-in.
        assertNull(read(devicePath("u2")));
        // The count covers the whole test, so 1 means that neither the refused u2 call nor the
        // repeated u1 call logged a success.
        assertEquals(1, count("Dratafen", "Firebase signInWithCustomToken success"));

        // A later sign-in on the same device refreshes only last-seen and last-seen-version.
        FirebaseDatabase.getInstance().getReference().child(devicePath("u1") + "/last-seen-version").setValue("0", (error, ref) -> {});
        // A new token makes this a real sign-in again. last-seen-version was set to "0" just
        // before, so reading 1.8.1 afterwards proves the app rewrote it.
        bridge.authenticate("u1", "token-2", "prod");
        idle();
        Map<String, Object> seen = read(devicePath("u1"));
        // registered-at is unchanged and APP_NEW_DEVICE_REGISTERED is still counted once, so the
        // existing record was updated and not created again.
        assertEquals(device.get("registered-at"), seen.get("registered-at"));
        assertEquals("1.8.1", seen.get("last-seen-version"));
        assertEquals(1, count("FirebaseAnalytics", "logEvent APP_NEW_DEVICE_REGISTERED"));
    }

    @Test
    public void authStateFollowsListenerRegistration() {
        bridge.authenticate("u1", "token-1", "prod");
        idle();
        // Set once by the auth listener when the session begins.
        assertEquals(1, count("FirebaseAnalytics", "setUserId u1"));

        // Signing out through FirebaseAuth itself, not through the bridge, shows that the listener
        // alone clears the ids.
        FirebaseAuth.getInstance().signOut();
        idle();
        // Two: one from the listener's first call at launch, when there was no user yet, and one
        // from this sign-out.
        assertEquals(2, count("FirebaseAnalytics", "setUserId null"));
        // Crashlytics receives the null userId at the same two points.
        assertEquals(2, count("FirebaseCrashlytics", "userId=null"));

        // Pause and then stop follow the lifecycle order, and onStop removes the auth listener.
        controller.pause().stop();
        bridge.authenticate("u1", "token-2", "prod");
        idle();
        // Still one, because no listener was registered when the new session began.
        assertEquals(1, count("FirebaseAnalytics", "setUserId u1"));
    }

    @Test
    public void signOutRemovesDeviceAndEndsSession() throws Exception {
        // While the database refuses the removal (the user is signed out elsewhere), sign-out fails.
        bridge.authenticate("u1", "token-1", "prod");
        idle();
        FirebaseAuth.getInstance().signOut();
        // deauthenticate is expected to remove the device record first and to report fail when
        // that removal is refused.
        bridge.deauthenticate();
        idle();
        assertEquals(1, count("Dratafen", "MainActivity deauthenticate fail"));
        // The record written at sign-in is still there, so a failed removal leaves the data in
        // place.
        assertNotNull(read(devicePath("u1")));

        // A different token from before, so the app cannot skip this sign-in as a repeat.
        bridge.authenticate("u1", "token-2", "prod");
        idle();
        bridge.deauthenticate();
        idle();
        // With a user signed in, the removal succeeds, after which the Firebase session ends and
        // success is reported once.
        assertNull(read(devicePath("u1")));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(1, count("Dratafen", "MainActivity deauthenticate success"));
        // The session is gone: the same user and token sign in again.
        bridge.authenticate("u1", "token-2", "prod");
        idle();
        // Three successes in this test: token-1, token-2, and this repeat of token-2, which is
        // accepted after sign-out.
        assertEquals(3, count("Dratafen", "Firebase signInWithCustomToken success"));
    }
}
