package com.dradania.casiolib.ble.client;

import android.os.Looper;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmData;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;

@SuppressWarnings({"WeakerAccess","unused"})
public class BleConfigurationAirDataSequence {
    static final boolean DEBUG = false;

    // finish() quits this looper unconditionally, so it must be set before any path can reach
    // finish().
    private volatile Looper mHandlerThreadLooper;

    private final ISequenceCallback mCallback;

    private static enum LogKind {
        DEBUG,
        WARNING;
    }

    // Outcome reported through IOnWriteCallback. The callers treat only COMPLETED as success.
    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL;
    }

    private interface IOnWriteCallback {
        void onWrite(WriteState aWriteState);
    }

    /** DST情報ファイルのデータ */
    private DstIdVersion mDstIdVersion;
    private DstIdSetting mDstIdSetting;
    private DstIdData mDstIdData;

    /** Casio Data Firmファイルのデータ */
    private CasioFirmVersion mCasioFirmVersion;
    private CasioFirmSetting mCasioFirmSetting;
    private CasioFirmData mCasioFirmData;

    /** Bluetooth Firmファイルのデータ */
    private BleFirmVersion mBleFirmVersion;
    private BleFirmSetting mBleFirmSetting;
    private BleFirmData mBleFirmData;

    /** Nordic Bluetooth Firmファイルのデータ */
    private NordicBleFirmVersion mNordicBleFirmVersion;
    private NordicBleFirmSetting mNordicBleFirmSetting;

    /** Swim Firmファイルのデータ */
    private SwimFirmVersion mSwimFirmVersion;
    private SwimFirmSetting mSwimFirmSetting;
    private SwimFirmData mSwimFirmData;

    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    // Released and set back to null in finish().
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final CasioLibUtil.DeviceType mDeviceType;

    private interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo aConditionDataInfo);
    }

    // Casio Firmの処理後、Swim Firmのアップデート要否を判定して書き込む
    private void nextFromCasioFirm(ConditionDataInfo aConditionDataInfo) {
        logAirUpdate(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm()");
        // The Casio firm data is dropped as soon as that stage ends, so only the current stage's
        // files stay referenced.
        mCasioFirmVersion = null;
        mCasioFirmSetting = null;
        mCasioFirmData = null;
        IOnLoadConditionDataCallback wCallback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo == null) {
                    logAirUpdate(LogKind.WARNING, "2-1-8", null,
                            "nextFromCasioFirm() failed load condition data.");
                    finish(false);
                    return;
                }
                if (isEnableAirDataForDeviceType(AirData.Type.SWIM_FIRM, mDeviceType)) {
                    logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                            "nextFromCasioFirm() isEnableAirDataForDeviceType=true");
                    loadSwimFirmFiles();
                    boolean wUpdateSwimFirm = checkUpdateSwimFirm(aInfo);
                    logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                            "nextFromCasioFirm() updateSwimFirm=" + wUpdateSwimFirm);
                    // The update is written now on a manual connection, or on an automatic
                    // connection outside part-time when updates are enabled for it. With updates
                    // disabled there, a foreground run is queued and the user is asked to
                    // reconnect. Any other connection only asks to reconnect. Both of those end
                    // the sequence with false.
                    if (wUpdateSwimFirm) {
                        if (isManualConnection()) {
                            logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                                    "nextFromCasioFirm() isManualConnection=true");
                            writeSwimFirm(aInfo);
                            return;
                        }
                        if (isAutoConnectOnNotPartime()) {
                            logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                                    "nextFromCasioFirm() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                                        "nextFromCasioFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                                writeSwimFirm(aInfo);
                                return;
                            }
                            logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                                    "nextFromCasioFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                            // Only the automatic-connection case marks the update to run later as
                            // a foreground task. The plain reconnect case further down does not.
                            setRunUpdateAirDataOnForegroundTask(aInfo);
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SWIM_FIRM, aInfo);
                            finish(false);
                            return;
                        }
                        logAirUpdate(LogKind.DEBUG, "2-1-8", null, "nextFromCasioFirm() else");
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SWIM_FIRM, aInfo);
                        finish(false);
                        return;
                    }
                    nextFromSwimFirm(aInfo);
                    return;
                }
                logAirUpdate(LogKind.DEBUG, "2-1-8", null,
                        "nextFromCasioFirm() isEnableAirDataForDeviceType=false");
                nextFromSwimFirm(aInfo);
            }
        };
        // 条件データが無い場合は時計から読み込む
        if (aConditionDataInfo == null) {
            loadConditionData(wCallback);
            return;
        }
        wCallback.onLoad(aConditionDataInfo);
    }

    // Swim Firmの処理後、Nordic Bluetooth Firm または Bluetooth Firmのアップデート要否を判定して書き込む
    private void nextFromSwimFirm(ConditionDataInfo aConditionDataInfo) {
        logAirUpdate(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm()");
        mSwimFirmVersion = null;
        mSwimFirmSetting = null;
        mSwimFirmData = null;
        IOnLoadConditionDataCallback wCallback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aInfo) {
                if (aInfo == null) {
                    logAirUpdate(LogKind.WARNING, "2-2", null,
                            "nextFromSwimFirm() failed load condition data.");
                    finish(false);
                    return;
                }
                // The Nordic firm takes precedence. When it is enabled for the device type, the
                // plain BLE firm branch below is never reached, even if that type is also enabled.
                if (isEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, mDeviceType)) {
                    logAirUpdate(LogKind.DEBUG, "2-3", AirData.Type.NORDIC_BLE_FIRM,
                            "nextFromSwimFirm() isEnableAirDataForDeviceType=true");
                    loadNordicBleFirmFiles();
                    NordicBleFirmVersion.DataType wDataType = checkUpdateNordicBleFirm(aInfo);
                    logAirUpdate(LogKind.DEBUG, "2-3", null,
                            "nextFromSwimFirm() updateNordicBleFirmDataType=" + wDataType);
                    // A null data type means no Nordic update is needed. A non-null one is passed
                    // to the write, so the written content follows the check result.
                    if (wDataType != null) {
                        if (isManualConnection()) {
                            logAirUpdate(LogKind.DEBUG, "2-3", null,
                                    "nextFromSwimFirm() isManualConnection=true");
                            writeNordicBleFirm(aInfo, wDataType, new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState aWriteState) {
                                    logAirUpdate(LogKind.DEBUG, "2-3", null,
                                            "nextFromSwimFirm() writeNordicBleFirm completed state=" + aWriteState);
                                    // Only COMPLETED moves on to the final stage. WRITING and both
                                    // cancel states end the sequence with false.
                                    if (aWriteState == WriteState.COMPLETED) {
                                        nextFromBleFirm();
                                        return;
                                    }
                                    finish(false);
                                }
                            });
                            return;
                        }
                        if (isAutoConnectOnNotPartime()) {
                            logAirUpdate(LogKind.DEBUG, "2-3", null,
                                    "nextFromSwimFirm() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                logAirUpdate(LogKind.DEBUG, "2-3", null,
                                        "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                                writeNordicBleFirm(aInfo, wDataType, new IOnWriteCallback() {
                                    @Override
                                    public void onWrite(WriteState aWriteState) {
                                        logAirUpdate(LogKind.DEBUG, "2-3", null,
                                                "nextFromSwimFirm() writeNordicBleFirm completed state=" + aWriteState);
                                        if (aWriteState == WriteState.COMPLETED) {
                                            nextFromBleFirm();
                                            return;
                                        }
                                        finish(false);
                                    }
                                });
                                return;
                            }
                            logAirUpdate(LogKind.DEBUG, "2-3", null,
                                    "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                            setRunUpdateAirDataOnForegroundTask(aInfo);
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aInfo);
                            finish(false);
                            return;
                        }
                        logAirUpdate(LogKind.DEBUG, "2-3", null,
                                "nextFromSwimFirm() isAutoConnectOnNotPartime=false");
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aInfo);
                        finish(false);
                        return;
                    }
                    nextFromBleFirm();
                    return;
                }
                if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
                    logAirUpdate(LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM,
                            "nextFromSwimFirm() isEnableAirDataForDeviceType=true");
                    loadBleFirmFiles();
                    // A false result means the BLE firm needs no update and the sequence moves to
                    // its final stage.
                    boolean wUpdateBleFirm = checkUpdateBleFirm(aInfo, false);
                    logAirUpdate(LogKind.DEBUG, "2-2", null,
                            "nextFromSwimFirm() updateBleFirm=" + wUpdateBleFirm);
                    if (wUpdateBleFirm) {
                        if (isManualConnection()) {
                            logAirUpdate(LogKind.DEBUG, "2-2", null,
                                    "nextFromSwimFirm() isManualConnection=true");
                            writeBleFirm(aInfo, new IOnWriteCallback() {
                                @Override
                                public void onWrite(WriteState aWriteState) {
                                    logAirUpdate(LogKind.DEBUG, "2-2", null,
                                            "nextFromSwimFirm() writeBleFirm completed state=" + aWriteState);
                                    if (aWriteState == WriteState.COMPLETED) {
                                        nextFromBleFirm();
                                        return;
                                    }
                                    finish(false);
                                }
                            });
                            return;
                        }
                        if (isAutoConnectOnNotPartime()) {
                            logAirUpdate(LogKind.DEBUG, "2-2", null,
                                    "nextFromSwimFirm() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                logAirUpdate(LogKind.DEBUG, "2-2", null,
                                        "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
                                writeBleFirm(aInfo, new IOnWriteCallback() {
                                    @Override
                                    public void onWrite(WriteState aWriteState) {
                                        logAirUpdate(LogKind.DEBUG, "2-2", null,
                                                "nextFromSwimFirm() writeBleFirm completed state=" + aWriteState);
                                        if (aWriteState == WriteState.COMPLETED) {
                                            nextFromBleFirm();
                                            return;
                                        }
                                        finish(false);
                                    }
                                });
                                return;
                            }
                            logAirUpdate(LogKind.DEBUG, "2-2", null,
                                    "nextFromSwimFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
                            setRunUpdateAirDataOnForegroundTask(aInfo);
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                            finish(false);
                            return;
                        }
                        logAirUpdate(LogKind.DEBUG, "2-2", null, "nextFromSwimFirm() else");
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                        finish(false);
                        return;
                    }
                    nextFromBleFirm();
                    return;
                }
                // Neither BLE firm kind applies to this device type, so the sequence goes straight
                // to its successful end.
                nextFromBleFirm();
            }
        };
        // 条件データが無い場合は時計から読み込む
        if (aConditionDataInfo == null) {
            loadConditionData(wCallback);
            return;
        }
        wCallback.onLoad(aConditionDataInfo);
    }

    // This is the only path shown that ends the sequence with true. It releases the BLE and Nordic
    // file data held from the previous stage before finishing.
    private void nextFromBleFirm() {
        logAirUpdate(LogKind.DEBUG, null, null, "nextFromBleFirm()");
        mBleFirmVersion = null;
        mBleFirmSetting = null;
        mBleFirmData = null;
        mNordicBleFirmVersion = null;
        mNordicBleFirmSetting = null;
        finish(true);
    }

    // シーケンス終了処理：リスナー・トークンを解放して結果を通知する
    private void finish(boolean aResult) {
        logAirUpdate(LogKind.DEBUG, null, null, "finish()");
        // Looper.quit drops any handler messages still queued, so this comes first. Nothing posted
        // for this sequence runs after the teardown below, while the rest of this method still
        // runs on the current thread.
        mHandlerThreadLooper.quit();
        mGattClientService.removeAirDataUserInterface(mAirDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        // The token is read once into a local and the field is cleared after release, so a
        // repeated call to finish does not release it twice.
        ConnectWatchClient.ConnectionProcessToken wToken = mConnectionProcessToken;
        if (wToken != null) {
            wToken.releaseToken();
            mConnectionProcessToken = null;
        }
        mCallback.onFinish(aResult);
        // Completion is announced in two forms: first without a result, then with the overall
        // result from getAirDataUpdateCompletedAllResult. Both go out only after the caller's
        // callback has heard the result.
        mGattClientService.notifyAirDataUpdateCompletedAll(mConnectWatchClient.getDevice());
        mGattClientService.notifyAirDataUpdateCompletedAll(mConnectWatchClient.getDevice(),
                getAirDataUpdateCompletedAllResult());
    }

    // Returns the AirData check unchanged and only adds a debug log when the type is not enabled
    // for the device.
    private static boolean isEnableAirDataForDeviceType(AirData.Type aAirDataType, CasioLibUtil.DeviceType aDeviceType) {
        if (AirData.isEnableAirDataForDeviceType(aAirDataType, aDeviceType)) {
            return true;
        }
        logAirUpdate(LogKind.DEBUG, null, aAirDataType,
                "isEnableAirDataForDeviceType() return false. airDataType=" + aAirDataType + ", deviceType=" + aDeviceType);
        return false;
    }

    private void loadDstDataFiles() {
        // ファイルデータ取得
        GattClientService wService = mGattClientService;
        CasioLibUtil.DeviceType wDeviceType = mDeviceType;
        DstIdVersion wVersion = DstIdVersion.load(wService, wDeviceType);
        if (null == wVersion) {
            return;
        }
        // The version's isUsePreset flag is passed to each later load, so setting, directory and
        // data all come from the same source.
        DstIdSetting wSetting = DstIdSetting.load(wService, wVersion.isUsePreset(), wDeviceType);
        if (null == wSetting) {
            return;
        }
        // This directory is used only for the log line. DstIdData.load receives the same flag and
        // file name and resolves the file itself.
        File wLocalDir = AirDataConfig.DstInfoFiles.DstId.getLocalDir(wService, wVersion.isUsePreset(),
                wDeviceType);
        logAirUpdate(LogKind.DEBUG, null, null,
                "loadDstDataFiles() usePreset=" + wVersion.isUsePreset() + ", path=" + wLocalDir.getPath() + "/"
                + wSetting.getFileName());
        DstIdData wData = DstIdData.load(wService, wVersion.isUsePreset(), wDeviceType,
                wSetting.getFileName());
        if (null == wData) {
            return;
        }
        // The fields are set only after all three files have loaded. On any failure the earlier
        // values stay as they were and are not cleared.
        mDstIdVersion = wVersion;
        mDstIdSetting = wSetting;
        mDstIdData = wData;
    }
}
