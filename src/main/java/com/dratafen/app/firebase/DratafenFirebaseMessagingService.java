/*
 * Receives Firebase Cloud Messaging pushes and refreshed registration tokens and sends each to the
 * SDK that owns it. onMessageReceived first tries Customer.io when Settings enables it, then asks
 * the Intercom client whether the data payload is an Intercom push, and otherwise passes the
 * message to onDratafenMessageReceived, which builds a local chat notification. onNewToken gives
 * each new token to Intercom and, when enabled, to Customer.io. The Intercom client is kept in a
 * field so the routing check, push handling and token forwarding all use one instance. SDK
 * exceptions are logged and swallowed so a failure cannot crash the service.
 */
package com.dratafen.app.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dratafen.app.AppState;
import com.dratafen.app.MainActivity;
import com.dratafen.app.R;
import com.dratafen.app.util.DratafenLog;
import com.dratafen.app.util.Settings;

import io.customer.messagingpush.CustomerIOFirebaseMessagingService;
import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * Each message goes to at most one handler. The Customer.io check comes first, then Intercom, then
 * Dratafen's own chat notifications.
 */
public class DratafenFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Created once per service instance and shared by the routing check, push handling and token
     * registration below.
     */
    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    public void onIntercomMessageReceived(RemoteMessage message) {
        try {
            // The catch keeps a payload that Intercom cannot handle from crashing the service; the
            // message is then only logged.
            intercomPushClient.handlePush(this.getApplication(), message.getData());
        } catch (Exception e) {
            DratafenLog.d("onIntercomMessageReceived", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // When the setting is off, the Customer.io call is skipped entirely and the message goes
        // straight to the Intercom check.
        if (Settings.customerIOEnabled()) {
            try {
                // A true result ends handling here. An exception is logged and the message falls
                // through to Intercom or Dratafen handling.
                if (CustomerIOFirebaseMessagingService.x.e(this.getApplicationContext(), message)) return;
            } catch (Exception e) {
                DratafenLog.d("customerIOFirebaseMessagingService.handleIntent exception", e);
            }
        }
        // The check looks only at the data map. Any message it rejects, including one Customer.io
        // declined or failed on, goes to the Dratafen handler.
        if (this.intercomPushClient.isIntercomPush(message.getData())) {
            onIntercomMessageReceived(message);
        } else {
            onDratafenMessageReceived(message);
        }
    }

    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DratafenLog.d("DratafenFirebaseMessagingService onTokenRefresh: " + token);
        // Intercom gets every token whatever the settings. Customer.io gets it only when enabled,
        // and a failure there does not undo the Intercom registration.
        intercomPushClient.sendTokenToIntercom(this.getApplication(), token);
        if (Settings.customerIOEnabled()) {
            try {
                CustomerIOFirebaseMessagingService.x.h(this.getApplicationContext(), token);
            } catch (Exception e) {
                DratafenLog.d("customerIOFirebaseMessagingService.onNewToken exception", e);
            }
        }

    }

    public void onDratafenMessageReceived(RemoteMessage remoteMessage) {
        // Both parts are required: the data map supplies the routing fields and the notification
        // part supplies title and body. If either is missing, the message is dropped with nothing
        // logged.
        if (remoteMessage.getData().size() <= 0 || remoteMessage.getNotification() == null) return;
        try {
            JSONObject jsonObject = new JSONObject(remoteMessage.getData());
            // getString throws when "type", "chatId" or "messageId" is absent, and the outer catch
            // then logs and drops the message. rootDB uses optString, so an absent key gives an
            // empty string instead.
            String type = jsonObject.getString("type");
            // Only this type produces a notification; any other type is parsed and then ignored.
            if (type.equals("PLAIN_CHAT_MESSAGE")) {
                String chatId = jsonObject.getString("chatId");
                String messageId = jsonObject.getString("messageId");
                String rootDB = jsonObject.optString("rootDB");

                // No notification is shown when the WebView URL stored in AppState already
                // contains this chat ID, meaning that chat is open on screen.
                if (((AppState)this.getApplicationContext()).get("WEBVIEW_URL").contains(chatId)) return;

                // Channels exist only from API 26. createNotificationChannel is called on every
                // message, but an existing channel with this ID is kept and only its name and
                // description are updated. So the sound, lights and vibration set here take effect
                // only when the channel is first created.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.CHAT_NOTIFICATION_CHANNEL_ID), getString(R.string.CHAT_NOTIFICATION_CHANNEL_NAME), NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription(getString(R.string.CHAT_NOTIFICATION_CHANNEL_DESCRIPTION));
                    notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableVibration(true);
                    notificationChannel.enableLights(true);
                    notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                // The extras let MainActivity open the right chat. CLEAR_TOP reuses an existing
                // MainActivity in the task instead of stacking a new one on top of it.
                Intent intent = new Intent(this, MainActivity.class)
                        .putExtra("type", type)
                        .putExtra("chatId", chatId)
                        .putExtra("messageId", messageId);

                // rootDB is added only when the payload carried a non-empty value, so its absence
                // shows up as a missing extra.
                if (rootDB.length() > 0)
                    intent.putExtra("rootDB", rootDB);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A random ID in [0, Integer.MAX_VALUE) makes each message a separate notification
                // instead of replacing the previous one. As the request code it also gives each its
                // own content intent, which would otherwise be the first one still pending.
                int notificationId = ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                PendingIntent pendingIntent;
                // FLAG_IMMUTABLE exists only from API 23, so older devices pass no flags. ONE_SHOT
                // lets the intent fire only once, on the first tap.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                else
                    pendingIntent = PendingIntent.getActivity(this, notificationId, intent, 0);
                // Icon and colour come from the Firebase default-notification meta-data in the
                // manifest. A missing colour key makes getInt return 0, getColor then throws, and
                // the outer catch drops the notification.
                Bundle metaData = this.getPackageManager()
                        .getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData;
                // The channel ID must match the channel created above. Priority and sound apply on
                // devices before API 26, where channels do not exist, and auto-cancel removes the
                // notification when it is tapped.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.CHAT_NOTIFICATION_CHANNEL_ID))
                        .setSmallIcon(metaData.getInt("com.google.firebase.messaging.default_notification_icon"))
                        .setColor(ContextCompat.getColor(getBaseContext(), metaData.getInt("com.google.firebase.messaging.default_notification_color")))
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // The same random ID is used as the PendingIntent request code above, so
                // notification and intent are paired.
                notificationManager.notify(notificationId, notificationBuilder.build());

            }
        } catch (Exception e) {
            // Any parsing, lookup or posting failure lands here, and the message is dropped with
            // no notification shown.
            DratafenLog.d("Local Notification Exception", e);
        }
    }
}
