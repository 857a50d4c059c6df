/*
 * Android service that downloads this data in the background at most about once a day, at a
 * randomized time of day. The static checkAccessTime starts it with a check action. The check
 * picks a new random offset after midnight UTC on the first run or if the clock went back,
 * downloads if more than a day has passed since the last access, or else just re-arms the alarm.
 * The alarm delivers the access action, which runs LLEFileUploader.uploadAsync and, whatever the
 * outcome, records the access time, re-arms the alarm and stops that start id. The stored offset
 * preference links setServerAccessTime and setNextAccessSchedule.
 */
package com.dradania.casiolib.airdata.lle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.PendingIntentCompat;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class LLEServerCheckService extends Service {

    private static final String ACTION_CHECK_ACCESS_TIME_LLE = "com.dradania.casiolib.airdata.intent.action.ACTION_CHECK_ACCESS_TIME_LLE";
    private static final String ACTION_ACCESS_LLE = "com.dradania.casiolib.airdata.intent.action.ACTION_ACCESS_LLE";


    public LLEServerCheckService() {
        super();
    }

    public static void checkAccessTime(Context aContext) {
        Log.d(Log.Tag.OTHER, "LLEServerCheckService.checkAccessTime()");
        Intent intent = new Intent(aContext, LLEServerCheckService.class);
        intent.setAction(ACTION_CHECK_ACCESS_TIME_LLE);

        CasioLibUtil.startBackgroundService(aContext, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Log.Tag.OTHER, "LLEServerCheckService.onCreate()");
    }

    @Override
    public int onStartCommand(final Intent aIntent, int aFlags, final int aStartId) {
        Log.d(Log.Tag.OTHER, "LLEServerCheckService.onStartCommand() start aIntent=" + aIntent);
        // If the process dies before stopSelf, the system redelivers the same intent.
        int startMode = START_REDELIVER_INTENT;

        // A null intent has nothing to act on, so the service asks not to be restarted.
        if (aIntent == null) {
            Log.d(Log.Tag.OTHER, "LLEServerCheckService.onStartCommand() end START_NOT_STICKY");
            return START_NOT_STICKY;
        }

        final String action = aIntent.getAction();

        if (ACTION_CHECK_ACCESS_TIME_LLE.equals(action)) {
            checkAccessTime(aStartId);
        } else if (ACTION_ACCESS_LLE.equals(action)) {
            accessServer(aStartId);
        }

        Log.d(Log.Tag.OTHER, "LLEServerCheckService.onStartCommand() end START_REDELIVER_INTENT");

        return startMode;
    }

    private void checkAccessTime(int aStartId) {
        final int serverAccessSchedule = CasioLibPrefs.getLLEDataServerAccessTime(this);
        final long lastAccessTime = CasioLibPrefs.getLLEDataServerLastAccessTime(this);
        final long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();

        Log.d(Log.Tag.OTHER, "LLEServerCheckService checkAccessTime() schedule access =" + serverAccessSchedule);
        Log.d(Log.Tag.OTHER, "LLEServerCheckService checkAccessTime() last access time=" + AirDataConfig.toTimeString(lastAccessTime));
        Log.d(Log.Tag.OTHER, "LLEServerCheckService checkAccessTime() current time    =" + AirDataConfig.toTimeString(currentTime));

        // No recorded access, or a device clock now earlier than it: choose a fresh random time
        // and only schedule, with no download now.
        if (lastAccessTime <= 0 || currentTime < lastAccessTime) {
            setServerAccessTime();
            setNextAccessSchedule();
            stopSelf(aStartId);
        } else {
            // Example: last access at 02:15 on day 1 allows a download only after 02:15 on day 2;
            // an exactly equal time still waits, because the comparison is strict.
            final long nextAccessTime = lastAccessTime + TimeUnit.DAYS.toMillis(1);
            if (nextAccessTime < currentTime) {
                // access server
                accessServer(aStartId);
            } else {
                setNextAccessSchedule();
                stopSelf(aStartId);
            }
        }
    }

    private void accessServer(final int aStartId) {
        // The callback runs on every outcome, including the synchronous false when the feature is
        // disabled, so the last access time is updated even when nothing was downloaded.
        LLEFileUploader.uploadAsync(this, new LLEFileUploader.IOnFileUploadedListener() {
            @Override
            public void onFileUploaded(boolean isSuccess) {
                final long currentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();
                // setTimeZone does not change the instant, so the stored value equals
                // currentTimeMillis.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentTimeMillis);
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                CasioLibPrefs.setLLEDataServerLastAccessTime(LLEServerCheckService.this, calendar.getTimeInMillis());
                setNextAccessSchedule();
                stopSelf(aStartId);
            }
        });
    }

    private PendingIntent getAccessPendingIntent() {
        Intent intent = new Intent(this, LLEServerCheckService.class);
        intent.setAction(ACTION_ACCESS_LLE);
        // Same request code and intent each time, so the cancel in setNextAccessSchedule matches
        // the previously set alarm.
        return PendingIntentCompat.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT, false);
    }

    private void setServerAccessTime() {
        Random random = new Random();
        // Offset ranges from 1:00:00 to 3:59:59 after midnight.
        final int delay_hour = random.nextInt(3) + 1;
        final int delay_min = random.nextInt(60);
        final int delay_sec = random.nextInt(60);
        // Milliseconds after midnight, at most 14,399,000, so it fits an int; e.g. 2 h 5 min 7 s
        // gives ((2*60+5)*60+7)*1000 = 7,507,000.
        int serverAccessSchedule = ((((delay_hour * 60) + delay_min) * 60) + delay_sec) * 1000;
        CasioLibPrefs.setLLEDataServerAccessTime(this, serverAccessSchedule);
    }

    private void setNextAccessSchedule() {
        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
        final long currentTimeMillis = calendar.getTimeInMillis();

        final long time = CasioLibPrefs.getLLEDataServerAccessTime(this);

        // Splits the offset back into clock fields: 7,507,000 ms gives hour 2, 125 min % 60 = 5
        // and 7507 s % 60 = 7.
        int hour = (int) TimeUnit.MILLISECONDS.toHours(time);
        hour = hour % 24;

        int min = (int) TimeUnit.MILLISECONDS.toMinutes(time);
        min = min % 60;

        int sec = (int) TimeUnit.MILLISECONDS.toSeconds(time);
        sec = sec % 60;

        // Milliseconds keep their current value; only hour, minute and second are replaced on
        // today's UTC date.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);


        // If today's slot has already passed, move to the same time tomorrow.
        if (calendar.getTimeInMillis() < currentTimeMillis) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        PendingIntent pi = getAccessPendingIntent();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Cancelling first keeps at most one pending access alarm.
        am.cancel(pi);

        long target = calendar.getTimeInMillis();

        am.set(AlarmManager.RTC_WAKEUP, target, pi);
        Log.d(Log.Tag.OTHER, "LLEServerCheckService setAccessSchedule() time=" + AirDataConfig.toTimeString(target));
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }

}
