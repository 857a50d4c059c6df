/*
 * Runs a self-renewing daily cycle. setNextAlarm has setAlarm schedule a one-shot broadcast to
 * CWLReceiver, the receiver enqueues this worker through execDelayed, and doWork runs its checks
 * and arms the next alarm. A short variant fires 60 seconds ahead and records when it was set in
 * its own preferences file, which lets shouldSkipNextAlarmOnBoot keep the boot receiver from
 * replacing it.
 */
package com.dradania.casio_watch_lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.PendingIntentCompat;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class CWLScheduleWorker extends Worker {

    private static final String PREF_NAME = "CWLScheduleWorkerPref";

    private static final String PREF_KEY_LAST_SHORT_ALARM_SET_TIME = "lastShortAlarmSetTime";

    private static final String TAG = "CWLScheduleWorker";

    // 短いアラーム設定後、一定時間以内なら再ブート時のsetNextAlarmをスキップする判定用
    private static final long SHORT_ALARM_GUARD_MILLIS = 2 * 60 * 1000L; // 2分

    /**
     * Device time of the previous doWork. Being static, it starts at 0 in every new process, so
     * the first run there is never throttled.
     */
    private static long beforeTime = 0;
    public static String ACTION_NAME = "CWL_ALARM";

    public CWLScheduleWorker(Context aContext, WorkerParameters aParams) {
        super(aContext, aParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d(Log.Tag.OTHER, "CWLScheduleWorker doWork!");
        long crTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        // A run within 60 seconds of the previous one skips the checks and does not re-arm.
        // beforeTime is still updated, so runs at 0 s, 50 s and 100 s skip the last two.
        if (beforeTime != 0 && (crTime - beforeTime) <= 60000) {
            Log.d(Log.Tag.OTHER, "CWLScheduleWorker onStartCommand called frequently");
        } else {
            // 個数整合チェック
            DexServiceManager.getInstance().issueNotifyIfNeeded();
            // 時刻合わせステータスチェック
            TimeAdjustmentStatusManager.getInstance().issueNotifyIfNeeded(false);
            Context context = getApplicationContext();
            setNextAlarm(context, false);
        }
        beforeTime = crTime;
        return ListenableWorker.Result.success();
    }

    /**
     * The delay is in milliseconds, and every request enqueued here carries the class's simple
     * name as its tag.
     */
    public static void execDelayed(Context aContext,long delay) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CWLScheduleWorker.class);
        builder.addTag(CWLScheduleWorker.class.getSimpleName());
        builder.setInitialDelay(delay, TimeUnit.MILLISECONDS);
        WorkRequest request = builder.build();
        WorkManager.getInstance(aContext).enqueue(request);
    }

    public static boolean  setNextAlarm(Context aContext, boolean isShortAlarm) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        // The short path fires 60 seconds from now. On the daily path, a time at or after 8:00
        // moves the alarm to the next day, so 07:30 gives 08:00 today and 09:15 gives 08:00
        // tomorrow; milliseconds are not reset.
        if(isShortAlarm) {
            cal.add(Calendar.SECOND,60);
            // 短いアラーム設定時刻を保存
            saveShortAlarmSetTime(aContext, System.currentTimeMillis());
        } else {
            //毎日のアラーム設置(8時以降であれば翌日の8時)
            if(cal.get(Calendar.HOUR_OF_DAY) >= 8) {
                cal.add(Calendar.DATE, 1);
            }
            cal.set(Calendar.HOUR_OF_DAY,8);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        }
        Log.d(Log.Tag.OTHER, "CWLScheduleWorker setNextAlarm=" + cal.getTime());

        // Request code 1500 with ACTION_NAME identifies the PendingIntent, and level 0 selects
        // setExactAndAllowWhileIdle.
        return setAlarm(aContext, ACTION_NAME, 1500,  cal.getTimeInMillis(), 0);
    }

    private static void saveShortAlarmSetTime(Context aContext, long timeMillis) {
        aContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(PREF_KEY_LAST_SHORT_ALARM_SET_TIME, timeMillis)
                .apply();
        Log.d(Log.Tag.OTHER, TAG + " saveShortAlarmSetTime=" + timeMillis);
    }

    public static boolean shouldSkipNextAlarmOnBoot(Context aContext) {
        long last = aContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getLong(PREF_KEY_LAST_SHORT_ALARM_SET_TIME, 0L);
        // A stored value of 0 means no short alarm was ever recorded. One saved 90 s ago gives
        // elapsed 90000 < 120000 and a skip, while one saved three minutes ago does not skip. A
        // clock moved back gives a negative elapsed and also skips.
        if (last == 0L) return false;
        long now = System.currentTimeMillis();
        long elapsed = now - last;
        boolean skip = elapsed < SHORT_ALARM_GUARD_MILLIS;
        Log.d(Log.Tag.OTHER, TAG + " shouldSkipNextAlarmOnBoot elapsed=" + elapsed + " skip=" + skip);
        return skip;
    }

    public static boolean  setAlarm(Context aContext, String aAction, int aAlarmID, long aAlarmTimeMil, int aAlarmLevel) {
        Intent alarmIntent = new Intent(aContext, CWLReceiver.class);
        alarmIntent.setAction(aAction);

        // The final false makes the PendingIntent immutable. cancelAlarm must build the same
        // component, action and request code to match it.
        PendingIntent sender = PendingIntentCompat.getBroadcast(aContext, aAlarmID, alarmIntent, PendingIntent.FLAG_ONE_SHOT, false);
        AlarmManager  alarmMgr = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);

        boolean  result = false;

        // result is true whenever AlarmManager is available, whichever scheduling call is used.
        if (alarmMgr != null) {
            result = true;
            if (aAlarmLevel == 0) {
                // From API 31 exact alarms need a permission. Without it, both levels fall back to
                // the inexact set(), which the system may deliver later than requested.
                if (Build.VERSION.SDK_INT >= 31 && !alarmMgr.canScheduleExactAlarms()) {
                    Log.w(Log.Tag.OTHER, "Need SCHEDULE_EXACT_ALARM permission.");
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, aAlarmTimeMil, sender);
                } else {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, aAlarmTimeMil, sender);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 31 && !alarmMgr.canScheduleExactAlarms()) {
                    Log.w(Log.Tag.OTHER, "Need SCHEDULE_EXACT_ALARM permission.");
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, aAlarmTimeMil, sender);
                } else {
                    // Nonzero levels use setAlarmClock with no show intent.
                    alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(aAlarmTimeMil, null), sender);
                }
            }
        }

        Log.d(Log.Tag.OTHER, "CWLScheduleWorker setAlarm alarmID=" + aAlarmID + " alarmTimeMil=" + aAlarmTimeMil + " alarmLevel=" + aAlarmLevel + " result=" + result);

        return result;
    }

    public static void cancelAlarm(Context aContext, String aAction, int aAlarmID) {
        Intent alarmIntent = new Intent(aContext, CWLReceiver.class);
        alarmIntent.setAction(aAction);
        PendingIntent sender = PendingIntentCompat.getBroadcast(aContext, aAlarmID, alarmIntent, PendingIntent.FLAG_ONE_SHOT, false);
        Log.d(Log.Tag.OTHER, "CWLScheduleWorker cancelAlarm sender=" + sender);

        if (sender != null) {
            // Cancels both the PendingIntent itself and any alarm registered with it.
            sender.cancel();
            AlarmManager alarmMgr = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(sender);
        }
    }
}
