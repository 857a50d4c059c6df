package com.adobe.marketing.mobile;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Adobe Journey Optimizer's Messaging (the Adobe SDK is not served). It tracks
 * nothing at a server: the opened push is written to the log under the tag "AdobeMessaging".
 */
public final class Messaging {
    private static final String TAG = "AdobeMessaging";

    private Messaging() {
    }

    public static void handleNotificationResponse(Intent intent, boolean applicationOpened, String customActionId) {
        Log.i(TAG, "handleNotificationResponse " + intent + " opened=" + applicationOpened
                + " action=" + customActionId);
    }
}
