package com.dradania.casiolib.ble.client;

import android.os.Handler;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.Arrays;

/**
 * Issues one BLE read or write on the Casio Watch Features service per call. Writes take their
 * bytes from the WatchInfo remote value cache. Each call either starts one GATT operation or posts
 * one empty message to the current handler, never both.
 */
public class BleConfigurationAirDataSequence {

    private enum LogKind {
        DEBUG,
        WARNING,
    }

    /**
     * May be null. Every gated method then takes the branch that talks to the watch.
     */
    private final CasioLibUtil.DeviceType mDeviceType;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final WatchInfo mWatchInfo;
    /**
     * Only read through a local copy taken once per method. volatile makes an assignment from any
     * thread visible to that read.
     */
    private volatile Handler mCurrentHandler = null;

    /**
     * DST ウォッチ状態書き込み
     *
     * @param watchNo 負の値のときはキャッシュ済みの DST Watch State をそのまま書き込む
     */
    private void requestWriteDstWatchState(final byte watchNo) {
        // The watch number is logged so each request in the log shows which slot it targets,
        // including a negative value that selects the whole cached characteristic.
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteDstWatchState()"
        + " watchNo=" + watchNo
        );

        // Read the volatile handler once into a local, so every message this call posts goes to
        // the same handler even if mCurrentHandler is reassigned on another thread meanwhile.
        final Handler handler = mCurrentHandler;

        // A negative watchNo writes the whole cached DST Watch State characteristic unchanged. A
        // watchNo of zero or more asks the cache for the value for that watch number instead.
        final byte[] data =
                (watchNo < 0)
                ? mWatchInfo.getRemoteValueCache().get(
                        BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_DST_WATCH_STATE
                  )
                : mWatchInfo.getRemoteValueCache().getDstWatchStateValue(watchNo);

        if (data == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no DST Watch State data");
            // 999 is the one code every write step posts when its cached value is missing. No GATT
            // write is issued and the method returns, so the handler sees 999 instead of a write
            // result.
            handler.sendEmptyMessage(999);
            return;
        }

        // Like DST Setting, the DST Watch State write is not gated by device type. Only a missing
        // cache value stops it.
        mWatchFeaturesService.writeCasioDstWatchState(data);
    }

    /**
     * DST セッティング取得
     */
    private void requestReadDstSetting() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadDstSetting()"
        );

        // Posted for every model, with no device-type check and no handler message on this path.
        mWatchFeaturesService.readCasioDstSetting();
    }

    /**
     * DST セッティング書き込み
     */
    private void requestWriteDstSetting(final byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteDstSetting()"
        + " watchNo=" + watchNo
        );

        final Handler handler = mCurrentHandler;

        // DST Setting has no device-type gate, so it is written for every model whenever the cache
        // holds a value for this watchNo.
        final byte[] data =
                mWatchInfo.getRemoteValueCache().getDstSettingValue(watchNo);

        if (data == null) {
            logAirUpdate(LogKind.WARNING, null, null, "no DST Setting data");
            handler.sendEmptyMessage(999);
            return;
        }

        mWatchFeaturesService.writeCasioDstSetting(data);
    }

    /**
     * City Name の読み取り
     */
    private void requestReadCityName(final byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadCityName()"
        + " watchNo=" + watchNo
        );

        final Handler handler = mCurrentHandler;

        // A null device type counts as supporting every optional characteristic, so with no known
        // model every gated step goes over the air.
        if (mDeviceType == null || mDeviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
            mWatchFeaturesService.readCasioCityName(watchNo);
        }
        else {
            // When the model lacks this characteristic no GATT read is made, and the step's own
            // code is posted instead. Skip codes come in pairs: the read code is even and its
            // write is the next odd number. Examples are City Name 34/35, Location & Radio
            // Information 36/37 and Reminder 58/59, with Run Mode Face read at 60. A new pair
            // should follow the same numbering.
            handler.sendEmptyMessage(34);
        }
    }

    /**
     * City Name の書き込み
     */
    private void requestWriteCityName(final byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteCityName()"
        + " watchNo=" + watchNo
        );

        final Handler handler = mCurrentHandler;

        // Read and write of City Name test the same predicate, so for a given model both steps are
        // performed or both are skipped.
        if (mDeviceType == null || mDeviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
            // City Name is cached per watch number, one entry per watchNo.
            final byte[] data = mWatchInfo.getRemoteValueCache().getCityNameValue(watchNo);

            // Missing per-watch City Name posts 999 rather than the skip code 35, so a supported
            // but uncached value is reported differently from an unsupported one.
            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no City Name data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioCityName(data);
        }
        else {
            handler.sendEmptyMessage(35);
        }
    }

    /**
     * Location & Radio Information を読み取る
     */
    private void requestReadLocationAndRadioInformation(final byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadLocationAndRadioInformation()"
        + " watchNo=" + watchNo
        );

        final Handler handler = mCurrentHandler;

        // Location & Radio Information has its own predicate, independent of City Name, so a model
        // can skip one pair and still exchange the other.
        if (mDeviceType == null || mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            mWatchFeaturesService.readLocationAndRadioInformation(watchNo);
        }
        else {
            handler.sendEmptyMessage(36);
        }
    }

    /**
     * Location & Radio Information を書き込む
     */
    private void requestWriteLocationAndRadioInformation(final byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteLocationAndRadioInformation()"
        + " watchNo=" + watchNo
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            // Cached per watch number, like City Name.
            final byte[] data = mWatchInfo.getRemoteValueCache().getLocationAndRadioInformationValue(watchNo);

            // Same distinction: 999 for a missing value, 37 only when the model does not support
            // the characteristic.
            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Location & Radio Information data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeLocationAndRadioInformation(data);
        }
        else {
            handler.sendEmptyMessage(37);
        }
    }

    /**
     * Setting for Basic の読み取り
     */
    private void requestReadSettingForBasic() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForBasic()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            mWatchFeaturesService.readCasioSettingForBasic();
        }
        else {
            handler.sendEmptyMessage(38);
        }
    }

    /**
     * Setting for Basic の書き込み
     */
    private void requestWriteSettingForBasic() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForBasic()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            // Settings with no index are looked up in the cache by service and characteristic
            // UUID.
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Setting for Basic data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForBasic(data);
        }
        else {
            handler.sendEmptyMessage(39);
        }
    }

    /**
     * Setting for Sensor の読み取り
     */
    private void requestReadSettingForSensor() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForSensor()"
        );

        final Handler handler = mCurrentHandler;

        // Sensor, ALM, TMR, STW Target Time, Program TMR, Timer Name, Exercise and Tide Data each
        // gate their read and write with one shared predicate per pair.
        if (mDeviceType == null || mDeviceType.isUseReadAndWriteSettingForSensor()) {
            mWatchFeaturesService.readCasioSettingForSensor();
        }
        else {
            handler.sendEmptyMessage(40);
        }
    }

    /**
     * Setting for Sensor の書き込み
     */
    private void requestWriteSettingForSensor() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForSensor()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isUseReadAndWriteSettingForSensor()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Setting for Sensor data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForSensor(data);
        }
        else {
            handler.sendEmptyMessage(41);
        }
    }

    /**
     * Setting for ALM の読み取り
     */
    private void requestReadSettingForALM() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForALM()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableAlmSetting()) {
            mWatchFeaturesService.readCasioSettingForALM();
        }
        else {
            handler.sendEmptyMessage(42);
        }
    }

    /**
     * Setting for ALM の書き込み
     */
    private void requestWriteSettingForALM() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForALM()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableAlmSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_ALM
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Setting for ALM data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForALM(data);
        }
        else {
            handler.sendEmptyMessage(43);
        }
    }

    /**
     * Setting for TMR の読み取り
     */
    private void requestReadSettingForTMR() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForTMR()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTmrSetting()) {
            mWatchFeaturesService.readCasioSettingForTMR();
        }
        else {
            handler.sendEmptyMessage(44);
        }
    }

    /**
     * Setting for TMR の書き込み
     */
    private void requestWriteSettingForTMR() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForTMR()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTmrSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_TMR
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Setting for TMR data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForTMR(data);
        }
        else {
            handler.sendEmptyMessage(45);
        }
    }

    /**
     * Setting for STW - Target Time の読み取り
     */
    private void requestReadSettingForSTWTargetTime() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForSTWTargetTime()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableStwTargetTimeSetting()) {
            mWatchFeaturesService.readCasioSettingForSTWTargetTime();
        }
        else {
            handler.sendEmptyMessage(46);
        }
    }

    /**
     * Setting for STW - Target Time の書き込み
     */
    private void requestWriteSettingForSTWTargetTime() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForSTWTargetTime()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableStwTargetTimeSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no STW TargetTime data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForSTWTargetTime(data);
        }
        else {
            handler.sendEmptyMessage(47);
        }
    }

    /**
     * Setting for Program TMR の読み取り
     */
    private void requestReadSettingForProgramTMR() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForProgramTMR()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableProgramTmrSetting()) {
            mWatchFeaturesService.readCasioSettingForProgramTMR();
        }
        else {
            handler.sendEmptyMessage(48);
        }
    }

    /**
     * Setting for Program TMR の書き込み
     */
    private void requestWriteSettingForProgramTMR() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForProgramTMR()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableProgramTmrSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Program TMR data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForProgramTMR(data);
        }
        else {
            handler.sendEmptyMessage(49);
        }
    }

    /**
     * Timer Name の読み取り
     * @param unit Timer 番号
     */
    private void requestReadTimerName(final byte unit) {
        // unit is passed straight to the read with no range check here.
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadTimerName()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTimerNameSetting()) {
            mWatchFeaturesService.readCasioTimerName(unit);
        }
        else {
            handler.sendEmptyMessage(50);
        }
    }

    /**
     * Timer Name の書き込み
     * @param unit Timer 番号
     */
    private void requestWriteTimerName(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteTimerName()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTimerNameSetting()) {
            // Timer Name is cached per unit, and the whole cached array is written as is.
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().getTimerNameValue(unit);

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Timer Name data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioTimerName(data);
        }
        else {
            handler.sendEmptyMessage(51);
        }
    }

    /**
     * Setting for Exercise の読み取り
     */
    private void requestReadSettingForExercise() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForExercise()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableExerciseSetting()) {
            mWatchFeaturesService.readCasioSettingForExercise();
        }
        else {
            handler.sendEmptyMessage(52);
        }
    }

    /**
     * Setting for Exercise の書き込み
     */
    private void requestWriteSettingForExercise() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForExercise()"
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableExerciseSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().get(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE
                    );

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Exercise data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForExercise(data);
        }
        else {
            handler.sendEmptyMessage(53);
        }
    }

    /**
     * Tide Data の読み取り
     * @param unit 読み取り先インデックス
     */
    private void requestReadTideData(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadTideData()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTideData()) {
            // unit selects which Tide Data entry is read. The matching write takes its target from
            // the first cached byte, not from a separate argument.
            mWatchFeaturesService.readCasioTideData(unit);
        }
        else {
            handler.sendEmptyMessage(54);
        }
    }

    /**
     * Tide Data の書き込み
     * @param unit 書き込み先インデックス
     */
    private void requestWriteTideData(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteTideData()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableTideData()) {
            // Cached per unit. The first byte of this array becomes the first argument of the
            // write below.
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().getTideDataValue(unit);

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Tide Data data");
                handler.sendEmptyMessage(999);
                return;
            }

            // Unlike the other writes, the cached Tide Data value is split before sending. data[0]
            // goes as a separate first argument and the remaining bytes go as the payload, so a
            // cached {u, a, b} is written as (u, {a, b}). The cached value must hold at least one
            // byte. A one-byte value is written with an empty payload.
            mWatchFeaturesService.writeCasioTideData(data[0], Arrays.copyOfRange(data, 1, data.length));
        }
        else {
            handler.sendEmptyMessage(55);
        }
    }

    /**
     * Reminder Name の読み取り
     * @param unit Reminder Name 番号
     */
    private void requestReadReminderName(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadReminderName()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        // Reminder Name and Setting for Reminder both use isEnableReminderSetting. All four
        // reminder steps are therefore performed or skipped together for a given model.
        if (mDeviceType == null || mDeviceType.isEnableReminderSetting()) {
            mWatchFeaturesService.readCasioReminderName(unit);
        }
        else {
            handler.sendEmptyMessage(56);
        }
    }

    /**
     * Reminder Name の書き込み
     * @param unit Reminder Name 番号
     */
    private void requestWriteReminderName(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteReminderName()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableReminderSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().getReminderNameValue(unit);

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Reminder Name data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioReminderName(data);
        }
        else {
            handler.sendEmptyMessage(57);
        }
    }

    /**
     * Setting for Reminder の読み取り
     * @param unit 読み取り先インデックス
     */
    private void requestReadSettingForReminder(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForReminder()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableReminderSetting()) {
            mWatchFeaturesService.readCasioSettingForReminder(unit);
        }
        else {
            handler.sendEmptyMessage(58);
        }
    }

    /**
     * Setting for Reminder の書き込み
     * @param unit 書き込み先インデックス
     */
    private void requestWriteSettingForReminder(final byte unit) {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestWriteSettingForReminder()"
        + " unit=" + unit
        );

        final Handler handler = mCurrentHandler;

        if (mDeviceType == null || mDeviceType.isEnableReminderSetting()) {
            final byte[] data =
                    mWatchInfo.getRemoteValueCache().getSettingForReminderValue(unit);

            if (data == null) {
                logAirUpdate(LogKind.WARNING, null, null, "no Setting for Reminder data");
                handler.sendEmptyMessage(999);
                return;
            }

            mWatchFeaturesService.writeCasioSettingForReminder(data);
        }
        else {
            handler.sendEmptyMessage(59);
        }
    }

    /**
     * Setting for Run Mode Face の読み取り
     */
    private void requestReadSettingForRunModeFace() {
        logAirUpdate(LogKind.DEBUG, null, null,
                "requestReadSettingForRunModeFace()"
        );

        final Handler handler = mCurrentHandler;

        // Only the read of Run Mode Face exists in this class. Its skip code 60 follows the
        // even-read numbering of the other pairs.
        if (mDeviceType == null || mDeviceType.isEnableRunModeFaceSetting()) {
            mWatchFeaturesService.readCasioSettingForRunModeFace();
        }
        else {
            handler.sendEmptyMessage(60);
        }
    }

}
