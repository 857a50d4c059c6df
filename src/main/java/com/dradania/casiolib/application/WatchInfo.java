/*
 * Keeps one watch's stored settings and history in memory, together with the short-lived state of
 * its advertising. Nested enums carry the integers the DB stores, and their lookups turn unknown
 * values into a default. Connection history and daily status are read and written through
 * CasioLib's DB helper, and time stamps come from TimeCorrectInfo. Each advertise packet restarts
 * a delayed task on the listener's Handler; when the task fires after the timeout, the change is
 * posted to the listener. All advertise fields share one lock.
 */
package com.dradania.casiolib.application;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.SparseLongArray;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo.GtsTime;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A watch's record: what CasioLibDBHelper stores in paired_watch and loads from it, plus the state
 * kept while the watch advertises. Two records are equal when they name the same device address.
 */
public class WatchInfo {

    /** Time after the last advertise packet during which the watch counts as advertising. */
    private static final long ADVERTISE_TIMEOUT = 10 * 1000;

    /** A watch button. */
    public enum Button {
        /**
         * Order matters: the constructor pairs BUTTON1..BUTTON5 by position with the model's
         * default functions.
         */
        BUTTON1, BUTTON2, BUTTON3, BUTTON4, BUTTON5
    }

    /** The music function that a watch button runs; the value is the one stored in the DB. */
    public enum ButtonFunction {
        /**
         * These ints are persisted, so changing one misreads rows already stored.
         */
        NEXT(0), PLAY_PAUSE(1), BACK(2), VOLUME_PLUS(3), VOLUME_MINUS(4);

        private final int mValue;

        ButtonFunction(int aValue) {
            mValue = aValue;
        }

        public int getValue() {
            return mValue;
        }

        /** @return the function of the stored value, or NEXT for an unknown value */
        public static ButtonFunction getButtonFunction(int aValue) {
            // Linear scan over the five constants. For example, 2 gives BACK, while 7 falls
            // through to NEXT rather than null, so a bad stored value never leaves a button
            // without a function.
            for (ButtonFunction function : values()) {
                if (function.mValue == aValue) {
                    return function;
                }
            }
            return NEXT;
        }
    }

    /** Kinds of time stamps kept per watch; the key is stored in the DB's time_data column. */
    public enum TimeDataType {
        /**
         * Keys double as SparseLongArray keys in getTime and setTime and are stored in the DB, so
         * each must stay unique and unchanged.
         */
        SET_TIME_LATEST(0),
        GET_REWRITE_STEP_COUNT_DATA_TIME(1),
        NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP(2),
        NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP(3),
        NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM(4),
        WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA(5),
        GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO(6),
        GET_GOOGLE_ANALYTICS_DATA_LATEST(7);

        private final int mKey;

        TimeDataType(int aKey) {
            mKey = aKey;
        }

        public int getKey() {
            return mKey;
        }
    }

    /** Where the time zone written to the watch on connect came from. */
    public enum TzProvider {
        /**
         * Stored as an int with each ConnectionHistory; getTzProvider maps any unknown int back to
         * UNKNOWN.
         */
        UNKNOWN(0), DEVICE(1), TZ_LIB(2);

        private final int mValue;

        TzProvider(int aValue) {
            mValue = aValue;
        }

        public int getValue() {
            return mValue;
        }

        public static TzProvider getTzProvider(int aValue) {
            for (TzProvider provider : values()) {
                if (provider.mValue == aValue) {
                    return provider;
                }
            }
            return UNKNOWN;
        }
    }

    /** Told when a watch starts or stops advertising. */
    public interface IOnAdvertiseStateChangedListener {
        /**
         * Runs on the Handler given with the listener, both when advertising starts and when the
         * timeout task fires. It gets no flag, so it must call isAdvertising to learn the new
         * state.
         */
        void onChangedAdvertiseState(WatchInfo aWatchInfo);
    }

    /** One connection of the watch: the corrected time, the kinds of connection and the zone set. */
    public static class ConnectionHistory {
        /**
         * Immutable once built; saveConnectionHistory fills it from the zone values kept since the
         * last connect.
         */
        private final GtsTime mGtsTime;
        /**
         * Passed through unchanged from saveConnectionHistory's argument; nothing in this class
         * interprets it.
         */
        private final int mKinds;
        private final int mTimeZoneInMinute;
        private final int mDstOffsetInMinute;
        private final TzProvider mTzProvider;

        public ConnectionHistory(GtsTime aGtsTime, int aKinds, int aTimeZoneInMinute,
                                 int aDstOffsetInMinute, TzProvider aTzProvider) {
            mGtsTime = aGtsTime;
            mKinds = aKinds;
            mTimeZoneInMinute = aTimeZoneInMinute;
            mDstOffsetInMinute = aDstOffsetInMinute;
            mTzProvider = aTzProvider;
        }

        public GtsTime getGtsTime() {
            return mGtsTime;
        }

        public int getKinds() {
            return mKinds;
        }

        public int getTimeZoneInMinute() {
            return mTimeZoneInMinute;
        }

        public int getDstOffsetInMinute() {
            return mDstOffsetInMinute;
        }

        public TzProvider getTzProvider() {
            return mTzProvider;
        }

        @Override
        public String toString() {
            return "ConnectionHistory{" + mGtsTime + ", kinds=" + mKinds + ", tz=" + mTimeZoneInMinute
                + ", dst=" + mDstOffsetInMinute + ", tzProvider=" + mTzProvider + "}";
        }
    }

    /** The watch's status of one UTC day (date as yyyyMMdd). A value of -1 is unmeasured. */
    public static class StatusInfo {
        /**
         * Day key built by getDateFromTime; being yyyyMMdd, it sorts in date order.
         */
        private final int mDate;
        /**
         * Has no -1 default, unlike the counters below. The constructor sets it, and
         * addSetTimeCount treats a negative value as 0.
         */
        private int mSetTimeCount;
        /**
         * The fields from here start at -1, so a value never read from the watch stays distinct
         * from a measured 0.
         */
        private int mSetTimeOtherBLECount = -1;
        private int mChargePower = -1;
        private int mChargePowerDa = -1;
        private int mBatteryPeak = -1;
        private int mSleepTime = -1;
        private int mGpsTimePlaceGetCount = -1;
        private int mAutoHandSetHands = -1;
        private int mLightCount = -1;
        private int mBuzzerCount = -1;
        private int mTideCalcCount = -1;
        private int mSecondHandPositionAutoDetectionMaxValue = -1;
        private int mMinuteHandPositionAutoDetectionMaxValue = -1;
        /**
         * The error flags start false and have no unmeasured state.
         */
        private boolean mSecondHandPositionAutoDetectionPolarityError;
        private boolean mSecondHandPositionAutoDetectionGearError;
        private boolean mMinuteHandPositionAutoDetectionGearError;
        private boolean mPulseControllerError;

        public StatusInfo(int aDate, int aSetTimeCount) {
            mDate = aDate;
            mSetTimeCount = aSetTimeCount;
        }

        /** @return the UTC date of the time as yyyyMMdd, e.g. 20240131 */
        public static int getDateFromTime(long aUtcMillis) {
            Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(aUtcMillis);
            // Calendar.MONTH is zero-based, hence the +1. For example, 5 March 2024 UTC gives
            // 20240000 + 300 + 5 = 20240305.
            return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH);
        }

        /** @return today's stored status of the device, or a new one with no adjustment counted */
        public static StatusInfo getTodayWatchStatus(BluetoothDevice aDevice) {
            // Uses TimeCorrectInfo's corrected time, not the raw device clock, to pick today's UTC
            // key.
            int today = getDateFromTime(TimeCorrectInfo.getInstance().currentTimeMillis());
            // Null means no row for today yet. The fresh record returned in that case is not
            // written to the DB here.
            StatusInfo info = CasioLib.getInstance().getDBHelper().getWatchStatus(aDevice, today);
            return (info != null) ? info : new StatusInfo(today, 0);
        }

        public void addSetTimeCount(int aCount) {
            // A stored -1 counts as 0 before adding, so -1 plus 2 gives 2, not 1.
            mSetTimeCount = Math.max(mSetTimeCount, 0) + aCount;
        }

        public int getDate() { return mDate; }
        public int getSetTimeCount() { return mSetTimeCount; }
        public int getSetTimeOtherBLECount() { return mSetTimeOtherBLECount; }
        public void setSetTimeOtherBLECount(int aValue) { mSetTimeOtherBLECount = aValue; }
        public int getChargePower() { return mChargePower; }
        public void setChargePower(int aValue) { mChargePower = aValue; }
        public int getChargePowerDa() { return mChargePowerDa; }
        public void setChargePowerDa(int aValue) { mChargePowerDa = aValue; }
        public int getBatteryPeak() { return mBatteryPeak; }
        public void setBatteryPeak(int aValue) { mBatteryPeak = aValue; }
        public int getSleepTime() { return mSleepTime; }
        public void setSleepTime(int aValue) { mSleepTime = aValue; }
        public int getGpsTimePlaceGetCount() { return mGpsTimePlaceGetCount; }
        public void setGpsTimePlaceGetCount(int aValue) { mGpsTimePlaceGetCount = aValue; }
        public int getAutoHandSetHands() { return mAutoHandSetHands; }
        public void setAutoHandSetHands(int aValue) { mAutoHandSetHands = aValue; }
        public int getLightCount() { return mLightCount; }
        public void setLightCount(int aValue) { mLightCount = aValue; }
        public int getBuzzerCount() { return mBuzzerCount; }
        public void setBuzzerCount(int aValue) { mBuzzerCount = aValue; }
        public int getTideCalcCount() { return mTideCalcCount; }
        public void setTideCalcCount(int aValue) { mTideCalcCount = aValue; }
        public int getSecondHandPositionAutoDetectionMaxValue() { return mSecondHandPositionAutoDetectionMaxValue; }
        public void setSecondHandPositionAutoDetectionMaxValue(int aValue) { mSecondHandPositionAutoDetectionMaxValue = aValue; }
        public int getMinuteHandPositionAutoDetectionMaxValue() { return mMinuteHandPositionAutoDetectionMaxValue; }
        public void setMinuteHandPositionAutoDetectionMaxValue(int aValue) { mMinuteHandPositionAutoDetectionMaxValue = aValue; }
        public boolean isSecondHandPositionAutoDetectionPolarityError() { return mSecondHandPositionAutoDetectionPolarityError; }
        public void setSecondHandPositionAutoDetectionPolarityError(boolean aValue) { mSecondHandPositionAutoDetectionPolarityError = aValue; }
        public boolean isSecondHandPositionAutoDetectionGearError() { return mSecondHandPositionAutoDetectionGearError; }
        public void setSecondHandPositionAutoDetectionGearError(boolean aValue) { mSecondHandPositionAutoDetectionGearError = aValue; }
        public boolean isMinuteHandPositionAutoDetectionGearError() { return mMinuteHandPositionAutoDetectionGearError; }
        public void setMinuteHandPositionAutoDetectionGearError(boolean aValue) { mMinuteHandPositionAutoDetectionGearError = aValue; }
        public boolean isPulseControllerError() { return mPulseControllerError; }
        public void setPulseControllerError(boolean aValue) { mPulseControllerError = aValue; }

        @Override
        public String toString() {
            // Prints only the date and the first three counters; the other fields stay out of
            // logs.
            return "StatusInfo{date=" + mDate + ", setTimeCount=" + mSetTimeCount
                + ", setTimeOtherBLECount=" + mSetTimeOtherBLECount + ", chargePower=" + mChargePower + "}";
        }
    }

    /**
     * The only field that equals and hashCode use. It is final, so a record never changes
     * identity.
     */
    private final BluetoothDevice mDevice;
    private String mDeviceName;
    /**
     * -1 until the DB assigns an id; isPaired tests for this.
     */
    private long mId = -1;
    private String mName;
    private long mPairingTime;
    private String mWatchIdForCollectLog;
    private long mConnectedTime;
    private int mConnectedOrder;
    /**
     * Filled in the constructor. Entries can be replaced but never removed, and getButtonFunction
     * returns NEXT for a missing key.
     */
    private final Map<Button, ButtonFunction> mButtonFunctions = new EnumMap<>(Button.class);
    /**
     * Both the getter and the setter copy, so no outside list ever aliases this one.
     */
    private List<String> mWTCityList = new ArrayList<>();
    private final Set<String> mFavoriteWTCities = new HashSet<>();
    private String mWTExtraCity;
    private int mAutoConnectTime;
    /**
     * Millisecond times held as decimal strings. Unlike the city list, the getter returns the live
     * list, so callers' changes reach it.
     */
    private List<String> mAutoConnectHistory = new ArrayList<>();
    private byte[] mTransGoogleAnalyticsData;
    private long mTransGoogleAnalyticsTimeForOnceADay;
    private byte mBatteryLogLatest;
    /**
     * Kept non-null: setBatteryLogHistory swaps in an empty array for null.
     */
    private byte[] mBatteryLogHistory = new byte[0];
    /**
     * Keyed by TimeDataType keys; setTimeData swaps in an empty array for null.
     */
    private SparseLongArray mTimeData = new SparseLongArray();
    /**
     * Replaced by a fresh copy on each setRemoteValueCache call; it starts as a cache built from
     * null.
     */
    private RemoteValueCache mRemoteValueCache = new RemoteValueCache(null);
    /**
     * Final, so every cache passed to setRemoteValueCache feeds this same display cache across
     * connections.
     */
    private final RemoteValueCache mRemoteValueCacheForDisplay = new RemoteValueCache(null);
    private boolean mEnableUpdateDigitalAttentionData;
    private String mModuleId;
    private byte[] mQxCode;
    private String mSerial;
    private String mModelNameGlobal;
    private String mWarrantyStartDate;
    private String mWarrantyPeriod;
    private boolean mIsSuccessDBInsert;
    private byte[] mManufacturerData;
    /**
     * Last successful write time per AirData type; a type never written reads as 0.
     */
    private final Map<AirData.Type, Long> mAirDataWriteSucceedTimes = new EnumMap<>(AirData.Type.class);

    // Time zone and DST written to the watch on this connection, kept for saveConnectionHistory.
    private int mCtsLtiTimeZoneInMinute;
    private int mCtsLtiDstOffsetInMinute;
    /**
     * clearCtsLtiDataOnConnect resets these to zeros and UNKNOWN. Without that reset, the last
     * connect's values go into the next saveConnectionHistory.
     */
    private TzProvider mCtsLtiTzProvider = TzProvider.UNKNOWN;

    // Advertise state.
    private final Object mAdvertiseLock = new Object();
    /**
     * Device clock time, not corrected time, of the last advertise packet; 0 means none seen. It
     * is compared only with the same clock.
     */
    private long mAdvertiseTime;
    private ConnectWatchClient.ConnectType mConnectType;
    private IOnAdvertiseStateChangedListener mAdvertiseListener;
    /**
     * Runs the timeout task and the listener calls. With no Handler set, no timeout is scheduled
     * and no change is reported.
     */
    private Handler mAdvertiseHandler;
    /**
     * One shared instance, so removeCallbacks can cancel a pending timeout before a new one is
     * posted.
     */
    private final Runnable mAdvertiseTimeoutTask = new Runnable() {
        @Override
        public void run() {
            notifyAdvertiseState();
        }
    };

    public WatchInfo(BluetoothDevice aDevice, String aDeviceName) {
        mDevice = aDevice;
        mDeviceName = aDeviceName;
        CasioLibUtil.DeviceType type = getDeviceType();
        // An unknown model takes ButtonFunction.values() in declaration order: BUTTON1 NEXT,
        // BUTTON2 PLAY_PAUSE, BUTTON3 BACK, BUTTON4 VOLUME_PLUS, BUTTON5 VOLUME_MINUS.
        ButtonFunction[] functions = (type != null) ? type.getDefaultWatchButtonFunctions() : ButtonFunction.values();
        Button[] buttons = Button.values();
        // Stops at the shorter array. With fewer defaults, the remaining buttons stay unmapped and
        // read as NEXT.
        for (int i = 0; i < buttons.length && i < functions.length; i++) {
            mButtonFunctions.put(buttons[i], functions[i]);
        }
    }

    public BluetoothDevice getDevice() { return mDevice; }
    public String getDeviceName() { return mDeviceName; }
    public void setDeviceName(String aDeviceName) { mDeviceName = aDeviceName; }
    public String getName() { return mName; }
    public void setName(String aName) { mName = aName; }
    public long getId() { return mId; }
    public void setId(long aId) { mId = aId; }

    /** @return true while the watch has a row in paired_watch (an id from the DB) */
    public boolean isPaired() {
        // Any id of 0 or more counts as paired; -1 is the initial value.
        return mId >= 0;
    }

    public long getPairingTime() { return mPairingTime; }
    public void setPairingTime(long aTime) { mPairingTime = aTime; }
    public String getWatchIdForCollectLog() { return mWatchIdForCollectLog; }
    public void setWatchIdForCollectLog(String aId) { mWatchIdForCollectLog = aId; }
    public long getConnectedTime() { return mConnectedTime; }
    public void setConnectedTime(long aTime) { mConnectedTime = aTime; }
    public int getConnectedOrder() { return mConnectedOrder; }
    public void setConnectedOrder(int aOrder) { mConnectedOrder = aOrder; }

    public ButtonFunction getButtonFunction(Button aButton) {
        ButtonFunction function = mButtonFunctions.get(aButton);
        // Fallback for buttons the constructor left unmapped.
        return (function != null) ? function : ButtonFunction.NEXT;
    }

    public void setButtonFunction(Button aButton, ButtonFunction aFunction) {
        mButtonFunctions.put(aButton, aFunction);
    }

    /** @return a copy of the world time cities, which the caller may change */
    public List<String> getWTCityList() { return new ArrayList<>(mWTCityList); }

    public void setWTCityList(List<String> aList) {
        // Copied, so later changes to the caller's list do not reach this record; a null list
        // throws.
        mWTCityList = new ArrayList<>(aList);
    }

    public boolean isFavoriteWTCity(String aCity) {
        return mFavoriteWTCities.contains(aCity);
    }

    public void setFavoriteWTCity(String aCity, boolean aFavorite) {
        if (aFavorite) {
            // A Set, so adding a favourite twice, or removing one that is absent, changes nothing.
            mFavoriteWTCities.add(aCity);
        } else {
            mFavoriteWTCities.remove(aCity);
        }
    }

    public String getWTExtraCity() { return mWTExtraCity; }
    public void setWTExtraCity(String aCity) { mWTExtraCity = aCity; }
    public int getAutoConnectTime() { return mAutoConnectTime; }
    public void setAutoConnectTime(int aTime) { mAutoConnectTime = aTime; }
    public List<String> getAutoConnectHistory() { return mAutoConnectHistory; }

    public void setAutoConnectHistory(List<String> aHistory) {
        mAutoConnectHistory = new ArrayList<>();
        for (String time : aHistory) {
            // Empty strings are dropped; a null element or a null list throws.
            if (!time.isEmpty()) {
                mAutoConnectHistory.add(time);
            }
        }
    }

    /** Appends the corrected current time to the auto-connect history and returns it. */
    public long addAutoConnectHistory() {
        // Corrected time, not device time; the same value is returned so the caller can use it.
        long now = TimeCorrectInfo.getInstance().currentTimeMillis();
        mAutoConnectHistory.add(String.valueOf(now));
        return now;
    }

    public byte[] getTransGoogleAnalyticsData() { return mTransGoogleAnalyticsData; }
    public void setTransGoogleAnalyticsData(byte[] aData) { mTransGoogleAnalyticsData = aData; }
    public long getTransGoogleAnalyticsTimeForOnceADay() { return mTransGoogleAnalyticsTimeForOnceADay; }
    public void setTransGoogleAnalyticsTimeForOnceADay(long aTime) { mTransGoogleAnalyticsTimeForOnceADay = aTime; }
    public byte getBatteryLogLatest() { return mBatteryLogLatest; }
    public void setBatteryLogLatest(byte aValue) { mBatteryLogLatest = aValue; }
    public byte[] getBatteryLogHistory() { return mBatteryLogHistory; }

    public void setBatteryLogHistory(byte[] aHistory) {
        mBatteryLogHistory = (aHistory != null) ? aHistory : new byte[0];
    }

    public SparseLongArray getTimeData() { return mTimeData; }

    public void setTimeData(SparseLongArray aTimeData) {
        mTimeData = (aTimeData != null) ? aTimeData : new SparseLongArray();
    }

    /** @return the stored time of the kind, 0 when none is stored */
    public long getTime(TimeDataType aType) {
        // An absent key gives 0, which callers cannot tell apart from a stored 0.
        return mTimeData.get(aType.getKey(), 0);
    }

    public void setTime(TimeDataType aType, long aTime) {
        mTimeData.put(aType.getKey(), aTime);
    }

    public RemoteValueCache getRemoteValueCache() { return mRemoteValueCache; }
    /**
     * Keeps a copy of the cache's values (a connection's cache is cleared when it closes); the
     * display values of the cache, read or written later too, reach the display cache.
     */
    public void setRemoteValueCache(RemoteValueCache aCache) {
        mRemoteValueCache = new RemoteValueCache(aCache.getData());
        // Links the source, not the copy, so display values keep arriving while the source serves
        // the connection.
        aCache.setDisplayCache(mRemoteValueCacheForDisplay);
    }
    public RemoteValueCache getRemoteValueCacheForDisplay() { return mRemoteValueCacheForDisplay; }
    public boolean isEnableUpdateDigitalAttentionData() { return mEnableUpdateDigitalAttentionData; }
    public void setEnableUpdateDigitalAttentionData(boolean aEnable) { mEnableUpdateDigitalAttentionData = aEnable; }
    public String getModuleId() { return mModuleId; }
    public void setModuleId(String aModuleId) { mModuleId = aModuleId; }
    public byte[] getQxCode() { return mQxCode; }
    public void setQxCode(byte[] aQxCode) { mQxCode = aQxCode; }
    public String getSerial() { return mSerial; }
    public void setSerial(String aSerial) { mSerial = aSerial; }
    public String getModelNameGlobal() { return mModelNameGlobal; }
    public void setModelNameGlobal(String aName) { mModelNameGlobal = aName; }
    public String getWarrantyStartDate() { return mWarrantyStartDate; }
    public void setWarrantyStartDate(String aDate) { mWarrantyStartDate = aDate; }
    public String getWarrantyPeriod() { return mWarrantyPeriod; }
    public void setWarrantyPeriod(String aPeriod) { mWarrantyPeriod = aPeriod; }

    /** @return the model the advertised name names, or null for an unknown name */
    public CasioLibUtil.DeviceType getDeviceType() {
        // Recomputed from the name on each call, so setDeviceName changes the model reported. The
        // constructor relies on this once mDeviceName is set.
        return CasioLibUtil.DeviceType.getDeviceType(mDeviceName);
    }

    /** @return the stored connection histories of this watch */
    public List<ConnectionHistory> getConnectionHistory() {
        // Queries the DB on each call; nothing is cached on this record.
        return CasioLib.getInstance().getDBHelper().getConnectionHistoryList(this);
    }

    /** Stores a connection of the given kinds at the corrected time, with the zone set on connect. */
    public void saveConnectionHistory(int aKinds) {
        // Uses whatever setCtsLtiDataOnConnect stored last. With no such call, it records zeros
        // and UNKNOWN.
        ConnectionHistory history = new ConnectionHistory(TimeCorrectInfo.getInstance().getCurrentGtsTime(),
            aKinds, mCtsLtiTimeZoneInMinute, mCtsLtiDstOffsetInMinute, mCtsLtiTzProvider);
        CasioLib.getInstance().getDBHelper().insertConnectionHistory(this, history);
    }

    public void setCtsLtiDataOnConnect(int aTimeZoneInMinute, int aDstOffsetInMinute, TzProvider aTzProvider) {
        mCtsLtiTimeZoneInMinute = aTimeZoneInMinute;
        mCtsLtiDstOffsetInMinute = aDstOffsetInMinute;
        mCtsLtiTzProvider = aTzProvider;
    }

    public void clearCtsLtiDataOnConnect() {
        setCtsLtiDataOnConnect(0, 0, TzProvider.UNKNOWN);
    }

    public long getAirDataWriteSucceedTime(AirData.Type aType) {
        Long time = mAirDataWriteSucceedTimes.get(aType);
        return (time != null) ? time : 0;
    }

    public void setAirDataWriteSucceedTime(AirData.Type aType, long aTime) {
        mAirDataWriteSucceedTimes.put(aType, aTime);
    }

    public boolean getIsSuccessDBInsert() { return mIsSuccessDBInsert; }
    public void setIsSuccessDBInsert(boolean aSuccess) { mIsSuccessDBInsert = aSuccess; }
    public byte[] getManufacturerData() { return mManufacturerData; }
    public void setManufacturerData(byte[] aData) { mManufacturerData = aData; }

    /** Marks the watch as advertising from now on, with the type of connection it asks for. */
    public void updateAdvertiseTime(ConnectWatchClient.ConnectType aConnectType) {
        boolean wasAdvertising;
        synchronized (mAdvertiseLock) {
            // Read before updating, so only a change from not advertising to advertising is
            // reported at once. Repeat packets within the timeout only restart the timer.
            wasAdvertising = isAdvertising();
            mAdvertiseTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
            mConnectType = aConnectType;
        }
        // Restarts the timer on every packet, so the timeout counts from the latest one. Packets
        // at 0 s and 6 s move the end from 10 s to 16 s.
        scheduleAdvertiseTimeout(ADVERTISE_TIMEOUT);
        if (!wasAdvertising) {
            notifyAdvertiseState();
        }
    }

    public boolean isAdvertising() {
        synchronized (mAdvertiseLock) {
            long elapsed = TimeCorrectInfo.getDeviceCurrentTimeMillis() - mAdvertiseTime;
            // A negative elapsed time, from a clock that went backwards, counts as not
            // advertising. A packet 9999 ms ago gives true; one 10000 ms ago gives false.
            return (mAdvertiseTime != 0) && (elapsed >= 0) && (elapsed < ADVERTISE_TIMEOUT);
        }
    }

    public ConnectWatchClient.ConnectType getConnectType() {
        synchronized (mAdvertiseLock) {
            return mConnectType;
        }
    }

    /** Takes over the advertise state of another record of the same watch. */
    public void setAdvertiseTime(WatchInfo aSource) {
        long remaining;
        synchronized (mAdvertiseLock) {
            mAdvertiseTime = aSource.mAdvertiseTime;
            mConnectType = aSource.mConnectType;
            // Measured from the copied time. For example, a packet 4000 ms ago leaves 6000 ms, so
            // the timeout fires when the source's would have. Once the time has passed, nothing is
            // scheduled and no change is reported here.
            remaining = ADVERTISE_TIMEOUT - (TimeCorrectInfo.getDeviceCurrentTimeMillis() - mAdvertiseTime);
        }
        if (remaining > 0) {
            scheduleAdvertiseTimeout(remaining);
        }
    }

    public void setOnUpdateAdvertiseStateListener(IOnAdvertiseStateChangedListener aListener, Handler aHandler) {
        synchronized (mAdvertiseLock) {
            if (mAdvertiseHandler != null) {
                // Cancels a timeout pending on the old Handler. No new one is posted, so the new
                // listener hears of no timeout until the next updateAdvertiseTime or
                // setAdvertiseTime.
                mAdvertiseHandler.removeCallbacks(mAdvertiseTimeoutTask);
            }
            mAdvertiseListener = aListener;
            mAdvertiseHandler = aHandler;
        }
    }

    private void scheduleAdvertiseTimeout(long aDelay) {
        synchronized (mAdvertiseLock) {
            if (mAdvertiseHandler != null) {
                mAdvertiseHandler.removeCallbacks(mAdvertiseTimeoutTask);
                // The extra millisecond means elapsed is at least ADVERTISE_TIMEOUT when the task
                // runs, so isAdvertising already reads false.
                mAdvertiseHandler.postDelayed(mAdvertiseTimeoutTask, aDelay + 1);
            }
        }
    }

    private void notifyAdvertiseState() {
        final IOnAdvertiseStateChangedListener listener;
        final Handler handler;
        // Copies under the lock and posts outside it, so the listener never runs while the lock is
        // held.
        synchronized (mAdvertiseLock) {
            listener = mAdvertiseListener;
            handler = mAdvertiseHandler;
        }
        if (listener == null || handler == null) {
            return;
        }
        // isAdvertising is read now, not when the posted task runs, so the logged state can differ
        // from what the listener later sees.
        Log.d(Log.Tag.BLUETOOTH, "advertise state changed. device=" + mDevice + ", advertising=" + isAdvertising());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A separate Runnable from the timeout task, so removeCallbacks on that task never
                // cancels a report already posted.
                listener.onChangedAdvertiseState(WatchInfo.this);
            }
        });
    }

    @Override
    public boolean equals(Object aObject) {
        if (this == aObject) {
            return true;
        }
        if (!(aObject instanceof WatchInfo)) {
            return false;
        }
        WatchInfo other = (WatchInfo) aObject;
        String address = (mDevice != null) ? mDevice.getAddress() : null;
        String otherAddress = (other.mDevice != null) ? other.mDevice.getAddress() : null;
        // Two records with no device, or with no address, are equal. The name, id and other fields
        // play no part.
        return (address == null) ? (otherAddress == null) : address.equals(otherAddress);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal addresses give equal hashes, and every record without an
        // address hashes to 0.
        return (mDevice != null && mDevice.getAddress() != null) ? mDevice.getAddress().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "WatchInfo{device=" + mDevice + ", deviceName=" + mDeviceName + ", name=" + mName
            + ", id=" + mId + "}";
    }
}
