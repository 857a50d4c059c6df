package com.dynatrace.android.agent

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec

/** The codec of the configurations event channel: each event is a plain standard-encoded map. */
object ConfigurationStreamPigeonPigeonMethodCodec : MethodCodec by StandardMethodCodec(StandardMessageCodec.INSTANCE)

/** Joins an EventChannel to a PigeonEventChannelWrapper, handing it a typed sink on listen. */
class PigeonStreamHandler<T>(
    private val wrapper: PigeonEventChannelWrapper<T>
) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        wrapper.onListen(arguments, PigeonEventSink(sink))
    }

    override fun onCancel(arguments: Any?) {
        wrapper.onCancel(arguments)
    }
}

/** The typed side of an EventChannel sink. */
class PigeonEventSink<T>(private val sink: EventChannel.EventSink) {
    fun success(value: T) {
        sink.success(value)
    }
}
