/*
 * Turns an alarm broadcast into a service start. On each receive it takes the shared wake lock
 * with a timeout, then starts the given ScheduledTaskService subclass with the broadcast's action
 * and type copied over. The lock stays held until releaseWakeLock is called or the timeout passes.
 */
package com.dradania.casiolib.ble.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dradania.casiolib.util.Log;

/**
 * スケジュールされたタスクのアラームを受け、WakeLockを取ってサービスへ転送する
 */
public class ScheduledTaskReceiver extends BroadcastReceiver {
    private final Class<? extends ScheduledTaskService> mServiceClass;
    private final PowerManager.WakeLock mWakeLock;
    private final long mWakeLockTimeout;

    public ScheduledTaskReceiver(Class<? extends ScheduledTaskService> aServiceClass, PowerManager.WakeLock aWakeLock, long aWakeLockTimeout) {
        mServiceClass = aServiceClass;
        mWakeLock = aWakeLock;
        mWakeLockTimeout = aWakeLockTimeout;
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        Log.d(Log.Tag.OTHER, "ScheduledTaskReceiver.onReceive() type=" + aIntent.getType());
        // Both acquire and release synchronize on the WakeLock object, so the isHeld check and the
        // release cannot interleave with an acquire.
        synchronized (mWakeLock) {
            mWakeLock.acquire(mWakeLockTimeout);
        }
        // The task of the intent's type runs in the service's onStartCommand.
        Intent serviceIntent = new Intent(aContext, mServiceClass);
        serviceIntent.setAction(aIntent.getAction());
        serviceIntent.setType(aIntent.getType());
        aContext.startService(serviceIntent);
    }

    public void releaseWakeLock() {
        synchronized (mWakeLock) {
            // Checking isHeld first avoids the RuntimeException that WakeLock.release throws on a
            // lock that is no longer held, for example after its timeout ran out.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }
}
