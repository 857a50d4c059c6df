/*
 * Turns the watch-features GATT service into per-setting read, write and change callbacks, and
 * adds helpers that read and patch fixed offsets inside the setting values. Each setting is one
 * row of the Feature table. read() and write() put the row's ID in front of the payload and send
 * it through writeQueued, which keeps every accepted payload per characteristic so
 * onCharacteristicWrite can match each acknowledgement, in order, to the feature that was written.
 * Reads are counted in mPendingReads: an incoming CASIO_ALL_FEATURES notification is a read result
 * while a count is outstanding for its feature, and a change otherwise. Every listener call is
 * posted to mHandler and runs over a snapshot of mListeners.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ウォッチ機能サービス(CASIO_WATCH_FEATURES_SERVICE)のクライアント。
 * <p>
 * 設定値は機能ごとの1バイトの ID で区別し、3本のキャラクタリスティックでやり取りする:
 * <ul>
 * <li>読み込み: CASIO_READ_REQUEST_FOR_ALL_FEATURES へ [ID, 引数...] を書き、
 * ウォッチが CASIO_ALL_FEATURES で通知する [ID, 値...] を待って onReadX(状態, 値) へ渡す。</li>
 * <li>書き込み: CASIO_ALL_FEATURES へ [ID, 値...] を書き、その書き込み応答で onWriteX(状態) を呼ぶ。</li>
 * <li>要求していない CASIO_ALL_FEATURES の通知は onChangedX(値) へ渡す。</li>
 * </ul>
 * 番号付きの設定(都市名、DST 設定など)は値の先頭バイトが番号。
 * データ転送用の CASIO_CONVOY と CASIO_DATA_REQUEST_SP は実キャラクタリスティックとして直接読み書きする。
 * 各機能の ID と通知の配り方は {@link Feature} の表にまとめる。
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
    /** 要求が出せなかったときの状態 */
    private static final int STATUS_FAILURE = BluetoothGatt.GATT_FAILURE;

    /**
     * Adapts a decoded read result to one listener method. aValue is the payload with the ID byte
     * already removed, or an empty array when the request failed before any reply. For
     * APP_INFORMATION it is the single match byte built in dispatchRead.
     */
    private interface ReadCallback {
        void call(RemoteWatchFeatureServiceListenerBase aListener, int aStatus, byte[] aValue);
    }

    /**
     * Called once for each acknowledged write, or straight away with STATUS_FAILURE when the write
     * could not be started. For batched writes, aValue is whatever follows the status byte in the
     * batch reply.
     */
    private interface WriteCallback {
        /** aValue は書き込んだ値(ID を除く) */
        void call(RemoteWatchFeatureServiceListenerBase aListener, int aStatus, byte[] aValue);
    }

    /**
     * Used only for CASIO_ALL_FEATURES notifications that no pending read claims. Features whose
     * change handler is null fall back to their read handler in dispatchChanged.
     */
    private interface ChangedCallback {
        void call(RemoteWatchFeatureServiceListenerBase aListener, byte[] aValue);
    }

    /**
     * Returns 0 for a null or empty array, so the adapters never throw on the empty payload of a
     * failed read. For a TIDE_DATA payload {2, 7, 9} it returns 2.
     */
    private static byte first(byte[] aValue) {
        return (aValue == null || aValue.length == 0) ? 0 : aValue[0];
    }

    /**
     * Copies everything after the leading byte: {31, 5, 6} becomes {5, 6}. Null or empty input
     * gives an empty array rather than null, so listeners never receive null from this helper.
     */
    private static byte[] rest(byte[] aValue) {
        return (aValue == null || aValue.length == 0) ? new byte[0] : Arrays.copyOfRange(aValue, 1, aValue.length);
    }

    /**
     * Null stays null. An empty array, which is the payload of a failed read, becomes an empty
     * string, so a failed read of a text feature arrives as "" with a failure status.
     */
    private static String text(byte[] aValue) {
        return (aValue == null) ? null : new String(aValue, StandardCharsets.UTF_8);
    }

    /**
     * 機能の表。ID、値キャッシュのキー(無ければ null)、先頭バイトが番号か、
     * 読み込み・書き込み・変化の通知先。
     */
    enum Feature {
        /**
         * ID 1, cached under CASIO_SETTING_FOR_BLE. It has all three handlers, and both the read
         * adapter and the write adapter pass true as the extra flag.
         */
        SETTING_FOR_BLE(1, GattUuid.CASIO_SETTING_FOR_BLE, false,
                (l, s, v) -> l.onReadSettingForBLE(s, v, true), (l, s, v) -> l.onWriteSettingForBLE(s, true), (l, v) -> l.onChangedSettingForBLE(v)),
        /**
         * Read only. A write acknowledgement carrying ID 2 finds no write handler and is dropped,
         * and an unsolicited notification falls back to the read handler as a successful read.
         */
        BLE_FEATURES(2, null, false, (l, s, v) -> l.onReadBLEFeatures(s, v), null, null),
        SETTING_FOR_BASIC(3, GattUuid.CASIO_SETTING_FOR_BASIC, false,
                (l, s, v) -> l.onReadSettingForBasic(s, v), (l, s, v) -> l.onWriteSettingForBasic(s), null),
        SETTING_FOR_ALM(4, GattUuid.CASIO_SETTING_FOR_ALM, false,
                (l, s, v) -> l.onReadSettingForALM(s, v), (l, s, v) -> l.onWriteSettingForALM(s), null),
        SETTING_FOR_TMR(5, GattUuid.CASIO_SETTING_FOR_TMR, false,
                (l, s, v) -> l.onReadSettingForTMR(s, v), (l, s, v) -> l.onWriteSettingForTMR(s), null),
        SETTING_FOR_PROGRAM_TMR(6, GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR, false,
                (l, s, v) -> l.onReadSettingForProgramTMR(s, v), (l, s, v) -> l.onWriteSettingForProgramTMR(s), null),
        SETTING_FOR_STW_TARGET_TIME(7, GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME, false,
                (l, s, v) -> l.onReadSettingForSTWTargetTime(s, v), (l, s, v) -> l.onWriteSettingForSTWTargetTime(s), null),
        SETTING_FOR_STW_TARGET_LAST_TIME(8, null, false,
                (l, s, v) -> l.onReadSettingForSTWTargetLastTime(s, v), (l, s, v) -> l.onWriteSettingForSTWTargetLastTime(s), null),
        SETTING_FOR_STW(9, null, false,
                (l, s, v) -> l.onReadSettingForSTW(s, first(v) & 0xFF, v), (l, s, v) -> l.onWriteSettingForSTW(s), null),
        SETTING_FOR_STW_CONNECTION_PARAMETER(10, null, false,
                (l, s, v) -> l.onReadSettingForSTWConnectionParameter(s, v), (l, s, v) -> l.onWriteSettingForSTWConnectionParameter(s), null),
        /**
         * There is no write handler for ID 11, so only reads and change notifications reach
         * listeners.
         */
        STW_CONTROL(11, null, false, (l, s, v) -> l.onReadSTWControl(s, v), null, (l, v) -> l.onChangedSTWControl(v)),
        /**
         * No read handler. dispatchRead returns without posting anything for ID 12, so only write
         * acknowledgements and change notifications are delivered.
         */
        SETTING_FOR_HAND_SET(12, null, false, null, (l, s, v) -> l.onWriteSettingForHandSet(s), (l, v) -> l.onChangedWfsSettingForHandSet(v)),
        SETTING_FOR_EXERCISE(13, GattUuid.CASIO_SETTING_FOR_EXERCISE, false,
                (l, s, v) -> l.onReadSettingForExercise(s, v), (l, s, v) -> l.onWriteSettingForExercise(s), null),
        SETTING_FOR_RUN_MODE_FACE(14, GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE, false,
                (l, s, v) -> l.onReadSettingForRunModeFace(s, v), (l, s, v) -> l.onWriteSettingForRunModeFace(s), null),
        SETTING_FOR_CUSTOM_ALERT(15, GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT, false,
                (l, s, v) -> l.onReadSettingForCustomAlert(s, v), (l, s, v) -> l.onWriteSettingForCustomAlert(s), null),
        SETTING_FOR_RUN_MEASUREMENT(16, GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT, false,
                (l, s, v) -> l.onReadSettingForRunMeasurement(s, v), (l, s, v) -> l.onWriteSettingForRunMeasurement(s), null),
        SETTING_FOR_HEART_RATE_MONITOR(17, GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR, false,
                (l, s, v) -> l.onReadSettingForHeartRateMonitor(s, v), (l, s, v) -> l.onWriteSettingForHeartRateMonitor(s), null),
        SETTING_FOR_NOTIFICATION_METHOD(18, GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD, false,
                (l, s, v) -> l.onReadSettingForNotificationMethod(s, v), (l, s, v) -> l.onWriteSettingForNotificationMethod(s), null),
        SETTING_FOR_TARGET_VALUE(19, GattUuid.CASIO_SETTING_FOR_TARGET_VALUE, false,
                (l, s, v) -> l.onReadSettingForTargetValue(s, v), (l, s, v) -> l.onWriteSettingForTargetValue(s), null),
        SETTING_FOR_MARKING_NAVI_POINT(20, GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT, false,
                (l, s, v) -> l.onReadSettingForMarkingNaviPoint(s, v), (l, s, v) -> l.onWriteSettingForMarkingNaviPoint(s), null),
        SETTING_FOR_MODE_CUSTOMIZE(21, GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE, false,
                (l, s, v) -> l.onReadSettingForModeCustomize(s, v), (l, s, v) -> l.onWriteSettingForModeCustomize(s), null),
        SETTING_FOR_MODE_CUSTOMIZE_2(22, GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2, false,
                (l, s, v) -> l.onReadSettingForModeCustomize2(s, v), (l, s, v) -> l.onWriteSettingForModeCustomize2(s), null),
        SETTING_FOR_MODE_CUSTOMIZE_3(23, GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3, false,
                (l, s, v) -> l.onReadSettingForModeCustomize3(s, v), (l, s, v) -> l.onWriteSettingForModeCustomize3(s), null),
        SETTING_FOR_FISH(24, null, false, (l, s, v) -> l.onReadSettingForFish(s, v), (l, s, v) -> l.onWriteSettingForFish(s), null),
        /**
         * From this row on, the rows marked true carry a number as the first payload byte. Their
         * read methods send that number as the only parameter: readCasioSettingForReminder((byte)
         * 3) writes {25, 3} to the read-request characteristic.
         */
        SETTING_FOR_REMINDER(25, null, true, (l, s, v) -> l.onReadSettingForReminder(s, v), (l, s, v) -> l.onWriteSettingForReminder(s), null),
        REMINDER_NAME(26, null, true, (l, s, v) -> l.onReadReminderName(s, v), (l, s, v) -> l.onWriteReminderName(s), null),
        TIMER_NAME(27, null, true, (l, s, v) -> l.onReadTimerName(s, v), (l, s, v) -> l.onWriteTimerName(s), null),
        SETTING_FOR_COUNT_DOWN_ALARM(28, null, true,
                (l, s, v) -> l.onReadSettingForCountDownAlarm(s, v), (l, s, v) -> l.onWriteSettingForCountDownAlarm(s), null),
        DST_WATCH_STATE(29, GattUuid.CASIO_DST_WATCH_STATE, true,
                (l, s, v) -> l.onReadDstWatchState(s, v), (l, s, v) -> l.onWriteDstWatchState(s), null),
        DST_SETTING(30, null, true, (l, s, v) -> l.onReadDstSetting(s, v), (l, s, v) -> l.onWriteDstSetting(s), null),
        /**
         * The write adapter hands back first(v), the number that led the written value, so the
         * listener can tell which numbered city name was acknowledged.
         */
        CITY_NAME(31, null, true, (l, s, v) -> l.onReadCityName(s, v), (l, s, v) -> l.onWriteCityName(s, first(v)), null),
        COUNT_DOWN_ALARM_NAME(32, null, true,
                (l, s, v) -> l.onReadCountDownAlarmName(s, v), (l, s, v) -> l.onWriteCountDownAlarmName(s), null),
        SETTING_FOR_PACE_GUIDE(33, null, true,
                (l, s, v) -> l.onReadSettingForPaceGuide(s, v), (l, s, v) -> l.onWriteSettingForPaceGuide(s), null),
        FORM_ALERT(34, null, true, (l, s, v) -> l.onReadFormAlert(s, v), (l, s, v) -> l.onWriteFormAlert(s), null),
        TRAINING_ALERT(35, null, false, (l, s, v) -> l.onReadTrainingAlert(s, v), (l, s, v) -> l.onWriteTrainingAlert(s), null),
        LOCATION_AND_RADIO_INFORMATION(36, null, true,
                (l, s, v) -> l.onReadLocationAndRadioInformation(s, v), (l, s, v) -> l.onWriteLocationAndRadioInformation(s), null),
        ACTIVITY_SETTINGS(37, null, false, (l, s, v) -> l.onReadActivitySettings(s, v), (l, s, v) -> l.onWriteActivitySettings(s), null),
        ACTIVITY_LIST(38, null, false, (l, s, v) -> l.onReadActivityList(s, v), (l, s, v) -> l.onWriteActivityList(s), null),
        ACTIVITY_WIDGET_LIST(39, null, true,
                (l, s, v) -> l.onReadActivityWidgetList(s, v), (l, s, v) -> l.onWriteActivityWidgetList(s), null),
        ACTIVITY_ITEM(40, null, true, (l, s, v) -> l.onReadActivityItem(s, v), (l, s, v) -> l.onWriteActivityItem(s), null),
        ACTIVITY_FACE(41, null, true, (l, s, v) -> l.onReadActivityFace(s, v), (l, s, v) -> l.onWriteActivityFace(s), null),
        PHYSICAL_SETTINGS(42, null, false, (l, s, v) -> l.onReadPhysicalSettings(s, v), (l, s, v) -> l.onWritePhysicalSettings(s), null),
        SMART_ALARM(43, null, false, (l, s, v) -> l.onReadSmartAlarm(s, v), (l, s, v) -> l.onWriteSmartAlarm(s), null),
        WATCH_FACE(44, null, false, (l, s, v) -> l.onReadWatchFace(s, v), (l, s, v) -> l.onWriteWatchFace(s), null),
        WIDGET_LIST(45, null, false, (l, s, v) -> l.onReadWidgetList(s, v), (l, s, v) -> l.onWriteWidgetList(s), null),
        /** 番号は値の前に置かれ、リスナーには別の引数で渡す */
        TIDE_DATA(46, null, true, (l, s, v) -> l.onReadTideData(s, first(v), rest(v)), (l, s, v) -> l.onWriteTideData(s, first(v)), null),
        SETTING_FOR_SENSOR(47, GattUuid.CASIO_SETTING_FOR_SENSOR, false,
                (l, s, v) -> l.onReadSettingForSensor(s, v), (l, s, v) -> l.onWriteSettingForSensor(s), null),
        /**
         * Read only, with no change handler. Unsolicited notifications with ID 48 are delivered
         * through onReadOperationLog with GATT_SUCCESS.
         */
        OPERATION_LOG(48, null, false, (l, s, v) -> l.onReadOperationLog(s, v), null, null),
        WATCH_CONDITION(49, GattUuid.CASIO_WATCH_CONDITION, false,
                (l, s, v) -> l.onReadWatchCondition(s, v), null, (l, v) -> l.onChangedWatchCondition(v)),
        /**
         * The cache key is CASIO_VERSION_INFORMATION. The payload layout is decoded by the
         * VersionInformation enum near the end of the class.
         */
        VERSION_INFORMATION(50, GattUuid.CASIO_VERSION_INFORMATION, false,
                (l, s, v) -> l.onReadVersionInformation(s, v), (l, s, v) -> l.onWriteVersionInformation(s), null),
        MODULE_ID(51, GattUuid.CASIO_MODULE_ID, false, (l, s, v) -> l.onReadModuleId(s, v), null, null),
        KISYU_DATA_INFORMATION(52, null, false, (l, s, v) -> l.onReadKisyuDataInformation(s, v), null, null),
        QX_CODE(53, GattUuid.CASIO_QX_CODE, false, (l, s, v) -> l.onReadQxCode(s, v), null, null),
        MISSION_LOG(54, null, false, (l, s, v) -> l.onReadMissionLog(s, v), null, null),
        NORDIC_BLE_FW_UPDATE_INFORMATION(55, null, false, (l, s, v) -> l.onReadNordicBleFwUpdateInformation(s, v), null, null),
        NOTIFICATION_MANAGER(56, GattUuid.CASIO_NOTIFICATION_MANAGER, false,
                (l, s, v) -> l.onReadNotificationManager(s, v), (l, s, v) -> l.onWriteNotificationManager(s), (l, v) -> l.onChangedNotificationManager(v)),
        /**
         * Write only. An unsolicited ID 57 notification goes to dispatchChanged, falls back to
         * dispatchRead and stops there because mRead is null.
         */
        NOTIFICATION(57, null, false, null, (l, s, v) -> l.onWriteNotification(s), null),
        DST_FLAG(58, null, false, (l, s, v) -> l.onReadDstFlag(s, v), (l, s, v) -> l.onWriteDstFlag(s), null),
        /**
         * The read adapter decodes the payload as UTF-8 before delivery. A failed read therefore
         * reaches onReadWatchName as an empty string, not null.
         */
        WATCH_NAME(59, null, false, (l, s, v) -> l.onReadWatchName(s, text(v)), (l, s, v) -> l.onWriteWatchName(s), null),
        /** 読み込みの通知は、ウォッチが持つアプリ情報がこのアプリのものと一致するかを渡す(onCharacteristicChanged で変換) */
        APP_INFORMATION(60, null, false, (l, s, v) -> l.onReadAppInformation(s, first(v) != 0), (l, s, v) -> l.onWriteAppInformation(s), null),
        /** 値は [インジケーション要否, 宛先(UTF-8)...] */
        DESTINATION_OF_KEY_COMMANDER(61, null, false,
                (l, s, v) -> l.onReadDestinationOfKeyCommander(s, text(rest(v)), first(v) != 0),
                (l, s, v) -> l.onWriteDestinationOfKeyCommander(s, true),
                (l, v) -> l.onChangedDestinationOfKeyCommander(text(rest(v)))),
        /**
         * For reads and changes, listeners receive only the first payload byte, even though
         * writeCasioLocationIndicator sends eight bytes.
         */
        LOCATION_INDICATOR(62, null, false, (l, s, v) -> l.onReadLocationIndicator(s, first(v)), (l, s, v) -> l.onWriteLocationIndicator(s),
                (l, v) -> l.onChangedLocationIndicator(first(v))),
        /**
         * The write adapter forwards the written bytes without the ID. The listener can then check
         * the sensor and result it sent, for example with isCorrectSensorForAltimeter.
         */
        CORRECT_SENSOR(63, null, false, null, (l, s, v) -> l.onWriteCorrectSensor(s, v), (l, v) -> l.onChangedCorrectSensor(v)),
        LOCATION_SERVICE_FOR_RUN_MODE(64, null, false, null, (l, s, v) -> l.onWriteLocationServiceForRunMode(s),
                (l, v) -> l.onChangedLocationServiceForRunMode(v)),
        CURRENT_TIME_MANAGER(65, null, false, (l, s, v) -> l.onReadCurrentTimeManager(s, first(v)), (l, s, v) -> l.onWriteCurrentTimeManager(s),
                (l, v) -> l.onChangedCurrentTimeManager(first(v))),
        /**
         * Only notifications are delivered for ID 66. Acknowledgements of
         * writeCasioConnectionCheck find no write handler and produce no callback.
         */
        CONNECTION_CHECK(66, null, false, null, null, (l, v) -> l.onChangedConnectionCheck(first(v))),
        SERVICE_DISCOVERY_MANAGER(67, null, false, null, null, (l, v) -> l.onChangedServiceDiscoveryManager(first(v))),
        CONNECTION_PARAMETER_MANAGER(68, null, false,
                (l, s, v) -> l.onReadConnectionParameterManager(s, v), (l, s, v) -> l.onWriteConnectionParameterManager(s), null),
        SETTING_FOR_USER_PROFILE(69, GattUuid.CASIO_SETTING_FOR_USER_PROFILE, false,
                (l, s, v) -> l.onReadSettingForUserProfile(s, v), (l, s, v) -> l.onWriteSettingForUserProfile(s), null),
        ADVERTISE_PARAMETER_MANAGER(70, null, false,
                (l, s, v) -> l.onReadAdvertiseParameterManager(s, v), (l, s, v) -> l.onWriteAdvertiseParameterManager(s), null),
        /**
         * Only notifications are delivered for ID 71. Acknowledgements of
         * writeCasioSynchronousBuzzer find no write handler and produce no callback.
         */
        SYNCHRONOUS_BUZZER(71, null, false, null, null, (l, v) -> l.onChangedSynchronousBuzzer(v)),
        SETTING_FOR_SCHEDULE_TIMER(72, null, false, null, (l, s, v) -> l.onWriteSettingForScheduleTimer(s), (l, v) -> l.onChangedSettingForScheduleTimer(v)),
        LEAP_SECOND_INFORMATION(73, null, false, null, (l, s, v) -> l.onWriteLeapSecondInformation(s), null),
        DST_TRANSACTION(74, null, false, null, (l, s, v) -> l.onWriteDstTransaction(s), null),
        /**
         * Last row, with the highest ID (75). Its value is usually built by
         * getRewriteStepCountDataValue.
         */
        REWRITE_STEP_COUNT_DATA(75, GattUuid.CASIO_REWRITE_STEP_COUNT_DATA, false, null, (l, s, v) -> l.onWriteRewriteStepCountData(s), null);

        /**
         * The IDs in this table run from 1 to 75, so the narrowing cast in the constructor never
         * changes a value and a signed byte comparison in fromId is enough.
         */
        final byte mId;
        /** RemoteValueCache のキー。表に GattUuid が無い機能は機能名をキーにする */
        final GattUuid mCacheKey;
        /** 値の先頭バイトが番号(腕時計番号など)で、番号ごとに別の値を持つ */
        final boolean mIndexed;
        /**
         * Any of the three handlers may be null. dispatchRead, dispatchWrite and dispatchChanged
         * each test for null before posting, so a missing handler silently drops that kind of
         * event.
         */
        private final ReadCallback mRead;
        private final WriteCallback mWrite;
        private final ChangedCallback mChanged;

        /**
         * Takes the ID as an int so the table can use plain literals. The byte cast keeps the low
         * eight bits.
         */
        Feature(int aId, GattUuid aCacheKey, boolean aIndexed, ReadCallback aRead, WriteCallback aWrite, ChangedCallback aChanged) {
            mId = (byte) aId;
            mCacheKey = aCacheKey;
            mIndexed = aIndexed;
            mRead = aRead;
            mWrite = aWrite;
            mChanged = aChanged;
        }

        /**
         * Linear scan over the 75 rows. Returns null for an ID that is not in the table; callers
         * log it for notifications and skip it for batches and acknowledgements.
         */
        static Feature fromId(byte aId) {
            for (Feature feature : values()) {
                if (feature.mId == aId) {
                    return feature;
                }
            }
            return null;
        }
    }

    /**
     * Used here only to read the package name for the app-information value.
     */
    private final GattClientService mService;
    /**
     * Every listener callback is posted to this handler, so results arrive on its thread and in
     * posting order, whichever thread produced them.
     */
    private final Handler mHandler;
    /**
     * A copy-on-write list lets listeners be added and removed from any thread without a lock,
     * including from inside a callback.
     */
    private final List<RemoteWatchFeatureServiceListenerBase> mListeners = new CopyOnWriteArrayList<>();
    /** 応答を待っている読み込み要求の数(機能ごと) */
    private final Map<Feature, Integer> mPendingReads = new EnumMap<>(Feature.class);
    /** 書き込み応答を待っている値(キャラクタリスティックごと、書いた順) */
    private final Map<GattUuid, Queue<byte[]>> mPendingWrites = new EnumMap<>(GattUuid.class);

    /**
     * Replies to reads arrive as CASIO_ALL_FEATURES notifications. Under the usual GATT rules,
     * that characteristic's CCC must be enabled through writeEnabledAllFeaturesNotification before
     * any read result can arrive.
     */
    public RemoteCasioWatchFeaturesService(BluetoothGattWrapper aBluetoothGatt, CasioLibUtil.DeviceType aDeviceType,
                                           GattClientService aService, Handler aHandler) {
        super(aBluetoothGatt, aDeviceType, GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        mService = aService;
        mHandler = aHandler;
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice for every event.
     */
    public void addListener(RemoteWatchFeatureServiceListenerBase aListener) {
        mListeners.add(aListener);
    }

    /**
     * Removes one occurrence. A task that has already taken its snapshot still calls the removed
     * listener for that one event.
     */
    public void removeListener(RemoteWatchFeatureServiceListenerBase aListener) {
        mListeners.remove(aListener);
    }

    /**
     * One listener invocation, applied by notifyListeners to each listener in the snapshot.
     */
    private interface ListenerCall {
        void call(RemoteWatchFeatureServiceListenerBase aListener);
    }

    /** リスナーの呼び出しはサービスのハンドラーで順に行う(呼び出し中の追加・削除に耐えるよう複写して回す) */
    private void notifyListeners(final ListenerCall aCall) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The snapshot is taken when the task runs, not when it is posted. A listener
                // added after the post but before the task runs therefore still receives the
                // event.
                for (RemoteWatchFeatureServiceListenerBase listener : new ArrayList<>(mListeners)) {
                    aCall.call(listener);
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // requests
    //----------------------------------------------------------------------------------------------

    private static byte[] concat(byte aHead, byte[] aTail) {
        // A null tail counts as empty: concat(5, {1, 2}) gives {5, 1, 2}, and concat(0, null)
        // gives {0}, which is how the empty ConvoyData queries are built.
        final byte[] tail = (aTail == null) ? new byte[0] : aTail;
        final byte[] ret = new byte[tail.length + 1];
        ret[0] = aHead;
        System.arraycopy(tail, 0, ret, 1, tail.length);
        return ret;
    }

    /**
     * Holds the mPendingWrites lock across both the write call and the enqueue, so pollWritten,
     * which takes the same lock, cannot run between them. The payload is queued only after
     * writeCharacteristic accepts it, so a rejected write leaves no entry that would be matched to
     * a later acknowledgement.
     */
    private boolean writeQueued(GattUuid aCharacteristic, byte[] aValue) {
        synchronized (mPendingWrites) {
            Queue<byte[]> queue = mPendingWrites.get(aCharacteristic);
            // Each characteristic gets its own queue the first time it is written. This keeps
            // acknowledgements of different characteristics from consuming each other's payloads.
            if (queue == null) {
                queue = new ArrayDeque<>();
                mPendingWrites.put(aCharacteristic, queue);
            }
            // WRITE_TYPE_DEFAULT is write-with-response. That response is the acknowledgement that
            // onCharacteristicWrite matches against this queue.
            if (!writeCharacteristic(aCharacteristic, aValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
                return false;
            }
            queue.add(aValue);
            return true;
        }
    }

    /**
     * Removes the oldest outstanding payload, so it relies on acknowledgements arriving in write
     * order for each characteristic. Returns null when nothing is pending.
     */
    private byte[] pollWritten(GattUuid aCharacteristic) {
        synchronized (mPendingWrites) {
            final Queue<byte[]> queue = mPendingWrites.get(aCharacteristic);
            return (queue == null) ? null : queue.poll();
        }
    }

    /**
     * Adds one expected reply for the feature. A count is used instead of a flag so that two
     * outstanding reads of the same feature each claim one reply. The map is guarded by
     * synchronizing on itself.
     */
    void expectRead(Feature aFeature) {
        synchronized (mPendingReads) {
            final Integer count = mPendingReads.get(aFeature);
            mPendingReads.put(aFeature, (count == null) ? 1 : count + 1);
        }
    }

    /**
     * Returns false and leaves the map unchanged when nothing is outstanding. A count that drops
     * to zero stays in the map as 0 and is treated the same as an absent entry.
     */
    private boolean takeExpectedRead(Feature aFeature) {
        synchronized (mPendingReads) {
            final Integer count = mPendingReads.get(aFeature);
            if (count == null || count <= 0) {
                return false;
            }
            mPendingReads.put(aFeature, count - 1);
            return true;
        }
    }

    /** 読み込み要求: [ID, 引数...] を読み込み要求キャラクタリスティックへ書く */
    private void read(Feature aFeature, byte... aParams) {
        Log.d(Log.Tag.BLUETOOTH, "RemoteCasioWatchFeaturesService.read() " + aFeature + " params=" + CasioLibUtil.toHexString(aParams));
        // The count is raised before the write, so a reply that arrives very quickly is already
        // recognised as a read result and not as a change.
        expectRead(aFeature);
        if (!writeQueued(GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, concat(aFeature.mId, aParams))) {
            // Undoing the count first keeps a stale expectation from turning the next unsolicited
            // notification for this feature into a read result.
            takeExpectedRead(aFeature);
            // A rejected request is reported through the normal read path with an empty payload.
            // Adapters that use first() then see 0; for example, APP_INFORMATION reports false.
            dispatchRead(aFeature, STATUS_FAILURE, new byte[0]);
        }
    }

    /** 書き込み要求: [ID, 値...] を CASIO_ALL_FEATURES へ書く */
    private void write(Feature aFeature, byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "RemoteCasioWatchFeaturesService.write() " + aFeature + " value=" + CasioLibUtil.toHexString(aValue));
        // On failure, the listener receives the value without the ID, the same shape a successful
        // acknowledgement would give it through rest().
        final boolean res = writeQueued(GattUuid.CASIO_ALL_FEATURES, concat(aFeature.mId, aValue));
        if (!res) {
            dispatchWrite(aFeature, STATUS_FAILURE, aValue);
        }
    }

    /** RemoteCasioAllFeaturesServer から: 機能表に無い ID も含め [ID, 値...] を書く */
    boolean writeAllFeatures(byte aId, byte[] aValue) {
        // Reports no failure callback; the caller gets only the boolean. When the acknowledgement
        // arrives, onCharacteristicWrite looks the ID up in the table, so an ID outside it
        // produces no callback.
        return writeQueued(GattUuid.CASIO_ALL_FEATURES, concat(aId, aValue));
    }

    /** RemoteCasioMultipleAllFeaturesServer から: まとめた要求を書く。読み込みは応答待ちに数える */
    void writeMultipleAllFeatures(byte aOperation, List<Byte> aIds, List<byte[]> aValues) {
        // The batched payload layout, [operation, count, then ID, length and value for each item],
        // is what onMultipleAllFeaturesWritten parses back when the batch fails.
        final byte[] value = RemoteCasioMultipleAllFeaturesServer.toValue(aOperation, aIds, aValues);
        Log.d(Log.Tag.BLUETOOTH, "RemoteCasioWatchFeaturesService.writeMultipleAllFeatures() value=" + CasioLibUtil.toHexString(value));
        final boolean isRead = (aOperation == RemoteCasioMultipleAllFeaturesServer.OPERATION_READ);
        if (isRead) {
            // Each known ID gets an expectation before the batch is written, so each reply in the
            // batch can claim one. IDs missing from the table are not counted and their replies
            // arrive as changes.
            for (Byte id : aIds) {
                final Feature feature = Feature.fromId(id);
                if (feature != null) {
                    expectRead(feature);
                }
            }
        }
        // On success, every result arrives later: reads as CASIO_ALL_FEATURES notifications and
        // writes as CASIO_MULTIPLE_ALL_FEATURES replies.
        if (writeQueued(GattUuid.CASIO_MULTIPLE_ALL_FEATURES, value)) {
            return;
        }
        // When the batch is rejected, each known feature gets its own failure callback in batch
        // order, and each read has its expectation undone first. aValues is indexed in step with
        // aIds, so for writes it must be at least as long as aIds.
        for (int i = 0; i < aIds.size(); i++) {
            final Feature feature = Feature.fromId(aIds.get(i));
            if (feature == null) {
                continue;
            }
            if (isRead) {
                takeExpectedRead(feature);
                dispatchRead(feature, STATUS_FAILURE, new byte[0]);
            } else {
                dispatchWrite(feature, STATUS_FAILURE, aValues.get(i));
            }
        }
    }

    /**
     * Features without a read handler end here. For them, even a fallback from dispatchChanged
     * produces no callback.
     */
    private void dispatchRead(final Feature aFeature, final int aStatus, final byte[] aValue) {
        if (aFeature.mRead == null) {
            return;
        }
        byte[] value = aValue;
        // The raw app information held by the watch is replaced by one byte: 1 when it equals
        // createAppInformationValue(), else 0. A failed read keeps its empty array, which first()
        // reads as 0, so the listener sees false.
        if (aFeature == Feature.APP_INFORMATION && aStatus == BluetoothGatt.GATT_SUCCESS) {
            value = new byte[]{(byte) (Arrays.equals(aValue, createAppInformationValue()) ? 1 : 0)};
        }
        // The lambda needs an effectively final variable, and value may have been reassigned
        // above.
        final byte[] fValue = value;
        notifyListeners(l -> aFeature.mRead.call(l, aStatus, fValue));
    }

    /**
     * Status and value pass through unchanged. The posted lambda keeps a reference to aValue, so
     * callers must not modify that array after dispatching.
     */
    private void dispatchWrite(final Feature aFeature, final int aStatus, final byte[] aValue) {
        if (aFeature.mWrite != null) {
            notifyListeners(l -> aFeature.mWrite.call(l, aStatus, aValue));
        }
    }

    /**
     * The fallback reports an unsolicited value as a successful read, so features that only have a
     * read handler still hear about watch-side changes.
     */
    private void dispatchChanged(final Feature aFeature, final byte[] aValue) {
        if (aFeature.mChanged != null) {
            notifyListeners(l -> aFeature.mChanged.call(l, aValue));
        } else {
            // 要求していない値でも、変化の通知先が無い機能は読み込み結果として渡す
            dispatchRead(aFeature, BluetoothGatt.GATT_SUCCESS, aValue);
        }
    }

    //----------------------------------------------------------------------------------------------
    // GATT events
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onCharacteristicChanged(GattUuid aService, GattUuid aCharacteristic, byte[] aValue) {
        // Returning false tells the caller this object did not handle the event, so events for
        // other services can reach other handlers.
        if (aService != GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            return false;
        }
        switch (aCharacteristic) {
            case CASIO_ALL_FEATURES: {
                // An empty notification has no ID to route by. It is consumed without any
                // callback.
                if (aValue == null || aValue.length == 0) {
                    return true;
                }
                final Feature feature = Feature.fromId(aValue[0]);
                // An unknown ID is logged and consumed, so it never reaches listeners.
                if (feature == null) {
                    Log.w(Log.Tag.BLUETOOTH, "RemoteCasioWatchFeaturesService unknown feature id=" + aValue[0]);
                    return true;
                }
                final byte[] value = rest(aValue);
                // Replies carry nothing that links them to a request. A notification for a feature
                // with a pending read is taken as that read's result, whatever caused it, and
                // pending reads of one feature are answered in arrival order.
                if (takeExpectedRead(feature)) {
                    dispatchRead(feature, BluetoothGatt.GATT_SUCCESS, value);
                } else {
                    dispatchChanged(feature, value);
                }
                return true;
            }
            case CASIO_MULTIPLE_ALL_FEATURES: {
                // まとめ書きの応答: [ID, 状態, 書いた値の先頭バイト]
                if (aValue != null && aValue.length >= 2) {
                    // The batch reply is [ID, status, bytes]. An ID that is not in the table is
                    // ignored.
                    final Feature feature = Feature.fromId(aValue[0]);
                    if (feature != null) {
                        // The status byte is read unsigned. For example, {4, 0, 7} reports ID 4
                        // (SETTING_FOR_ALM) with status 0, which is GATT_SUCCESS, and value {7}.
                        dispatchWrite(feature, aValue[1] & 0xFF, Arrays.copyOfRange(aValue, 2, aValue.length));
                    }
                }
                return true;
            }
            case CASIO_CONVOY: {
                // Convoy notifications are passed through whole, including their kind byte. A null
                // value is replaced by an empty array so listeners never see null. ConvoyData can
                // decode the result.
                final byte[] value = (aValue == null) ? new byte[0] : aValue;
                notifyListeners(l -> l.onChangedConvoy(value));
                return true;
            }
            case CASIO_DATA_REQUEST_SP: {
                if (aValue == null) {
                    return true;
                }
                // Short notifications fall back to -1 for commands and categories and to 0 for the
                // numbers, because getInt returns 0 when the bytes are missing. Example: {1, 3,
                // 0x10, 0x27, 0x00, 0x02, 0x00} gives commands 1, categories 3, length 0x002710 =
                // 10000 and unit 2.
                final byte commands = (aValue.length > DRSP_COMMANDS_OFFSET) ? aValue[DRSP_COMMANDS_OFFSET] : -1;
                final byte categories = (aValue.length > DRSP_CATEGORIES_OFFSET) ? aValue[DRSP_CATEGORIES_OFFSET] : -1;
                final int length = getInt(aValue, DRSP_LENGTH_OFFSET, 3);
                final int unit = getInt(aValue, DRSP_UNIT_OFFSET, 2);
                notifyListeners(l -> {
                    l.onChangedDataRequestSP(commands, categories, length, unit);
                    // Both listener forms receive the same notification. The second gets the unit
                    // field narrowed to a byte, the position where
                    // writeCasioDataRequestSPForQW3515Lifelog stores its kind.
                    l.onChangedDataRequestSPForQW3515Lifelog(commands, categories, (byte) unit, length);
                });
                return true;
            }
            default:
                // Characteristics not handled here are left to other handlers.
                return false;
        }
    }

    @Override
    public boolean onCharacteristicWrite(GattUuid aService, GattUuid aCharacteristic, final int aStatus, byte[] aValue) {
        // Same service filter as onCharacteristicChanged: false passes the event on.
        if (aService != GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            return false;
        }
        switch (aCharacteristic) {
            case CASIO_ALL_FEATURES: {
                // The feature is taken from the ID byte of the oldest queued payload, not from
                // aValue. Every write to CASIO_ALL_FEATURES, including writeAllFeatures, must
                // therefore go through writeQueued, or the queue falls out of step.
                final byte[] written = pollWritten(aCharacteristic);
                final Feature feature = (written == null || written.length == 0) ? null : Feature.fromId(written[0]);
                if (feature != null) {
                    // Both success and failure statuses reach the write handler.
                    dispatchWrite(feature, aStatus, rest(written));
                }
                return true;
            }
            case CASIO_READ_REQUEST_FOR_ALL_FEATURES: {
                // A successful acknowledgement only means the request reached the watch. The
                // result comes later as a CASIO_ALL_FEATURES notification, so nothing is
                // dispatched for success here.
                final byte[] written = pollWritten(aCharacteristic);
                final Feature feature = (written == null || written.length == 0) ? null : Feature.fromId(written[0]);
                // 要求が届かなかった読み込みは、その状態で結果を返す
                if (feature != null && aStatus != BluetoothGatt.GATT_SUCCESS && takeExpectedRead(feature)) {
                    // takeExpectedRead guards against reporting twice, for example when the
                    // notification has already claimed the count.
                    dispatchRead(feature, aStatus, new byte[0]);
                }
                return true;
            }
            case CASIO_MULTIPLE_ALL_FEATURES:
                // Polling keeps the queue aligned even on success, when the helper returns at
                // once.
                onMultipleAllFeaturesWritten(pollWritten(aCharacteristic), aStatus);
                return true;
            case CASIO_CONVOY:
                // The queued payload is discarded only to keep this characteristic's queue
                // aligned; listeners learn just the status.
                pollWritten(aCharacteristic);
                notifyListeners(l -> l.onWriteConvoy(aStatus));
                return true;
            case CASIO_DATA_REQUEST_SP:
                // As with the Convoy case, the payload is polled only to keep the queue in order,
                // and writeConvoyData's listener advances on this callback.
                pollWritten(aCharacteristic);
                notifyListeners(l -> l.onWriteDataRequestSP(aStatus));
                return true;
            default:
                return false;
        }
    }

    /** まとめた要求が届かなかったときは、含まれる要求ごとにその状態で結果を返す */
    private void onMultipleAllFeaturesWritten(byte[] aWritten, int aStatus) {
        // Successful batches are reported item by item through notifications, so only failures are
        // expanded here. A payload shorter than two bytes has no count and is ignored.
        if (aStatus == BluetoothGatt.GATT_SUCCESS || aWritten == null || aWritten.length < 2) {
            return;
        }
        final boolean isRead = (aWritten[0] == RemoteCasioMultipleAllFeaturesServer.OPERATION_READ);
        // Items start after the operation and count bytes.
        int offset = 2;
        // Stops at the declared count or when fewer than two bytes remain for an ID and a length.
        // Example: {op, 2, 4, 1, 9, 5, 0} yields ID 4 with value {9}, then ID 5 with an empty
        // value.
        for (int i = 0; i < (aWritten[1] & 0xFF) && offset + 1 < aWritten.length; i++) {
            final Feature feature = Feature.fromId(aWritten[offset]);
            final int length = aWritten[offset + 1] & 0xFF;
            // The min clamps a length that runs past the end. Without it, copyOfRange would pad
            // the value with zeros instead of truncating it.
            final byte[] value = Arrays.copyOfRange(aWritten, offset + 2, Math.min(offset + 2 + length, aWritten.length));
            // The offset advances before the null check, so an unknown ID's bytes are still
            // skipped and the next item is read from the right place.
            offset += 2 + length;
            if (feature == null) {
                continue;
            }
            if (isRead) {
                // A failed read is reported only if its expectation is still open, matching the
                // single-item path.
                if (takeExpectedRead(feature)) {
                    dispatchRead(feature, aStatus, new byte[0]);
                }
            } else {
                dispatchWrite(feature, aStatus, value);
            }
        }
    }

    @Override
    public boolean onDescriptorWrite(GattUuid aService, GattUuid aCharacteristic, GattUuid aDescriptor, final int aStatus) {
        // Only Client Characteristic Configuration descriptor writes of this service are handled
        // here.
        if (aService != GattUuid.CASIO_WATCH_FEATURES_SERVICE || aDescriptor != GattUuid.CCC) {
            return false;
        }
        switch (aCharacteristic) {
            case CASIO_ALL_FEATURES:
                notifyListeners(l -> l.onWriteAllFeaturesCcc(aStatus));
                return true;
            case CASIO_MULTIPLE_ALL_FEATURES:
                notifyListeners(l -> l.onWriteMultipleAllFeaturesCcc(aStatus));
                return true;
            case CASIO_CONVOY:
                notifyListeners(l -> l.onWriteConvoyCcc(aStatus));
                return true;
            case CASIO_DATA_REQUEST_SP:
                notifyListeners(l -> l.onWriteDataRequestSPCcc(aStatus));
                return true;
            default:
                return false;
        }
    }

    /**
     * Only an immediate rejection is reported from here. A descriptor write that was accepted is
     * reported later by onDescriptorWrite with its real status.
     */
    private void writeCcc(GattUuid aCharacteristic, boolean aEnable, boolean aIndication, final ListenerCall aOnFailure) {
        if (!writeCccDescriptor(aCharacteristic, cccValue(aEnable, aIndication))) {
            notifyListeners(aOnFailure);
        }
    }

    /**
     * CASIO_ALL_FEATURES を通る機能には個別の CCC が無い。通知は CASIO_ALL_FEATURES の CCC で
     * まとめて有効になるため、個別の有効化は書き込み無しで成功を返す。
     */
    private void reportCccWithoutWrite(final ListenerCall aCall) {
        // Posted rather than called directly, so the success arrives later on the handler thread,
        // just as a real descriptor acknowledgement would.
        notifyListeners(aCall);
    }

    //----------------------------------------------------------------------------------------------
    // reads and writes of the settings (one line each; see the Feature table)
    //----------------------------------------------------------------------------------------------

    public void readCasioSettingForBLE() { read(Feature.SETTING_FOR_BLE); }
    /**
     * Callers supply only the setting bytes; write() puts the ID in front.
     */
    public void writeCasioSettingForBLE(byte[] aValue) { write(Feature.SETTING_FOR_BLE, aValue); }
    /** 切断を求める印を付けて Setting for BLE を書く(ウォッチは書き込み後に切断する) */
    public void writeCasioSettingForBLEForDisconnect(byte[] aValue) { write(Feature.SETTING_FOR_BLE, withBLEConnectionCommand(aValue, BLE_COMMAND_DISCONNECT)); }
    /** 切断後の再接続を求める印を付けて Setting for BLE を書く */
    public void writeCasioSettingForBLEForReconnect(byte[] aValue) { write(Feature.SETTING_FOR_BLE, withBLEConnectionCommand(aValue, BLE_COMMAND_RECONNECT)); }
    /**
     * BLE Features is read only; getBLEFKindsOfConnection decodes the first byte of the result.
     */
    public void readCasioBLEFeatures() { read(Feature.BLE_FEATURES); }
    public void readCasioSettingForBasic() { read(Feature.SETTING_FOR_BASIC); }
    public void writeCasioSettingForBasic(byte[] aValue) { write(Feature.SETTING_FOR_BASIC, aValue); }
    public void readCasioSettingForALM() { read(Feature.SETTING_FOR_ALM); }
    public void writeCasioSettingForALM(byte[] aValue) { write(Feature.SETTING_FOR_ALM, aValue); }
    public void readCasioSettingForTMR() { read(Feature.SETTING_FOR_TMR); }
    public void writeCasioSettingForTMR(byte[] aValue) { write(Feature.SETTING_FOR_TMR, aValue); }
    public void readCasioSettingForProgramTMR() { read(Feature.SETTING_FOR_PROGRAM_TMR); }
    public void writeCasioSettingForProgramTMR(byte[] aValue) { write(Feature.SETTING_FOR_PROGRAM_TMR, aValue); }
    public void readCasioSettingForSTWTargetTime() { read(Feature.SETTING_FOR_STW_TARGET_TIME); }
    public void writeCasioSettingForSTWTargetTime(byte[] aValue) { write(Feature.SETTING_FOR_STW_TARGET_TIME, aValue); }
    public void readCasioSettingForSTWTargetLastTime() { read(Feature.SETTING_FOR_STW_TARGET_LAST_TIME); }
    public void writeCasioSettingForSTWTargetLastTime(byte[] aValue) { write(Feature.SETTING_FOR_STW_TARGET_LAST_TIME, aValue); }
    /**
     * The listener receives the first payload byte as an unsigned int and also the whole payload,
     * with that byte still included.
     */
    public void readCasioSettingForSTW() { read(Feature.SETTING_FOR_STW); }
    public void writeCasioSettingForSTW(byte[] aValue) { write(Feature.SETTING_FOR_STW, aValue); }
    public void readCasioSettingForSTWConnectionParameter() { read(Feature.SETTING_FOR_STW_CONNECTION_PARAMETER); }
    public void writeCasioSettingForSTWConnectionParameter(byte[] aValue) { write(Feature.SETTING_FOR_STW_CONNECTION_PARAMETER, aValue); }
    public void readCasioSTWControl() { read(Feature.STW_CONTROL); }
    /**
     * There is no read method to go with this write, since the table has no read handler for ID
     * 12.
     */
    public void writeCasioSettingForHandSet(byte[] aValue) { write(Feature.SETTING_FOR_HAND_SET, aValue); }
    public void readCasioSettingForExercise() { read(Feature.SETTING_FOR_EXERCISE); }
    public void writeCasioSettingForExercise(byte[] aValue) { write(Feature.SETTING_FOR_EXERCISE, aValue); }
    public void readCasioSettingForRunModeFace() { read(Feature.SETTING_FOR_RUN_MODE_FACE); }
    public void writeCasioSettingForRunModeFace(byte[] aValue) { write(Feature.SETTING_FOR_RUN_MODE_FACE, aValue); }
    public void readCasioSettingForCustomAlert() { read(Feature.SETTING_FOR_CUSTOM_ALERT); }
    public void writeCasioSettingForCustomAlert(byte[] aValue) { write(Feature.SETTING_FOR_CUSTOM_ALERT, aValue); }
    public void readCasioSettingForRunMeasurement() { read(Feature.SETTING_FOR_RUN_MEASUREMENT); }
    public void writeCasioSettingForRunMeasurement(byte[] aValue) { write(Feature.SETTING_FOR_RUN_MEASUREMENT, aValue); }
    public void readCasioSettingForHeartRateMonitor() { read(Feature.SETTING_FOR_HEART_RATE_MONITOR); }
    public void writeCasioSettingForHeartRateMonitor(byte[] aValue) { write(Feature.SETTING_FOR_HEART_RATE_MONITOR, aValue); }
    public void readCasioSettingForNotificationMethod() { read(Feature.SETTING_FOR_NOTIFICATION_METHOD); }
    public void writeCasioSettingForNotificationMethod(byte[] aValue) { write(Feature.SETTING_FOR_NOTIFICATION_METHOD, aValue); }
    public void readCasioSettingForTargetValue() { read(Feature.SETTING_FOR_TARGET_VALUE); }
    public void writeCasioSettingForTargetValue(byte[] aValue) { write(Feature.SETTING_FOR_TARGET_VALUE, aValue); }
    public void readCasioSettingForMarkingNaviPoint() { read(Feature.SETTING_FOR_MARKING_NAVI_POINT); }
    public void writeCasioSettingForMarkingNaviPoint(byte[] aValue) { write(Feature.SETTING_FOR_MARKING_NAVI_POINT, aValue); }
    public void readCasioSettingForModeCustomize() { read(Feature.SETTING_FOR_MODE_CUSTOMIZE); }
    public void writeCasioSettingForModeCustomize(byte[] aValue) { write(Feature.SETTING_FOR_MODE_CUSTOMIZE, aValue); }
    public void readCasioSettingForModeCustomize2() { read(Feature.SETTING_FOR_MODE_CUSTOMIZE_2); }
    public void writeCasioSettingForModeCustomize2(byte[] aValue) { write(Feature.SETTING_FOR_MODE_CUSTOMIZE_2, aValue); }
    public void readCasioSettingForModeCustomize3() { read(Feature.SETTING_FOR_MODE_CUSTOMIZE_3); }
    public void writeCasioSettingForModeCustomize3(byte[] aValue) { write(Feature.SETTING_FOR_MODE_CUSTOMIZE_3, aValue); }
    public void readCasioSettingForFish() { read(Feature.SETTING_FOR_FISH); }
    public void writeCasioSettingForFish(byte[] aValue) { write(Feature.SETTING_FOR_FISH, aValue); }
    /**
     * The number becomes the only read parameter: aNo 3 sends {25, 3}.
     */
    public void readCasioSettingForReminder(byte aNo) { read(Feature.SETTING_FOR_REMINDER, aNo); }
    public void writeCasioSettingForReminder(byte[] aValue) { write(Feature.SETTING_FOR_REMINDER, aValue); }
    public void readCasioReminderName(byte aNo) { read(Feature.REMINDER_NAME, aNo); }
    public void writeCasioReminderName(byte[] aValue) { write(Feature.REMINDER_NAME, aValue); }
    public void readCasioTimerName(byte aNo) { read(Feature.TIMER_NAME, aNo); }
    public void writeCasioTimerName(byte[] aValue) { write(Feature.TIMER_NAME, aValue); }
    public void readCasioSettingForCountDownAlarm(byte aNo) { read(Feature.SETTING_FOR_COUNT_DOWN_ALARM, aNo); }
    public void writeCasioSettingForCountDownAlarm(byte[] aValue) { write(Feature.SETTING_FOR_COUNT_DOWN_ALARM, aValue); }
    public void readCasioCountDownAlarmName(byte aNo) { read(Feature.COUNT_DOWN_ALARM_NAME, aNo); }
    public void writeCasioCountDownAlarmName(byte[] aValue) { write(Feature.COUNT_DOWN_ALARM_NAME, aValue); }
    public void readCasioDstWatchState() { read(Feature.DST_WATCH_STATE); }
    public void writeCasioDstWatchState(byte[] aValue) { write(Feature.DST_WATCH_STATE, aValue); }
    public void readCasioDstSetting() { read(Feature.DST_SETTING); }
    public void writeCasioDstSetting(byte[] aValue) { write(Feature.DST_SETTING, aValue); }
    /**
     * aWatchNo 1 sends {31, 1}. The reply payload begins with the number.
     */
    public void readCasioCityName(byte aWatchNo) { read(Feature.CITY_NAME, aWatchNo); }
    /**
     * The value must begin with the city number, because the acknowledgement passes its first byte
     * to onWriteCityName.
     */
    public void writeCasioCityName(byte[] aValue) { write(Feature.CITY_NAME, aValue); }
    public void readLocationAndRadioInformation(byte aWatchNo) { read(Feature.LOCATION_AND_RADIO_INFORMATION, aWatchNo); }
    public void writeLocationAndRadioInformation(byte[] aValue) { write(Feature.LOCATION_AND_RADIO_INFORMATION, aValue); }
    public void readCasioSettingForPaceGuide(byte aNo) { read(Feature.SETTING_FOR_PACE_GUIDE, aNo); }
    public void writeCasioSettingForPaceGuide(byte[] aValue) { write(Feature.SETTING_FOR_PACE_GUIDE, aValue); }
    public void readCasioFormAlert(byte aNo) { read(Feature.FORM_ALERT, aNo); }
    public void writeCasioFormAlert(byte[] aValue) { write(Feature.FORM_ALERT, aValue); }
    public void readCasioTrainingAlert() { read(Feature.TRAINING_ALERT); }
    public void writeCasioTrainingAlert(byte[] aValue) { write(Feature.TRAINING_ALERT, aValue); }
    public void readCasioActivitySettings() { read(Feature.ACTIVITY_SETTINGS); }
    public void writeCasioActivitySettings(byte[] aValue) { write(Feature.ACTIVITY_SETTINGS, aValue); }
    public void readCasioActivityList() { read(Feature.ACTIVITY_LIST); }
    public void writeCasioActivityList(byte[] aValue) { write(Feature.ACTIVITY_LIST, aValue); }
    public void readCasioActivityWidgetList(byte aNo) { read(Feature.ACTIVITY_WIDGET_LIST, aNo); }
    public void writeCasioActivityWidgetList(byte[] aValue) { write(Feature.ACTIVITY_WIDGET_LIST, aValue); }
    /**
     * Three parameters follow the ID: {40, aNo, aItem, aSub}.
     */
    public void readCasioActivityItem(byte aNo, byte aItem, byte aSub) { read(Feature.ACTIVITY_ITEM, aNo, aItem, aSub); }
    public void writeCasioActivityItem(byte[] aValue) { write(Feature.ACTIVITY_ITEM, aValue); }
    public void readCasioActivityFace(byte aNo) { read(Feature.ACTIVITY_FACE, aNo); }
    public void writeCasioActivityFace(byte[] aValue) { write(Feature.ACTIVITY_FACE, aValue); }
    public void readCasioPhysicalSettings() { read(Feature.PHYSICAL_SETTINGS); }
    public void writeCasioPhysicalSettings(byte[] aValue) { write(Feature.PHYSICAL_SETTINGS, aValue); }
    public void readCasioSmartAlarm() { read(Feature.SMART_ALARM); }
    public void writeCasioSmartAlarm(byte[] aValue) { write(Feature.SMART_ALARM, aValue); }
    public void readCasioWatchFace() { read(Feature.WATCH_FACE); }
    public void writeCasioWatchFace(byte[] aValue) { write(Feature.WATCH_FACE, aValue); }
    public void readCasioWidgetList() { read(Feature.WIDGET_LIST); }
    public void writeCasioWidgetList(byte[] aValue) { write(Feature.WIDGET_LIST, aValue); }
    /** 番号を省くと TIDE Data の設定(番号 {@value #TIDE_DATA_NO_SETTINGS})を読む */
    public void readCasioTideData() { readCasioTideData(TIDE_DATA_NO_SETTINGS); }
    public void readCasioTideData(byte aNo) { read(Feature.TIDE_DATA, aNo); }
    public void writeCasioTideData(byte[] aValue) { writeCasioTideData(TIDE_DATA_NO_SETTINGS, aValue); }
    /**
     * The number goes in front of the value: writeCasioTideData((byte) 2, {a, b}) sends {46, 2, a,
     * b}, and the acknowledgement hands 2 back through first().
     */
    public void writeCasioTideData(byte aNo, byte[] aValue) { write(Feature.TIDE_DATA, concat(aNo, aValue)); }
    public void readCasioSettingForSensor() { read(Feature.SETTING_FOR_SENSOR); }
    public void writeCasioSettingForSensor(byte[] aValue) { write(Feature.SETTING_FOR_SENSOR, aValue); }
    public void readCasioSettingForUserProfile() { read(Feature.SETTING_FOR_USER_PROFILE); }
    public void writeCasioSettingForUserProfile(byte[] aValue) { write(Feature.SETTING_FOR_USER_PROFILE, aValue); }
    public void readCasioOperationLog() { read(Feature.OPERATION_LOG); }
    public void readCasioWatchCondition() { read(Feature.WATCH_CONDITION); }
    public void readCasioVersionInformation() { read(Feature.VERSION_INFORMATION); }
    public void writeCasioVersionInformation(byte[] aValue) { write(Feature.VERSION_INFORMATION, aValue); }
    public void readCasioModuleId() { read(Feature.MODULE_ID); }
    public void readCasioKisyuDataInformation() { read(Feature.KISYU_DATA_INFORMATION); }
    public void readCasioQxCode() { read(Feature.QX_CODE); }
    public void readCasioMissionLog() { read(Feature.MISSION_LOG); }
    public void readCasioNordicBleFwUpdateInformation() { read(Feature.NORDIC_BLE_FW_UPDATE_INFORMATION); }
    public void readCasioNotificationManager() { read(Feature.NOTIFICATION_MANAGER); }
    public void writeCasioNotificationManager(byte[] aValue) { write(Feature.NOTIFICATION_MANAGER, aValue); }
    public void writeCasioNotification(byte[] aValue) { write(Feature.NOTIFICATION, aValue); }
    public void readCasioDstFlag() { read(Feature.DST_FLAG); }
    public void writeCasioDstFlag(byte[] aValue) { write(Feature.DST_FLAG, aValue); }
    public void readCasioWatchName() { read(Feature.WATCH_NAME); }
    /**
     * Encoded as UTF-8, with no length limit or terminator added here.
     */
    public void writeCasioWatchName(String aName) { write(Feature.WATCH_NAME, aName.getBytes(StandardCharsets.UTF_8)); }
    public void readCasioAppInformation() { read(Feature.APP_INFORMATION); }
    /**
     * Writes exactly the bytes that dispatchRead later compares against when an APP_INFORMATION
     * read succeeds.
     */
    public void writeCasioAppInformation() { write(Feature.APP_INFORMATION, createAppInformationValue()); }
    public void readCasioDestinationOfKeyCommander() { read(Feature.DESTINATION_OF_KEY_COMMANDER); }
    public void writeCasioDestinationOfKeyCommander(String aDestination, boolean aIndication) {
        // The indication flag byte goes first: ("ab", true) sends {61, 1, 0x61, 0x62}.
        write(Feature.DESTINATION_OF_KEY_COMMANDER, concat((byte) (aIndication ? 1 : 0), aDestination.getBytes(StandardCharsets.UTF_8)));
    }
    public void readCasioLocationIndicator() { read(Feature.LOCATION_INDICATOR); }
    /** 値は [コマンド, 結果, 距離(4バイト), 方位(2バイト)]、数値は下位バイトから */
    public void writeCasioLocationIndicator(int aCommand, int aResult, long aDistance, int aAzimuth) {
        // Eight bytes, low byte first: a distance of 1000 becomes E8 03 00 00 at offsets 2–5, and
        // an azimuth of 90 becomes 5A 00 at offsets 6–7.
        final byte[] value = new byte[8];
        value[0] = (byte) aCommand;
        value[1] = (byte) aResult;
        putInt(value, 2, 4, aDistance);
        putInt(value, 6, 2, aAzimuth);
        write(Feature.LOCATION_INDICATOR, value);
    }
    public void writeCasioCorrectSensor(byte[] aValue) { write(Feature.CORRECT_SENSOR, aValue); }
    public void writeCasioLocationServiceForRunMode(byte[] aValue) { write(Feature.LOCATION_SERVICE_FOR_RUN_MODE, aValue); }
    public void readCasioCurrentTimeManager() { read(Feature.CURRENT_TIME_MANAGER); }
    /**
     * The command travels as the only value byte: {65, aCommand}.
     */
    public void writeCasioCurrentTimeManager(byte aCommand) { write(Feature.CURRENT_TIME_MANAGER, new byte[]{aCommand}); }
    public void writeCasioConnectionCheck(byte aCommand) { write(Feature.CONNECTION_CHECK, new byte[]{aCommand}); }
    public void readCasioConnectionParameterManager() { read(Feature.CONNECTION_PARAMETER_MANAGER); }
    public void writeCasioConnectionParameterManager(byte[] aValue) { write(Feature.CONNECTION_PARAMETER_MANAGER, aValue); }
    public void readCasioAdvertiseParameterManager() { read(Feature.ADVERTISE_PARAMETER_MANAGER); }
    public void writeCasioAdvertiseParameterManager(byte[] aValue) { write(Feature.ADVERTISE_PARAMETER_MANAGER, aValue); }
    public void writeCasioSynchronousBuzzer(byte[] aValue) { write(Feature.SYNCHRONOUS_BUZZER, aValue); }
    /** 値は [コマンド, 番号, 開始(8バイト), 終了(8バイト)]、数値は下位バイトから */
    public void writeCasioSettingForScheduleTimer(byte aCommand, int aScheduleNo, long aStartTime, long aEndTime) {
        // The start and end times each take eight bytes, so any long fits without truncation.
        final byte[] value = new byte[18];
        value[0] = aCommand;
        value[1] = (byte) aScheduleNo;
        putInt(value, 2, 8, aStartTime);
        putInt(value, 10, 8, aEndTime);
        write(Feature.SETTING_FOR_SCHEDULE_TIMER, value);
    }
    /** 値は [現在のうるう秒, 次のうるう秒, 次の更新年(2バイト), 月, 日] */
    public void writeLeapSecondInformation(int aCurrentLeapSecond, int aNextLeapSecond, int aYear, int aMonth, int aDay) {
        // The year is split low byte first over offsets 2–3; each other field is narrowed to one
        // byte.
        final byte[] value = new byte[6];
        value[0] = (byte) aCurrentLeapSecond;
        value[1] = (byte) aNextLeapSecond;
        putInt(value, 2, 2, aYear);
        value[4] = (byte) aMonth;
        value[5] = (byte) aDay;
        write(Feature.LEAP_SECOND_INFORMATION, value);
    }
    /**
     * Sends {74, aCommand, aTarget}.
     */
    public void writeCasioDstTransaction(byte aCommand, byte aTarget) { write(Feature.DST_TRANSACTION, new byte[]{aCommand, aTarget}); }
    public void writeCasioRewriteStepCountData(byte[] aValue) { write(Feature.REWRITE_STEP_COUNT_DATA, aValue); }

    //----------------------------------------------------------------------------------------------
    // notifications (CCC)
    //----------------------------------------------------------------------------------------------

    public void writeEnabledAllFeaturesNotification(boolean aEnable) {
        // Each of these writes enables notifications, not indications, and reports a rejected
        // descriptor write at once as STATUS_FAILURE.
        writeCcc(GattUuid.CASIO_ALL_FEATURES, aEnable, false, l -> l.onWriteAllFeaturesCcc(STATUS_FAILURE));
    }

    public void writeEnabledMultipleAllFeaturesNotification(boolean aEnable) {
        writeCcc(GattUuid.CASIO_MULTIPLE_ALL_FEATURES, aEnable, false, l -> l.onWriteMultipleAllFeaturesCcc(STATUS_FAILURE));
    }

    public void writeEnabledCasioConvoyNotification(boolean aEnable) {
        writeCcc(GattUuid.CASIO_CONVOY, aEnable, false, l -> l.onWriteConvoyCcc(STATUS_FAILURE));
    }

    public void writeEnabledCasioDataRequestSPNotification(boolean aEnable) {
        writeCcc(GattUuid.CASIO_DATA_REQUEST_SP, aEnable, false, l -> l.onWriteDataRequestSPCcc(STATUS_FAILURE));
    }

    public void writeEnabledCasioDataRequestSPIndication(boolean aEnable) {
        // Uses the same characteristic and the same listener callback as the notification variant.
        // Only the indication flag given to writeCcc differs.
        writeCcc(GattUuid.CASIO_DATA_REQUEST_SP, aEnable, true, l -> l.onWriteDataRequestSPCcc(STATUS_FAILURE));
    }

    public void writeEnabledCasioSettingForBLEIndication(final boolean aEnable) {
        reportCccWithoutWrite(l -> l.onWriteWfsSettingForBLECcc(BluetoothGatt.GATT_SUCCESS, false));
    }

    public void writeEnabledCasioSettingForHandSetIndication(final boolean aEnable) {
        reportCccWithoutWrite(l -> l.onWriteWfsSettingForHandSetCcc(BluetoothGatt.GATT_SUCCESS, false));
    }

    public void writeEnabledCasioDestinationOfKeyCommanderIndication(final boolean aEnable) {
        reportCccWithoutWrite(l -> l.onWriteDestinationOfKeyCommanderCcc(BluetoothGatt.GATT_SUCCESS, false));
    }

    //----------------------------------------------------------------------------------------------
    // data transfer (CASIO_DATA_REQUEST_SP, CASIO_CONVOY)
    //----------------------------------------------------------------------------------------------

    private static final int DRSP_COMMANDS_OFFSET = 0;
    private static final int DRSP_CATEGORIES_OFFSET = 1;
    private static final int DRSP_LENGTH_OFFSET = 2;
    private static final int DRSP_UNIT_OFFSET = 5;
    /**
     * Seven bytes: command, category, three length bytes and two unit bytes.
     */
    private static final int DRSP_VALUE_SIZE = 7;
    /**
     * writeConvoyData frames each transfer with these two commands: START before the first chunk
     * and END after the last.
     */
    private static final byte DRSP_COMMANDS_START_TRANSACTION = 0;
    private static final byte DRSP_COMMANDS_END_TRANSACTION = 4;

    /** Data Request SP の値: [コマンド, 種別, 長さ(3バイト), 単位(2バイト)]、数値は下位バイトから */
    private static byte[] createDataRequestSPValue(byte aCommands, byte aCategories, int aLength, int aUnit) {
        // Example: (0, 3, 10000, 0) gives {0, 3, 0x10, 0x27, 0x00, 0x00, 0x00}. Only three length
        // bytes are stored, so any length above 0xFFFFFF loses its upper bits.
        final byte[] value = new byte[DRSP_VALUE_SIZE];
        value[DRSP_COMMANDS_OFFSET] = aCommands;
        value[DRSP_CATEGORIES_OFFSET] = aCategories;
        putInt(value, DRSP_LENGTH_OFFSET, 3, aLength);
        putInt(value, DRSP_UNIT_OFFSET, 2, aUnit);
        return value;
    }

    private void writeDataRequestSP(byte[] aValue) {
        // A rejected write is reported through the same callback as a real acknowledgement, so
        // writeConvoyData also stops on it.
        if (!writeQueued(GattUuid.CASIO_DATA_REQUEST_SP, aValue)) {
            notifyListeners(l -> l.onWriteDataRequestSP(STATUS_FAILURE));
        }
    }

    /**
     * The unit is written as 0.
     */
    public void writeCasioDataRequestSP(byte aCommands, byte aCategories, int aLength) {
        writeDataRequestSP(createDataRequestSPValue(aCommands, aCategories, aLength, 0));
    }

    public void writeCasioDataRequestSP(byte aCommands, byte aCategories, int aLength, int aUnit) {
        writeDataRequestSP(createDataRequestSPValue(aCommands, aCategories, aLength, aUnit));
    }

    /**
     * Builds exactly the same value as the four-argument writeCasioDataRequestSP.
     */
    public void writeCasioDataRequestSPWithLengthUnit(byte aCommands, byte aCategories, int aLength, int aUnit) {
        writeDataRequestSP(createDataRequestSPValue(aCommands, aCategories, aLength, aUnit));
    }

    /** QW3515 のライフログ: 単位の位置に区分を置く */
    public void writeCasioDataRequestSPForQW3515Lifelog(byte aCommands, byte aCategories, byte aKind, int aLength) {
        // The mask stores a negative byte as 128–255: kind (byte) 0x80 becomes unit 128, encoded
        // as {0x80, 0x00}, instead of the sign-extended {0xFF, 0xFF}.
        writeDataRequestSP(createDataRequestSPValue(aCommands, aCategories, aLength, aKind & 0xFF));
    }

    public void writeCasioConvoy(byte[] aValue) {
        // A rejected write is reported as STATUS_FAILURE through onWriteConvoy, which
        // writeConvoyData also listens to.
        if (!writeQueued(GattUuid.CASIO_CONVOY, aValue)) {
            notifyListeners(l -> l.onWriteConvoy(STATUS_FAILURE));
        }
    }

    /**
     * Convoy でデータの塊を順に書く: Data Request SP の開始(全長)、各 Convoy、Data Request SP の終了。
     * すべての書き込みが成功すると true で、どれかが失敗するとその時点で false で終わる。
     */
    public void writeConvoyData(final byte aCategories, final List<byte[]> aData, final IWriteConvoyDataListener aListener) {
        // The total goes into both the START and the END request. Chunks of 20 and 15 bytes give
        // 35.
        int total = 0;
        for (byte[] data : aData) {
            total += data.length;
        }
        final int totalLength = total;
        // A temporary listener drives the transfer. Each acknowledgement triggers the next write,
        // so only one write of the transfer is outstanding at a time. Callers must not write these
        // two characteristics themselves until the callback fires, because every acknowledgement
        // of them counts as a step.
        addListener(new RemoteWatchFeatureServiceListenerBase() {
            // -1 means START has not been acknowledged yet. Values 0 to size-1 index the last
            // chunk written, and size means END has been written.
            private int mIndex = -1;

            private void finish(boolean aSuccess) {
                // The listener removes itself before calling aListener, so later acknowledgements
                // never reach it.
                removeListener(this);
                aListener.onWriteConvoyData(aSuccess);
            }

            private void next() {
                mIndex++;
                // With an empty list, the START acknowledgement leads straight to the END request.
                if (mIndex < aData.size()) {
                    writeCasioConvoy(aData.get(mIndex));
                } else {
                    writeDataRequestSP(createDataRequestSPValue(DRSP_COMMANDS_END_TRANSACTION, aCategories, totalLength, 0));
                }
            }

            @Override
            public void onWriteDataRequestSP(int aStatus) {
                // Any failure, whether at START, at END or reported at once by writeDataRequestSP,
                // ends the transfer with false.
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    finish(false);
                } else if (mIndex < 0) {
                    // START has been acknowledged, so the first chunk is written next.
                    next();
                } else {
                    // Any later Data Request SP acknowledgement is the END request, which
                    // completes the transfer.
                    finish(true);
                }
            }

            @Override
            public void onWriteConvoy(int aStatus) {
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    // A failed chunk stops the transfer at once, and no END request is sent.
                    finish(false);
                } else {
                    next();
                }
            }
        });
        // START is written only after the listener is registered, so its acknowledgement cannot be
        // missed.
        writeDataRequestSP(createDataRequestSPValue(DRSP_COMMANDS_START_TRANSACTION, aCategories, totalLength, 0));
    }

    /**
     * Called once per writeConvoyData call, on the service handler, after the transfer ends or
     * fails.
     */
    public interface IWriteConvoyDataListener {
        void onWriteConvoyData(boolean aSuccess);
    }

    /** このアプリを表す値(パッケージ名の UTF-8、最大20バイト) */
    private byte[] createAppInformationValue() {
        // The package name is truncated to its first 20 UTF-8 bytes, so a 25-byte name yields 20
        // bytes.
        final byte[] name = mService.getPackageName().getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(name, Math.min(name.length, APP_INFORMATION_MAX_LENGTH));
    }

    private static final int APP_INFORMATION_MAX_LENGTH = 20;

    //----------------------------------------------------------------------------------------------
    // value layouts (static helpers). Multi-byte numbers are stored low byte first.
    //----------------------------------------------------------------------------------------------

    static int getInt(byte[] aValue, int aOffset, int aSize) {
        // Returns 0 when the bytes are missing, which looks the same as a real zero. Example:
        // {0x10, 0x27} at offset 0 with size 2 gives 10000. A four-byte value with its top bit set
        // comes back negative after the int cast.
        if (aValue == null || aValue.length < aOffset + aSize) {
            return 0;
        }
        long ret = 0;
        // Starts from the highest address, which holds the most significant byte, and shifts in
        // each lower byte.
        for (int i = aSize - 1; i >= 0; i--) {
            ret = (ret << 8) | (aValue[aOffset + i] & 0xFF);
        }
        return (int) ret;
    }

    /**
     * Like getInt, but without the int cast, so values of up to eight bytes keep their full width.
     */
    static long getLong(byte[] aValue, int aOffset, int aSize) {
        if (aValue == null || aValue.length < aOffset + aSize) {
            return 0L;
        }
        long ret = 0;
        for (int i = aSize - 1; i >= 0; i--) {
            ret = (ret << 8) | (aValue[aOffset + i] & 0xFF);
        }
        return ret;
    }

    /**
     * Stores the lowest aSize bytes, low byte first, and drops any higher bits. There is no bounds
     * check, so the caller must size the array. Example: putInt(v, 2, 2, 300) sets v[2] = 0x2C and
     * v[3] = 0x01.
     */
    static void putInt(byte[] aValue, int aOffset, int aSize, long aNumber) {
        for (int i = 0; i < aSize; i++) {
            aValue[aOffset + i] = (byte) (aNumber >>> (8 * i));
        }
    }

    /**
     * Nearly every accessor below goes through this check and either does nothing or returns a
     * fallback when the index is missing.
     */
    private static boolean has(byte[] aValue, int aIndex) {
        return aValue != null && aIndex < aValue.length;
    }

    // --- Setting for BLE: [0] connection interval (1 = short), [1] high performance mode,
    //     [2] auto reconnect hour, [3] auto reconnect minute, [4] connection command, [5] device specific value
    private static final int BLE_INTERVAL_INDEX = 0;
    private static final int BLE_HIGH_PERFORMANCE_INDEX = 1;
    private static final int BLE_AUTO_RECONNECT_HOUR_INDEX = 2;
    private static final int BLE_AUTO_RECONNECT_MINUTE_INDEX = 3;
    private static final int BLE_COMMAND_INDEX = 4;
    private static final int BLE_SPECIFIC_INDEX = 5;
    /**
     * Covers indices 0 to 5. withBLEConnectionCommand pads shorter values to this size.
     */
    private static final int BLE_VALUE_SIZE = 6;
    /**
     * Written at BLE_COMMAND_INDEX by writeCasioSettingForBLEForDisconnect and
     * writeCasioSettingForBLEForReconnect.
     */
    private static final byte BLE_COMMAND_DISCONNECT = 1;
    private static final byte BLE_COMMAND_RECONNECT = 2;
    /** 自動再接続時刻が無効なときに使う時刻(10:00) */
    private static final int DEFAULT_AUTO_RECONNECT_MINUTE_OF_DAY = 10 * 60;
    /** 自動接続は1日に4回、6時間おき */
    private static final int AUTO_CONNECT_COUNT_PER_DAY = 4;

    /**
     * Works on a copy, so the caller's array is not changed. A shorter value is padded with zeros
     * so index 4 exists: {1, 0, 10} with DISCONNECT becomes {1, 0, 10, 0, 1, 0}. A longer value
     * keeps its extra bytes.
     */
    private static byte[] withBLEConnectionCommand(byte[] aValue, byte aCommand) {
        final byte[] value = Arrays.copyOf(aValue, Math.max(aValue.length, BLE_VALUE_SIZE));
        value[BLE_COMMAND_INDEX] = aCommand;
        return value;
    }

    /**
     * Changes the array in place and does nothing for a null or empty array. The same in-place,
     * skip-if-short rule holds for every setter below.
     */
    public static void setBLEShortConnectionInterval(byte[] aValue) {
        if (has(aValue, BLE_INTERVAL_INDEX)) {
            aValue[BLE_INTERVAL_INDEX] = 1;
        }
    }

    public static boolean isBLEHighPerformanceMode(byte[] aValue) {
        return has(aValue, BLE_HIGH_PERFORMANCE_INDEX) && aValue[BLE_HIGH_PERFORMANCE_INDEX] != 0;
    }

    public static void setBLEHighPerformanceMode(byte[] aValue, boolean aEnable) {
        if (has(aValue, BLE_HIGH_PERFORMANCE_INDEX)) {
            aValue[BLE_HIGH_PERFORMANCE_INDEX] = (byte) (aEnable ? 1 : 0);
        }
    }

    /** 時が 0〜23 でなければ既定の時にする。新規接続では分とともに既定の時刻にする */
    public static void replaceBLEAutoReconnectHourIfInvalid(byte[] aValue, CasioLibUtil.DeviceType aDeviceType, boolean aIsNewConnect) {
        // A new connection always forces the default hour. Otherwise only unsigned values from 24
        // to 255 are replaced; for example, 0xFF becomes 10.
        if (has(aValue, BLE_AUTO_RECONNECT_HOUR_INDEX) && (aIsNewConnect || (aValue[BLE_AUTO_RECONNECT_HOUR_INDEX] & 0xFF) > 23)) {
            aValue[BLE_AUTO_RECONNECT_HOUR_INDEX] = (byte) (DEFAULT_AUTO_RECONNECT_MINUTE_OF_DAY / 60);
        }
    }

    public static void replaceBLEAutoReconnectMinuteIfInvalid(byte[] aValue, CasioLibUtil.DeviceType aDeviceType, boolean aIsNewConnect) {
        // The default minute is 600 % 60 = 0, so a new connection gives a reconnect time of 10:00.
        if (has(aValue, BLE_AUTO_RECONNECT_MINUTE_INDEX) && (aIsNewConnect || (aValue[BLE_AUTO_RECONNECT_MINUTE_INDEX] & 0xFF) > 59)) {
            aValue[BLE_AUTO_RECONNECT_MINUTE_INDEX] = (byte) (DEFAULT_AUTO_RECONNECT_MINUTE_OF_DAY % 60);
        }
    }

    public static void setBLESpecificateValue(byte[] aValue, CasioLibUtil.DeviceType aDeviceType) {
        if (has(aValue, BLE_SPECIFIC_INDEX)) {
            aValue[BLE_SPECIFIC_INDEX] = 1;
        }
    }

    /**
     * @param aAutoConnectTime 最初の自動接続の時刻(0時からの分)。範囲外なら既定の時刻
     * @return 1日の自動接続の時刻(0時からの分)
     */
    public static int[] getAllAutoConnectTime(CasioLibUtil.DeviceType aDeviceType, int aAutoConnectTime) {
        // Gives four times spaced 360 minutes apart, wrapping at midnight. 90 gives {90, 450, 810,
        // 1170}, and 1300 gives {1300, 220, 580, 940}. An out-of-range start such as -5 uses 600,
        // giving {600, 960, 1320, 240}.
        final int minutesOfDay = 24 * 60;
        final int first = (0 <= aAutoConnectTime && aAutoConnectTime < minutesOfDay) ? aAutoConnectTime : DEFAULT_AUTO_RECONNECT_MINUTE_OF_DAY;
        final int[] ret = new int[AUTO_CONNECT_COUNT_PER_DAY];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (first + i * (minutesOfDay / AUTO_CONNECT_COUNT_PER_DAY)) % minutesOfDay;
        }
        return ret;
    }

    /** BLE Features: [0] 接続の種類 */
    public static int getBLEFKindsOfConnection(byte[] aBleFeatures) {
        // Returns -1 when the value is empty, so it cannot be confused with a real kind, which is
        // read unsigned as 0 to 255.
        return has(aBleFeatures, 0) ? (aBleFeatures[0] & 0xFF) : -1;
    }

    // --- Setting for Basic: [0] flags, [1..2] 2nd city code, [3] 2nd city time zone (15 min),
    //     [4] 2nd city DST offset (15 min), [5] sleep start hour, [6] sleep start minute
    private static final int BASIC_2ND_CITY_CODE_INDEX = 1;
    /**
     * The time zone and the DST offset are counts of 15-minute steps, in the units getTimeZone
     * returns.
     */
    private static final int BASIC_2ND_CITY_TIME_ZONE_INDEX = 3;
    private static final int BASIC_2ND_CITY_DST_OFFSET_INDEX = 4;
    private static final int BASIC_SLEEP_START_HOUR_INDEX = 5;
    private static final int BASIC_SLEEP_START_MINUTE_INDEX = 6;
    private static final int DEFAULT_SLEEP_START_HOUR = 23;

    public static int getBasic2ndCityCode(byte[] aValue) {
        // Two bytes, low byte first. Returns 0 when the value is shorter than three bytes.
        return getInt(aValue, BASIC_2ND_CITY_CODE_INDEX, 2);
    }

    /**
     * Negative zones are stored in two's complement: -14 is written as 0xF2.
     */
    public static void setBasic2ndCityTimeZone(byte[] aValue, int aTimeZone) {
        if (has(aValue, BASIC_2ND_CITY_TIME_ZONE_INDEX)) {
            aValue[BASIC_2ND_CITY_TIME_ZONE_INDEX] = (byte) aTimeZone;
        }
    }

    public static void setBasic2ndCityDstOffset(byte[] aValue, int aDstOffset) {
        if (has(aValue, BASIC_2ND_CITY_DST_OFFSET_INDEX)) {
            aValue[BASIC_2ND_CITY_DST_OFFSET_INDEX] = (byte) aDstOffset;
        }
    }

    /** 就寝開始時刻が時刻として無効なら既定(23:00)にする。変えたときは true */
    public static boolean updateBasicInvalidSleepStartTime(byte[] aValue) {
        // Checking index 6 also guarantees that index 5 exists.
        if (!has(aValue, BASIC_SLEEP_START_MINUTE_INDEX)) {
            return false;
        }
        // Compares unsigned, so an hour byte of 0x18 (24) or 0x80 fails the check, and the value
        // is reset to 23:00 with true returned.
        if ((aValue[BASIC_SLEEP_START_HOUR_INDEX] & 0xFF) <= 23 && (aValue[BASIC_SLEEP_START_MINUTE_INDEX] & 0xFF) <= 59) {
            return false;
        }
        aValue[BASIC_SLEEP_START_HOUR_INDEX] = DEFAULT_SLEEP_START_HOUR;
        aValue[BASIC_SLEEP_START_MINUTE_INDEX] = 0;
        return true;
    }

    /**
     * @param aTimeZone "+9"、"+5:30"、"-3:30" の形(CasioLibUtil.getTimeZone(int) の出力)
     * @return 15分単位の時差
     */
    public static int getTimeZone(String aTimeZone) {
        // Returns a count of 15-minute steps: "+5:30" gives 330 / 15 = 22, "-3:30" gives -210 / 15
        // = -14, and "+9" gives 36. Null, empty or unparsable text gives 0.
        if (aTimeZone == null || aTimeZone.isEmpty()) {
            return 0;
        }
        String text = aTimeZone.trim();
        final boolean negative = text.startsWith("-");
        if (text.startsWith("+") || negative) {
            // The sign is removed before splitting so the minutes part takes the sign of the
            // hours: "-3:30" becomes -(180 + 30).
            text = text.substring(1);
        }
        final String[] parts = text.split(":");
        try {
            int minutes = Integer.parseInt(parts[0]) * 60;
            if (parts.length > 1) {
                minutes += Integer.parseInt(parts[1]);
            }
            return (negative ? -minutes : minutes) / 15;
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.BLUETOOTH, "getTimeZone() invalid time zone " + aTimeZone);
            return 0;
        }
    }

    // --- DST Flag: [0..2] city code (ASCII), [3] time zone (15 min), [4..] one summer-time bit per city number
    private static final int DST_FLAG_CITY_CODE_LENGTH = 3;
    private static final int DST_FLAG_TIME_ZONE_INDEX = 3;
    private static final int DST_FLAG_SUMMER_TIME_INDEX = 4;

    public static String getDstFlagCityCode(byte[] aValue) {
        // Reads the first three bytes as ASCII and returns null when fewer than three exist.
        if (aValue == null || aValue.length < DST_FLAG_CITY_CODE_LENGTH) {
            return null;
        }
        return new String(aValue, 0, DST_FLAG_CITY_CODE_LENGTH, StandardCharsets.US_ASCII);
    }

    public static int getDstFlagTimeZone(byte[] aValue) {
        // Reads signed, so a stored 0xF2 comes back as -14, the reverse of
        // setBasic2ndCityTimeZone's encoding.
        return has(aValue, DST_FLAG_TIME_ZONE_INDEX) ? aValue[DST_FLAG_TIME_ZONE_INDEX] : 0;
    }

    /**
     * Each byte from index 4 holds eight cities, lowest bit first. City 10 maps to index 5 and bit
     * 0x04. Negative numbers and indices past the end are ignored.
     */
    public static void setDstFlagSummerTime(byte[] aValue, int aCityNo, boolean aSummerTime) {
        final int index = DST_FLAG_SUMMER_TIME_INDEX + aCityNo / 8;
        if (aCityNo < 0 || !has(aValue, index)) {
            return;
        }
        final int bit = 1 << (aCityNo % 8);
        aValue[index] = (byte) (aSummerTime ? (aValue[index] | bit) : (aValue[index] & ~bit));
    }

    // --- Setting for Sensor: [0] bit0 home time in Japan units, bit1 world time in Japan units
    private static final int SENSOR_FLAGS_INDEX = 0;
    private static final int SENSOR_HOME_TIME_BIT = 0x01;
    private static final int SENSOR_WORLD_TIME_BIT = 0x02;

    /**
     * Sets or clears one bit and leaves the other bits of the byte unchanged.
     */
    private static void setFlag(byte[] aValue, int aIndex, int aBit, boolean aOn) {
        if (has(aValue, aIndex)) {
            aValue[aIndex] = (byte) (aOn ? (aValue[aIndex] | aBit) : (aValue[aIndex] & ~aBit));
        }
    }

    public static void updateSettingForSensorValueForHomeTime(byte[] aValue, boolean aIsJapan) {
        setFlag(aValue, SENSOR_FLAGS_INDEX, SENSOR_HOME_TIME_BIT, aIsJapan);
    }

    public static void updateSettingForSensorValueForWorldTime(byte[] aValue, boolean aIsJapan) {
        setFlag(aValue, SENSOR_FLAGS_INDEX, SENSOR_WORLD_TIME_BIT, aIsJapan);
    }

    /** ホームタイムとワールドタイムを入れ替えた後: 旧ホームタイムの設定がワールドタイムへ移る */
    public static void updateSettingForSensorValueForSwapHomeTimeAndWorldTime(byte[] aValue, boolean aIsJapan) {
        if (!has(aValue, SENSOR_FLAGS_INDEX)) {
            return;
        }
        // The old home bit must be read before the home bit is overwritten. Flags 0x01 with
        // aIsJapan false become 0x03 after the first step, then 0x02.
        final boolean oldHomeTime = (aValue[SENSOR_FLAGS_INDEX] & SENSOR_HOME_TIME_BIT) != 0;
        setFlag(aValue, SENSOR_FLAGS_INDEX, SENSOR_WORLD_TIME_BIT, oldHomeTime);
        setFlag(aValue, SENSOR_FLAGS_INDEX, SENSOR_HOME_TIME_BIT, aIsJapan);
    }

    // --- Setting for User Profile: [0] bit0 Japan units
    public static void updateSettingForUserProfile(byte[] aValue, boolean aIsJapan) {
        // Bit 0 of byte 0; the other bits are preserved.
        setFlag(aValue, 0, 0x01, aIsJapan);
    }

    // --- TIDE Data settings (number 2, without the number): [0..1] data no, [2..3] app harbors id, [4] unit, [5] Japan
    public static final byte TIDE_DATA_NO_SETTINGS = 2;
    private static final int TIDE_DATA_NO_INDEX = 0;
    private static final int TIDE_HARBORS_ID_INDEX = 2;
    /**
     * Byte 4, the unit, sits between the harbour ID and this flag, and the update methods below
     * never touch it.
     */
    private static final int TIDE_JAPAN_INDEX = 5;

    /**
     * Both getters return 0 when the value is too short, the same as a reset value.
     */
    public static int getTideDataDataNoOnTideSettings(byte[] aValue) {
        return getInt(aValue, TIDE_DATA_NO_INDEX, 2);
    }

    public static int getTideDataAppHarborsIdOnTideSettings(byte[] aValue) {
        return getInt(aValue, TIDE_HARBORS_ID_INDEX, 2);
    }

    public static void updateTideDataOnTideSettingsWithoutUnit(byte[] aValue, boolean aIsJapan) {
        if (has(aValue, TIDE_JAPAN_INDEX)) {
            aValue[TIDE_JAPAN_INDEX] = (byte) (aIsJapan ? 1 : 0);
        }
    }

    /** 単位以外を初期値(データなし)に戻す */
    public static void updateTideDataForResetOnTideSettingsWithoutUnit(byte[] aValue) {
        // Both two-byte fields are cleared only when index 3 exists. The Japan flag is cleared
        // separately if present, and the unit byte at index 4 is left as it is.
        if (has(aValue, TIDE_HARBORS_ID_INDEX + 1)) {
            putInt(aValue, TIDE_DATA_NO_INDEX, 2, 0);
            putInt(aValue, TIDE_HARBORS_ID_INDEX, 2, 0);
        }
        if (has(aValue, TIDE_JAPAN_INDEX)) {
            aValue[TIDE_JAPAN_INDEX] = 0;
        }
    }

    // --- Watch Condition: [0] battery level, [1] temperature (signed), [2] flash status (bit per data kind),
    //     [3..4] MTU size, [5] flags
    private static final int WC_BATTERY_INDEX = 0;
    private static final int WC_TEMPERATURE_INDEX = 1;
    private static final int WC_FLASH_STATUS_INDEX = 2;
    private static final int WC_MTU_INDEX = 3;
    private static final int WC_FLAGS_INDEX = 5;
    private static final int WC_MODIFIED_BT = 0x01;
    private static final int WC_MODIFIED_HT_CITY_DST = 0x02;
    private static final int WC_MODIFIED_WATCH_STATUS_NOT_PERMITTED = 0x04;
    private static final int WC_NEED_EPHEMERIS_DATA = 0x08;
    private static final int WC_HAS_LOG_DATA = 0x10;
    private static final int WC_HAS_LIFELOG_DATA = 0x20;

    /**
     * Shared by the six flag getters below. A missing byte 5 makes every flag false.
     */
    private static boolean isWatchConditionFlag(byte[] aValue, int aFlag) {
        return has(aValue, WC_FLAGS_INDEX) && (aValue[WC_FLAGS_INDEX] & aFlag) != 0;
    }

    public static int getWatchConditionBatteryLevel(byte[] aValue) {
        // Returns -1 when the value is empty, so a missing reading can be told apart from 0. The
        // temperature getter below returns 0 when missing, and is read signed.
        return has(aValue, WC_BATTERY_INDEX) ? (aValue[WC_BATTERY_INDEX] & 0xFF) : -1;
    }

    public static int getWatchConditionTemperature(byte[] aValue) {
        return has(aValue, WC_TEMPERATURE_INDEX) ? aValue[WC_TEMPERATURE_INDEX] : 0;
    }

    public static int getWatchConditionFlashStatus(byte[] aValue) {
        return has(aValue, WC_FLASH_STATUS_INDEX) ? (aValue[WC_FLASH_STATUS_INDEX] & 0xFF) : 0;
    }

    /** 指定ビット(データの種類)のフラッシュ領域が消去されていなければ true */
    public static boolean isWatchConditionFlashStatusNotErase(byte[] aValue, int aBit) {
        // True when the given bit is clear. A missing value reads as status 0, so every bit then
        // reports true. Example: status 0x05 gives true for bit 1 and false for bit 2.
        return ((getWatchConditionFlashStatus(aValue) >> aBit) & 1) == 0;
    }

    public static int getWatchConditionMtuSize(byte[] aValue) {
        // Bytes 3–4, low byte first. Returns 0 when the value is shorter than five bytes.
        return getInt(aValue, WC_MTU_INDEX, 2);
    }

    public static boolean isWatchConditionModifiedBt(byte[] aValue) {
        return isWatchConditionFlag(aValue, WC_MODIFIED_BT);
    }

    public static boolean isWatchConditionModifiedHtCityDst(byte[] aValue) {
        return isWatchConditionFlag(aValue, WC_MODIFIED_HT_CITY_DST);
    }

    public static boolean isWatchConditionModifiedWatchStatusNotPermitted(byte[] aValue) {
        return isWatchConditionFlag(aValue, WC_MODIFIED_WATCH_STATUS_NOT_PERMITTED);
    }

    public static boolean isWatchConditionNeedEphemerisData(byte[] aValue) {
        return isWatchConditionFlag(aValue, WC_NEED_EPHEMERIS_DATA);
    }

    public static boolean isWatchConditionHasLogDataStatus(byte[] aValue) {
        return isWatchConditionFlag(aValue, WC_HAS_LOG_DATA);
    }

    public static boolean isWatchConditionHasLifelogDataStatus(byte[] aValue) {
        return isWatchConditionFlag(aValue, WC_HAS_LIFELOG_DATA);
    }

    // --- Notification Manager: [0] command, [1] turning setting, [2] language setting 1,
    //     [3] number of language setting 2 entries, [4..7] entries, [8..10] max sizes (APP_NAME, TITLE, MASSAGE)
    private static final int NM_COMMAND_INDEX = 0;
    private static final int NM_TURNING_INDEX = 1;
    private static final int NM_LANGUAGE1_INDEX = 2;
    private static final int NM_LANGUAGE2_COUNT_INDEX = 3;
    private static final int NM_LANGUAGE2_INDEX = 4;
    /**
     * There are at most four language-2 slots, at bytes 4–7. The max-size bytes start right after
     * them.
     */
    private static final int NM_LANGUAGE2_MAX = 4;
    private static final int NM_MAX_SIZE_INDEX = 8;

    /**
     * The ordinal selects the max-size byte (8 plus the ordinal), so the constants must keep this
     * order.
     */
    public enum NotificationManagerNotificationItem {
        APP_NAME,
        TITLE,
        MASSAGE
    }

    /**
     * The ordinal equals the stored byte (0, 1, 2), so reordering these constants would change how
     * values are decoded.
     */
    public enum NotificationManagerTurningSetting {
        ENABLE,
        DISABLE_DURING_ACTIVITY,
        DISABLE
    }

    /** @return コマンド。値が無ければ -1 */
    public static byte getNotificationManagerCommand(byte[] aValue) {
        // Returns -1 for a missing value. A stored 0xFF command also reads as -1.
        return has(aValue, NM_COMMAND_INDEX) ? aValue[NM_COMMAND_INDEX] : -1;
    }

    public static void setNotificationManagerCommand(byte[] aValue, byte aCommand) {
        if (has(aValue, NM_COMMAND_INDEX)) {
            aValue[NM_COMMAND_INDEX] = aCommand;
        }
    }

    public static NotificationManagerTurningSetting getNotificationManagerTurningSetting(byte[] aValue) {
        if (!has(aValue, NM_TURNING_INDEX)) {
            return null;
        }
        final int setting = aValue[NM_TURNING_INDEX] & 0xFF;
        final NotificationManagerTurningSetting[] values = NotificationManagerTurningSetting.values();
        // Bytes of 3 and above have no constant, so they give null, just as a missing value does.
        return (setting < values.length) ? values[setting] : null;
    }

    /** @return 言語設定1。値が無ければ null */
    public static Byte getNotificationManagerLanguageSetting1(byte[] aValue) {
        return has(aValue, NM_LANGUAGE1_INDEX) ? aValue[NM_LANGUAGE1_INDEX] : null;
    }

    /** null は未設定(0) */
    public static void setNotificationManagerLanguageSetting1(byte[] aValue, Byte aSetting) {
        if (has(aValue, NM_LANGUAGE1_INDEX)) {
            // A null argument writes 0, and any other value is unboxed as it stands.
            aValue[NM_LANGUAGE1_INDEX] = (aSetting == null) ? 0 : aSetting;
        }
    }

    public static List<Byte> getNotificationManagerLanguageSetting2List(byte[] aValue) {
        final List<Byte> ret = new ArrayList<>();
        if (!has(aValue, NM_LANGUAGE2_COUNT_INDEX)) {
            return ret;
        }
        // The entry count is capped at four and also by the bytes actually present, so a short
        // value returns only the entries it holds.
        final int count = Math.min(aValue[NM_LANGUAGE2_COUNT_INDEX] & 0xFF, NM_LANGUAGE2_MAX);
        for (int i = 0; i < count && has(aValue, NM_LANGUAGE2_INDEX + i); i++) {
            ret.add(aValue[NM_LANGUAGE2_INDEX + i]);
        }
        return ret;
    }

    public static void setNotificationManagerLanguageSetting2List(byte[] aValue, List<Byte> aList) {
        // Requires slot 7 to exist. Unused slots are zeroed: the list {1, 2} gives count 2 and
        // slots {1, 2, 0, 0}. Extra entries beyond four are dropped.
        if (!has(aValue, NM_LANGUAGE2_INDEX + NM_LANGUAGE2_MAX - 1)) {
            return;
        }
        final int count = Math.min(aList.size(), NM_LANGUAGE2_MAX);
        aValue[NM_LANGUAGE2_COUNT_INDEX] = (byte) count;
        for (int i = 0; i < NM_LANGUAGE2_MAX; i++) {
            aValue[NM_LANGUAGE2_INDEX + i] = (i < count) ? aList.get(i) : 0;
        }
    }

    public static int getNotificationManagerNotificationMaxSize(byte[] aValue, NotificationManagerNotificationItem aItem) {
        // APP_NAME reads byte 8, TITLE byte 9 and MASSAGE byte 10. Returns 0 when the byte is
        // missing.
        final int index = NM_MAX_SIZE_INDEX + aItem.ordinal();
        return has(aValue, index) ? (aValue[index] & 0xFF) : 0;
    }

    public static void setNotificationManagerNotificatinMaxSize(byte[] aValue, NotificationManagerNotificationItem aItem, int aSize) {
        final int index = NM_MAX_SIZE_INDEX + aItem.ordinal();
        if (has(aValue, index)) {
            aValue[index] = (byte) aSize;
        }
    }

    // --- Mission Log: [0] command id, [1..2] year, [3] month, [4] day, [5] hour, [6] minute, [7] second
    public static byte getMissionLogCommandId(byte[] aValue) {
        // Returns -1 when the value is empty.
        return has(aValue, 0) ? aValue[0] : -1;
    }

    /** @return 終了日時(端末のタイムゾーン)。値が短ければ null */
    public static Calendar getMissionLogEndDateAndTime(byte[] aValue) {
        if (!has(aValue, 7)) {
            return null;
        }
        final Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds and any unset fields, which would otherwise come from
        // the current time. The month byte is 1-based, so 1 maps to Calendar month 0. The fields
        // are read in the default time zone.
        calendar.clear();
        calendar.set(getInt(aValue, 1, 2), (aValue[3] & 0xFF) - 1, aValue[4] & 0xFF, aValue[5] & 0xFF, aValue[6] & 0xFF, aValue[7] & 0xFF);
        return calendar;
    }

    // --- Correct Sensor: [0] sensor (0 = altimeter), [1] result, [2..5] altitude (signed)
    private static final byte CORRECT_SENSOR_ALTIMETER = 0;

    /**
     * Six bytes. The altitude is signed, in four bytes low first: -50 becomes CE FF FF FF.
     */
    public static byte[] createCorrectSensorValueForAltimeter(byte aResult, int aAltitude) {
        final byte[] value = new byte[6];
        value[0] = CORRECT_SENSOR_ALTIMETER;
        value[1] = aResult;
        putInt(value, 2, 4, aAltitude);
        return value;
    }

    public static boolean isCorrectSensorForAltimeter(byte[] aValue) {
        return has(aValue, 0) && aValue[0] == CORRECT_SENSOR_ALTIMETER;
    }

    /**
     * Returns -1 when byte 1 is missing.
     */
    public static byte getCorrectSensorResult(byte[] aValue) {
        return has(aValue, 1) ? aValue[1] : -1;
    }

    // --- Location Service for Run Mode: [0] command, [1..4] distance
    public static byte getLocationServiceForRunModeCommand(byte[] aValue) {
        return has(aValue, 0) ? aValue[0] : -1;
    }

    /**
     * Five bytes: the command, then the distance in four bytes, low byte first.
     */
    public static byte[] getLocationServiceForRumModeValue(byte aCommand, int aDistance) {
        final byte[] value = new byte[5];
        value[0] = aCommand;
        putInt(value, 1, 4, aDistance);
        return value;
    }

    // --- Synchronous Buzzer: [0] type, [1] 1 = start, 0 = stop
    public static byte getSynchronousBuzzerType(byte[] aValue) {
        return has(aValue, 0) ? aValue[0] : -1;
    }

    /**
     * Any non-zero byte 1 counts as start. A missing byte counts as stop.
     */
    public static boolean isSynchronousBuzzerStart(byte[] aValue) {
        return has(aValue, 1) && aValue[1] != 0;
    }

    /**
     * Builds the {type, 0} form that isSynchronousBuzzerStart reads as stop.
     */
    public static byte[] getSynchronousBuzzerStopValue(byte aType) {
        return new byte[]{aType, 0};
    }

    // --- Rewrite Step Count Data: [0] number of days, then 4 bytes per day, today first
    private static final int STEP_COUNT_SIZE = 4;

    /**
     * The count is capped at 255 so it fits in byte 0, and null entries are written as 0. {100,
     * 250} gives {2, 100, 0, 0, 0, 250, 0, 0, 0}.
     */
    public static byte[] getRewriteStepCountDataValue(List<Integer> aStepCountList) {
        final int count = Math.min(aStepCountList.size(), 0xFF);
        final byte[] value = new byte[1 + count * STEP_COUNT_SIZE];
        value[0] = (byte) count;
        for (int i = 0; i < count; i++) {
            final Integer steps = aStepCountList.get(i);
            putInt(value, 1 + i * STEP_COUNT_SIZE, STEP_COUNT_SIZE, (steps == null) ? 0 : steps);
        }
        return value;
    }

    /**
     * 取得日から aShiftDays 日たった値にする: 各日の歩数を古い側へずらし、空いた新しい日は0にする。
     */
    public static byte[] getRewriteStepCountDataValue(byte[] aValue, int aShiftDays) {
        // A null or empty value is returned unchanged, as the same reference.
        if (aValue == null || aValue.length == 0) {
            return aValue;
        }
        // The day count is limited both by the header and by the complete four-byte groups
        // present, so a truncated value yields fewer days.
        final int count = Math.min(aValue[0] & 0xFF, (aValue.length - 1) / STEP_COUNT_SIZE);
        final List<Integer> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each day takes the count from aShiftDays positions earlier. With days {A, B, C},
            // today first, a shift of 1 gives {0, A, B}; a shift of -1 gives {B, C, 0}.
            final int from = i - aShiftDays;
            list.add((0 <= from && from < count) ? getInt(aValue, 1 + from * STEP_COUNT_SIZE, STEP_COUNT_SIZE) : 0);
        }
        // Re-encodes the shifted list with the same day count.
        return getRewriteStepCountDataValue(list);
    }

    /**
     * Version Information の値: 各版を4バイトずつ、この順に並べる
     */
    public enum VersionInformation {
        PROTECT_WATCH_SOFT,
        REWRITABLE_WATCH_SOFT,
        REWRITABLE_SUB_WATCH_SOFT,
        DST_VERSION,
        DST_ID,
        TZ_DST_TBL,
        MAP,
        SONY_FIRM,
        CASIO_FIRM,
        BLE_FIRM_VER,
        BLE_ADDITIONAL_INFO1,
        BLE_ADDITIONAL_INFO2,
        SWIM_FIRM;

        private static final int SIZE = 4;

        /**
         * Reads four bytes at ordinal × 4: MAP (ordinal 6) reads bytes 24–27. Returns 0 when the
         * value is too short.
         */
        public int getVersion(byte[] aValue) {
            return getInt(aValue, ordinal() * SIZE, SIZE);
        }

        /**
         * Ignores a value too short to hold the whole four-byte slot, leaving it unchanged.
         */
        public void setVersion(byte[] aValue, int aVersion) {
            if (aValue != null && aValue.length >= (ordinal() + 1) * SIZE) {
                putInt(aValue, ordinal() * SIZE, SIZE, aVersion);
            }
        }
    }

    /**
     * CASIO_CONVOY の1パケット。先頭バイトがデータの種類で、以降の並びは種類ごとに決まる:
     * <ul>
     * <li>0 開始状態: [0, 状態, 理由](電話からは [0] で問い合わせる)</li>
     * <li>1 エアデータ情報: [1, 全長(4), 今回の長さ(4), 受け手1, 受け手2, タイムアウト(分)]</li>
     * <li>2 現在のパラメータ: [2, MTU(2), 1セクタの長さ(4), 送信済みセクタ数(4), 領域番号, アプリデータの MTU(2)](問い合わせは [2])</li>
     * <li>3 失敗理由: [3, 理由](0 = 問題なし)</li>
     * <li>4 接続パラメータ: [4, 種類, ...](0 = Android 用 [タイムアウト(4)]、1 = 転送終了 [間隔, 遅延, タイムアウト(4)]、2 = 変更なし)</li>
     * <li>5 エアデータ: [5, データ...]</li>
     * <li>6 現在のパラメータ2: 2 と同じ並びの後に CRC 計算用の長さ(4)(問い合わせは [6])</li>
     * <li>7 ログ状態: [7, 転送要否, 値...]</li>
     * </ul>
     * 数値は下位バイトから。
     */
    public static class ConvoyData {
        private static final byte KIND_START_STATE = 0;
        private static final byte KIND_AIR_DATA_INFORMATION = 1;
        private static final byte KIND_CURRENT_PARAMETER = 2;
        private static final byte KIND_FAIL_REASON = 3;
        private static final byte KIND_CONNECTION_PARAMETER = 4;
        private static final byte KIND_AIR_DATA = 5;
        private static final byte KIND_CURRENT_PARAMETER_2 = 6;
        private static final byte KIND_LOG_STATUS_MANAGER = 7;

        private static final byte CONNECTION_PARAMETER_FOR_ANDROID = 0;
        private static final byte CONNECTION_PARAMETER_FOR_FINISH_TRANS_DATA = 1;
        /**
         * Sub-types of KIND_CONNECTION_PARAMETER, stored in the byte after the kind.
         */
        private static final byte CONNECTION_PARAMETER_NOT_CHANGE = 2;

        private final byte[] mData;

        public ConvoyData(byte[] aData) {
            // Keeps its own copy, so later changes to the caller's array do not alter this packet.
            mData = (aData == null) ? new byte[0] : Arrays.copyOf(aData, aData.length);
        }

        private static ConvoyData of(byte aKind, byte[] aBody) {
            return new ConvoyData(concat(aKind, aBody));
        }

        /**
         * Builds the one-byte query {0}. The two current-parameter factories below build {2} and
         * {6} in the same way.
         */
        public static ConvoyData createFromStartState() {
            return of(KIND_START_STATE, null);
        }

        public static ConvoyData createFromCurrentParameter() {
            return of(KIND_CURRENT_PARAMETER, null);
        }

        public static ConvoyData createFromCurrentParameter2() {
            return of(KIND_CURRENT_PARAMETER_2, null);
        }

        public static ConvoyData createFromAirData(byte[] aAirData) {
            return of(KIND_AIR_DATA, aAirData);
        }

        /**
         * Example: total 5000 and length 1000 give {1, 88 13 00 00, E8 03 00 00, acceptor1,
         * acceptor2, timeout}. Each acceptor and the timeout are narrowed to one byte.
         */
        public static ConvoyData createFromAirDataInformation(long aTotalLength, long aLength, int aAcceptor1, int aAcceptor2, int aTimeoutMinute) {
            final byte[] body = new byte[11];
            putInt(body, 0, 4, aTotalLength);
            putInt(body, 4, 4, aLength);
            body[8] = (byte) aAcceptor1;
            body[9] = (byte) aAcceptor2;
            body[10] = (byte) aTimeoutMinute;
            return of(KIND_AIR_DATA_INFORMATION, body);
        }

        /** @param aNoIssue 問題なく終えるとき true */
        public static ConvoyData createFromFailReason(boolean aNoIssue) {
            // Gives {3, 0} for no issue and {3, 1} otherwise.
            return of(KIND_FAIL_REASON, new byte[]{(byte) (aNoIssue ? 0 : 1)});
        }

        /**
         * Gives {4, 0}, then the timeout in four bytes, low byte first.
         */
        public static ConvoyData createFromConnectionParameterForAndroid(int aTimeout) {
            final byte[] body = new byte[5];
            body[0] = CONNECTION_PARAMETER_FOR_ANDROID;
            putInt(body, 1, 4, aTimeout);
            return of(KIND_CONNECTION_PARAMETER, body);
        }

        /**
         * Gives {4, 1, interval, latency}, then the timeout in four bytes. The interval and
         * latency are narrowed to one byte each.
         */
        public static ConvoyData createFromConnectionParameterForFinishTransData(int aInterval, int aLatency, int aTimeout) {
            final byte[] body = new byte[7];
            body[0] = CONNECTION_PARAMETER_FOR_FINISH_TRANS_DATA;
            body[1] = (byte) aInterval;
            body[2] = (byte) aLatency;
            putInt(body, 3, 4, aTimeout);
            return of(KIND_CONNECTION_PARAMETER, body);
        }

        public static ConvoyData createFromConnectionParameterForNotChange() {
            return of(KIND_CONNECTION_PARAMETER, new byte[]{CONNECTION_PARAMETER_NOT_CHANGE});
        }

        public static ConvoyData createFromLogStatusManager(boolean aHasNeedTransData, byte[] aValues) {
            return of(KIND_LOG_STATUS_MANAGER, concat((byte) (aHasNeedTransData ? 1 : 0), aValues));
        }

        /**
         * A negative length is treated as 0, giving the two-byte packet {7, 0}.
         */
        public static ConvoyData createFromLogStatusManagerAllZero(int aLength) {
            return createFromLogStatusManager(false, new byte[Math.max(aLength, 0)]);
        }

        /**
         * Returns a copy, so callers cannot change the stored packet.
         */
        public byte[] getData() {
            return Arrays.copyOf(mData, mData.length);
        }

        /** @return データの種類。空なら -1 */
        public byte getKindOfData() {
            return (mData.length == 0) ? -1 : mData[0];
        }

        private boolean isKind(byte... aKinds) {
            for (byte kind : aKinds) {
                if (getKindOfData() == kind) {
                    return true;
                }
            }
            return false;
        }

        public int getStartState() {
            // Returns -1 unless this is a start-state packet with a state byte; the state is read
            // unsigned.
            return (isKind(KIND_START_STATE) && mData.length > 1) ? (mData[1] & 0xFF) : -1;
        }

        public byte getStartReason() {
            return (isKind(KIND_START_STATE) && mData.length > 2) ? mData[2] : -1;
        }

        public boolean isFailReasonNoIssue() {
            // True only for a fail-reason packet whose reason byte is 0.
            return isKind(KIND_FAIL_REASON) && mData.length > 1 && mData[1] == 0;
        }

        public byte[] getAirData() {
            // Returns the body without the kind byte, or an empty array for any other kind.
            return isKind(KIND_AIR_DATA) ? Arrays.copyOfRange(mData, 1, mData.length) : new byte[0];
        }

        /**
         * aSize is the number of body bytes the field needs after the kind byte. The area number
         * at index 11 needs aSize 11, so at least 12 bytes in all. Both current-parameter kinds
         * share this layout.
         */
        private boolean hasCurrentParameter(int aSize) {
            return isKind(KIND_CURRENT_PARAMETER, KIND_CURRENT_PARAMETER_2) && mData.length >= 1 + aSize;
        }

        public int getCurrentParameterMtuSize() {
            // MTU at bytes 1–2, sector size at 3–6, sectors already sent at 7–10, area at 11 and
            // app-data MTU at 12–13. Each getter returns -1 when its bytes are missing.
            return hasCurrentParameter(2) ? getInt(mData, 1, 2) : -1;
        }

        public long getCurrentParameterDataSizeOf1Sector() {
            return hasCurrentParameter(6) ? getLong(mData, 3, 4) : -1L;
        }

        public long getCurrentParameterOffsetSector() {
            return hasCurrentParameter(10) ? getLong(mData, 7, 4) : -1L;
        }

        public byte getCurrentParameterAreaNumber() {
            return hasCurrentParameter(11) ? mData[11] : -1;
        }

        public int getCurrentParameterMtuSizeOnAppData() {
            return hasCurrentParameter(13) ? getInt(mData, 12, 2) : -1;
        }

        public int getCurrentParameter2DataSizeForCrcCalc() {
            // Only kind 6 has the four CRC-length bytes at 14–17, so it needs 18 bytes.
            return (isKind(KIND_CURRENT_PARAMETER_2) && mData.length >= 18) ? getInt(mData, 14, 4) : -1;
        }
    }

    /**
     * RAM 書き込み用の CASIO_CONVOY パケット:
     * 0x00 書き込み [0x00, アドレス(4), 長さ(4), データ(8)]、0x02 RAM 版 [0x02, 版(4)]
     */
    public static class ConvoyRamData {
        private static final int COMMAND_WRITE = 0x00;
        private static final int COMMAND_RAM_VERSION = 0x02;

        private final byte[] mData;

        public ConvoyRamData(byte[] aData) {
            mData = (aData == null) ? new byte[0] : Arrays.copyOf(aData, aData.length);
        }

        /**
         * 17 bytes: the command, a four-byte address, a four-byte length and eight data bytes, all
         * low byte first.
         */
        public static ConvoyRamData createFromWrite(int aAddress, int aLength, long aData) {
            final byte[] data = new byte[17];
            data[0] = COMMAND_WRITE;
            putInt(data, 1, 4, aAddress);
            putInt(data, 5, 4, aLength);
            putInt(data, 9, 8, aData);
            return new ConvoyRamData(data);
        }

        public byte[] getData() {
            return Arrays.copyOf(mData, mData.length);
        }

        /** @return コマンド。空なら -1 */
        public int getCommand() {
            // The command is read unsigned. An empty packet gives -1.
            return (mData.length == 0) ? -1 : (mData[0] & 0xFF);
        }

        public int getRamVer() {
            // Returns -1 unless this is a RAM-version packet.
            return (getCommand() == COMMAND_RAM_VERSION) ? getInt(mData, 1, 4) : -1;
        }

        /**
         * The write-field getters do not check the command. Each returns 0 when its bytes are
         * missing.
         */
        public int getWriteAddress() {
            return getInt(mData, 1, 4);
        }

        public int getWriteLength() {
            return getInt(mData, 5, 4);
        }

        public long getWriteData() {
            return getLong(mData, 9, 8);
        }
    }

    /**
     * ウォッチ機能サービスの通知を受けるリスナー。必要な通知だけを上書きする(既定は何もしない)。
     * 状態(aStatus)は GATT の状態で、0 が成功。
     */
    public static abstract class RemoteWatchFeatureServiceListenerBase {
        public void onChangedConnectionCheck(byte aByte0) {
        }

        public void onChangedConvoy(byte[] aValue) {
        }

        public void onChangedCorrectSensor(byte[] aValue) {
        }

        public void onChangedCurrentTimeManager(byte aByte0) {
        }

        /**
         * Receives commands, categories, length and unit, as decoded from the Data Request SP
         * notification.
         */
        public void onChangedDataRequestSP(byte aByte0, byte aByte1, int aInt2, int aInt3) {
        }

        /**
         * Receives the same notification as onChangedDataRequestSP, with the unit narrowed to a
         * byte and passed before the length.
         */
        public void onChangedDataRequestSPForQW3515Lifelog(byte aByte0, byte aByte1, byte aByte2, int aInt3) {
        }

        public void onChangedDestinationOfKeyCommander(String aText) {
        }

        public void onChangedLocationIndicator(int aInt0) {
        }

        public void onChangedLocationServiceForRunMode(byte[] aValue) {
        }

        public void onChangedNotificationManager(byte[] aValue) {
        }

        public void onChangedSTWControl(byte[] aValue) {
        }

        public void onChangedServiceDiscoveryManager(byte aByte0) {
        }

        public void onChangedSettingForBLE(byte[] aValue) {
        }

        public void onChangedSettingForScheduleTimer(byte[] aValue) {
        }

        public void onChangedSynchronousBuzzer(byte[] aValue) {
        }

        public void onChangedWatchCondition(byte[] aValue) {
        }

        public void onChangedWfsSettingForHandSet(byte[] aValue) {
        }

        public void onReadActivityFace(int aStatus, byte[] aValue) {
        }

        public void onReadActivityItem(int aStatus, byte[] aValue) {
        }

        public void onReadActivityList(int aStatus, byte[] aValue) {
        }

        public void onReadActivitySettings(int aStatus, byte[] aValue) {
        }

        public void onReadActivityWidgetList(int aStatus, byte[] aValue) {
        }

        public void onReadAdvertiseParameterManager(int aStatus, byte[] aValue) {
        }

        /**
         * aFlag is true when the app information stored on the watch equals this app's
         * package-name value, and false on failure.
         */
        public void onReadAppInformation(int aStatus, boolean aFlag) {
        }

        public void onReadBLEFeatures(int aStatus, byte[] aValue) {
        }

        public void onReadCityName(int aStatus, byte[] aValue) {
        }

        public void onReadConnectionParameterManager(int aStatus, byte[] aValue) {
        }

        public void onReadCountDownAlarmName(int aStatus, byte[] aValue) {
        }

        /**
         * Receives only the first payload byte, or 0 when the read failed.
         */
        public void onReadCurrentTimeManager(int aStatus, byte aByte1) {
        }

        public void onReadDestinationOfKeyCommander(int aStatus, String aText, boolean aFlag) {
        }

        public void onReadDstFlag(int aStatus, byte[] aValue) {
        }

        public void onReadDstSetting(int aStatus, byte[] aValue) {
        }

        public void onReadDstWatchState(int aStatus, byte[] aValue) {
        }

        public void onReadFormAlert(int aStatus, byte[] aValue) {
        }

        public void onReadKisyuDataInformation(int aStatus, byte[] aValue) {
        }

        public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
        }

        public void onReadLocationIndicator(int aStatus, int aInt1) {
        }

        public void onReadMissionLog(int aStatus, byte[] aValue) {
        }

        public void onReadModuleId(int aStatus, byte[] aValue) {
        }

        public void onReadNordicBleFwUpdateInformation(int aStatus, byte[] aValue) {
        }

        public void onReadNotificationManager(int aStatus, byte[] aValue) {
        }

        public void onReadOperationLog(int aStatus, byte[] aValue) {
        }

        public void onReadPhysicalSettings(int aStatus, byte[] aValue) {
        }

        public void onReadQxCode(int aStatus, byte[] aValue) {
        }

        public void onReadReminderName(int aStatus, byte[] aValue) {
        }

        public void onReadSTWControl(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForALM(int aStatus, byte[] aValue) {
        }

        /**
         * aFlag is always true when called from this class.
         */
        public void onReadSettingForBLE(int aStatus, byte[] aValue, boolean aFlag) {
        }

        public void onReadSettingForBasic(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForCountDownAlarm(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForCustomAlert(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForExercise(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForFish(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForHeartRateMonitor(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForMarkingNaviPoint(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForModeCustomize(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForModeCustomize2(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForModeCustomize3(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForNotificationMethod(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForPaceGuide(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForProgramTMR(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForReminder(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForRunMeasurement(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForRunModeFace(int aStatus, byte[] aValue) {
        }

        /**
         * aInt1 is the first payload byte read unsigned, and aValue still contains that byte.
         */
        public void onReadSettingForSTW(int aStatus, int aInt1, byte[] aValue) {
        }

        public void onReadSettingForSTWConnectionParameter(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForSTWTargetLastTime(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForSTWTargetTime(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForSensor(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForTMR(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForTargetValue(int aStatus, byte[] aValue) {
        }

        public void onReadSettingForUserProfile(int aStatus, byte[] aValue) {
        }

        public void onReadSmartAlarm(int aStatus, byte[] aValue) {
        }

        /**
         * aByte1 is the number that led the payload, and aValue is the rest.
         */
        public void onReadTideData(int aStatus, byte aByte1, byte[] aValue) {
        }

        public void onReadTimerName(int aStatus, byte[] aValue) {
        }

        public void onReadTrainingAlert(int aStatus, byte[] aValue) {
        }

        public void onReadVersionInformation(int aStatus, byte[] aValue) {
        }

        public void onReadWatchCondition(int aStatus, byte[] aValue) {
        }

        public void onReadWatchFace(int aStatus, byte[] aValue) {
        }

        /**
         * aText is the payload decoded as UTF-8; it is an empty string after a failed read.
         */
        public void onReadWatchName(int aStatus, String aText) {
        }

        public void onReadWidgetList(int aStatus, byte[] aValue) {
        }

        public void onWriteActivityFace(int aStatus) {
        }

        public void onWriteActivityItem(int aStatus) {
        }

        public void onWriteActivityList(int aStatus) {
        }

        public void onWriteActivitySettings(int aStatus) {
        }

        public void onWriteActivityWidgetList(int aStatus) {
        }

        public void onWriteAdvertiseParameterManager(int aStatus) {
        }

        /**
         * A failure here is reported at once when the descriptor write is rejected. Success comes
         * only from the descriptor acknowledgement.
         */
        public void onWriteAllFeaturesCcc(int aStatus) {
        }

        public void onWriteAppInformation(int aStatus) {
        }

        /**
         * aByte1 is the first byte of the value that was written.
         */
        public void onWriteCityName(int aStatus, byte aByte1) {
        }

        public void onWriteConnectionParameterManager(int aStatus) {
        }

        /**
         * writeConvoyData's temporary listener advances on this callback, so an override elsewhere
         * sees the same events during a transfer.
         */
        public void onWriteConvoy(int aStatus) {
        }

        public void onWriteConvoyCcc(int aStatus) {
        }

        public void onWriteCorrectSensor(int aStatus, byte[] aValue) {
        }

        public void onWriteCountDownAlarmName(int aStatus) {
        }

        public void onWriteCurrentTimeManager(int aStatus) {
        }

        public void onWriteDataRequestSP(int aStatus) {
        }

        public void onWriteDataRequestSPCcc(int aStatus) {
        }

        /**
         * aFlag is always true when called from this class.
         */
        public void onWriteDestinationOfKeyCommander(int aStatus, boolean aFlag) {
        }

        /**
         * Called only through reportCccWithoutWrite, with GATT_SUCCESS and false, and no
         * descriptor is written.
         */
        public void onWriteDestinationOfKeyCommanderCcc(int aStatus, boolean aFlag) {
        }

        public void onWriteDstFlag(int aStatus) {
        }

        public void onWriteDstSetting(int aStatus) {
        }

        public void onWriteDstTransaction(int aStatus) {
        }

        public void onWriteDstWatchState(int aStatus) {
        }

        public void onWriteFormAlert(int aStatus) {
        }

        public void onWriteLeapSecondInformation(int aStatus) {
        }

        public void onWriteLocationAndRadioInformation(int aStatus) {
        }

        public void onWriteLocationIndicator(int aStatus) {
        }

        public void onWriteLocationServiceForRunMode(int aStatus) {
        }

        public void onWriteMultipleAllFeaturesCcc(int aStatus) {
        }

        public void onWriteNotification(int aStatus) {
        }

        public void onWriteNotificationManager(int aStatus) {
        }

        public void onWritePhysicalSettings(int aStatus) {
        }

        public void onWriteReminderName(int aStatus) {
        }

        public void onWriteRewriteStepCountData(int aStatus) {
        }

        public void onWriteSettingForALM(int aStatus) {
        }

        public void onWriteSettingForBLE(int aStatus, boolean aFlag) {
        }

        public void onWriteSettingForBasic(int aStatus) {
        }

        public void onWriteSettingForCountDownAlarm(int aStatus) {
        }

        public void onWriteSettingForCustomAlert(int aStatus) {
        }

        public void onWriteSettingForExercise(int aStatus) {
        }

        public void onWriteSettingForFish(int aStatus) {
        }

        public void onWriteSettingForHandSet(int aStatus) {
        }

        public void onWriteSettingForHeartRateMonitor(int aStatus) {
        }

        public void onWriteSettingForMarkingNaviPoint(int aStatus) {
        }

        public void onWriteSettingForModeCustomize(int aStatus) {
        }

        public void onWriteSettingForModeCustomize2(int aStatus) {
        }

        public void onWriteSettingForModeCustomize3(int aStatus) {
        }

        public void onWriteSettingForNotificationMethod(int aStatus) {
        }

        public void onWriteSettingForPaceGuide(int aStatus) {
        }

        public void onWriteSettingForProgramTMR(int aStatus) {
        }

        public void onWriteSettingForReminder(int aStatus) {
        }

        public void onWriteSettingForRunMeasurement(int aStatus) {
        }

        public void onWriteSettingForRunModeFace(int aStatus) {
        }

        public void onWriteSettingForSTW(int aStatus) {
        }

        public void onWriteSettingForSTWConnectionParameter(int aStatus) {
        }

        public void onWriteSettingForSTWTargetLastTime(int aStatus) {
        }

        public void onWriteSettingForSTWTargetTime(int aStatus) {
        }

        public void onWriteSettingForScheduleTimer(int aStatus) {
        }

        public void onWriteSettingForSensor(int aStatus) {
        }

        public void onWriteSettingForTMR(int aStatus) {
        }

        public void onWriteSettingForTargetValue(int aStatus) {
        }

        public void onWriteSettingForUserProfile(int aStatus) {
        }

        public void onWriteSmartAlarm(int aStatus) {
        }

        /**
         * aByte1 is the number that led the written value, for example TIDE_DATA_NO_SETTINGS from
         * the single-argument writer.
         */
        public void onWriteTideData(int aStatus, byte aByte1) {
        }

        public void onWriteTimerName(int aStatus) {
        }

        public void onWriteTrainingAlert(int aStatus) {
        }

        public void onWriteVersionInformation(int aStatus) {
        }

        public void onWriteWatchFace(int aStatus) {
        }

        public void onWriteWatchName(int aStatus) {
        }

        /**
         * Called only through reportCccWithoutWrite, with GATT_SUCCESS and false.
         */
        public void onWriteWfsSettingForBLECcc(int aStatus, boolean aFlag) {
        }

        public void onWriteWfsSettingForHandSetCcc(int aStatus, boolean aFlag) {
        }

        public void onWriteWidgetList(int aStatus) {
        }
    }
}
