package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.util.CasioLibUtil;

public class BleConfigurationAirDataSequence {
    static final boolean DEBUG = false;

    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL
    }

    private interface IOnLoadConditionDataCallback {
        void onLoad(final ConditionDataInfo aConditionDataInfo);
    }

    private interface IOnWriteCallback {
        void onWrite(final WriteState aWriteState);
    }

    private final ConnectWatchClient mConnectWatchClient;
    private final CasioLibUtil.DeviceType mDeviceType;

    private DstIdVersion mDstIdVersion = null;
    private DstIdSetting mDstIdSetting = null;
    private DstIdData mDstIdData = null;

    /**
     * Continues the sequence after the DST step. It decides whether the watch soft needs writing,
     * choosing the SOTB or plain kind by device type, and how to write it, by connection kind. A
     * non-null aBeforeInfo is used as is instead of loading the condition data again.
     */
    private void nextFromDstData(final ConditionDataInfo aBeforeInfo) {
        logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData()");
        // Cleared on every entry, including the early exit below, so no DST values from an earlier
        // pass remain.
        mDstIdVersion = null;
        mDstIdSetting = null;
        mDstIdData = null;

        final boolean isConnecting = (mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTING);
        // For such device types a connection that is still connecting skips the update entirely.
        // The sequence ends as successful, not failed.
        if (mDeviceType.isNotUpdateAirDataWhileConnecting() && isConnecting) {
            logAirUpdate(LogKind.DEBUG, "2-1", null, "isNotUpdateAirDataWhileConnecting && isConnecting");
            finish(true);
            return;
        }

        final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(final ConditionDataInfo aInfo) {
                // A failed load ends the sequence as failed and nothing is written.
                if (aInfo == null) {
                    logAirUpdate(LogKind.WARNING, "2-1-3", null, "nextFromDstData() failed load condition data.");
                    finish(false);
                    return;
                }
                // Shared by every path that may update firmware first. It picks the SOTB or plain
                // writer by the same device-type flag as the branch below.
                final Runnable writeTask = new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceType.isUseSotbWatchSoft()) {
                            writeSotbWatchSoft(aInfo);
                            return;
                        }
                        writeWatchSoft(aInfo);
                    }
                };

                if (mDeviceType.isUseSotbWatchSoft()) {
                    logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isUseSotbWatchSoft=true");
                    if (isEnableAirDataForDeviceType(AirData.Type.SOTB_WATCH_SOFT, mDeviceType)) {
                        logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=true");
                        loadSotbWatchSoftFiles();
                        // check SOTB watch-soft
                        final boolean updateSotbWatchSoft = checkUpdateSotbWatchSoft(aInfo);
                        logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() updateSotbWatchSoft=" + updateSotbWatchSoft);
                        // A manual connection writes now. Under isAutoConnectOnNotPartime, it
                        // writes only if isEnableUpdateForAutoConnectOnNotParttime holds.
                        // Otherwise it schedules a foreground run and asks for a reconnect. Any
                        // other connection only asks for a reconnect. Every path that does not
                        // write finishes with false.
                        if (updateSotbWatchSoft) {
                            if (isManualConnection()) {
                                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isManualConnection=true");
                                updateBleFirmBeforeWriteWatchSoft(aInfo, writeTask);
                                return;
                            }
                            if (isAutoConnectOnNotPartime()) {
                                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isAutoConnectOnNotPartime=true");
                                if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                    logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=true");
                                    updateBleFirmBeforeWriteWatchSoft(aInfo, writeTask);
                                    return;
                                }
                                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=false");
                                setRunUpdateAirDataOnForegroundTask(aInfo);
                                sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SOTB_WATCH_SOFT, aInfo);
                                finish(false);
                                return;
                            }
                            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() else");
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SOTB_WATCH_SOFT, aInfo);
                            finish(false);
                            return;
                        }
                        // No watch-soft update is needed, so the sequence moves on without
                        // touching any firmware.
                        nextFromWatchSoft(aInfo);
                        return;
                    }
                    // The type is not enabled for this device, so no update check is made and the
                    // sequence moves on.
                    logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=false");
                    nextFromWatchSoft(aInfo);
                    return;
                }
                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isUseSotbWatchSoft=false");
                if (isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, mDeviceType)) {
                    logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=true");
                    // Unlike the SOTB files, loading the watch-soft files takes the condition
                    // data.
                    loadWatchSoftFiles(aInfo);
                    // check watch-soft
                    final boolean updateWatchSoft = checkUpdateWatchSoft(aInfo);
                    logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() updateWatchSoft=" + updateWatchSoft);
                    // Same decision rule as the SOTB branch above, reported as WATCH_SOFT.
                    if (updateWatchSoft) {
                        if (isManualConnection()) {
                            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isManualConnection=true");
                            updateBleFirmBeforeWriteWatchSoft(aInfo, writeTask);
                            return;
                        }
                        if (isAutoConnectOnNotPartime()) {
                            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isAutoConnectOnNotPartime=true");
                            if (isEnableUpdateForAutoConnectOnNotParttime()) {
                                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=true");
                                updateBleFirmBeforeWriteWatchSoft(aInfo, writeTask);
                                return;
                            }
                            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableUpdateForAutoConnectOnNotParttime=false");
                            setRunUpdateAirDataOnForegroundTask(aInfo);
                            sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.WATCH_SOFT, aInfo);
                            finish(false);
                            return;
                        }
                        logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() else");
                        sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.WATCH_SOFT, aInfo);
                        finish(false);
                        return;
                    }
                    nextFromWatchSoft(aInfo);
                    return;
                }
                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "nextFromDstData() isEnableAirDataForDeviceType=false");
                nextFromWatchSoft(aInfo);
            }
        };

        // A null value means the condition data is not loaded yet. Otherwise the callback runs
        // directly on the caller's thread with the given info.
        if (aBeforeInfo == null) {
            loadConditionData(callback);
        } else {
            callback.onLoad(aBeforeInfo);
        }
    }

    /**
     * Writes the BLE firmware before the watch soft when it needs an update. NORDIC_BLE_FIRM is
     * checked first. When that type is enabled for the device, BLE_FIRM is never checked, even if
     * no Nordic update is needed. If neither type is enabled, or no update is needed, the watch
     * soft is written at once.
     */
    private void updateBleFirmBeforeWriteWatchSoft(final ConditionDataInfo aInfo, final Runnable writeWatchSoftTask) {
        logAirUpdate(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft()");
        if (isEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, mDeviceType)) {
            // load nordic-blefirm files
            loadNordicBleFirmFiles();
            // check nordic-blefirm
            final NordicBleFirmVersion.DataType nordicBleFirmVersion = checkUpdateNordicBleFirm(aInfo);
            if (nordicBleFirmVersion != null) {
                if (isManualConnection()) {
                    writeNordicBleFirm(aInfo, nordicBleFirmVersion, new IOnWriteCallback() {
                        @Override
                        public void onWrite(final WriteState aWriteState) {
                            logAirUpdate(LogKind.DEBUG, null, null, "updateNordicBleFirmBeforeWriteWatchSoft() writeNordicBleFirm completed state=" + aWriteState);
                            // Only COMPLETED goes on to the watch soft. CANCEL_NORMAL and
                            // CANCEL_ABNORMAL both end the sequence as failed, so the watch soft
                            // is not written after a firmware write that did not complete.
                            if (aWriteState == WriteState.COMPLETED) {
                                writeWatchSoftTask.run();
                            } else {
                                finish(false);
                            }
                        }
                    });
                    return;
                }
                if (isAutoConnectOnNotPartime()) {
                    if (isEnableUpdateForAutoConnectOnNotParttime()) {
                        writeNordicBleFirm(aInfo, nordicBleFirmVersion, new IOnWriteCallback() {
                            @Override
                            public void onWrite(final WriteState aWriteState) {
                                logAirUpdate(LogKind.DEBUG, null, null, "updateNordicBleFirmBeforeWriteWatchSoft() writeNordicBleFirm completed state=" + aWriteState);
                                if (aWriteState == WriteState.COMPLETED) {
                                    writeWatchSoftTask.run();
                                } else {
                                    finish(false);
                                }
                            }
                        });
                        return;
                    }
                    // This auto-connect branch is the only one that schedules a foreground run.
                    // The other non-manual connections only post the reconnect notification.
                    setRunUpdateAirDataOnForegroundTask(aInfo);
                    sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aInfo);
                    finish(false);
                    return;
                }
                sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.NORDIC_BLE_FIRM, aInfo);
                finish(false);
                return;
            }
            // No Nordic update is needed, so the watch soft is written now and BLE_FIRM is not
            // looked at.
            writeWatchSoftTask.run();
            return;
        }
        if (isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, mDeviceType)) {
            // load BLEfirm files
            loadBleFirmFiles();
            // check BLEfirm
            final boolean updateBleFirm = checkUpdateBleFirm(aInfo, true);
            if (updateBleFirm) {
                if (isManualConnection()) {
                    writeBleFirm(aInfo, new IOnWriteCallback() {
                        @Override
                        public void onWrite(final WriteState aWriteState) {
                            logAirUpdate(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft() writeBleFirm completed state=" + aWriteState);
                            if (aWriteState == WriteState.COMPLETED) {
                                writeWatchSoftTask.run();
                            } else {
                                finish(false);
                            }
                        }
                    });
                    return;
                }
                if (isAutoConnectOnNotPartime()) {
                    if (isEnableUpdateForAutoConnectOnNotParttime()) {
                        writeBleFirm(aInfo, new IOnWriteCallback() {
                            @Override
                            public void onWrite(final WriteState aWriteState) {
                                logAirUpdate(LogKind.DEBUG, null, null, "updateBleFirmBeforeWriteWatchSoft() writeBleFirm completed state=" + aWriteState);
                                if (aWriteState == WriteState.COMPLETED) {
                                    writeWatchSoftTask.run();
                                } else {
                                    finish(false);
                                }
                            }
                        });
                        return;
                    }
                    setRunUpdateAirDataOnForegroundTask(aInfo);
                    sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                    finish(false);
                    return;
                }
                sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aInfo);
                finish(false);
                return;
            }
            // No BLE firmware update is needed, so the watch soft is written straight away.
            writeWatchSoftTask.run();
            return;
        }
        // Neither firmware type is enabled for this device type, so only the watch soft is
        // written.
        writeWatchSoftTask.run();
    }

    private enum LogKind {
        DEBUG,
        WARNING
    }

}
