package com.dynatrace.android.agent;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Dynatrace OneAgent entry class (the agent is not served). It sends nothing to a
 * monitoring server: each call is written to the log under the tag "Dynatrace", so a run shows
 * what reached the agent. Only the members that the plug-in calls are here.
 */
public final class Dynatrace {
    static final String TAG = "Dynatrace";

    private static final AtomicInteger sNextTag = new AtomicInteger(1);

    private Dynatrace() {
    }

    public static DTXAction enterAction(String actionName) {
        return new DTXAction(actionName, null);
    }

    public static DTXAction enterAction(String actionName, DTXAction parentAction) {
        return new DTXAction(actionName, parentAction);
    }

    /** A tag for a web request outside any action; each call gives a new one. */
    public static String getRequestTag() {
        return newRequestTag("0");
    }

    public static void flushEvents() {
        Log.i(TAG, "flushEvents");
    }

    static String newRequestTag(String actionId) {
        return "DTX_" + actionId + "_" + sNextTag.getAndIncrement();
    }
}
