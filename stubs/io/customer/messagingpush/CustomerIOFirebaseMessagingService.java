// Stand-in for Customer.io (not to be had here): its push handler x takes the messages that Customer.io sent
// (e) and new tokens (h), and writes them to the log under "CustomerIO".
package io.customer.messagingpush;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Unlike Customer.io's class, which extends FirebaseMessagingService, this stub is a plain class
 * that only logs.
 */
public class CustomerIOFirebaseMessagingService {

    public static final PushHandler x = new PushHandler();

    public static class PushHandler {

        /** True when the message is Customer.io's (it carries a delivery id) and was handled. */
        public boolean e(Context context, RemoteMessage message) {
            String deliveryId = message.getData().get("CIO-Delivery-ID");
            if (deliveryId == null) return false;
            Log.d("CustomerIO", "push " + deliveryId);
            return true;
        }

        public void h(Context context, String token) {
            Log.d("CustomerIO", "token " + token);
        }
    }
}
