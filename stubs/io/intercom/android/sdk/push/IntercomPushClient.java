// Stand-in for Intercom (not to be had here): tells Intercom's pushes apart and writes what it receives to
// the log under "IntercomPushClient".
package io.intercom.android.sdk.push;

import android.app.Application;
import android.util.Log;

import java.util.Map;

/**
 * Only logs pushes and tokens, unlike Intercom's SDK, which shows notifications and registers
 * tokens with Intercom.
 */
public class IntercomPushClient {

    private static final String TAG = "IntercomPushClient";

    public boolean isIntercomPush(Map<String, String> data) {
        return "intercom_sdk".equals(data.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> data) {
        Log.d(TAG, "handlePush " + data);
    }

    public void sendTokenToIntercom(Application application, String token) {
        Log.d(TAG, "sendTokenToIntercom " + token);
    }
}
