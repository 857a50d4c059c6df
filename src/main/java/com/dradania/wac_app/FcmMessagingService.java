package com.dradania.wac_app;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.adobe.marketing.mobile.Messaging;
import com.adobe.marketing.mobile.MobileCore;
import com.dradania.casio_watch_lib.PushNotificationManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Receives the pushes of Firebase Cloud Messaging. Each push becomes the notification that
 * PushNotificationManager builds; its jump page (data keys jump_page_id, jump_page_option) rides
 * on the tap intent, which opens MainActivity, and MainActivity hands that intent back to
 * handleAjoNotificationResponse. The Dart side calls "FcmMessagingService.<name>" on MainActivity's
 * channel "com.dradania.wac_app/fcm".
 */
public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FcmMessagingService";
    private static final String KEY_JUMP_PAGE_ID = "jump_page_id";
    private static final String KEY_JUMP_PAGE_OPTION = "jump_page_option";

    private static FcmMessagingService sInstance;

    /** The instance that answers the channel; the system's own service need not be running. */
    public static synchronized FcmMessagingService getInstance() {
        if (sInstance == null) {
            sInstance = new FcmMessagingService();
        }
        return sInstance;
    }

    /** Reports a tapped push to Adobe Journey Optimizer. */
    public static void handleAjoNotificationResponse(Intent intent, boolean applicationOpened, String customActionId) {
        PushLogger.d(TAG, "handleAjoNotificationResponse " + intent);
        Messaging.handleNotificationResponse(intent, applicationOpened, customActionId);
    }

    /** "getToken" answers this device's push token; any other name is not implemented. */
    void receiveMethod(String fname, Object arguments, MethodChannel.Result result) {
        PushLogger.d(TAG, "receiveMethod " + fname);
        switch (fname) {
            case "getToken":
                try {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            result.success(task.getResult());
                        } else {
                            result.error("TOKEN_ERROR", String.valueOf(task.getException()), null);
                        }
                    });
                } catch (IllegalStateException e) {
                    // Firebase is not set up in this process.
                    result.error("TOKEN_ERROR", e.getMessage(), null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        PushLogger.d(TAG, "onNewToken");
        MobileCore.setPushIdentifier(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification != null ? notification.getTitle() : data.get("title");
        String body = notification != null ? notification.getBody() : data.get("body");
        PushLogger.d(TAG, "onMessageReceived " + title);

        Intent intent = PushNotificationManager.createNotificationIntent(this);
        PushNotificationManager.addJumpPageData(intent, data.get(KEY_JUMP_PAGE_ID), data.get(KEY_JUMP_PAGE_OPTION));
        PushNotificationManager.notifyMessage(this, title, body, null, intent);
    }
}
