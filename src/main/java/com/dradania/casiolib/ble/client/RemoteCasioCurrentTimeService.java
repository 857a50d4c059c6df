/*
 * Builds and writes the watch's time characteristics over GATT: a 10-byte current-time value and a
 * 2-byte local-time-information value. Both are derived from the home-time city, the shared
 * TimeCorrectInfo clock and a per-device write delay. writeCurrentTime builds its value first. For
 * devices flagged isHTDSTWatchStateAndDSTSettingWatch, a DST mismatch or a pending reconnect
 * request yields a marker instead of bytes; listeners then get status 4097 and nothing is written.
 * A started write updates WatchInfo and database records, and completion arrives later through
 * onCharacteristicWrite, which fans out to the registered listeners.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.text.format.DateFormat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class RemoteCasioCurrentTimeService extends RemoteGattServiceBase {
    public enum CurrentTimeType {
        AUTO,
        DST_ON,
        DST_OFF
    }

    // CURRENT_TIME 書き込み値の各フィールドのインデックス等
    private static final int CT_YEAR_FIRST_INDEX = 0;
    /**
     * The year is stored little-endian across two bytes: 2024 (0x07E8) puts 0xE8 at index 0 and
     * 0x07 at index 1.
     */
    private static final int CT_YEAR_FIRST_BIT_SHIFT = 0;
    private static final int CT_YEAR_SECOND_INDEX = 1;
    private static final int CT_YEAR_SECOND_BIT_SHIFT = 8;
    private static final int CT_YEAR_BIT_MASK = 0xff;
    private static final int CT_MONTH_INDEX = 2;
    private static final int CT_DAY_INDEX = 3;
    private static final int CT_HOURS_INDEX = 4;
    private static final int CT_MINUTES_INDEX = 5;
    private static final int CT_SECONDS_INDEX = 6;
    private static final int CT_DAY_OF_WEEK_INDEX = 7;
    /**
     * Weekday codes run from Monday=1 to Sunday=7, unlike Calendar, where Sunday=1 and Saturday=7.
     */
    private static final byte CT_DAY_OF_WEEK_MONDAY = 1;
    private static final byte CT_DAY_OF_WEEK_TUESDAY = 2;
    private static final byte CT_DAY_OF_WEEK_WEDNESDAY = 3;
    private static final byte CT_DAY_OF_WEEK_THURSDAY = 4;
    private static final byte CT_DAY_OF_WEEK_FRIDAY = 5;
    private static final byte CT_DAY_OF_WEEK_SATURDAY = 6;
    private static final byte CT_DAY_OF_WEEK_SUNDAY = 7;
    private static final int CT_FRACTIONS_INDEX = 8;
    private static final int CT_ADJUST_REASON_INDEX = 9;

    /**
     * Local time information sends offsets in 15-minute units: +540 minutes becomes 36, and a
     * 60-minute DST shift becomes 4.
     */
    private static final int LTI_DEVISION_NUMBER = 15;
    /**
     * The fractions byte counts 1/256 of a second.
     */
    private static final int CT_FRACTIONS_DEVISION_NUMBER = 256;

    /**
     * Two year bytes plus month, day, hours, minutes, seconds, weekday, fractions and adjust
     * reason make 10 bytes.
     */
    private static final int CT_VALUE_SIZE = 10;

    /**
     * Used only to log the time being written.
     */
    private static final CharSequence FORMAT = "yyyy\u5e74MM\u6708dd\u65e5 E\u66dc\u65e5 HH:mm z";

    public static final byte ADJUST_REASON_NONE = 0;
    public static final byte ADJUST_REASON_MANUAL_TIME_UPDATE = 1;
    public static final byte ADJUST_REASON_CHANGE_OF_TIMEZONE = 4;
    public static final byte ADJUST_REASON_DAYLIGHT_SAVINGS_TIME = 8;

    private final GattClientService mService;
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * Copy-on-write, so listeners can be added or removed while another thread is notifying.
     */
    private final List<IRemoteCasioCurrentTimeServiceListener> mListeners = new CopyOnWriteArrayList<IRemoteCasioCurrentTimeServiceListener>();

    public RemoteCasioCurrentTimeService(BluetoothGattWrapper wrapper, CasioLibUtil.DeviceType deviceType,
                                         GattClientService service, ConnectWatchClient client) {
        super(wrapper, deviceType, BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE);
        mService = service;
        mConnectWatchClient = client;
    }

    @Override
    public boolean onCharacteristicWrite(BleConstants.GattUuid service, BleConstants.GattUuid letter, int status, byte[] aReserveIds) {
        // Returns true only for this service's two characteristics, so other handlers can claim
        // the rest. A completed current-time write passes true to listeners, unlike the local
        // failure paths, which pass false.
        if (service == BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE && letter == BleConstants.GattUuid.LOCAL_TIME_INFORMATION) {
            notifyOnWriteLocalTimeInformation(status);
            return true;
        }
        if (service == BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE && letter == BleConstants.GattUuid.CURRENT_TIME) {
            notifyOnWriteCurrentTime(status, true);
            return true;
        }
        return false;
    }

    public void addListener(IRemoteCasioCurrentTimeServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IRemoteCasioCurrentTimeServiceListener aListener) {
        mListeners.remove(aListener);
    }

    private void notifyOnWriteLocalTimeInformation(int aStatus) {
        // Listeners are called on a snapshot, so any added or removed inside a callback take
        // effect from the next notification.
        List<IRemoteCasioCurrentTimeServiceListener> listeners = new ArrayList<IRemoteCasioCurrentTimeServiceListener>(mListeners);
        for (IRemoteCasioCurrentTimeServiceListener listener : listeners) {
            listener.onWriteLocalTimeInformation(aStatus);
        }
    }

    // 時刻書き込み成功時処理
    private void updateWatchInfoOnWriteCurrentTime() {
        // Runs as soon as writeCharacteristic reports the write started, before
        // onCharacteristicWrite confirms it.
        WatchInfo watchInfo = mService.getWatchInfo(getDevice());
        long nowMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
        watchInfo.setTime(WatchInfo.TimeDataType.SET_TIME_LATEST, nowMillis);
        if (watchInfo.getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
            // For these devices, the stored last-adjustment time becomes the value returned by
            // addAutoConnectHistory rather than the clock reading.
            nowMillis = watchInfo.addAutoConnectHistory();
        }
        mService.updateWatchInfo(watchInfo);
        // Auto time connections for part-time link skip the last-adjustment record, but the daily
        // set-time count below is still incremented.
        if (!mConnectWatchClient.isAutoTimeConnectionForPartTimeLink()) {
            CasioLib casioLib = CasioLib.getInstance();
            casioLib.getDBHelper().insertOrUpdateLastAdjustmentTimeMillisecond(watchInfo, nowMillis);
        }
        // Today's status entry is incremented by one and saved as a one-element list.
        WatchInfo.StatusInfo info = WatchInfo.StatusInfo.getTodayWatchStatus(watchInfo.getDevice());
        info.addSetTimeCount(1);
        List<WatchInfo.StatusInfo> infos = new ArrayList<WatchInfo.StatusInfo>(1);
        infos.add(info);
        CasioLib casioLib = CasioLib.getInstance();
        casioLib.getDBHelper().insertOrUpdateWatchStatusList(watchInfo.getDevice(), infos);
    }

    private void notifyOnWriteCurrentTime(int aStatus, boolean aUnregistListener) {
        List<IRemoteCasioCurrentTimeServiceListener> listeners = new ArrayList<IRemoteCasioCurrentTimeServiceListener>(mListeners);
        for (IRemoteCasioCurrentTimeServiceListener listener : listeners) {
            listener.onWriteCurrentTime(aStatus, aUnregistListener);
        }
    }

    // 書き込む時刻に加算する時間(ミリ秒)
    private int getCurrentTimeWriteDiff() {
        final CasioLibUtil.DeviceType deviceType = getDeviceType();
        int ret = 0;
        // The result is either 0 or 301 ms. It shifts both the written time and the summer-time
        // checks forward, so they describe the same instant.
        if (deviceType.isNeedCurrentTimeDiff()) {
            ret += 301;
        }
        Log.d(Log.Tag.BLUETOOTH, "getCurrentTimeWriteDiff() ret=" + ret);
        return ret;
    }

    private CurrentTimeValue createCurrentTimeValue(byte aAdjustReason, CurrentTimeType aType, boolean aHtDstStateAtDstWatchState) {
        final CasioLibUtil.DeviceType deviceType = getDeviceType();
        final boolean isHTDSTWatchStateAndDSTSettingWatch = deviceType.isHTDSTWatchStateAndDSTSettingWatch();
        Log.d(Log.Tag.BLUETOOTH, "WAC-11630 RemoteCasioCurrentTimeService.createCurrentTimeValue()"
                + " aAdjustReason=" + CasioLibUtil.toHexString(aAdjustReason)
                + ", aType=" + aType
                + ", aHtDstStateAtDstWatchState=" + aHtDstStateAtDstWatchState
                + ", deviceType.isHTDSTWatchStateAndDSTSettingWatch()=" + isHTDSTWatchStateAndDSTSettingWatch
                + ", CasioLibPrefs.isForceReconnectByDSTSetting(mService)=" + CasioLibPrefs.isForceReconnectByDSTSetting(mService));

        // The reconnect request is consumed here: the preference is cleared, so only the first
        // write after it returns the marker.
        if (isHTDSTWatchStateAndDSTSettingWatch && CasioLibPrefs.isForceReconnectByDSTSetting(mService)) {
            CasioLibPrefs.clearForceReconnectByDSTSetting(mService);
            // DST設定による再接続要求があるため時刻は書き込まない
            return CurrentTimeValue.newDstWatchStateChangedValue();
        }

        final TimeCorrectInfo tcInfo = TimeCorrectInfo.getInstance();

        // ホームタイム都市の情報を取得する
        boolean isUseTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(mService);
        DSTCityInfo dstCityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);
        CityInfo targetCityInfo;
        // Falls back to the city from DstWatchStateValuesCreator when the client holds no
        // home-time city.
        if (dstCityInfo == null) {
            targetCityInfo = DstWatchStateValuesCreator.getHTCityInfo(mService, deviceType);
        } else {
            targetCityInfo = dstCityInfo.getCityInfo();
        }

        final boolean isCityInfoByOsTimeZone = tcInfo.isCityInfoByOsTimezone();
        final Calendar calendar = tcInfo.currentCalendar();
        // 未対応都市(65533)でOSのタイムゾーンを使う場合は、カレンダーのDSTオフセットで判定する
        if (targetCityInfo.getCityNo() == 65533 && isCityInfoByOsTimeZone && !isUseTestLocationForHTCity) {
            // The calendar stays in the OS time zone. The delay is added before DST_OFFSET is
            // read, so the offset applies to the instant being written.
            calendar.add(Calendar.MILLISECOND, getCurrentTimeWriteDiff());
            int offset = calendar.get(Calendar.DST_OFFSET);
            Log.d(Log.Tag.BLUETOOTH, "WAC-11630 RemoteCasioCurrentTimeService.createCurrentTimeValue()"
                    + " CITY_NO_UNSUPPORT offset=" + offset);
            // AUTO skips both branches and writes OS local time unchanged; DST_ON while already in
            // DST, and DST_OFF while in standard time, also fall through.
            if(offset == 0 && aType == CurrentTimeType.DST_ON) {
                // 冬時間 -> 夏時間
                if (isHTDSTWatchStateAndDSTSettingWatch && !aHtDstStateAtDstWatchState) {
                    return CurrentTimeValue.newDstWatchStateChangedValue();
                }
                // To force DST, the city's DST difference in minutes is added; for example, 60
                // minutes adds 3,600,000 ms.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(targetCityInfo.getDstDiff(deviceType)));
            } else if(offset != 0 && aType == CurrentTimeType.DST_OFF) {
                // 夏時間 -> 冬時間
                if (isHTDSTWatchStateAndDSTSettingWatch && aHtDstStateAtDstWatchState) {
                    return CurrentTimeValue.newDstWatchStateChangedValue();
                }
                // To force standard time, the OS DST offset, already in milliseconds, is
                // subtracted.
                calendar.setTimeInMillis(calendar.getTimeInMillis() - offset);
            }
            // その他の場合は何もしない
        } else {
            // The calendar is re-zoned to the city's GMT zone, and summer time is then applied
            // only through the explicit shift below.
            calendar.setTimeZone(TimeCorrectInfo.getCommonTimeZoneGMT(targetCityInfo.getTimeZoneString(deviceType)));
            boolean isDST = false;
            // DST_OFF always yields false; AUTO asks the city whether summer time holds at now
            // plus the write delay.
            if(aType == CurrentTimeType.DST_ON || (aType == CurrentTimeType.AUTO && targetCityInfo.isSummerTime(tcInfo.currentTimeMillis() + getCurrentTimeWriteDiff(), deviceType))) {
                isDST = true;
            }
            // For these watches the requested DST state must match the state passed in for the
            // watch; otherwise no time is built and the marker is returned.
            if (isHTDSTWatchStateAndDSTSettingWatch && isDST != aHtDstStateAtDstWatchState) {
                return CurrentTimeValue.newDstWatchStateChangedValue();
            }
            if (isDST) {
                // 夏時間
                calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(targetCityInfo.getDstDiff(deviceType)));
            }
            // Unlike the OS-zone branch, the delay is added after the DST shift; both are plain
            // millisecond additions, so the order does not change the instant.
            calendar.add(Calendar.MILLISECOND, getCurrentTimeWriteDiff());
        }

        // Calls the static overload to pack the calendar fields into bytes.
        return CurrentTimeValue.newValue(createCurrentTimeValue(aAdjustReason, calendar));
    }

    private static byte[] createCurrentTimeValue(byte aAdjustReason, Calendar aCalendar) {
        byte[] ret = new byte[CT_VALUE_SIZE];

        Log.d(Log.Tag.BLUETOOTH, "createCurrentTimeValue() time="
                + DateFormat.format(FORMAT, aCalendar));

        int year_short = aCalendar.get(Calendar.YEAR);
        ret[CT_YEAR_FIRST_INDEX] = (byte)((year_short >>> CT_YEAR_FIRST_BIT_SHIFT) & CT_YEAR_BIT_MASK);
        ret[CT_YEAR_SECOND_INDEX] = (byte)((year_short >>> CT_YEAR_SECOND_BIT_SHIFT) & CT_YEAR_BIT_MASK);
        ret[CT_MONTH_INDEX] = (byte)(aCalendar.get(Calendar.MONTH) + 1/* Java Calendar Month is 0 .. 11 */);
        ret[CT_DAY_INDEX] = (byte)aCalendar.get(Calendar.DAY_OF_MONTH);
        ret[CT_HOURS_INDEX] = (byte)aCalendar.get(Calendar.HOUR_OF_DAY);
        ret[CT_MINUTES_INDEX] = (byte)aCalendar.get(Calendar.MINUTE);
        ret[CT_SECONDS_INDEX] = (byte)aCalendar.get(Calendar.SECOND);
        // Maps Calendar weekdays to the Monday-first 1..7 codes; 0 is written only for a value
        // outside the seven constants.
        switch (aCalendar.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY:
            ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_SUNDAY;
            break;
        case Calendar.MONDAY:
            ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_MONDAY;
            break;
        case Calendar.TUESDAY:
            ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_TUESDAY;
            break;
        case Calendar.WEDNESDAY:
            ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_WEDNESDAY;
            break;
        case Calendar.THURSDAY:
            ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_THURSDAY;
            break;
        case Calendar.FRIDAY:
            ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_FRIDAY;
            break;
        case Calendar.SATURDAY:
            ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_SATURDAY;
            break;
        default:
            ret[CT_DAY_OF_WEEK_INDEX] = 0/* unknown */;
            break;
        }

        // Milliseconds are scaled to 1/256 s by multiplying by 256 and truncating to seconds: 500
        // ms gives 128000 and then 128, and 999 ms gives 255, so the value fits in 0..255.
        ret[CT_FRACTIONS_INDEX] = (byte)TimeUnit.MILLISECONDS.toSeconds(aCalendar.get(Calendar.MILLISECOND)*CT_FRACTIONS_DEVISION_NUMBER);
        // The adjust reason is passed through unchanged from the caller.
        ret[CT_ADJUST_REASON_INDEX] = aAdjustReason;
        return ret;
    }

    private byte[] createLocalTimeInformationValue() {
        final CasioLibUtil.DeviceType deviceType = getDeviceType();
        final TimeCorrectInfo tcInfo = TimeCorrectInfo.getInstance();

        // ホームタイム都市の情報を取得する
        boolean isUseTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(mService);
        DSTCityInfo cityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);
        CityInfo targetCityInfo;
        if (cityInfo == null) {
            targetCityInfo = DstWatchStateValuesCreator.getHTCityInfo(mService, deviceType);
        } else {
            targetCityInfo = cityInfo.getCityInfo();
        }

        int timeZone_minute = 0;
        int dstOffset_minute = 0;
        final boolean isCityInfoByOsTimeZone = tcInfo.isCityInfoByOsTimezone();
        // 未対応都市(65533)でOSのタイムゾーンを使う場合は、カレンダーのオフセットを使う
        if (targetCityInfo.getCityNo() == 65533 && isCityInfoByOsTimeZone && !isUseTestLocationForHTCity) {
            // The write delay is added before the offsets are read, so a DST change within that
            // delay is reflected.
            final Calendar calendar = tcInfo.currentCalendar();
            calendar.add(Calendar.MILLISECOND, getCurrentTimeWriteDiff());
            // Both offsets come from the OS zone in milliseconds and are truncated to whole
            // minutes.
            timeZone_minute = (int)TimeUnit.MILLISECONDS.toMinutes(calendar.get(Calendar.ZONE_OFFSET));
            dstOffset_minute = (int)TimeUnit.MILLISECONDS.toMinutes(calendar.get(Calendar.DST_OFFSET));
        } else {
            // Here the city's standard offset is used, plus its DST difference only when summer
            // time holds at now plus the write delay.
            timeZone_minute = targetCityInfo.getTimeZone(deviceType);
            if(targetCityInfo.isSummerTime(tcInfo.currentTimeMillis() + getCurrentTimeWriteDiff(), deviceType)) {
                dstOffset_minute = targetCityInfo.getDstDiff(deviceType);
            }
        }

        // Integer division truncates toward zero, so -210 minutes becomes -14; any remainder below
        // 15 minutes is dropped.
        byte[] value = new byte[] {
                (byte) (timeZone_minute / LTI_DEVISION_NUMBER),
                (byte) (dstOffset_minute / LTI_DEVISION_NUMBER)
        };

        // 接続時のタイムゾーン情報を記録する
        BluetoothDevice device = getDevice();
        WatchInfo info = mService.getWatchInfo(device);
        // The unscaled minute values, and whether they came from the OS zone, are set on WatchInfo
        // as the connection-time zone record.
        info.setCtsLtiDataOnConnect(timeZone_minute, dstOffset_minute,
                (isCityInfoByOsTimeZone ? WatchInfo.TzProvider.DEVICE
                        : WatchInfo.TzProvider.TZ_LIB));

        return value;
    }

    public void writeCurrentTime(byte aAdjustReason, int aRequestId) {
        // The short form lets the city decide DST and passes false as the watch's DST state.
        writeCurrentTime(aAdjustReason, aRequestId, CurrentTimeType.AUTO, false);
    }

    public void writeCurrentTime(byte aAdjustReason, int aRequestId, CurrentTimeType aType, boolean aHtDstWatchState) {
        CurrentTimeValue value = createCurrentTimeValue(aAdjustReason, aType, aHtDstWatchState);
        // The marker carries null bytes, so this check must come before the write; listeners
        // receive status 4097 with false, and nothing is sent.
        if (value.mIsHTDSTWatchStateAndDSTSettingWatch) {
            Log.w(Log.Tag.BLUETOOTH, "WAC-11630 writeCurrentTime() => STATUS_ERR_NEED_RECONNECT");
            notifyOnWriteCurrentTime(4097, false);
            return;
        }
        // The fourth argument is the index of the adjust-reason byte, cast to byte.
        boolean res = writeCharacteristic(BleConstants.GattUuid.CURRENT_TIME, value.mValue, aRequestId, (byte) CT_ADJUST_REASON_INDEX);
        Log.d(Log.Tag.BLUETOOTH, "writeCurrentTime() success="+res+", dst_type=" + aType);
        if (res) {
            // WatchInfo and the database are updated when the write starts; a failed start instead
            // reports status 6 to listeners with false.
            updateWatchInfoOnWriteCurrentTime();
        } else {
            notifyOnWriteCurrentTime(6, false);
        }
    }

    public void writeLocalTimeInformation() {
        byte[] value = createLocalTimeInformationValue();
        // Only a failed start is reported here; the completion status comes through
        // onCharacteristicWrite.
        boolean res = writeCharacteristic(BleConstants.GattUuid.LOCAL_TIME_INFORMATION, value, 2);
        Log.d(Log.Tag.BLUETOOTH, "writeLocalTimeInformation() success=" + res);
        if (!res) {
            notifyOnWriteLocalTimeInformation(6);
        }
    }

    /**
     * Holds either the packed bytes with the flag false, or the marker with null bytes and the
     * flag true; the two factory methods keep those pairings.
     */
    private static final class CurrentTimeValue {
        private final byte[] mValue;
        private final boolean mIsHTDSTWatchStateAndDSTSettingWatch;

        private CurrentTimeValue(byte[] aValue, boolean aIsHTDSTWatchStateAndDSTSettingWatch) {
            mValue = aValue;
            mIsHTDSTWatchStateAndDSTSettingWatch = aIsHTDSTWatchStateAndDSTSettingWatch;
        }

        static public CurrentTimeValue newValue(byte[] aValue) {
            return new CurrentTimeValue(aValue, false/* aIsHTDSTWatchStateAndDSTSettingWatch */);
        }

        static public CurrentTimeValue newDstWatchStateChangedValue() {
            return new CurrentTimeValue(null/* aValue */, true/* aIsHTDSTWatchStateAndDSTSettingWatch */);
        }
    }

    public interface IRemoteCasioCurrentTimeServiceListener {
        void onWriteLocalTimeInformation(int aStatus);
        /**
         * The boolean is true for the write-completion callback and false when the write was
         * skipped or failed to start.
         */
        void onWriteCurrentTime(int aStatus, boolean aUnregistResources);
    }
}
