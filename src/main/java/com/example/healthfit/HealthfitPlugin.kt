package com.example.healthfit

import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** HealthfitPlugin */
class HealthfitPlugin : FlutterPlugin, MethodCallHandler {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name "health_fit" has to match the name used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "health_fit")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler keeps calls arriving after detach from reaching this instance.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.d("HFP: onMethodCall", call.method.toString())
        // Permission and save calls always answer false, data and permission queries answer null,
        // and "disable" answers true. Any unlisted method name gets notImplemented.
        // "getPlatformVersion" answers with the Android release version.
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${android.os.Build.VERSION.RELEASE}")
            "requestPermission" -> result.success(false)
            "requestPermissions" -> result.success(false)
            "saveData" -> result.success(false)
            "saveActivityData" -> result.success(false)
            "getData" -> result.success(null)
            "hasPermission" -> result.success(null)
            "hasActivityPermission" -> result.success(null)
            "disable" -> result.success(true)
            else -> result.notImplemented()
        }
    }
}
