/*
 * Creates DratafenFirebaseMessagingService under Robolectric and calls its hooks directly with
 * RemoteMessages built from Bundles, in the form FCM delivers them. Results are read from the
 * shadow NotificationManager's posted notifications and from log lines under other SDKs' tags. The
 * expected behaviour: a chat push with a notification part and a chatId posts a high-importance
 * notification that opens MainActivity with the push data; Customer.io and Intercom pushes are
 * handed to those SDKs and show nothing; a push for the chat on screen is dropped.
 */
package com.dratafen.app.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.dratafen.app.MainActivity;
import com.dratafen.app.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Pushes and new tokens as FCM hands them to the service. */
@RunWith(RobolectricTestRunner.class)
public class DratafenFirebaseMessagingServiceTest {

    private DratafenFirebaseMessagingService service;
    private NotificationManager notificationManager;

    @Before
    public void create() {
        // create() runs only onCreate; no intent is delivered, so each test calls the hooks
        // itself.
        service = Robolectric.buildService(DratafenFirebaseMessagingService.class).create().get();
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Bundle chat(String chatId) {
        Bundle bundle = new Bundle();
        // PLAIN_CHAT_MESSAGE with a chatId is the only shape expected to post; each test removes
        // or changes one field to vary it.
        bundle.putString("type", "PLAIN_CHAT_MESSAGE");
        bundle.putString("chatId", chatId);
        bundle.putString("messageId", "m1");
        // The gcm.notification.* keys form RemoteMessage's notification part, and every other key
        // here becomes data.
        bundle.putString("gcm.notification.title", "Ann");
        bundle.putString("gcm.notification.body", "Hello");
        return bundle;
    }

    private List<Notification> posted() {
        // Every notification posted so far through this manager.
        return shadowOf(notificationManager).getAllNotifications();
    }

    private static boolean logged(String tag, String message) {
        // Needs an exact message match, which may occur any number of times.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void chatPushPostsNotificationOpeningTheChat() {
        Bundle bundle = chat("c1");
        // rootDB is optional; when present it should be copied into the tap intent.
        bundle.putString("rootDB", "prod");
        service.onMessageReceived(new RemoteMessage(bundle));

        // get(0) throws when nothing was posted, so this line also checks that a notification was
        // posted.
        Notification notification = posted().get(0);
        String channelId = service.getString(R.string.CHAT_NOTIFICATION_CHANNEL_ID);
        // Null unless the service created the channel, in which case the getName check below
        // throws.
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        assertEquals(channelId, notification.getChannelId());
        assertEquals(service.getString(R.string.CHAT_NOTIFICATION_CHANNEL_NAME), channel.getName());
        assertEquals(service.getString(R.string.CHAT_NOTIFICATION_CHANNEL_DESCRIPTION), channel.getDescription());
        // High importance lets a chat notification appear as a heads-up.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(service.getColor(R.color.notification), notification.color);

        // The saved Intent behind contentIntent is what a tap starts: MainActivity with the push
        // data as extras.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("PLAIN_CHAT_MESSAGE", intent.getStringExtra("type"));
        assertEquals("c1", intent.getStringExtra("chatId"));
        assertEquals("m1", intent.getStringExtra("messageId"));
        assertEquals("prod", intent.getStringExtra("rootDB"));

        // A second message is a second notification; without rootDB the intent has no such extra.
        service.onMessageReceived(new RemoteMessage(chat("c2")));
        // Two means the second post did not replace the first, so the notification id or tag
        // differs between the two chats.
        assertEquals(2, posted().size());
        // Found by chatId rather than by position, so the test does not depend on the order in
        // which notifications are posted.
        Intent second = posted().stream().map(n -> shadowOf(n.contentIntent).getSavedIntent())
                .filter(saved -> "c2".equals(saved.getStringExtra("chatId"))).findFirst().get();
        assertFalse(second.hasExtra("rootDB"));
    }

    @Test
    public void nothingIsShownForIncompleteOrOtherMessages() {
        Bundle dataOnly = chat("c1");
        // Without a title and body the message has no notification part.
        dataOnly.remove("gcm.notification.title");
        dataOnly.remove("gcm.notification.body");
        Bundle notificationOnly = new Bundle();
        // A title but no data, so the type and chatId checks fail.
        notificationOnly.putString("gcm.notification.title", "Ann");
        Bundle otherType = chat("c1");
        otherType.putString("type", "SYSTEM");
        Bundle noChatId = chat("c1");
        noChatId.remove("chatId");
        // None of these four pushes may post anything.
        for (Bundle bundle : new Bundle[] {dataOnly, notificationOnly, otherType, noChatId})
            service.onMessageReceived(new RemoteMessage(bundle));
        assertTrue(posted().isEmpty());

        // Nor for the chat that the WebView shows.
        WebView webView = (WebView) shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getContentView();
        // The stored URL now names chat c1, so the next push is for the chat on screen.
        shadowOf(webView).getWebViewClient().doUpdateVisitedHistory(webView, "https://app.dratafen.com/chats/c1", false);
        service.onMessageReceived(new RemoteMessage(chat("c1")));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void customerIoAndIntercomPushesEndThere() {
        Bundle customerIo = chat("c1");
        // A CIO-Delivery-ID key marks a Customer.io push; the log line shows that the id was
        // passed on.
        customerIo.putString("CIO-Delivery-ID", "d1");
        service.onMessageReceived(new RemoteMessage(customerIo));
        assertTrue(logged("CustomerIO", "push d1"));

        Bundle intercom = chat("c1");
        // receiver=intercom_sdk marks an Intercom push; one line under that tag shows it was
        // handed over once.
        intercom.putString("receiver", "intercom_sdk");
        service.onMessageReceived(new RemoteMessage(intercom));
        assertEquals(1, ShadowLog.getLogsForTag("IntercomPushClient").size());
        // Both were full chat pushes, yet nothing was posted, because these pushes go only to
        // their SDKs.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void newTokenGoesToIntercomAndCustomerIo() {
        // The same new token is expected to reach both SDKs.
        service.onNewToken("t1");
        assertTrue(logged("IntercomPushClient", "sendTokenToIntercom t1"));
        assertTrue(logged("CustomerIO", "token t1"));
    }
}
