/*
 * Registers each Pigeon host API and the configuration stream on the engine's messenger when the
 * plugin attaches, and times that registration for app-start reporting. The same AppStartApiImpl
 * receives the timing and is registered, so Flutter can read it. The stream handler is a field so
 * that detaching can unsubscribe it. Each attach creates fresh API implementations.
 */
package com.dynatrace.android.agent

import android.os.SystemClock
import com.dynatrace.android.agent.context.BindingContext
import io.flutter.embedding.engine.plugins.FlutterPlugin

class DynatraceFlutterPlugin: FlutterPlugin {
    val configurationsStreamHandler = FlutterConfigurationsStreamHandler()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val appStartApi = AppStartApiImpl()
        // This is the wall-clock start time in milliseconds. The duration below uses
        // elapsedRealtime instead, which is monotonic.
        appStartApi.updatePrePluginStartTime(System.currentTimeMillis())
        val prePluginOnAttachStartUptime = SystemClock.elapsedRealtime()
        ErrorPigeon.ErrorApi.setUp(binding.binaryMessenger, ErrorApiImpl())
        EventPigeon.EventApi.setUp(binding.binaryMessenger, EventApiImpl())
        ActionPigeon.ActionApi.setUp(binding.binaryMessenger, ActionApiImpl())
        WebRequestPigeon.WebRequestApi.setUp(binding.binaryMessenger, WebRequestApiImpl())
        SettingsPigeon.SettingsApi.setUp(binding.binaryMessenger, SettingsApiImpl(BindingContext(binding)))
        ThirdGenPigeon.ThirdGenApi.setUp(binding.binaryMessenger, ThirdGenPigeonImpl())
        ViewPigeon.ViewApi.setUp(binding.binaryMessenger, ViewApiImpl())
        AppStartPigeon.AppStartApi.setUp(binding.binaryMessenger, appStartApi)
        ConfigurationsStreamHandler.register(binding.binaryMessenger, configurationsStreamHandler)
        FlutterVersionInfoPigeon.FlutterVersionInfoApi.setUp(binding.binaryMessenger, FlutterVersionInfoApiImpl())
        val prePluginOnAttachStopUptime = SystemClock.elapsedRealtime()
        // Passes a duration in milliseconds rather than a timestamp: a start of 1000 and a stop of
        // 1012 give 12.
        appStartApi.updatePrePluginEndTime(prePluginOnAttachStopUptime - prePluginOnAttachStartUptime)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the configuration subscription is released here.
        configurationsStreamHandler.onDetachedFromEngine()
    }
}
