package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Adobe Experience Platform's MobileCore (the Adobe SDK is not served). It reports to
 * no server: each call is written to the log under the tag "AdobeMobileCore".
 */
public final class MobileCore {
    private static final String TAG = "AdobeMobileCore";

    private MobileCore() {
    }

    public static void setApplication(Application application) {
        Log.i(TAG, "setApplication " + application.getPackageName());
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
        Log.i(TAG, "lifecycleStart " + additionalContextData);
    }

    public static void lifecyclePause() {
        Log.i(TAG, "lifecyclePause");
    }

    public static void setPushIdentifier(String pushIdentifier) {
        Log.i(TAG, "setPushIdentifier " + pushIdentifier);
    }
}
