package com.dradania.casiolib.ble.client;
import android.os.HandlerThread;
import android.os.Looper;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmData;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.HashSet;
import java.util.Set;

/**
 * Configuration AirData Sequence.
 */
public class BleConfigurationAirDataSequence {

    /**
     * Logcat logging flag.
     */
    static final boolean DEBUG = false;


    /**
     * callback interface.
     */
    private interface IOnLoadConditionDataCallback {
        /**
         * Callback when completion of load process.
         *
         * @param aInfo Watch Condition data and Version information string data,
         *              or null if load failed.
         */
        void onLoad(ConditionDataInfo aInfo);
    }

    /**
     * callback interface.
     */
    private interface IOnWriteCallback {
        /**
         * Callback when completion of write process.
         *
         * @param aState Write state
         */
        void onWrite(WriteState aState);
    }

    /**
     * The level of log.
     */
    private enum LogKind {
        DEBUG,
        WARNING,
    }

    /**
     * Result of check update.
     */
    public interface ICheckUpdateCallback {
        /**
         * Callback when completion of check update process.
         *
         * @param aDataType Air Data Type of Update target
         */
        void onFinish(Set<AirData.Type> aDataType);
    }

    /**
     * Result of sequence.
     */
    public interface ISequenceCallback {
        /**
         * Callback when completion of sequence.
         *
         * @param aNotify result of the sequence.
         */
        void onFinish(boolean aNotify);
    }

    /**
     * write state.
     * For check result finish.
     */
    private enum WriteState {

        /**
         * Write in progress
         */
        WRITING,

        /**
         * Completed
         */
        COMPLETED,

        /**
         * Canceled normally
         */
        CANCEL_NORMAL,

        /**
         * Canceled abnormally
         */
        CANCEL_ABNORMAL,

    }

    /**
     * Looper of Worker Thread.
     */
    private volatile Looper mHandlerThreadLooper;

    /**
     * Target version information
     */
    private DstIdVersion mDstIdVersion = null;

    /**
     * Target setting file
     */
    private DstIdSetting mDstIdSetting = null;

    /**
     * Target data file
     */
    private DstIdData mDstIdData = null;

    /**
     * Target version information
     */
    private WatchSoftVersion mWatchSoftVersion = null;

    /**
     * Target setting file
     */
    private WatchSoftSetting mWatchSoftSetting = null;

    /**
     * Target data file
     */
    private WatchSoftData mWatchSoftData = null;

    /**
     * Target version information
     */
    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;

    /**
     * Target setting file
     */
    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;

    /**
     * Stm Target version information
     */
    private StmWatchSoftVersion mStmWatchSoftVersion = null;

    /**
     * Stm Target setting file
     */
    private StmWatchSoftSetting mStmWatchSoftSetting = null;

    /**
     * Target version information
     */
    private MapVersion mMapVersion = null;

    /**
     * Target setting file
     */
    private MapSetting mMapSetting = null;

    /**
     * Target data file
     */
    private MapData mMapData = null;

    /**
     * Target version information
     */
    private volatile SonyFirmVersion mSonyFirmVersion = null;

    /**
     * Target setting file
     */
    private volatile SonyFirmSetting mSonyFirmSetting = null;

    /**
     * Target version information
     */
    private CasioFirmVersion mCasioFirmVersion = null;

    /**
     * Target setting file
     */
    private CasioFirmSetting mCasioFirmSetting = null;

    /**
     * Target data file
     */
    private CasioFirmData mCasioFirmData = null;

    /**
     * Target version information
     */
    private BleFirmVersion mBleFirmVersion = null;

    /**
     * Target setting file
     */
    private BleFirmSetting mBleFirmSetting = null;

    /**
     * Target data file
     */
    private BleFirmData mBleFirmData = null;

    /**
     * Target version information
     */
    private NordicBleFirmVersion mNordicBleFirmVersion = null;

    /**
     * Target setting file
     */
    private NordicBleFirmSetting mNordicBleFirmSetting = null;

    /**
     * Target version information
     */
    private SwimFirmVersion mSwimFirmVersion = null;

    /**
     * Target setting file
     */
    private SwimFirmSetting mSwimFirmSetting = null;

    /**
     * Target data file
     */
    private SwimFirmData mSwimFirmData = null;

    /**
     * Listener of CASIO Watch Features Service.
     */
    private final WatchFeatureServiceListener mWatchFeatureServiceListener
            = new WatchFeatureServiceListener();

    /**
     * Connection Process Token to Watch BLE
     */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * This may be null, so updateAirData and writeWatchSetting check it before any use.
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;
    /**
     * The connection kind is compared against fixed values in the checks below.
     */
    private final int mKindsOfConnection;
    private final ISequenceCallback mCallback;

    /**
     * Builds the update target set from the watch's remote value cache, so nothing is read from
     * the watch here. The callback fires before this method returns.
     */
    private void checkUpdateLatestInternal(final WatchInfo aInfo,
                                           final ICheckUpdateCallback aCallback) {

        final ConditionDataInfo conditionDataInfo = new ConditionDataInfo();
        conditionDataInfo.setVersionInformation(
                aInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
                        , BleConstants.GattUuid.CASIO_VERSION_INFORMATION));
        conditionDataInfo.setWatchCondition(
                aInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
                        , BleConstants.GattUuid.CASIO_WATCH_CONDITION));

        Set<AirData.Type> checkResult = checkUpdateAirDataTarget(conditionDataInfo);
        aCallback.onFinish(checkResult);
    }

    /**
     * Returns the set of AirData types that need an update; the set may be empty but is never
     * null. Each enabled type loads its files into the member fields, checks them, then nulls
     * those fields, so no loaded file is held after its check.
     */
    private Set<AirData.Type> checkUpdateAirDataTarget(ConditionDataInfo aInfo) {
        logAirUpdate(LogKind.DEBUG, "1", null
                , "checkUpdateAirDataTarget() aInfo=" + aInfo + " mDeviceType=" + mDeviceType);

        Set<AirData.Type> result = new HashSet<>();
        // The result stays empty when the condition info or the device type is missing. It also
        // stays empty when the device type requires the watch soft flash check and the flash
        // reports not-erased. No files are loaded in these cases.
        if (aInfo == null || mDeviceType == null) {
            // no-op
        } else if (mDeviceType.isNeedCheckWatchSoftNotEraseBeforeUpdate()
                && aInfo.isFlashStatusNotErase(WriteAirDataType.WATCH_SOFT)) {
            // no-op
        } else {
            if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
                loadDstDataFiles();

                if (checkUpdateDstData(aInfo)) {
                    result.add(AirData.Type.DST_INFO);
                }
                // clear files
                mDstIdVersion = null;
                mDstIdSetting = null;
                mDstIdData = null;
            }

            // SOTB watch soft and regular watch soft exclude each other, so only one of them is
            // checked for a device type.
            if (mDeviceType.isUseSotbWatchSoft()) {
                if (isEnableAirDataForDeviceType(AirData.Type.SOTB_WATCH_SOFT, mDeviceType)) {
                    loadSotbWatchSoftFiles();

                    if (checkUpdateSotbWatchSoft(aInfo)) {
                        result.add(AirData.Type.SOTB_WATCH_SOFT);
                    }
                    // clear files
                    mSotbWatchSoftVersion = null;
                    mSotbWatchSoftSetting = null;
                }
            } else {
                if (isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, mDeviceType)) {
                    loadWatchSoftFiles(aInfo);

                    if (checkUpdateWatchSoft(aInfo)) {
                        result.add(AirData.Type.WATCH_SOFT);
                    }
                    // clear files
                    mWatchSoftVersion = null;
                    mWatchSoftSetting = null;
                    mWatchSoftData = null;
                }
            }

            // STM watch soft is checked apart from the watch soft branch above, so one device type
            // can report both.
            if (mDeviceType.isUseStmWatchSoft()) {
                if (isEnableAirDataForDeviceType(AirData.Type.STM_WATCH_SOFT, mDeviceType)) {
                    loadStmWatchSoftFiles();

                    if (checkUpdateStmWatchSoft(aInfo)) {
                        result.add(AirData.Type.STM_WATCH_SOFT);
                    }
                    // clear files
                    mStmWatchSoftVersion = null;
                    mStmWatchSoftSetting = null;
                }
            }

            // Nordic BLE firmware takes the place of the regular BLE firmware check, so only one
            // of the two is ever checked.
            if (mDeviceType.isUseNordicBleFirmAirData()) {
                if (isEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, mDeviceType)) {
                    loadNordicBleFirmFiles();

                    // This check returns an object rather than a boolean, and any non-null result
                    // counts as an update.
                    if (checkUpdateNordicBleFirm(aInfo) != null) {
                        result.add(AirData.Type.NORDIC_BLE_FIRM);
                    }
                    // clear files
                    mNordicBleFirmVersion = null;
                    mNordicBleFirmSetting = null;
                }
            } else {
                if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
                    loadBleFirmFiles();

                    // This stays false when the BLE firm setting file did not load, and the check
                    // then runs as if the flag were not set.
                    boolean isWriteBeforeWatchSoft = false;
                    if (mBleFirmSetting != null) {
                        isWriteBeforeWatchSoft = mBleFirmSetting.isWriteBeforeWatchSoft();
                    }
                    if (checkUpdateBleFirm(aInfo, isWriteBeforeWatchSoft)) {
                        result.add(AirData.Type.BLE_FIRM);
                    }
                    // clear files
                    mBleFirmVersion = null;
                    mBleFirmSetting = null;
                    mBleFirmData = null;
                }
            }

            // Map, Sony, Casio and swim firmware are gated only by the per-device-type enable
            // check.
            if (isEnableAirDataForDeviceType(AirData.Type.MAP, mDeviceType)) {
                loadGpsMapFiles();

                if (checkUpdateGpsMap(aInfo)) {
                    result.add(AirData.Type.MAP);
                }

                // clear files
                mMapVersion = null;
                mMapSetting = null;
                mMapData = null;
            }

            if (isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, mDeviceType)) {
                loadSonyFirmFiles();

                if (checkUpdateSonyFirm(aInfo)) {
                    result.add(AirData.Type.SONY_FIRM);
                }

                // clear files
                mSonyFirmVersion = null;
                mSonyFirmSetting = null;
            }

            if (isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, mDeviceType)) {
                loadCasioFirmFiles();

                if (checkUpdateCasioFirm(aInfo)) {
                    result.add(AirData.Type.CASIO_FIRM);
                }

                // clear files
                mCasioFirmVersion = null;
                mCasioFirmSetting = null;
                mCasioFirmData = null;
            }

            if (isEnableAirDataForDeviceType(AirData.Type.SWIM_FIRM, mDeviceType)) {
                loadSwimFirmFiles();

                if (checkUpdateSwimFirm(aInfo)) {
                    result.add(AirData.Type.SWIM_FIRM);
                }

                // clear files
                mSwimFirmVersion = null;
                mSwimFirmSetting = null;
                mSwimFirmData = null;
            }
        }
        return result;
    }

    /**
     * Starts the update Air Data process.
     * Calls onFinish(false) if CASIO Watch Features Service is not found.
     */
    public void updateAirData() {
        // Both public entry points end with onFinish(false) before requesting a token. For a watch
        // without this service, no token, thread or listener is created.
        if (mWatchFeaturesService == null) {
            logAirUpdate(LogKind.WARNING, null, null
                    , "updateAirData() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }
        logAirUpdate(LogKind.DEBUG, null, null, "updateAirData() post");
        // The work runs only once the connection client hands over a process token. The token is
        // stored so the later steps run under it.
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        logAirUpdate(LogKind.DEBUG, null, null, "updateAirData() run");
                        mConnectionProcessToken = aToken;
                        setAirDataUpdateCompletedAllResultSucceed();

                        // start() must come before getLooper(). HandlerThread.getLooper returns
                        // null for a thread that has not started, and otherwise blocks until the
                        // looper is ready.
                        HandlerThread handlerThread =
                                new HandlerThread("configuration-airdata-handler");
                        handlerThread.start();
                        mHandlerThreadLooper = handlerThread.getLooper();

                        // サービスにリスナー登録
                        mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
                        // Both listeners are registered before the first condition data load, so
                        // the responses to that load reach this instance.
                        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                        // Connection kind 128 first runs the reconnect-after-BLE-update process.
                        // Only a COMPLETED state goes on to load condition data; any other state
                        // ends with finish(false).
                        if (mKindsOfConnection == 128) {
                            // データ情報更新処理実行
                            logAirUpdate(LogKind.DEBUG, "24-2", AirData.Type.NORDIC_BLE_FIRM, "Reconnect after ble update");
                            runReconnectAfterBleUpdateFinishProcess(new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState aState) {
                                    if (aState == WriteState.COMPLETED) {
                                        loadConditionData(new IOnLoadConditionDataCallback() {
                                            @Override
                                            public void onLoad(ConditionDataInfo aInfo) {
                                                // This is the same guard as in
                                                // checkUpdateAirDataTarget: stop without writing if
                                                // the load failed or the flash reports not-erased on
                                                // a device type that needs that check.
                                                if (aInfo == null
                                                        || (mDeviceType.isNeedCheckWatchSoftNotEraseBeforeUpdate()
                                                        && aInfo.isFlashStatusNotErase(WriteAirDataType.WATCH_SOFT))) {
                                                    // no-op.
                                                    finish(false);
                                                } else {
                                                    // updateDstData loads condition data again itself,
                                                    // so the info loaded here only feeds the guard
                                                    // above.
                                                    updateDstData();
                                                }
                                            }
                                        });
                                    } else {
                                        finish(false);
                                    }
                                }
                            });
                        } else {
                            // データ情報更新処理実行
                            loadConditionData(new IOnLoadConditionDataCallback() {
                                @Override
                                public void onLoad(ConditionDataInfo aInfo) {
                                    // This is the same guard as on the kind-128 path.
                                    if (aInfo == null
                                            || (mDeviceType.isNeedCheckWatchSoftNotEraseBeforeUpdate()
                                            && aInfo.isFlashStatusNotErase(WriteAirDataType.WATCH_SOFT))) {
                                        // no-op.
                                        finish(false);
                                    } else {
                                        updateDstData();
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * run foreground only task of the update Air Data process.
     */
    private void setRunUpdateAirDataOnForegroundTask(ConditionDataInfo aBeforeInfo) {
        // Continues the sequence after the DST stage in a fresh instance, under the
        // foreground-only token type.
        logAirUpdate(LogKind.DEBUG, null, null, "setRunUpdateAirDataOnForegroundTask() post");
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE_ONLY_FOREGROUND,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        logAirUpdate(LogKind.DEBUG, null, null, "setRunUpdateAirDataOnForegroundTask() run");
                        // new instance.
                        BleConfigurationAirDataSequence mClone = new BleConfigurationAirDataSequence(
                                mGattClientService
                                , mConnectWatchClient
                                , mDeviceType
                                , mKindsOfConnection
                                , new ISequenceCallback() {
                            // The clone's result is dropped here. This instance's mCallback is
                            // never called from the clone.
                            @Override
                            public void onFinish(boolean aNotify) {
                                // nop
                            }
                        });
                        mClone.mConnectionProcessToken = aToken;

                        HandlerThread handlerThread = new HandlerThread(
                                "configuration-airdata-handler");
                        handlerThread.start();
                        // The clone gets its own worker thread and listener registrations,
                        // separate from those of this instance.
                        mClone.mHandlerThreadLooper = handlerThread.getLooper();

                        // サービスにリスナー登録
                        mClone.mGattClientService.addAirDataUserInterface(mClone.mAirDataUserInterface);
                        // The listeners are registered before nextFromDstData, which continues
                        // with aBeforeInfo.
                        mClone.mWatchFeaturesService.addListener(mClone.mWatchFeatureServiceListener);

                        // データ情報更新処理実行
                        mClone.nextFromDstData(aBeforeInfo);
                    }
                });
    }

    /**
     * Write Watch setting data set on App.
     */
    public void writeWatchSetting() {
        if (mWatchFeaturesService == null) {
            logAirUpdate(LogKind.WARNING, null, null
                    , "writeWatchSetting() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }

        // Only connection kind 5 writes the watch setting. Any other kind resets the stored limit
        // to 0, so a later kind-5 connection finds a 0 limit and does not write.
        if (mKindsOfConnection != 5) {
            logAirUpdate(LogKind.DEBUG, null, null
                    , "writeWatchSetting() no update. kinds of connection is not target.");
            mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0L);
            mCallback.onFinish(false);
            return;
        }

        long writeLimitTime = mWatchInfo.getTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA);
        long current = TimeCorrectInfo.getInstance().currentTimeMillis();
        // The stored limit is cleared before it is compared, so each stored limit allows at most
        // one write attempt, whether or not that attempt goes ahead.
        mWatchInfo.setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA, 0L);
        logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() writeLimitTime="
                + writeLimitTime + ", current=" + current);

        // A limit earlier than now has expired, while a limit equal to now still allows the write.
        // For example, with a limit of 10000, a current time of 10000 goes on to the write, but
        // 10001 ends with onFinish(false). A cleared limit of 0 ends here for any positive current
        // time.
        if (writeLimitTime < current) {
            logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() no update.");
            mCallback.onFinish(false);
            return;
        }

        logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() post");
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                        logAirUpdate(LogKind.DEBUG, null, null, "writeWatchSetting() run");

                        mConnectionProcessToken = aToken;

                        setAirDataUpdateCompletedAllResultSucceed();

                        HandlerThread handlerThread =
                                new HandlerThread("configuration-airdata-handler");
                        handlerThread.start();
                        mHandlerThreadLooper = handlerThread.getLooper();

                        // サービスにリスナー登録
                        mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
                        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
                        writeWatchSetting(new IOnWriteCallback() {
                            @Override
                            public void onWrite(WriteState aState) {
                                // Only COMPLETED is reported as true; both cancel states and
                                // WRITING end as false.
                                finish(aState == WriteState.COMPLETED);
                            }
                        });
                    }
                });
    }

    /**
     * Kinds 0, 1, 5, 9, 10 and 128 count as manual. 128 is the same kind that updateAirData sends
     * through the reconnect path.
     */
    private boolean isManualConnection() {
        return mKindsOfConnection == 0
                || mKindsOfConnection == 1
                || mKindsOfConnection == 5
                || mKindsOfConnection == 9
                || mKindsOfConnection == 10
                || mKindsOfConnection == 128;
    }

    /**
     * Kinds 13 and 14 are also in isAutoTimeConnection, so both checks hold for them.
     */
    private boolean isAutoConnectOnNotPartime() {
        return mKindsOfConnection == 14
                || mKindsOfConnection == 13;
    }

    /**
     * Both conditions must hold: the app is in the foreground, and the connection client reports
     * no token taken from app settings.
     */
    private boolean isEnableUpdateForAutoConnectOnNotParttime() {
        boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        boolean isGetConnectionProcessTokenFromAppSetting = mConnectWatchClient.isGetConnectionProcessTokenFromAppSetting();
        logAirUpdate(LogKind.DEBUG, null, null
                , "isEnableUpdateForNotPartTime() isApplicationInForeground=" + isApplicationInForeground + ", lockFromAppSetting=" + isGetConnectionProcessTokenFromAppSetting);
        return isApplicationInForeground && !isGetConnectionProcessTokenFromAppSetting;
    }

    private boolean isAutoTimeConnection() {
        return mKindsOfConnection == 3
                || mKindsOfConnection == 14
                || mKindsOfConnection == 13;
    }

    /**
     * Loads condition data again before deciding, and a failed load ends the sequence with
     * finish(false). A pending DST update leads to writeDstData. No update, or a device type
     * without DST support, goes straight to nextFromDstData with the same info.
     */
    private void updateDstData() {
        logAirUpdate(LogKind.DEBUG, "2-1-2", null, "updateDstData()");
        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo == null) {
                    logAirUpdate(LogKind.WARNING, "2-1-2", null, "updateDstData() failed load condition data.");
                    finish(false);
                } else {
                    // 対象機種のみ更新
                    if (isEnableAirDataForDeviceType(AirData.Type.DST_INFO, mDeviceType)) {
                        // Unlike checkUpdateAirDataTarget, this does not clear the DST files after
                        // the check.
                        loadDstDataFiles();

                        boolean result = checkUpdateDstData(aInfo);
                        logAirUpdate(LogKind.DEBUG, "2-1-2", null, "updateDstData() update=" + result);
                        if (result) {
                            // has update data
                            writeDstData(aInfo);
                        } else {
                            // No need update DST Info
                            nextFromDstData(aInfo);
                        }
                    } else {
                        // No need update DST Info
                        nextFromDstData(aInfo);
                    }
                }
            }
        });
    }

}
