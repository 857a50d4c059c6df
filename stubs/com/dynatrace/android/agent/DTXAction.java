package com.dynatrace.android.agent;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the agent's user action (the agent is not served): entering, reporting into,
 * leaving and cancelling an action are written to the log under the tag "Dynatrace".
 */
public class DTXAction {
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final int mId = sNextId.getAndIncrement();
    private final String mName;
    private boolean mClosed;

    DTXAction(String name, DTXAction parent) {
        mName = name;
        Log.i(Dynatrace.TAG, "enterAction " + this + (parent != null ? " parent " + parent : ""));
    }

    public void reportEvent(String eventName) {
        report("reportEvent " + eventName);
    }

    public void reportError(String errorName, int errorCode) {
        report("reportError " + errorName + " " + errorCode);
    }

    public void reportValue(String valueName, String value) {
        report("reportValue " + valueName + "=" + value);
    }

    public void reportValue(String valueName, long value) {
        report("reportValue " + valueName + "=" + value);
    }

    public void reportValue(String valueName, double value) {
        report("reportValue " + valueName + "=" + value);
    }

    public String getRequestTag() {
        return Dynatrace.newRequestTag(String.valueOf(mId));
    }

    public void leaveAction() {
        close("leaveAction");
    }

    public void cancel() {
        close("cancelAction");
    }

    /** An action that has been left or cancelled takes no more reports. */
    private synchronized void report(String what) {
        if (!mClosed) {
            Log.i(Dynatrace.TAG, what + " in " + this);
        }
    }

    synchronized void close(String how) {
        if (!mClosed) {
            mClosed = true;
            Log.i(Dynatrace.TAG, how + " " + this);
        }
    }

    @Override
    public String toString() {
        return mName + "#" + mId;
    }
}
