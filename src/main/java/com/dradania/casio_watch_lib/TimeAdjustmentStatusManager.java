/*
 * Tracks whether every paired watch has had its time adjusted recently and decides when to post a
 * notification about it, answering Flutter channel calls through receiveMethod. A watch counts as
 * adjusted when its last adjustment time, read from the database or else from its connection
 * history, falls between midnight eight days ago and now. A persisted day counter, shared by the
 * counter methods under mCheckCounterLock, moves forward once per new calendar day or on every
 * call when counting down is requested. When it reaches eight, issueNotifyIfNeeded posts a success
 * or failure message and sets a flag that Flutter reads and clears through isAfterNotified.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TimeAdjustmentStatusManager {
    private static TimeAdjustmentStatusManager instance = null;
    static TimeAdjustmentStatusManager getInstance() {
        if (instance == null) {
            instance = new TimeAdjustmentStatusManager();
        }
        return instance;
    }

    private static final String TAG = "TimeAdjustStatusManager";

    enum TimeAdjustmentStatus {
        NotYet,
        NoWatch,
        SuccessAll,
        FailedOneOrMore,
        Error,
        Unknown,
    }

    private TimeAdjustmentStatusManager() {
        checkAllWatches();
        mCheckCounter = CWLPrefs.getTimeAdjustmentCount(CasioWatchLibPlugin.getApplicationContext());
        // A negative stored count is replaced by a fresh zero count saved with the current time.
        if(mCheckCounter < 0) {
            resetCheckCounter();
        }
    }

    private final int CHECK_PERIOD_OF_COUNT = 8;
    private final int CHECK_PERIOD_OF_DAYS = 8;
    /**
     * 8 * 86400000 = 691200000 milliseconds, which still fits in an int.
     */
    private final int CHECK_PERIOD_OF_MILLISECOND = CHECK_PERIOD_OF_DAYS * 86400000;

    private int mCheckCounter = 0;
    private final Object mCheckCounterLock = new Object();

    /**
     * Set only after a notification is posted; cleared by the no-watch, not-over and disable
     * paths, and by a read through isAfterNotified.
     */
    private boolean mIsAfterNotified = false;
    private final Object mIsAfterNotifiedLock = new Object();

    /**
     * Each branch answers the channel result exactly once; unrecognised names get notImplemented.
     */
    public void receiveMethod(String method, Object arguments, MethodChannel.Result result)
    {
        Context context = CasioWatchLibPlugin.getApplicationContext();

        switch (method) {
            case "RestartCheck":
                Log.d(Log.Tag.OTHER, TAG + "[receiveMethod] RestartCheck");
                resetCheckCounter();
                result.success(null);
                break;

            case "GetStatus":
                Log.d(Log.Tag.OTHER, TAG + "[receiveMethod] GetStatus");
                result.success(getLatestResult());
                break;

            case "IssueNotifyIfNeeded":
                // Passing true makes every call from Flutter advance the counter, whatever the
                // date.
                issueNotifyIfNeeded(true);
                result.success(null);
                break;

            case "IsAfterNotified":
                result.success(isAfterNotified());
                break;

            case "GetCount":
                result.success(getCheckCounter());
                break;

            case "SetTimeAdjustmentNotificationEnabled": {
                // Expects a map whose "Enabled" entry is a boolean; the cast fails on anything
                // else.
                Map<String, Object> argumentMap = (Map<String, Object>)arguments;
                setTimeAdjustmentNotificationEnabled(argumentMap);
                result.success(null);
            }
                break;

            case "GetTimeAdjustmentNotificationEnabled": {
                boolean isEnabled = CasioLibPrefs.getTimeAdjustmentNotificationEnabled(context);
                result.success(isEnabled);
            }
                break;

            default:
                Log.d(Log.Tag.OTHER, TAG + "[receiveMethod] Unknown method received. method name = " + method);
                result.notImplemented();
                break;
        }
    }

    /**
     * With cound_down false, the counter only advances when the calendar date has changed since
     * the stored time.
     */
    public void issueNotifyIfNeeded(boolean cound_down) {
        final Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context == null) {
            Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] can not get application context");
            return;
        }

        if (!CasioLibPrefs.getTimeAdjustmentNotificationEnabled(context)) {
            Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] time adjustment notification disabled");
            return;
        }

        TimeAdjustmentStatus status = checkAllWatches();
        Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] status=" + status.toString());

        if (status.equals(TimeAdjustmentStatus.NoWatch)) {
            Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] Non Watch");
            // With no paired watch, the count restarts, so a later pairing waits a full period
            // before any notification.
            resetCheckCounter();
            resetAfterNotified();
            return;
        }

        Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] before Counter=" + mCheckCounter);
        boolean isOver = isOverCheckCounter(cound_down);
        Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] after  isOver=" + isOver + " Counter=" + mCheckCounter);
        if (!isOver) {
            resetAfterNotified();
            return;
        }

        // The counter is reset before the message is chosen, so an Error status also restarts the
        // count, even though it returns without notifying.
        resetCheckCounter();
        String title = null;
        String message = null;


        title = context.getString(R.string.cwl_notification_timeAdjustPopTitle);
        if (status.equals(TimeAdjustmentStatus.SuccessAll)) {
            message = context.getString(R.string.cwl_notification_timeAdjustAllSuccessPopText);
        } else if (status.equals((TimeAdjustmentStatus.FailedOneOrMore))) {
            message = context.getString(R.string.cwl_notification_timeAdjustFailurePopText);
        } else {
            Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] Unknown status. status = " + status);
            return;
        }

        // Passed to notifyMessage as its expiration value.
        int expiration = 8;
        CasioLibUtil.notifyMessage(context, title, message, expiration);
        Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] notifyMessage title=" + title + " message=" + message);

        setAfterNotified();
    }

    /**
     * Worked example: if now is 15:30 on day D, now minus 8 days is 15:30 on day D-8, truncated to
     * 00:00, so the range covers a little more than eight full days.
     */
    private TimeAdjustmentStatus checkAllWatches() {
        final long now = new Date().getTime();
        final long days = CHECK_PERIOD_OF_MILLISECOND;

        // Guards against a system clock set earlier than eight days after the epoch, where the
        // subtraction would go negative.
        if (days > now) {
            Log.d(Log.Tag.OTHER, TAG + "[checkAllWatches] Wrong date from system");
            return TimeAdjustmentStatus.Error;
        }
        // Range starts at midnight of the day the check period begins
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(now - days));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        final long start = calendar.getTimeInMillis();
        final long end = now;

        return checkAllWatchesWithinRange(start, end);
    }

    /**
     * Starts from SuccessAll and drops to FailedOneOrMore if any one watch fails; the loop does
     * not stop early.
     */
    private TimeAdjustmentStatus checkAllWatchesWithinRange(long start, long end) {
        if (!hasPairedWatch()) {
            return TimeAdjustmentStatus.NoWatch;
        }
        TimeAdjustmentStatus ret = TimeAdjustmentStatus.SuccessAll;
        for (WatchInfo watchInfo : getPairedWatchInfoList()) {
            if (!isLastAdjustTimeWithinRange(watchInfo, start, end)) {
                ret = TimeAdjustmentStatus.FailedOneOrMore;
            }
        }
        return ret;
    }

    private boolean isLastAdjustTimeWithinRange(WatchInfo watchInfo, long start, long end) {
        if (start > end) {
            Log.d(Log.Tag.OTHER, TAG + "[isLastAdjustTimeWithinRange] start=" + start + " > end=" + end);
            return false;
        }

        final long msec = getLastAdjustmentTime(watchInfo);
        // Zero means no adjustment was found; both bounds are inclusive.
        if (msec == 0 || start > msec || msec > end) {
            return false;
        }
        return true;
    }

    /**
     * Prefers the database's recorded adjustment time; only when that is 0 does it scan the
     * history for the largest GTS time among the listed kinds, leaving 0 if none match.
     */
    public static long getLastAdjustmentTime(WatchInfo watchInfo) {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        long lastAdjustmentTime = dbHelper.getLastAdjustmentTimeMillisecond(watchInfo);
        if (lastAdjustmentTime == 0) {
            // Fall back to the latest time-setting connection in the history
            for (WatchInfo.ConnectionHistory connectionHistory : dbHelper.getConnectionHistoryList(watchInfo)) {
                long m = 0;
                TimeCorrectInfo.GtsTime g = connectionHistory.getGtsTime();
                switch (connectionHistory.getKinds()) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 13:
                    case 14:
                    case 128:
                        m = g.getTime();
                        if (lastAdjustmentTime < m) {
                            lastAdjustmentTime = m;
                        }
                        break;
                    default:
                        break;
                }
            }

        }
        return lastAdjustmentTime;
    }

    /**
     * Returns the enum constant's name, e.g. "SuccessAll" or "NoWatch", for Flutter to compare.
     */
    public String getLatestResult() {
        TimeAdjustmentStatus status = checkAllWatches();
        return status.toString();
    }

    /**
     * Saves the zero count with the current time, so later calls measure calendar-day changes from
     * this moment.
     */
    public void resetCheckCounter() {
        synchronized (mCheckCounterLock) {
            Context context = CasioWatchLibPlugin.getApplicationContext();
            Calendar calendar = Calendar.getInstance();
            long current = calendar.getTimeInMillis();
            mCheckCounter = 0;
            CWLPrefs.setTimeAdjustmentCount(context, mCheckCounter, current);
            Log.d(Log.Tag.OTHER, TAG + " resetCheckCounter mCheckCounter=" + mCheckCounter);
        }
    }

    public int getCheckCounter() {
        return mCheckCounter;
    }

    /**
     * Restarts the count only when exactly one listed watch reports isPaired(); zero or several
     * leave it untouched.
     */
    public void resetCounterIfNeeded() {
        int cnt = 0;
        for (WatchInfo watchInfo : getPairedWatchInfoList()) {
            Log.d(Log.Tag.OTHER, TAG + " resetCounterIfNeeded watchInfo.getDeviceName=" + watchInfo.getDeviceName() + " getConnectedTime=" + watchInfo.getConnectedTime() + " isPaired=" + watchInfo.isPaired());
            if (watchInfo.isPaired()) {
                cnt++;
            }
        }
        Log.d(Log.Tag.OTHER, TAG + " resetCounterIfNeeded cnt=" + cnt);

        if (cnt == 1) {
            resetCheckCounter();
        }
    }

    /**
     * Worked example: stored time yesterday gives diff 1, the counter goes from 7 to 8 and is
     * saved with now, and since 8 >= CHECK_PERIOD_OF_COUNT the result is true; on the same day
     * with cound_down false nothing changes.
     */
    private boolean isOverCheckCounter(boolean cound_down) {
        synchronized (mCheckCounterLock) {
            Context context = CasioWatchLibPlugin.getApplicationContext();

            long lastTimeAdjustmentUnixTime = CWLPrefs.getLastTimeAdjustmentUnixTime(context);

            Calendar cl = Calendar.getInstance();
            cl.setTimeInMillis(lastTimeAdjustmentUnixTime);

            Calendar current = Calendar.getInstance();
            int diff = (int) diff(cl, current);

            Log.d(Log.Tag.OTHER, TAG + " isOverCheckCounter isTest=" + cound_down + " mCheckCounter=" + mCheckCounter + " diff=" + diff);

            if (cound_down || diff > 0) {
                mCheckCounter += 1;
                // Storing the current time means later calls on the same day see diff 0 and do not
                // count again.
                CWLPrefs.setTimeAdjustmentCount(context, mCheckCounter, current.getTimeInMillis());
            } else if (diff < 0) {
                // Date moved backwards; start counting again
                resetCheckCounter();
            }

            if (mCheckCounter >= CHECK_PERIOD_OF_COUNT) {
                return true;
            }
            return false;
        }
    }

    private List<WatchInfo> getPairedWatchInfoList() {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        return dbHelper.getPairedWatchInfoList();
    }

    private boolean hasPairedWatch() {
        return !getPairedWatchInfoList().isEmpty();
    }

    private void setTimeAdjustmentNotificationEnabled(Map<String, Object> arguments) {
        final boolean enabled = (boolean)arguments.get("Enabled");
        // Writes the preference through the library service object rather than the application
        // context used elsewhere in this class.
        CasioLibPrefs.setTimeAdjustmentNotificationEnabled(Library.getInstance().mService, enabled);
        if (!enabled) {
            // Turning the feature off also clears pending progress and the notified flag, so
            // re-enabling starts from zero.
            resetCheckCounter();
            resetAfterNotified();
        }
    }

    // Returns the flag and clears it
    public boolean isAfterNotified() {
        synchronized (mIsAfterNotifiedLock) {
            boolean ret = mIsAfterNotified;
            mIsAfterNotified = false;
            return ret;
        }
    }

    private void setAfterNotified() {
        synchronized (mIsAfterNotifiedLock) {
            mIsAfterNotified = true;
        }
    }

    private void resetAfterNotified() {
        synchronized (mIsAfterNotifiedLock) {
            mIsAfterNotified = false;
        }
    }

    private long diff(Calendar cl1, Calendar cl2) {
        // Compare calendar dates in the system time zone
        LocalDate localDate1 = cl1.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
        LocalDate localDate2 = cl2.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
        Log.d(Log.Tag.OTHER, TAG + " diff localDate1=" + localDate1 + " localDate2=" + localDate2);

        // Counts whole calendar days, so 23:59 one day and 00:01 the next give 1, while the same
        // day gives 0 and an earlier second date gives a negative number.
        return ChronoUnit.DAYS.between(localDate1, localDate2);
    }
}
