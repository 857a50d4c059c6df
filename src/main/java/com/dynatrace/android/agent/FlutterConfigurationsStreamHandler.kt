/*
 * Streams agent configuration maps to Flutter. While a listener is attached, the subscriber
 * registered with HybridBridge forwards each configuration to the current sink on the main thread.
 * onListen stores the sink before subscribing, and onCancel and detach unsubscribe before clearing
 * it.
 */
package com.dynatrace.android.agent

import android.os.Handler
import android.os.Looper
import com.dynatrace.android.agent.conf.ConfigurationSubscriber

class FlutterConfigurationsStreamHandler : ConfigurationsStreamHandler() {
    val subscriber =
        ConfigurationSubscriber { configuration ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                sink?.success(configuration)
            } else {
                // On a background thread the send is posted to the main thread. The sink is read
                // when the post runs, so a configuration queued just before cancel is not
                // delivered.
                Handler(Looper.getMainLooper()).post {
                    sink?.success(configuration)
                }
            }
        }

    var sink: PigeonEventSink<Map<String, Any>>? = null

    override fun onListen(
        p0: Any?,
        sink: PigeonEventSink<Map<String, Any>>
    ) {
        this.sink = sink
        HybridBridge.addConfigurationSubscriber(subscriber)
    }

    override fun onCancel(p0: Any?) {
        HybridBridge.removeConfigurationSubscriber(subscriber)
        this.sink = null
    }

    fun onDetachedFromEngine() {
        HybridBridge.removeConfigurationSubscriber(subscriber)
        this.sink = null
    }
}
