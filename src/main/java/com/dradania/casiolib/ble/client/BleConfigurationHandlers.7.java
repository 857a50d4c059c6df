package com.dradania.casiolib.ble.client;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Per-model handlers for the second half of the connect sequence. Each handled code either issues
 * the next request to the watch or posts the next code. Code 999 is used when a payload has the
 * wrong type.
 */
public class BleConfigurationHandlers {

    /**
     * One step of the sequence. aWhat is the message code and aValue its payload, which may be
     * null or of another type, so each case checks it.
     */
    private interface IHandlerTask {
        void onHandleMessage(int aWhat, Object aValue);
    }

    /**
     * Besides the DST and current time steps, this model can send back step count and tide data
     * settings. It reads the watch condition a second time for kinds 9, 10, 12 and 128.
     */
    private static final class QW3475Handler extends UseAllFeaturesModelHandlerBase {
        private byte[] mReturnTideDataAppSettingValue = null;

        public QW3475Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            private boolean mReadWatchConditionAtFirst = true;

            @Override
            public void onHandleMessage(int aWhat, Object aValue) {
                Log.d(Log.Tag.BLUETOOTH, "QW3475Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case 5: {
                        // A payload of the wrong type aborts through 999. Otherwise the value is
                        // stored in the configuration before it is written back to the watch.
                        // Cases 53 and 55 follow the same rule.
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(999);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsSBLE(value);
                            configuration.requestWriteCwfsSBLE(value);
                        }
                        break;
                    }
                    case 6: {
                        // Kinds 9 and 10 start with the advertise parameter read and read the
                        // module id later, in case 54. All other kinds read the module id at once.
                        if ((mKindsOfConnection == 9) ||
                                (mKindsOfConnection == 10)) {
                            configuration.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            configuration.requestReadCwfsModuleId();
                        }
                        break;
                    }
                    case 43: {
                        byte[] moduleIdBytes = null;
                        if (aValue instanceof byte[]) {
                            moduleIdBytes = (byte[]) aValue;
                        }
                        // With no byte array payload, the module id and serial are left as they
                        // are, but the sequence still moves on.
                        if (moduleIdBytes != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdBytes);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId)) {
                                // The stored serial is cleared only when the module id changes, so
                                // an old serial is not kept under a new id. The serial is
                                // requested again either way.
                                if (!moduleId.equals(watchInfo.getModuleId())) {
                                    watchInfo.setModuleId(moduleId);
                                    watchInfo.setSerial(null);
                                    gattClientService.updateWatchInfo(watchInfo);
                                }
                            }
                            configuration.requestGetSerialAsync();
                        }
                        // Kinds 3 and 4 do not request the watch condition. They post 46 directly,
                        // so the battery log step runs at once. In case 209 these kinds also end
                        // with SUCCESS_AND_DISCONNECT.
                        if ((mKindsOfConnection == 3) ||
                                (mKindsOfConnection == 4)) {
                            sendEmptyMessage(46);
                        } else {
                            mReadWatchConditionAtFirst = true;
                            configuration.requestReadCwfsWatchCondition();
                        }
                        break;
                    }
                    case 108: {
                        // Kinds 13 and 14 write the current time update instead of the leap second
                        // information.
                        if ((mKindsOfConnection == 14) ||
                                (mKindsOfConnection == 13)) {
                            configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        } else {
                            configuration.requestWriteCwfsLeapSecondInformation();
                        }
                        break;
                    }
                    case 200: {
                        // The return chain runs 200, then 204, then 205. When
                        // mUpdateReturnWatchSetting is false, each step skips its write and posts
                        // the next code instead.
                        if (mUpdateReturnWatchSetting) {
                            configuration.requestReturnRewriteStepCountData();
                        } else {
                            sendEmptyMessage(204);
                        }
                        break;
                    }
                    case 209: {
                        if (getDeviceType().isNeedPendingNotification()) {
                            getConnectWatchClient().setPendingNotification(ConnectWatchClient.PendingNotificationType.DISABLE_DURING_LLE);
                        }
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            // Kind -3 together with SUCCESS_AND_DISCONNECT ends the connection as
                            // a success with disconnect.
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            if ((mKindsOfConnection == 3) ||
                                    (mKindsOfConnection == 4)) {
                                setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            }
                        }
                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        // This path ends with finishWriteSetting, while the disconnect path in 205
                        // uses finishAllSettings.
                        finishWriteSetting();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    case 45: {
                        if (mUpdateReturnWatchSetting) {
                            RemoteValueCache remoteValueCache = configuration.getWatchInfo().getRemoteValueCache();
                            // Cached here because case 204 later sends this value back with
                            // requestReturnTideDataAppSetting. If mUpdateReturnWatchSetting is set
                            // and this step has not run on this handler, 204 sends null.
                            mReturnTideDataAppSettingValue = remoteValueCache.getTideDataValue((byte) 2);
                        }
                        // When multiple is enabled, the reader variant is used. Its result is
                        // handled in case 35, which needs a DstWatchStateValuesReader, while case
                        // 34 takes raw bytes.
                        if (QW3475Handler.this.getConnectWatchClient().isEnableMultiple()) {
                            configuration.requestReadCwfsDstWatchStateReader();
                        } else {
                            configuration.requestReadCwfsDstWatchState();
                        }
                        break;
                    }
                    case 46: {
                        int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel((byte[]) aValue);
                        Log.d(Log.Tag.BLUETOOTH, "QW3475Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=MSG_FINISH_READ_CWFS_WC batteryLevel=" + batteryLevel);
                        WatchInfo watchInfo = configuration.getWatchInfo();
                        watchInfo.setBatteryLogLatest((byte) batteryLevel);
                        GattClientService gattClientService = getGattClientService();
                        gattClientService.updateWatchInfo(watchInfo);
                        // The same reply code drives two different steps. Case 43 sets
                        // mReadWatchConditionAtFirst to true before the first read, and case 205
                        // sets it to false before the second read.
                        if (mReadWatchConditionAtFirst) {
                            // The first Read Watch Condition.
                            configuration.requestWriteAirData(mKindsOfConnection);
                        } else {
                            // The second Read Watch Condition.
                            finishWriteNotifiedSetting();
                            configuration.notifyOnFinishIfNeeded();

                            // After the second read, kind 128 also runs step 209, which calls
                            // updateWatchDataOnConnected and finishWriteSetting. The other kinds
                            // stop after the notified setting.
                            if (mKindsOfConnection == 128) {
                                sendEmptyMessage(209);
                            }
                        }
                        break;
                    }
                    case 34: {
                        // A missing or non-byte-array payload is passed on as null rather than
                        // failing, unlike case 35.
                        byte[] value = null;
                        if (aValue instanceof byte[]) {
                            value = (byte[]) aValue;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(
                                getGattClientService(), QW3475Handler.this.getConnectWatchClient(), value));
                        break;
                    }
                    case 35: {
                        if (aValue instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReader reader =
                                    (DstWatchStateValuesCreator.DstWatchStateValuesReader) aValue;
                            configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
                                    getGattClientService(), QW3475Handler.this.getConnectWatchClient(), reader));
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    case 36: {
                        // Kinds 3 and 4 write the current time without waiting for the response,
                        // matching the disconnect they end with.
                        if ((mKindsOfConnection == 3) ||
                                (mKindsOfConnection == 4)) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    }
                    case 53: {
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(999);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsConnectionParameterManager(value);
                            configuration.requestWriteCwfsConnectionParameterManager(value);
                        }
                        break;
                    }
                    case 54:
                        configuration.requestReadCwfsModuleId();
                        break;
                    case 55: {
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(999);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsAdvertiseParameterManager(value);
                            configuration.requestWriteCwfsAdvertiseParameterManager(value);
                        }
                        break;
                    }
                    case 56:
                        configuration.requestReadCwfsConnectionParameterManager();
                        break;
                    case 203:
                        // This only re-enters the return chain at its first step.
                        sendEmptyMessage(200);
                        break;
                    case 204: {
                        if (mUpdateReturnWatchSetting) {
                            configuration.requestReturnTideDataAppSetting(mReturnTideDataAppSettingValue);
                        } else {
                            sendEmptyMessage(205);
                        }
                        break;
                    }
                    case 205:
                        // When the disconnect flag is set, the sequence ends here. The connection
                        // kind becomes -3, all settings are finished, and the second watch
                        // condition read is skipped.
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            configuration.notifyOnFinishIfNeeded();
                            break;
                        }
                        // This must be cleared before the read is requested. Otherwise the reply
                        // in case 46 would start the air data write again instead of finishing.
                        mReadWatchConditionAtFirst = false;
                        if ((mKindsOfConnection == 9) ||
                                (mKindsOfConnection == 10) ||
                                (mKindsOfConnection == 12) ||
                                (mKindsOfConnection == 128)) {
                            configuration.requestReadCwfsWatchCondition();
                        } else {
                            finishWriteNotifiedSetting();
                            configuration.notifyOnFinishIfNeeded();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * This model has no leap second or return setting steps. The first watch condition reply
     * decides the analytics transfer, and the air data write comes after it.
     */
    private static final class QW5618Handler extends UseAllFeaturesModelHandlerBase {
        public QW5618Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            private boolean mReadWatchConditionAtFirst = true;

            @Override
            public void onHandleMessage(int aWhat, Object aValue) {
                Log.d(Log.Tag.BLUETOOTH, "QW5618Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case 5: {
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(999);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsSBLE(value);
                            configuration.requestWriteCwfsSBLE(value);
                        }
                        break;
                    }
                    case 6: {
                        if ((mKindsOfConnection == 9) ||
                                (mKindsOfConnection == 10)) {
                            configuration.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            configuration.requestReadCwfsModuleId();
                        }
                        break;
                    }
                    case 108: {
                        // Kinds 13 and 14 write the current time update. Other kinds go straight
                        // on to read the DST watch state, using the reader variant when multiple
                        // is enabled.
                        if ((mKindsOfConnection == 14) ||
                                (mKindsOfConnection == 13)) {
                            configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        } else {
                            if (QW5618Handler.this.getConnectWatchClient().isEnableMultiple()) {
                                configuration.requestReadCwfsDstWatchStateReader();
                            } else {
                                configuration.requestReadCwfsDstWatchState();
                            }
                        }
                        break;
                    }
                    case 43: {
                        byte[] moduleIdBytes = null;
                        if (aValue instanceof byte[]) {
                            moduleIdBytes = (byte[]) aValue;
                        }
                        if (moduleIdBytes != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdBytes);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId)) {
                                if (!moduleId.equals(watchInfo.getModuleId())) {
                                    watchInfo.setModuleId(moduleId);
                                    watchInfo.setSerial(null);
                                    gattClientService.updateWatchInfo(watchInfo);
                                }
                            }
                            configuration.requestGetSerialAsync();
                        }
                        // Every kind reads the watch condition here, including kinds 3 and 4, and
                        // unlike QW3475 the battery level is not logged from the reply.
                        mReadWatchConditionAtFirst = true;
                        configuration.requestReadCwfsWatchCondition();
                        break;
                    }
                    case 46:
                        // Only the first Read Watch condition continues the sequence here.
                        if (mReadWatchConditionAtFirst) {
                            // The reset flag takes priority and ends the analytics transfer with
                            // END. Kinds 9 and 10 use ABORT with true, and kinds 13 and 14 use
                            // ABORT with false. Any other kind skips the transfer and goes
                            // straight to the air data write through 102.
                            if (mIsNeedResetGoogleAnalyticsData) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            } else {
                                if ((mKindsOfConnection == 9) ||
                                        (mKindsOfConnection == 10)) {
                                    configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                                } else if ((mKindsOfConnection == 13) ||
                                        (mKindsOfConnection == 14)) {
                                    configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                                } else {
                                    sendEmptyMessage(102);
                                }
                            }
                        }
                        break;
                    case 102: {
                        configuration.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    case 200: {
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            configuration.notifyOnFinishIfNeeded();
                            break;
                        }
                        // This is cleared so that case 46 ignores the reply to the second read,
                        // which only kinds 9, 10 and 12 request. Other kinds post nothing further
                        // from this task.
                        mReadWatchConditionAtFirst = false;
                        if ((mKindsOfConnection == 9) ||
                                (mKindsOfConnection == 10) ||
                                (mKindsOfConnection == 12)) {
                            configuration.requestReadCwfsWatchCondition();
                        }
                        break;
                    }
                    case 203:
                        sendEmptyMessage(200);
                        break;
                    case 209: {
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            if ((mKindsOfConnection == 3) ||
                                    (mKindsOfConnection == 4)) {
                                setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            } else {
                                // This blocks the handler's looper thread for one second before
                                // finishing, so messages posted meanwhile wait. The disconnect
                                // path and kinds 3 and 4 finish without this wait.
                                SystemClock.sleep(1_000);
                            }
                        }
                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    case 34: {
                        // As in QW3475, a payload that is not a byte array is passed on as null
                        // instead of failing.
                        byte[] value = null;
                        if (aValue instanceof byte[]) {
                            value = (byte[]) aValue;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(
                                getGattClientService(), QW5618Handler.this.getConnectWatchClient(), value));
                        break;
                    }
                    case 35: {
                        if (aValue instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReader reader =
                                    (DstWatchStateValuesCreator.DstWatchStateValuesReader) aValue;
                            configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
                                    getGattClientService(), QW5618Handler.this.getConnectWatchClient(), reader));
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    case 36: {
                        if ((mKindsOfConnection == 3) ||
                                (mKindsOfConnection == 4)) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    }
                    case 53: {
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(999);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsConnectionParameterManager(value);
                            configuration.requestWriteCwfsConnectionParameterManager(value);
                        }
                        break;
                    }
                    case 54:
                        configuration.requestReadCwfsModuleId();
                        break;
                    case 55: {
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(999);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsAdvertiseParameterManager(value);
                            configuration.requestWriteCwfsAdvertiseParameterManager(value);
                        }
                        break;
                    }
                    case 56:
                        configuration.requestReadCwfsConnectionParameterManager();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
