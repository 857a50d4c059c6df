package com.dynatrace.android.agent

/** Interface to wrap event channel callbacks for Pigeon. */
interface PigeonEventChannelWrapper<T> {
    /**
     * Empty defaults let implementers override only the callbacks they need.
     */
    fun onListen(p0: Any?, sink: PigeonEventSink<T>) {}
    fun onCancel(p0: Any?) {}
}
