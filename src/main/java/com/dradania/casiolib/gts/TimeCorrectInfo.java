package com.dradania.casiolib.gts;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Global Time Sync state, one per process: the offset of the corrected clock from the device
 * clock and where it came from, the GTS city and the OS time zone state, and the flow log.
 * TimeCorrectInfoUpdater fills it; every part reads the corrected clock here.
 */
public final class TimeCorrectInfo {

    private static final TimeCorrectInfo INSTANCE = new TimeCorrectInfo();

    /** Lines kept in the flow log. */
    private static final int MAX_LOG_LINES = 500;

    /** A time stamp of the corrected clock: its source, the corrected time and the offset used. */
    public static class GtsTime {

        /** Where a corrected time came from; the value is stored in the DB. */
        public enum TimeProvider {
            DEVICE(0), GPS(1);

            private final int mValue;

            TimeProvider(int aValue) {
                mValue = aValue;
            }

            public int getValue() {
                return mValue;
            }

            public static TimeProvider getTimeProvider(int aValue) {
                for (TimeProvider provider : values()) {
                    if (provider.mValue == aValue) {
                        return provider;
                    }
                }
                return DEVICE;
            }
        }

        private final TimeProvider mTimeProvider;
        private final long mTime;
        private final long mOffset;

        public GtsTime(TimeProvider aTimeProvider, long aTime, long aOffset) {
            mTimeProvider = aTimeProvider;
            mTime = aTime;
            mOffset = aOffset;
        }

        public TimeProvider getTimeProvider() {
            return mTimeProvider;
        }

        /** @return the corrected time (UTC milliseconds) */
        public long getTime() {
            return mTime;
        }

        /** @return corrected minus device time, in milliseconds */
        public long getOffset() {
            return mOffset;
        }

        @Override
        public String toString() {
            return "GtsTime{" + mTimeProvider + ", time=" + mTime + ", offset=" + mOffset + "}";
        }
    }

    private final Object mLock = new Object();
    private GtsTime.TimeProvider mTimeProvider = GtsTime.TimeProvider.DEVICE;
    private long mOffset;
    private CityInfo mCityInfo;
    private boolean mCityInfoByOsTimezone = true;
    private boolean mTzDSTUpdateFailed;
    private TimeZone mOSTimeZone;
    private long mOSTimeZoneUpdateTime;
    private boolean mTimeZoneManually;
    private boolean mTimezoneAuto = true;
    private String mSimOperator;
    private long mLaunchRealtime;
    private final Set<String> mTimeZoneChangedWhileConnected = new HashSet<>();
    private final ArrayDeque<String> mFlowLog = new ArrayDeque<>();

    private TimeCorrectInfo() {
    }

    public static TimeCorrectInfo getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- device clock and calendars

    /** @return the device clock, not corrected */
    public static long getDeviceCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static TimeZone getDeviceTimeZone() {
        return TimeZone.getDefault();
    }

    public static Calendar getDeviceCalendar() {
        return getDeviceCalendar(getDeviceCurrentTimeMillis());
    }

    public static Calendar getDeviceCalendar(long aTime) {
        return getCommonCalendar(getDeviceTimeZone(), aTime);
    }

    /** @return a Gregorian calendar at the corrected time in the default time zone */
    public static Calendar getCommonCalendar() {
        return getCommonCalendar(getInstance().getDefaultTimeZone());
    }

    public static Calendar getCommonCalendar(TimeZone aTimeZone) {
        return getCommonCalendar(aTimeZone, getInstance().currentTimeMillis());
    }

    /** @return a new Gregorian calendar of the zone, independent of the device locale */
    public static Calendar getCommonCalendar(TimeZone aTimeZone, long aTime) {
        Calendar calendar = new GregorianCalendar(aTimeZone, Locale.ENGLISH);
        calendar.setTimeInMillis(aTime);
        return calendar;
    }

    public static Calendar getCommonCalendarUTC() {
        return getCommonCalendarUTC(getInstance().currentTimeMillis());
    }

    public static Calendar getCommonCalendarUTC(long aTime) {
        return getCommonCalendar(getCommonTimeZoneUTC(), aTime);
    }

    public static Date getCommonDate(long aTime) {
        return new Date(aTime);
    }

    /** @param aGmtOffset an offset such as "+9:00" or "GMT+9:00" */
    public static TimeZone getCommonTimeZoneGMT(String aGmtOffset) {
        String id = aGmtOffset.startsWith("GMT") ? aGmtOffset : ("GMT" + aGmtOffset);
        return TimeZone.getTimeZone(id);
    }

    public static TimeZone getCommonTimeZoneUTC() {
        return TimeZone.getTimeZone("UTC");
    }

    // ---------------------------------------------------------------- corrected clock

    /** @return the corrected current time (UTC milliseconds) */
    public long currentTimeMillis() {
        synchronized (mLock) {
            return getDeviceCurrentTimeMillis() + mOffset;
        }
    }

    public Calendar currentCalendar() {
        return getCommonCalendar(getDefaultTimeZone(), currentTimeMillis());
    }

    public Calendar currentCalendarUTC() {
        return getCommonCalendarUTC(currentTimeMillis());
    }

    public Date currentDate() {
        return new Date(currentTimeMillis());
    }

    /** @return the corrected time now, with its source and offset */
    public GtsTime getCurrentGtsTime() {
        synchronized (mLock) {
            return new GtsTime(mTimeProvider, getDeviceCurrentTimeMillis() + mOffset, mOffset);
        }
    }

    /** Sets the corrected clock from a reference time read at the given device time. */
    void setCorrectTime(GtsTime.TimeProvider aProvider, long aReferenceTime, long aDeviceTime) {
        synchronized (mLock) {
            mTimeProvider = aProvider;
            mOffset = aReferenceTime - aDeviceTime;
        }
        addFlowLog("Set time provider=" + aProvider + ", offset=" + (aReferenceTime - aDeviceTime));
    }

    /** @return the zone the app shows times in: the OS zone that GTS last took over, else the OS zone */
    public TimeZone getDefaultTimeZone() {
        synchronized (mLock) {
            return (mOSTimeZone != null) ? mOSTimeZone : TimeZone.getDefault();
        }
    }

    // ---------------------------------------------------------------- city and time zone state

    /** @return the GTS city, or null before the first update */
    public CityInfo getCityInfo() {
        synchronized (mLock) {
            return mCityInfo;
        }
    }

    /** @return the GTS city; the city of the OS time zone while no update has set one */
    public DSTCityInfo getGtsCityInfo() {
        CityInfo cityInfo = getCityInfo();
        if (cityInfo == null) {
            cityInfo = DstWatchStateValuesCreator.getHTCityInfo(getDefaultTimeZone());
        }
        return new DSTCityInfo(cityInfo);
    }

    void setCityInfo(CityInfo aCityInfo, boolean aByOsTimezone) {
        synchronized (mLock) {
            mCityInfo = aCityInfo;
            mCityInfoByOsTimezone = aByOsTimezone;
        }
    }

    /** @return true while the GTS city follows the OS time zone rather than the TZ library */
    public boolean isCityInfoByOsTimezone() {
        synchronized (mLock) {
            return mCityInfoByOsTimezone;
        }
    }

    public void setCityInfoByOsTimezoneAtInitialize(CityInfo aCityInfo) {
        setCityInfo(aCityInfo, true);
        addFlowLog("[Init] city by OS timezone=" + ((aCityInfo != null) ? aCityInfo.getTimeZoneId() : null));
    }

    public boolean isTzDSTUpdateFailed() {
        synchronized (mLock) {
            return mTzDSTUpdateFailed;
        }
    }

    void setTzDSTUpdateFailed(boolean aFailed) {
        synchronized (mLock) {
            mTzDSTUpdateFailed = aFailed;
        }
    }

    public TimeZone getOSTimeZone() {
        synchronized (mLock) {
            return (mOSTimeZone != null) ? mOSTimeZone : TimeZone.getDefault();
        }
    }

    public void setOSTimeZone(TimeZone aTimeZone) {
        synchronized (mLock) {
            mOSTimeZone = aTimeZone;
        }
    }

    /** Sets the OS zone and records when it was taken over. */
    public void setOSTimeZoneWithUpdateTime(TimeZone aTimeZone) {
        synchronized (mLock) {
            mOSTimeZone = aTimeZone;
            mOSTimeZoneUpdateTime = currentTimeMillis();
        }
    }

    public void setTimeZoneManually(boolean aManually) {
        synchronized (mLock) {
            mTimeZoneManually = aManually;
        }
    }

    public String getSimOperator() {
        synchronized (mLock) {
            return mSimOperator;
        }
    }

    public void setSimOperator(String aSimOperator) {
        synchronized (mLock) {
            mSimOperator = aSimOperator;
        }
    }

    public boolean isTimeZoneChangedWhileConnected(BluetoothDevice aDevice) {
        synchronized (mLock) {
            return mTimeZoneChangedWhileConnected.contains(aDevice.getAddress());
        }
    }

    public void setTimeZoneChangedWhileConnected(BluetoothDevice aDevice) {
        synchronized (mLock) {
            mTimeZoneChangedWhileConnected.add(aDevice.getAddress());
        }
    }

    public void resetTimeZoneChangedWhileConnected(BluetoothDevice aDevice) {
        synchronized (mLock) {
            mTimeZoneChangedWhileConnected.remove(aDevice.getAddress());
        }
    }

    /**
     * Drops the correction and the city, back to the device clock and the OS zone.
     *
     * @param aTimezoneAuto whether the OS sets its time zone automatically
     */
    public void reset(boolean aTimezoneAuto) {
        synchronized (mLock) {
            mTimeProvider = GtsTime.TimeProvider.DEVICE;
            mOffset = 0;
            mCityInfo = null;
            mCityInfoByOsTimezone = true;
            mTzDSTUpdateFailed = false;
            mOSTimeZone = null;
            mTimezoneAuto = aTimezoneAuto;
            mTimeZoneManually = !aTimezoneAuto;
            mTimeZoneChangedWhileConnected.clear();
        }
        addFlowLog("Reset timezoneAuto=" + aTimezoneAuto);
    }

    public void setLaunchRealtimeNow() {
        synchronized (mLock) {
            mLaunchRealtime = SystemClock.elapsedRealtime();
        }
    }

    // ---------------------------------------------------------------- log

    /** Adds a time-stamped line to the flow log that GtsManager dumps. */
    public void addFlowLog(String aMessage) {
        String stamp = new SimpleDateFormat(GTSClock.FORMAT_LOG_DATE_TIME, Locale.ENGLISH)
            .format(new Date(getDeviceCurrentTimeMillis()));
        synchronized (mFlowLog) {
            mFlowLog.addLast(stamp + " " + aMessage);
            while (mFlowLog.size() > MAX_LOG_LINES) {
                mFlowLog.removeFirst();
            }
        }
        Log.d(Log.Tag.GTS, aMessage);
    }

    /** Same flow log, for callers outside the GTS flow. */
    public void addLog(String aMessage) {
        addFlowLog(aMessage);
    }

    /** @return the state and the flow log as text */
    public String getDumpText() {
        StringBuilder sb = new StringBuilder();
        synchronized (mLock) {
            CityInfo city = mCityInfo;
            sb.append("provider=").append(mTimeProvider)
                .append("\noffset=").append(mOffset)
                .append("\ncity=").append((city != null) ? city.getTimeZoneId() : null)
                .append("\ncityByOsTimezone=").append(mCityInfoByOsTimezone)
                .append("\ntzDSTUpdateFailed=").append(mTzDSTUpdateFailed)
                .append("\nosTimeZone=").append((mOSTimeZone != null) ? mOSTimeZone.getID() : null)
                .append("\nosTimeZoneUpdateTime=").append(mOSTimeZoneUpdateTime)
                .append("\ntimezoneAuto=").append(mTimezoneAuto)
                .append("\ntimeZoneManually=").append(mTimeZoneManually)
                .append("\nsimOperator=").append(mSimOperator)
                .append("\nlaunchRealtime=").append(mLaunchRealtime)
                .append('\n');
        }
        synchronized (mFlowLog) {
            for (String line : mFlowLog) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }
}
