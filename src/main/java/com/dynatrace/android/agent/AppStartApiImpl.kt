package com.dynatrace.android.agent

/**
 * Keeps the plug-in's start measurements that DynatraceFlutterPlugin hands in while it attaches:
 * the wall-clock start time and the milliseconds spent setting up the APIs.
 */
class AppStartApiImpl : AppStartPigeon.AppStartApi {
    var prePluginStartTime: Long? = null
        private set
    var prePluginEndTime: Long? = null
        private set

    fun updatePrePluginStartTime(time: Long) {
        prePluginStartTime = time
    }

    fun updatePrePluginEndTime(time: Long) {
        prePluginEndTime = time
    }
}
