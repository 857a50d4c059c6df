package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.text.TextUtils;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;

/**
 * Steps through reading and writing the watch feature settings over BLE. Each request either
 * starts a read or write on mWatchFeaturesService, or posts a message to mCurrentHandler at once
 * when it cannot, so the sequence still moves on.
 */
public class BleConfigurationAirDataSequence {
    private final WatchInfo mWatchInfo;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * Volatile because it may be read and set on different threads. Each request reads it once
     * into a local, so all messages from one call go to the same handler even if the field changes
     * meanwhile.
     */
    private volatile Handler mCurrentHandler = null;

    // Write完了確認用enum
    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL,
    }

    /**
     * Sends back the RunModeFace value held in the remote value cache rather than building a new
     * one. Nothing is written unless the cache already holds a value for that characteristic. The
     * other write methods below follow the same pattern.
     */
    private void requestWriteSettingForRunModeFace() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForRunModeFace()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableRunModeFaceSetting()) {
            // A null deviceType does not count as unsupported, so the request goes ahead. Only a
            // known type that lacks the feature takes this early exit. Each method posts its own
            // skip code (61 to 81, plus 117 and 118 for ModeCustomize), and the handler has to
            // tell them apart, so a new step needs a code not used here.
            currentHandler.sendEmptyMessage(61);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no RunModeFace data");
            // Every write posts the same code 999 when the cache has nothing for its
            // characteristic. The handler cannot tell from the code which setting was missing;
            // only the warning log names it.
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForRunModeFace(value);
    }

    /**
     * Reads carry no payload, so the only early exit is the skip for a model without the feature.
     */
    private void requestReadSettingForCustomAlert() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForCustomAlert()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableCustomAlertSetting()) {
            currentHandler.sendEmptyMessage(62);
            return;
        }
        mWatchFeaturesService.readCasioSettingForCustomAlert();
    }

    private void requestWriteSettingForCustomAlert() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForCustomAlert()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableCustomAlertSetting()) {
            currentHandler.sendEmptyMessage(63);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no CustomAlert data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForCustomAlert(value);
    }

    private void requestReadSettingForRunMeasurement() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForRunMeasurement()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableRunMeasurementSetting()) {
            currentHandler.sendEmptyMessage(64);
            return;
        }
        mWatchFeaturesService.readCasioSettingForRunMeasurement();
    }

    private void requestWriteSettingForRunMeasurement() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForRunMeasurement()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableRunMeasurementSetting()) {
            currentHandler.sendEmptyMessage(65);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no RunMeasurement data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForRunMeasurement(value);
    }

    private void requestReadSettingForHeartRateMonitor() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForHeartRateMonitor()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableHeartRateMonitorSetting()) {
            currentHandler.sendEmptyMessage(66);
            return;
        }
        mWatchFeaturesService.readCasioSettingForHeartRateMonitor();
    }

    private void requestWriteSettingForHeartRateMonitor() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForHeartRateMonitor()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableHeartRateMonitorSetting()) {
            currentHandler.sendEmptyMessage(67);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no HeartRateMonitor data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForHeartRateMonitor(value);
    }

    private void requestReadSettingForNotificationMethod() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForNotificationMethod()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableNotificationMethodSetting()) {
            currentHandler.sendEmptyMessage(68);
            return;
        }
        mWatchFeaturesService.readCasioSettingForNotificationMethod();
    }

    private void requestWriteSettingForNotificationMethod() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForNotificationMethod()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableNotificationMethodSetting()) {
            currentHandler.sendEmptyMessage(69);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no NotificationMethod data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForNotificationMethod(value);
    }

    private void requestReadNotificationManager() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadNotificationManager()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableNotificationManager()) {
            currentHandler.sendEmptyMessage(70);
            return;
        }
        mWatchFeaturesService.readCasioNotificationManager();
    }

    private void requestWriteNotificationManager() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteNotificationManager()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableNotificationManager()) {
            currentHandler.sendEmptyMessage(71);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_NOTIFICATION_MANAGER);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no NotificationMethod data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        // Set the command byte before writing the cached value back
        RemoteCasioWatchFeaturesService.setNotificationManagerCommand(value, (byte) '1');
        // The command byte is set on the array taken from the cache just before it is sent. This
        // call has to stay after the null check and before the write.
        mWatchFeaturesService.writeCasioNotificationManager(value);
    }

    private void requestReadSettingForTargetValue() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForTargetValue()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableTargetValueSetting()) {
            currentHandler.sendEmptyMessage(72);
            return;
        }
        mWatchFeaturesService.readCasioSettingForTargetValue();
    }

    private void requestWriteSettingForTargetValue() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForTargetValue()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableTargetValueSetting()) {
            currentHandler.sendEmptyMessage(73);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_TARGET_VALUE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no TargetValue data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForTargetValue(value);
    }

    private void requestReadSettingForUserProfile() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForUserProfile()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableUserProfileSetting()) {
            currentHandler.sendEmptyMessage(74);
            return;
        }
        mWatchFeaturesService.readCasioSettingForUserProfile();
    }

    private void requestWriteSettingForUserProfile() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForUserProfile()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableUserProfileSetting()) {
            currentHandler.sendEmptyMessage(75);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_USER_PROFILE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no UserProfile data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForUserProfile(value);
    }

    private void requestReadSettingForMarkingNaviPoint() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForMarkingNaviPoint()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableMarkingNaviPointSetting()) {
            currentHandler.sendEmptyMessage(76);
            return;
        }
        mWatchFeaturesService.readCasioSettingForMarkingNaviPoint();
    }

    private void requestWriteSettingForMarkingNaviPoint() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForMarkingNaviPoint()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableMarkingNaviPointSetting()) {
            currentHandler.sendEmptyMessage(77);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no MarkingNaviPoint data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForMarkingNaviPoint(value);
    }

    private void requestReadSettingForModeCustomize() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForModeCustomize()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableModeCustomizeSetting()) {
            // ModeCustomize uses 117 and 118, outside the 61 to 81 run used by the other steps.
            // The handler has to match these numbers.
            currentHandler.sendEmptyMessage(117);
            return;
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize();
    }

    private void requestWriteSettingForModeCustomize() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableModeCustomizeSetting()) {
            currentHandler.sendEmptyMessage(118);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize(value);
    }

    private void requestReadSettingForModeCustomize2() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForModeCustomize2()");
        final Handler currentHandler = mCurrentHandler;
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        // Note: Modelによっては無効なので完了させる
        if (deviceType != null && !deviceType.isEnableModeCustomize2Setting()) {
            currentHandler.sendEmptyMessage(78);
            return;
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize2();
    }

    private void requestWriteSettingForModeCustomize2() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize2()");
        final Handler currentHandler = mCurrentHandler;
        // Note: Modelによっては無効なので完了させる
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomize2Setting()) {
            currentHandler.sendEmptyMessage(79);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize2 data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize2(value);
    }

    private void requestReadSettingForModeCustomize3() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForModeCustomize3()");
        final Handler currentHandler = mCurrentHandler;
        // Note: Modelによっては無効なので完了させる
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomize3Setting()) {
            currentHandler.sendEmptyMessage(80);
            return;
        }
        mWatchFeaturesService.readCasioSettingForModeCustomize3();
    }

    private void requestWriteSettingForModeCustomize3() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestWriteSettingForModeCustomize3()");
        final Handler currentHandler = mCurrentHandler;
        // Note: Modelによっては無効なので完了させる
        final CasioLibUtil.DeviceType deviceType = mDeviceType;
        if (deviceType != null && !deviceType.isEnableModeCustomize3Setting()) {
            currentHandler.sendEmptyMessage(81);
            return;
        }
        byte[] value = mWatchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3);
        if (value == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no ModeCustomize3 data");
            currentHandler.sendEmptyMessage(999);
            return;
        }
        mWatchFeaturesService.writeCasioSettingForModeCustomize3(value);
    }

    private enum LogKind {
        DEBUG, WARNING
    }

    /**
     * Builds one log line with optional tags. A null or empty seq drops the "Seq:" tag, and a null
     * type drops the "DataType:" tag. For seq "A", type null and msg "done" the line is
     * "[AirUpdate] Seq:A done". Any kind other than DEBUG is logged as a warning.
     */
    private static void logAirUpdate(LogKind log, String seq, AirData.Type type, String msg) {
        final String sequenceTag = TextUtils.isEmpty(seq) ? "" : ("Seq:" + seq + " ");
        final String dataTypeTag = type == null ? "" : ("DataType:" + type + " ");
        if (log == LogKind.DEBUG) {
            Log.d(Log.Tag.BLUETOOTH, "[AirUpdate] " + sequenceTag + dataTypeTag + msg);
        } else {
            Log.w(Log.Tag.BLUETOOTH, "[AirUpdate] " + sequenceTag + dataTypeTag + msg);
        }
    }

    /**
     * Holds copies of the version information and watch condition bytes. It decodes battery level,
     * temperature and flash status from the condition bytes through
     * RemoteCasioWatchFeaturesService.
     */
    public static class ConditionDataInfo {
        private byte[] mVersionInformationValue;
        private byte[] mWatchConditionValue;

        /**
         * Stores a copy, so later changes to the caller's array do not show here. value must not
         * be null, because value.length is read to size the copy.
         */
        public void setVersionInformation(byte[] value) {
            mVersionInformationValue = Arrays.copyOf(value, value.length);
        }

        /**
         * Returns the stored array itself, not a copy, so changes made by the caller alter the
         * value held here. It is null until setVersionInformation has been called.
         */
        public byte[] getVersionInformation() {
            return mVersionInformationValue;
        }

        public void setWatchCondition(byte[] value) {
            mWatchConditionValue = Arrays.copyOf(value, value.length);
        }

        /**
         * mWatchConditionValue stays null until setWatchCondition is called. This getter and the
         * two after it pass the field on unchanged.
         */
        public int getBatteryLevel() {
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
        }

        public int getTemperature() {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
        }

        public int getFlashStatus() {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(mWatchConditionValue);
        }

        /**
         * 引数で渡されたビットが"NotErase"のビットか判定する．
         * @return そのビットは"NotErase"ならtrue．それ以外はfalse．
         */
        public boolean isFlashStatusNotErase(WriteAirDataType writeWatchDataType) {
            // The bit to test comes from the data type, so each WriteAirDataType checks its own
            // flag within the same watch condition bytes.
            return RemoteCasioWatchFeaturesService.isWatchConditionFlashStatusNotErase(mWatchConditionValue,
                    writeWatchDataType.getWatchConditionBit());
        }
    }

    /**
     * Receives the WriteState a write ended in.
     */
    private interface IOnWriteCallback {
        void onWrite(WriteState state);
    }
}
