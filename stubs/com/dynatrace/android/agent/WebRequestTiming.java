package com.dynatrace.android.agent;

import android.os.SystemClock;
import android.util.Log;

import java.net.URI;

/**
 * Stand-in for the agent's web request timing (the agent is not served): the measured request is
 * written to the log under the tag "Dynatrace" instead of being sent to a monitoring server.
 */
public class WebRequestTiming {
    private final String mRequestTag;
    private final boolean mForwardTo3rdGen;
    private long mStart = -1;

    WebRequestTiming(String requestTag, boolean forwardTo3rdGen) {
        mRequestTag = requestTag;
        mForwardTo3rdGen = forwardTo3rdGen;
    }

    public void startWebRequestTiming() {
        mStart = SystemClock.elapsedRealtime();
        Log.i(Dynatrace.TAG, "startWebRequestTiming " + mRequestTag);
    }

    public void stopWebRequestTiming(URI requestUri, int responseCode, String responseMessage,
            long requestSize, long responseSize) {
        long duration = mStart < 0 ? -1 : SystemClock.elapsedRealtime() - mStart;
        Log.i(Dynatrace.TAG, "stopWebRequestTiming " + mRequestTag + " " + requestUri + " " + responseCode
                + " " + responseMessage + " sent " + requestSize + " received " + responseSize
                + " in " + duration + " ms" + (mForwardTo3rdGen ? " (forwarded)" : ""));
    }
}
