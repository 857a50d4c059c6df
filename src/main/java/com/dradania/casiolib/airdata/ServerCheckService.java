/*
 * Runs the periodic air-data server check as a started service. checkAccessTime reads stored
 * preferences and either accesses the server now or sets an AlarmManager alarm for later.
 * accessServer runs FileUploader for every AirData.Type. Its callback records the access time,
 * picks a random monthly access slot after the first successful access, updates the failure count
 * and schedules the next alarm. The alarm sends an ACTION_ACCESS intent back into this service.
 * Each path ends with stopSelf for the start ID that began it, either at once or inside the upload
 * callback.
 */
package com.dradania.casiolib.airdata;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.PendingIntentCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ServerCheckService extends Service {
    private static final String ACTION_CHECK_ACCESS_TIME = "com.dradania.casiolib.airdata.intent.action.ACTION_CHECK_ACCESS_TIME";
    private static final String ACTION_ACCESS = "com.dradania.casiolib.airdata.intent.action.ACTION_ACCESS";

    /**
     * Asks the service to decide from the stored schedule whether to access now or set an alarm.
     */
    public static void checkAccessTime(Context aContext) {
        Log.d(Log.Tag.OTHER, "ServerCheckService.checkAccessTime()");
        Intent intent = new Intent(aContext, ServerCheckService.class);
        intent.setAction(ACTION_CHECK_ACCESS_TIME);
        CasioLibUtil.startBackgroundService(aContext, intent);
    }

    /**
     * Asks for a server access at once, without the schedule check.
     */
    public static void startCheckAccess(Context aContext) {
        Log.d(Log.Tag.OTHER, "ServerCheckService.startCheckAccess()");
        Intent intent = new Intent(aContext, ServerCheckService.class);
        intent.setAction(ACTION_ACCESS);
        CasioLibUtil.startBackgroundService(aContext, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Log.Tag.OTHER, "ServerCheckService.onCreate()");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        Log.d(Log.Tag.OTHER, "ServerCheckService.onStartCommand() start aIntent=" + aIntent);

        // A null intent carries no action, so nothing runs and the service asks not to be
        // restarted.
        if (null == aIntent) {
            Log.d(Log.Tag.OTHER, "ServerCheckService.onStartCommand() end START_NOT_STICKY");
            return START_NOT_STICKY;
        }

        String action = aIntent.getAction();
        if (ACTION_CHECK_ACCESS_TIME.equals(action)) {
            checkAccessTime(aStartId);
        } else if (ACTION_ACCESS.equals(action)) {
            accessServer(aStartId);
        }

        Log.d(Log.Tag.OTHER, "ServerCheckService.onStartCommand() end START_REDELIVER_INTENT");
        // If the process is killed before stopSelf(aStartId) runs, the system redelivers the same
        // intent, so an unfinished check or access is retried.
        return START_REDELIVER_INTENT;
    }

    /**
     * サーバーアクセス時刻をチェックする.
     *
     * @param aStartId 起動時に Service に渡された ID
     */
    private void checkAccessTime(int aStartId) {
        // The access slot is stored as total seconds, in the form written by setServerAccessTime.
        // A value of zero or less means no slot has been chosen yet.
        int scheduledAccessSec =
                CasioLibPrefs.getAirDataServerAccessTime(this);
        long lastAccessTime =
                CasioLibPrefs.getAirDataServerLastAccessTime(this);
        // Device time from TimeCorrectInfo is also the source of the stored access times, so all
        // comparisons here use one clock.
        long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();

        Log.d(Log.Tag.OTHER, "ServerCheckService.checkAccessTime()" +
                " schedule access ="
                + scheduledAccessSec);
        Log.d(Log.Tag.OTHER, "ServerCheckService.checkAccessTime()" +
                " last access time="
                + AirDataConfig.toTimeString(lastAccessTime));
        Log.d(Log.Tag.OTHER, "ServerCheckService.checkAccessTime()" +
                " current time    ="
                + AirDataConfig.toTimeString(currentTime));

        if (scheduledAccessSec <= 0 && lastAccessTime <= 0) {
            // アクセス時間を決めたことがない場合はアクセスして時刻を決める.
            accessServer(aStartId);
            return;
        }

        if (scheduledAccessSec <= 0) {
            // アクセス時間が未設定の場合、前回のアクセスから１日経過していれば（または時刻が巻き戻っていれば）アクセス.
            // そうでなければ前回のアクセスから１日後にアクセスするスケジュールを登録.
            long access_calc = lastAccessTime +
                    TimeUnit.DAYS.toMillis(1L);
            // Example: if the last access was on day 10 at 12:00, access_calc is day 11 at 12:00.
            // If it is now day 11 at 13:00, the server is accessed at once. If it is day 11 at
            // 09:00, an alarm is set for day 11 at 12:00.
            if (access_calc < currentTime || currentTime < lastAccessTime) {
                accessServer(aStartId);
                return;
            }
            // The due time is still ahead, so an alarm is set and the service stops until
            // ACTION_ACCESS restarts it.
            setAccessSchedule(access_calc);
            stopSelf(aStartId);
            return;
        }
        long scheduledAccessMillis;
        // Raised by sedNextAccessScheduleOnFailed and reset to zero by restoreNextAccessSchedule.
        int accessFailedCount = CasioLibPrefs.getAirDataServerAccessFailedCount(this);
        // 過去にアクセス時刻を決めたことがある場合
        if (currentTime < lastAccessTime) {
            // 現在時刻が前回のアクセス時刻より前の場合（＝時刻合わせされた場合）
            if (accessFailedCount > 0) {
                // 失敗回数をクリアする.
                CasioLibPrefs.setAirDataServerAccessFailedCount(this, 0);
                accessFailedCount = 0;
            }
            // Using the current time as the reference keeps the computed due time from being based
            // on a moment that now lies in the future.
            lastAccessTime = currentTime;
        }
        // With no recent failures, the due time is the monthly slot at or after the last access.
        // After failures, it is 24 hours after the last access.
        if (accessFailedCount <= 0) {
            scheduledAccessMillis = getAccessTimeCalendar(lastAccessTime).getTimeInMillis();
        } else {
            // 直近でアクセスに失敗している場合は
            // 前回のアクセスから24時間後はアクセスする.
            scheduledAccessMillis = lastAccessTime + TimeUnit.DAYS.toMillis(1L);
        }
        // 予定時刻を過ぎていればアクセス、そうでなければ
        // アクセスするスケジュールを設定.
        if (scheduledAccessMillis < currentTime) {
            accessServer(aStartId);
        } else {
            setAccessSchedule(scheduledAccessMillis);
            stopSelf(aStartId);
        }
    }

    /**
     * サーバーにアクセスして更新チェックする.
     *
     * @param aStartId 起動時に Service に渡された ID
     */
    private void accessServer(final int aStartId) {
        // アクセス開始.
        Log.d(Log.Tag.OTHER, "ServerCheckService.accessServer() aStartId=" + aStartId);
        // Checks every AirData.Type. stopSelf is called only inside the listener, so the service
        // stays started until FileUploader reports a result.
        FileUploader.uploadAsync(this,
                EnumSet.allOf(AirData.Type.class),
                new FileUploader.IOnFileUploadedListener() {
                    @Override
                    public void onFileUploaded(@NonNull FileUploader.Result aResult, boolean aIsSendNotification) {
                        // Written on success and failure alike, so checkAccessTime measures the
                        // next wait from this attempt.
                        CasioLibPrefs.setAirDataServerLastAccessTime(
                                ServerCheckService.this,
                                TimeCorrectInfo.getDeviceCurrentTimeMillis()
                        );
                        // Read before setServerAccessTime can store a slot, so it tells whether a
                        // slot existed before this access.
                        boolean isFirst =
                                CasioLibPrefs.getAirDataServerAccessTime(ServerCheckService.this) <= 0;
                        if (aResult == FileUploader.Result.SUCCESS_NO_UPDATE
                                || aResult == FileUploader.Result.SUCCESS_UPDATE) {
                            // サーバーにアクセスできた場合.
                            Log.d(Log.Tag.OTHER,
                                    "ServerCheckService.accessServer() onFileUploaded()"
                                    + " aResult=" + aResult
                                    + ", atFirst=" + isFirst
                            );
                            // Must run before restoreNextAccessSchedule below, which reads the
                            // slot to set the next alarm.
                            if (isFirst) {
                                // 初回アクセス時はアクセス時間を決める。
                                setServerAccessTime();
                            }

                            // The notification needs both an actual update and the uploader's
                            // request to notify.
                            if (aResult == FileUploader.Result.SUCCESS_UPDATE
                                    && aIsSendNotification) {
                                sendDstDataUpdatedNotification();
                            }
                            restoreNextAccessSchedule();
                        } else {
                            // サーバーにアクセスできなかった場合.
                            Log.w(Log.Tag.OTHER,
                                    "ServerCheckService.accessServer() onFileUploaded()"
                                    + " aResult=" + aResult
                                    + ", atFirst=" + isFirst
                            );
                            // While no slot exists, isFirst keeps failures retrying daily with no
                            // cap.
                            sedNextAccessScheduleOnFailed(isFirst);
                        }
                        Log.d(Log.Tag.OTHER,
                                "ServerCheckService.accessServer() onFileUploaded()"
                                + " stopSelf() aStartId=" + aStartId);
                        stopSelf(aStartId);
                    }
                });
    }

    /**
     * 失敗回数をクリアし、次回アクセス時刻を決められたアクセス時刻に戻す.
     */
    private void restoreNextAccessSchedule() {
        CasioLibPrefs.setAirDataServerAccessFailedCount(this, 0);
        // The slot is computed from the current time, so the alarm is the next occurrence at or
        // after now, which may be this month or next.
        setAccessSchedule(getAccessTimeCalendar().getTimeInMillis());
    }

    /**
     * アクセス失敗時に次回アクセスをスケジューリングする.
     *
     * @param aIsFirst 初回アクセスフラグ
     */
    private void sedNextAccessScheduleOnFailed(boolean aIsFirst) {
        // Example: a stored count of 1 becomes 2, and a retry is set 24 hours ahead. A stored
        // count of 2 becomes 3, so there is no retry: the count is cleared and the alarm returns
        // to the monthly slot. After a slot exists, the third failure in a row ends the daily
        // retries.
        int count = CasioLibPrefs.getAirDataServerAccessFailedCount(this);
        count++;
        boolean isRetry = (aIsFirst || count < 3);
        // 初回アクセスの場合またはアクセスの失敗が3回未満の場合は次回をスケジューリングする.
        if (isRetry) {
            Log.d(Log.Tag.OTHER, "ServerCheckService.sedNextAccessScheduleOnFailed() retry next day.");
            CasioLibPrefs.setAirDataServerAccessFailedCount(this, count);
            // The retry is measured from now, not from the slot or the last access.
            setAccessSchedule(TimeCorrectInfo.getDeviceCurrentTimeMillis() + TimeUnit.DAYS.toMillis(1L));
        } else {
            restoreNextAccessSchedule();
        }
    }

    /**
     * アクセスのスケジューリングを行う.
     *
     * @param aTime 次回のアクセス時刻（絶対時刻）
     */
    private void setAccessSchedule(long aTime) {
        // Every call builds the same PendingIntent (same component, action and request code 0).
        // Cancelling it first leaves at most one server-access alarm pending.
        PendingIntent pendingIntent = getAccessPendingIntent();

        // スケジュールを設定する.
        AlarmManager alarmManager = (AlarmManager) getSystemService(
                Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // RTC_WAKEUP uses wall-clock epoch milliseconds and can wake the device. set gives the
        // system room to deliver the alarm somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, aTime, pendingIntent);
        Log.d(Log.Tag.OTHER, "ServerCheckService.setAccessSchedule()" +
                " time=" + AirDataConfig.toTimeString(aTime, AirDataConfig.TIMEZONE_UTC)
                + " (=" + AirDataConfig.toTimeString(aTime) + ")");

        // 予約時間をPrefsに保存しておく
        CasioLibPrefs.setAirDataServerNextAccessTime(this, aTime);
    }

    /**
     * サーバーアクセス用 PendingIntent を取得する.
     *
     * @return サーバーアクセス用 PendingIntent
     */
    @NonNull
    private PendingIntent getAccessPendingIntent() {
        Intent intent = new Intent(this, ServerCheckService.class);
        intent.setAction(ACTION_ACCESS);
        // FLAG_ONE_SHOT lets the intent be sent once, and false makes it immutable.
        return PendingIntentCompat.getService(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT, false);
    }

    /**
     * ランダムなアクセス時刻を決める.
     */
    private void setServerAccessTime() {
        // The day is drawn from 1 to 28 so the slot exists in every month, with a random hour,
        // minute and second. The slot is stored as ((day*24+hour)*60+minute)*60+second. For
        // example, day 3 at 04:05:06 gives 273906. Because day is at least 1, the stored value is
        // at least 86400, so a chosen slot is never mistaken for an unset one.
        Random random = new Random();
        int day = random.nextInt(28) + 1;
        int hour = random.nextInt(24);
        int minute = random.nextInt(60);
        int second = random.nextInt(60);
        int access = (day * 24 + hour) * 60 + minute;
        access = access * 60 + second;
        CasioLibPrefs.setAirDataServerAccessTime(this, access);
    }

    /**
     * 決められたアクセス時刻を取得する.
     *
     * @return アクセス時間を表す {@link Calendar}
     */
    @NonNull
    private Calendar getAccessTimeCalendar() {
        return getAccessTimeCalendar(TimeCorrectInfo.getDeviceCurrentTimeMillis());
    }

    /**
     * 決められたアクセス時刻を取得する.
     *
     * @param aReferenceTime 基準時刻.
     *
     * @return アクセス時間を表す {@link Calendar}
     */
    @NonNull
    private Calendar getAccessTimeCalendar(long aReferenceTime) {
        // Reverses the encoding of setServerAccessTime, so 273906 gives second 6, minute 5, hour 4
        // and day 3. The day is clamped to 1 through 28, so an unset value of 0 gives day 1 at
        // 00:00:00.
        int access = CasioLibPrefs.getAirDataServerAccessTime(this);
        int second = access % 60;
        access /= 60;
        int minute = access % 60;
        access /= 60;
        int hour = access % 24;
        access /= 24;
        if (access < 1) {
            access = 1;
        } else if (28 < access) {
            access = 28;
        }
        int day = access;
        // The slot's day and time are applied in the zone given by AirDataConfig.TIMEZONE_UTC, in
        // the year and month of aReferenceTime.
        Calendar calendar = TimeCorrectInfo.getCommonCalendar(AirDataConfig.TIMEZONE_UTC, aReferenceTime);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                day, hour, minute, second);
        // If this month's slot is already past, it moves to the same day next month, and December
        // rolls into January of the next year. Example: with a reference date of the 20th and a
        // slot on day 3, the result is the 3rd of next month. The day never exceeds 28, so the
        // moved date is always valid.
        if (calendar.getTimeInMillis() < aReferenceTime) {
            int month = calendar.get(Calendar.MONTH);
            if (month == Calendar.DECEMBER) {
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
            } else {
                calendar.set(Calendar.MONTH, month + 1);
            }
        }
        return calendar;
    }

    /**
     * DST データが最新になったことをユーザへ通知する.
     */
    private void sendDstDataUpdatedNotification() {
        // ペアリング済みの時計がある場合のみ通知する
        boolean hasPairingPairedWatch = hasPairingPairedWatch();
        Log.d(Log.Tag.OTHER,
                "ServerCheckService.sendDstDataUpdatedNotification()"
                + " hasPairingPairedWatch=" + hasPairingPairedWatch
        );
        // The message is posted only when at least one paired watch is stored.
        if (hasPairingPairedWatch) {
            String text = getString(R.string.lib_the_time_zone_data_was);
            CasioLibUtil.notifyMessage(this, text, 2);
        }
    }

    /**
     * ペアリング済みの時計情報を保持しているかを取得する.
     *
     * @return {@code true}: 保持している、{@code false}: 保持していない
     */
    private static boolean hasPairingPairedWatch() {
        // Reads the stored paired-watch list through the CasioLib singleton's database helper.
        return !CasioLib.getInstance().getDBHelper().getPairedWatchInfoList().isEmpty();
    }

}
