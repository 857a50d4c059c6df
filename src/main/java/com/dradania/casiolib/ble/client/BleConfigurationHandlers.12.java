package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Message handler tasks for the QW3590 and QW3599 connection handlers, plus a timeout task for the ModID test.
 */
public class BleConfigurationHandlers {
    //**********************************************************************************************
    //Other Classes
    //**********************************************************************************************
    private interface IHandlerTask {
        /**
         * One step of a connection sequence: aWhat selects the step and aObj carries that step's
         * result, which may be null or of another type.
         */
        void onHandleMessage(final int aWhat, final Object aObj);
    }

    //======================================================================
    private static final class QW3590Handler extends UseAllFeaturesModelHandlerBase {
        private byte[] mReturnTideDataAppSettingValue = null;

        public QW3590Handler(final Looper aLooper, final BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        //==================================================================
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            //--------------------------------------------------------------
            private boolean mReadWatchConditionAtFirst = true;

            //--------------------------------------------------------------
            @Override
            public void onHandleMessage(final int aWhat, final Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3590Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case 5: {
                        // A payload that is not a byte array aborts through message 999. The array
                        // is stored locally before the same bytes are written back to the watch.
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }

                        byte[] array = (byte[]) aObj;
                        configuration.updateCwfsSBLE(array);
                        configuration.requestWriteCwfsSBLE(array);
                        break;
                    }
                    case 6: {
                        // Kinds 9 and 10 read the advertise parameter manager first. Every other
                        // kind goes straight to the module ID.
                        if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
                            configuration.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            configuration.requestReadCwfsModuleId();
                        }
                        break;
                    }
                    case 34: {
                        // A non-array payload becomes null, and the creator receives null.
                        byte[] array = (aObj instanceof byte[]) ? (byte[]) aObj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), array));
                        break;
                    }
                    case 36: {
                        // Kinds 3 and 4 write the current time without waiting for the watch's
                        // response.
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            configuration.requestWriteCctsCt();
                        } else {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        }
                        break;
                    }
                    case 43: {
                        byte[] array = (aObj instanceof byte[]) ? (byte[]) aObj : null;
                        if (array != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(array);
                            WatchInfo sp = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            // An empty hex string leaves the stored module ID unchanged.
                            if (TextUtils.isEmpty(moduleId) == false) {
                                // A changed module ID means a different watch module, so the
                                // stored serial is cleared before saving. requestGetSerialAsync
                                // below runs whether or not the ID changed.
                                if (moduleId.equals(sp.getModuleId()) == false) {
                                    sp.setModuleId(moduleId);
                                    sp.setSerial(null);

                                    gattClientService.updateWatchInfo(sp);
                                }
                            }
                            configuration.requestGetSerialAsync();
                        }

                        // Connection kinds 3 and 4 skip reading the watch condition and go
                        // straight to 46 with no payload.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            sendEmptyMessage(46);
                        } else {
                            // true makes the watch-condition result at 46 go on to writing air
                            // data; 205 clears it so the second result finishes the connection
                            // instead.
                            mReadWatchConditionAtFirst = true;
                            configuration.requestReadCwfsWatchCondition();
                        }
                        break;
                    }
                    case 46: {
                        byte[] array = (byte[]) aObj;
                        int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(array);
                        Log.d(Log.Tag.BLUETOOTH, "QW3590Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=MSG_FINISH_READ_CWFS_WC batteryLevel=" + batteryLevel);
                        WatchInfo sp = configuration.getWatchInfo();
                        sp.setBatteryLogLatest((byte) batteryLevel);
                        getGattClientService().updateWatchInfo(sp);

                        // The same message 46 serves two passes: the first pass after the module
                        // ID continues to air data, the later pass after 205 ends the setup.
                        if (mReadWatchConditionAtFirst) {
                            configuration.requestWriteAirData(mKindsOfConnection);
                        } else {
                            finishWriteNotifiedSetting();
                            configuration.notifyOnFinishIfNeeded();

                            if (mKindsOfConnection == 128) {
                                sendEmptyMessage(209);
                            }
                        }
                        break;
                    }
                    case 53: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }

                        byte[] array = (byte[]) aObj;
                        configuration.updateCwfsConnectionParameterManager(array);
                        configuration.requestWriteCwfsConnectionParameterManager(array);
                        break;
                    }
                    case 54: {
                        configuration.requestReadCwfsModuleId();
                        break;
                    }
                    case 55: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }

                        byte[] array = (byte[]) aObj;
                        configuration.updateCwfsAdvertiseParameterManager(array);
                        configuration.requestWriteCwfsAdvertiseParameterManager(array);
                        break;
                    }
                    case 56: {
                        configuration.requestReadCwfsConnectionParameterManager();
                        break;
                    }
                    case 108: {
                        // Kinds 13 and 14 write the time update and pass on whether to disconnect
                        // afterwards. Other kinds read the DST watch state.
                        if (mKindsOfConnection == 14 || mKindsOfConnection == 13) {
                            configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        } else {
                            configuration.requestReadCwfsDstWatchState();
                        }
                        break;
                    }
                    // With no return-setting update, 200 falls through to 204 and then 205,
                    // skipping both return writes.
                    case 200: {
                        if (mUpdateReturnWatchSetting) {
                            configuration.requestReturnRewriteStepCountData();
                        } else {
                            sendEmptyMessage(204);
                        }
                        break;
                    }
                    // 203 re-enters the 200 step instead of finishing on its own.
                    case 203: {
                        sendEmptyMessage(200);
                        break;
                    }
                    case 204: {
                        if (mUpdateReturnWatchSetting) {
                            configuration.requestReturnTideDataAppSetting(mReturnTideDataAppSettingValue);
                        } else {
                            sendEmptyMessage(205);
                        }
                        break;
                    }
                    case 205: {
                        // When the current-time write asked for a disconnect, the connection kind
                        // is set to -3 and setup ends here. The watch condition is not read again.
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            configuration.notifyOnFinishIfNeeded();
                            return;
                        }

                        mReadWatchConditionAtFirst = false;
                        // Only kinds 9, 10, 12 and 128 read the watch condition a second time.
                        // Kind 128 then continues to 209 from message 46.
                        if (mKindsOfConnection == 9 || mKindsOfConnection == 10 || mKindsOfConnection == 12
                                || mKindsOfConnection == 128) {
                            configuration.requestReadCwfsWatchCondition();
                        } else {
                            finishWriteNotifiedSetting();
                            configuration.notifyOnFinishIfNeeded();
                        }
                        break;
                    }
                    case 209: {
                        // Pending notifications are disabled only for device types that need it,
                        // before the connection is reported finished.
                        if (getDeviceType().isNeedPendingNotification()) {
                            getConnectWatchClient().setPendingNotification(ConnectWatchClient.PendingNotificationType.DISABLE_DURING_LLE);
                        }

                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            // Kinds 3 and 4 are ended as success-and-disconnect even when no
                            // disconnect was requested on the time write.
                            if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                                setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            }
                        }
                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishWriteSetting();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    //======================================================================
    private static final class QW3599Handler extends UseAllFeaturesModelHandlerBase {
        /**
         * Captured at 102 and sent at 36. It stays null until a WatchGoogleAnalyticsInfo payload
         * arrives.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW3599Handler(final Looper aLooper, final BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        //==================================================================
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            //-----------------------------------------------------------------------
            @Override
            public void onHandleMessage(final int aWhat, final Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3599Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case 5: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }

                        byte[] array = (byte[]) aObj;
                        configuration.updateCwfsSBLE(array);
                        configuration.requestWriteCwfsSBLE(array);
                        break;
                    }
                    case 6: {
                        configuration.requestReadCwfsModuleId();
                        break;
                    }
                    case 34: {
                        byte[] array = (aObj instanceof byte[]) ? (byte[]) aObj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599(getGattClientService(), getConnectWatchClient(), array));
                        break;
                    }
                    case 35: {
                        // Anything other than a QW3599 DST reader aborts through 999.
                        if (!(aObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599)) {
                            sendEmptyMessage(999);
                            return;
                        }

                        final DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 dstReader = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599) aObj;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple(getGattClientService(), getConnectWatchClient(), dstReader));
                        break;
                    }
                    case 36: {
                        // Analytics data is sent only when it was captured, the device type sends
                        // from this usage area, and the data size is enabled. This happens before
                        // the current-time write.
                        if (mWatchGoogleAnalyticsInfo != null) {
                            if (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                    && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                                        mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                            }
                        }
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            configuration.requestWriteCctsCt();
                        } else {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        }
                        break;
                    }
                    case 43: {
                        byte[] array = (aObj instanceof byte[]) ? (byte[]) aObj : null;
                        if (array != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(array);
                            WatchInfo sp = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();

                            if (TextUtils.isEmpty(moduleId) == false) {
                                if (moduleId.equals(sp.getModuleId()) == false) {
                                    sp.setModuleId(moduleId);
                                    sp.setSerial(null);

                                    gattClientService.updateWatchInfo(sp);
                                }
                            }
                            configuration.requestGetSerialAsync();
                        }
                        // Unlike QW3590, every connection kind reads the watch condition after the
                        // module ID.
                        configuration.requestReadCwfsWatchCondition();
                        break;
                    }
                    case 46: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }

                        // A pending analytics reset takes priority over every connection kind. It
                        // returns without reaching the air-data step here.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        }

                        // Kinds 0 and 1 transfer analytics data with ABORT and true, kind 3 with
                        // ABORT and false. All other kinds skip the transfer and go to 102 with no
                        // payload.
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else {
                            if (mKindsOfConnection == 3) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            } else {
                                sendEmptyMessage(102);
                            }
                        }
                        break;
                    }
                    case 102: {
                        // A payload of another type keeps the previous value, which is null unless
                        // an earlier 102 set it.
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        configuration.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    // Kinds 3 and 4 transfer dive data. Other kinds continue to the DST read at
                    // 302.
                    case 108: {
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            sendEmptyMessage(302);
                        } else {
                            configuration.requestTransDiveV2Data();
                        }
                        break;
                    }
                    case 200: {
                        // This sleep blocks the handler's looper thread for 1000 ms before
                        // finishing. Kinds 3 and 4 skip it and end as success-and-disconnect.
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            SystemClock.sleep(1000);
                        } else {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    case 302: {
                        // Clients with multiple enabled use the QW3599 reader variant. Its reader
                        // result is handled at 35.
                        if (getConnectWatchClient().isEnableMultiple()) {
                            configuration.requestReadCwfsDstWatchStateReaderOnQW3599();
                        } else {
                            configuration.requestReadCwfsDstWatchState();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    //**********************************************************************************************
    //class
    //**********************************************************************************************
    /*
     * Timeout task that sends a terminate request for the ModID test while still connected.
     */
    public static class ModidTest5501TerminateTimeoutTask implements Runnable {
        //------------------------------------------------------------------------------------------
        //const
        //------------------------------------------------------------------------------------------
        public static final long TIMEOUT = 2000;

        //------------------------------------------------------------------------------------------
        //variable
        //------------------------------------------------------------------------------------------
        private final ConnectWatchClient mConnectWatchClient;

        //------------------------------------------------------------------------------------------
        //constructor
        //------------------------------------------------------------------------------------------
        public ModidTest5501TerminateTimeoutTask(final ConnectWatchClient aConnectWatchClient) {
            mConnectWatchClient = aConnectWatchClient;
        }

        //------------------------------------------------------------------------------------------
        //Overrides Runnable
        //------------------------------------------------------------------------------------------
        @Override
        public void run() {
            Log.d(Log.Tag.BLUETOOTH, "ModidTest5501TerminateTimeoutTask run()");

            RemoteCasioAllFeaturesServer server = mConnectWatchClient.getCasioAllFeaturesServer();
            // Does nothing once the all-features server is gone or the client is no longer
            // connected.
            if (server == null || mConnectWatchClient.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTED) {
                return;
            }

            // Terminate request: command byte 0xFF with a single zero data byte.
            server.writeRequest((byte) 0xFF, new byte[]{(byte) 0x00});
        }
    }

}
