/*
 * Keeps a recurring wake-up running. An alarm starts this service, and its start handler runs two
 * notification checks and then books the next alarm, either at 08:00 or 60 seconds ahead. setAlarm
 * builds one-shot PendingIntents aimed back at this service, so each run must arm the next one
 * itself. Static fields record the time of the last start, used to throttle starts within 60
 * seconds, and the timing mode last chosen. While the service exists, a receiver for clock and
 * time zone changes re-arms the alarm in that same mode.
 */
package com.dradania.casio_watch_lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;

/**
 * スケジュールサービス
 */
public class CWLScheduleService extends Service {

    private final static String TAG = "CWLScheduleService";

    /**
     * Any other level value makes setAlarm use setAlarmClock instead.
     */
    private final static int ALARM_LEVEL_EXACT = 0; // 指定時刻にアラーム(setExactAndAllowWhileIdle)

    private final IBinder mBinder = new CWLScheduleServiceLocalBinder();
    private BroadcastReceiver mTimeChangeReceiver;

    /**
     * Device time of the previous onStartCommand call; zero means no start yet in this process.
     */
    private static long beforeTime = 0;
    /**
     * Mode of the last nextSetAlarm call, which TimeChangeReceiver reads to re-arm the same way.
     */
    private static boolean isSettingTimer60 = false;

    /**
     * アラーム起動時の処理
     *
     * @param intent  アラーム起動時に起動されるPendingIntent
     * @param flags   起動フラグ
     * @param startId 起動ID
     * @return 常に Service.START_REDELIVER_INTENT を返す
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(Log.Tag.OTHER, "CWLScheduleService onStartCommand! intent=" + intent + " flags=" + flags + " startId=" + startId);

        long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        // beforeTime is updated on every call, including skipped ones, so the window counts from
        // the last call. For starts at 0 s, 50 s and 100 s, the checks run only at 0 s, because
        // each gap is 50 s.
        if (beforeTime == 0 || currentTime - beforeTime > 60 * 1000) {

            // DexService概要設定監視
            DexServiceManager.getInstance().issueNotifyIfNeeded();
            // 針の調整状態監視
            TimeAdjustmentStatusManager.getInstance().issueNotifyIfNeeded(false);
            // Re-arming here keeps the cycle going, because the alarm that started this run was
            // one-shot.
            nextSetAlarm(getApplicationContext(), false);

        } else {
            // 前回実行日時から60秒以内なら頻繁呼び出しなためスキップ
            Log.d(Log.Tag.OTHER, "CWLScheduleService onStartCommand called frequently");
        }
        beforeTime = currentTime;

        // START_REDELIVER_INTENT asks the system to restart the service and redeliver the last
        // intent if the process is killed.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * BIND処理
     *
     * @param intent バインド要求のインテント
     * @return mBinder
     */
    public IBinder onBind(Intent intent) {
        Log.d(Log.Tag.OTHER, "CWLScheduleService onBind!");
        return mBinder;
    }

    /**
     * サービス起動時の処理
     */
    public void onCreate() {
        super.onCreate();
        Log.d(Log.Tag.OTHER, "CWLScheduleService onCreate!");

        // The receiver is registered here and unregistered in onDestroy, so time changes are heard
        // only while the service exists.
        mTimeChangeReceiver = new TimeChangeReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(mTimeChangeReceiver, intentFilter);
    }

    /**
     * サービス終了時の処理
     */
    public void onDestroy() {
        super.onDestroy();
        Log.d(Log.Tag.OTHER, "CWLScheduleService onDestroy!");

        unregisterReceiver(mTimeChangeReceiver);
    }

    /**
     * 次回アラーム設定処理
     *
     * @param context      コンテキスト
     * @param isTimer60sec 60秒後にアラームをセットするか否か
     */
    public static boolean nextSetAlarm(Context context, boolean isTimer60sec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        if (isTimer60sec) {
            isSettingTimer60 = true;
            cal.add(Calendar.SECOND, 60);
        } else {
            isSettingTimer60 = false;
        }

        // In 60-second mode the target is now plus 60 s. Otherwise it is the next 08:00:00: at
        // 14:30 that is tomorrow 08:00, and at 06:15 it is today 08:00.
        if (!isSettingTimer60) {
            if (cal.get(Calendar.HOUR_OF_DAY) >= 8) {
                // 明朝8時にアラーム設定
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            cal.set(Calendar.HOUR_OF_DAY, 8);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        }

        Log.d(Log.Tag.OTHER, "CWLScheduleService nextSetAlarm=" + cal.getTime()); // 次回は60秒後か、朝8時
        // The fixed action and request code 1500 identify this alarm. A new booking with a
        // matching PendingIntent replaces the earlier one, and cancelAlarm needs the same pair.
        return setAlarm(context, "CWL_ALARM", 1500, cal.getTimeInMillis(), ALARM_LEVEL_EXACT);
    }

    /**
     * アラームを指定
     *
     * @param context      コンテキスト
     * @param action       インテントに設定するアクション
     * @param alarmID      アラームID。1つのアプリで複数のアラームをセットする場合こちらはユニークであること
     * @param alarmTimeMil 次のアラーム実行日時
     * @param alarmLevel   ALARM_LEVEL_EXACT=指定時刻にアラーム(setExactAndAllowWhileIdle)
     *                     それ以外=アラームクロックとして設定(setAlarmClock)
     */
    public static boolean setAlarm(Context context, String action, int alarmID, long alarmTimeMil, int alarmLevel) {
        // From API 31 a PendingIntent must declare its mutability, so IMMUTABLE is added there;
        // ONE_SHOT lets it fire once.
        final int PENDING_INTENT_FLAGS_API_31 = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT;

        PendingIntent sender;
        // CWLScheduleServiceが実行されることで、
        // チェックが実行される
        final Intent startIntent =
                new Intent(context, CWLScheduleService.class);

        // The action takes part in intent matching, so different actions or alarm IDs give
        // distinct PendingIntents.
        startIntent.setAction(action);

        if (Build.VERSION.SDK_INT >= 31) {
            sender = PendingIntent.getService(context, alarmID, startIntent, PENDING_INTENT_FLAGS_API_31);
        } else {
            sender = PendingIntent.getService(context, alarmID, startIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        boolean res = false;
        if (alarmManager != null) {
            if (alarmLevel == ALARM_LEVEL_EXACT) {
                // Without the exact-alarm permission on API 31+, this falls back to an inexact
                // set, which the system may delay.
                if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
                    Log.w(Log.Tag.OTHER, "Need SCHEDULE_EXACT_ALARM permission.");
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeMil, sender);
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeMil, sender);
                }
            } else {
                // This uses the same permission fallback as the exact branch; otherwise
                // setAlarmClock is used with no show intent.
                if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
                    Log.w(Log.Tag.OTHER, "Need SCHEDULE_EXACT_ALARM permission.");
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeMil, sender);
                } else {
                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTimeMil, null);
                    alarmManager.setAlarmClock(alarmClockInfo, sender);
                }
            }
            // True means an alarm call was made, not that it was exact; the result is false only
            // when no AlarmManager is returned.
            res = true;
        }

        Log.d(Log.Tag.OTHER, "CWLScheduleService setAlarm alarmID=" + alarmID + " alarmTimeMil=" + alarmTimeMil
                + " alarmLevel=" + alarmLevel + " result=" + res);
        return res;
    }

    /**
     * アラームキャンセル
     *
     * @param context コンテキスト
     * @param action  設定時と同じアクション
     * @param alarmID アラームID。設定時と同じアラームID。
     */
    public static void cancelAlarm(Context context, String action, int alarmID) {
        final int PENDING_INTENT_FLAGS_API_31 = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT;

        PendingIntent sender;

        // CWLScheduleServiceが実行されることで、
        // チェックが実行される
        final Intent startIntent =
                new Intent(context, CWLScheduleService.class);

        // The intent and request code are rebuilt as in setAlarm so that the lookup matches the
        // scheduled PendingIntent.
        startIntent.setAction(action);

        if (Build.VERSION.SDK_INT >= 31) {
            sender = PendingIntent.getService(context, alarmID, startIntent, PENDING_INTENT_FLAGS_API_31);
        } else {
            sender = PendingIntent.getService(context, alarmID, startIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        Log.d(Log.Tag.OTHER, "CWLScheduleService cancelAlarm sender=" + sender);

        if (sender != null) {
            // The sender is cancelled and so is any scheduled delivery of it.
            sender.cancel();

            AlarmManager alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
        }
    }

    /**
     * 時刻が変更された場合
     * アラームを再設定する
     */
    private class TimeChangeReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            Log.d(Log.Tag.OTHER, "CWLScheduleService onReceive intent=" + intent);

            String action = intent.getAction();
            if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                // This repeats the last mode, with the target recomputed from the new clock, so a
                // 60-second timer restarts from now.
                if (isSettingTimer60) {
                    nextSetAlarm(context, true);
                } else {
                    nextSetAlarm(context, false);
                }
            }
        }
    }

    /**
     * Gives clients in the same process a direct reference to the running service.
     */
    public class CWLScheduleServiceLocalBinder extends Binder {
        CWLScheduleService getService() {
            return CWLScheduleService.this;
        }
    }
}
