/*
 * Keeps the daily alarm alive and turns its firing into work. After boot or a clock or time-zone
 * change, it re-arms the next alarm through CWLScheduleWorker. On the alarm's own action, it
 * starts the foreground service and enqueues the worker, and any other action is ignored.
 */
package com.dradania.casio_watch_lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class CWLReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Log.Tag.OTHER, "CWLReceiver onReceive aIntent=" + intent);

        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // 直前にsetNextAlarm()で短いアラームが設定された場合のみスキップ
            if (CWLScheduleWorker.shouldSkipNextAlarmOnBoot(context)) {
                Log.d(Log.Tag.OTHER, "CWLReceiver BOOT_COMPLETED: skip setNextAlarm because short alarm was recently set.");
            } else {
                CWLScheduleWorker.setNextAlarm(context, false);
            }
            return;
        }

        // The daily alarm is an absolute wall-clock time taken from the local calendar, so it is
        // recomputed whenever the clock or zone changes.
        if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            CWLScheduleWorker.setNextAlarm(context, false);
            return;
        }

        if (CWLScheduleWorker.ACTION_NAME.equals(action)) {
            Log.d(Log.Tag.OTHER, "WAC-11062 Case=E CWLReceiver#onReceive()");
            // A process the alarm started has no library yet: it is initialised first, as
            // CasioCompanionDeviceService does, so the service and the worker's checks find it.
            if (CasioWatchLibPlugin.getApplicationContext() == null) {
                CasioWatchLibPlugin.initLibrary(context.getApplicationContext());
            }
            CasioLibUtil.startForegroundService(context, "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND", true, false, true, true);
            // The delay is 10 milliseconds, so the worker runs almost at once, and its doWork arms
            // the following alarm.
            CWLScheduleWorker.execDelayed(context, 10);
            return;
        }
    }
}
