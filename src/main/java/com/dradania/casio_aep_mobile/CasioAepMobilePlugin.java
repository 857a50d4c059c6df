package com.dradania.casio_aep_mobile;

import android.app.Application;

import androidx.annotation.NonNull;

import com.adobe.marketing.mobile.MobileCore;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Flutter plug-in for Adobe Experience Platform: the host activity reports its lifecycle here,
 * and hands in the jump page of a tapped push, which is kept until the Dart side reads it with
 * "getAjoJumpPageData" on the channel "casio_aep_mobile".
 */
public class CasioAepMobilePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String TAG = "CasioAepMobilePlugin";
    private static final String CHANNEL = "casio_aep_mobile";

    /** Jump page of the last tapped push (jump_page_id, jump_page_option), null once read. */
    private static Map<String, String> sAjoJumpPageData;

    private MethodChannel mChannel;

    public static synchronized void updateAjoJumpPageData(Map<String, String> data) {
        CasioAepLogger.d(TAG, "updateAjoJumpPageData " + data);
        sAjoJumpPageData = data;
    }

    /** Hands out the kept jump page once, so that one tap leads to one jump. */
    private static synchronized Map<String, String> takeAjoJumpPageData() {
        Map<String, String> data = sAjoJumpPageData;
        sAjoJumpPageData = null;
        return data;
    }

    public static void lifecycleStart(Application application, Map<String, String> additionalData) {
        CasioAepLogger.d(TAG, "lifecycleStart");
        MobileCore.setApplication(application);
        MobileCore.lifecycleStart(additionalData);
    }

    public static void lifecyclePause() {
        CasioAepLogger.d(TAG, "lifecyclePause");
        MobileCore.lifecyclePause();
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        mChannel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        mChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        mChannel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("getAjoJumpPageData".equals(call.method)) {
            result.success(takeAjoJumpPageData());
        } else {
            result.notImplemented();
        }
    }
}
