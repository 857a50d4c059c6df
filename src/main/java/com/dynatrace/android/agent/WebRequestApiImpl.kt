package com.dynatrace.android.agent

import java.net.URI

/// Keeps the running web request timings per request tag between start and stop.
class WebRequestApiImpl : WebRequestPigeon.WebRequestApi {
    private val webTimings = mutableMapOf<String, WebRequestTiming>()
    
    override fun startWebRequestTiming(
        requestTag: String,
        url: String,
        shouldForwardTo3rdGen: Boolean?
    ) {
        // The "!!" unwraps the nullable bridge argument; a null value throws NullPointerException
        // here before any timing starts.
        startWebRequestTiming(requestTag, url, shouldForwardTo3rdGen!!)
    }

    fun startWebRequestTiming(
        requestTag: String,
        url: String,
        shouldForwardTo3rdGen: Boolean
    ) {
        val webRequestTiming = WebRequestTiming(requestTag, shouldForwardTo3rdGen);
        // A second start with the same tag replaces the earlier timing, so only the newest one can
        // still be stopped.
        webTimings[requestTag] = webRequestTiming;
        webRequestTiming.startWebRequestTiming()
    }

    override fun stopWebRequestTiming(event: WebRequestPigeon.WebRequest) {
        val webRequestTiming = webTimings[event.requestTag];
        if (webRequestTiming != null) {
            try {
                webRequestTiming.stopWebRequestTiming(URI.create(event.url), Math.toIntExact(event.responseCode), event.responseMessage, event.requestSize, event.responseSize)
                // Removed after the stop. If the URL is malformed or the response code exceeds
                // Int range, the exception is swallowed and the entry is removed without stopping.
                webTimings.remove(event.requestTag);
            } catch (e: Exception) {
                webTimings.remove(event.requestTag);
            }
        }
    }

}
