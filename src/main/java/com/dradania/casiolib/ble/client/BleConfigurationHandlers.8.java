package com.dradania.casiolib.ble.client;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Handler class for the time configuration or update at BLE connection.<br/>
 * Each handler make suitable implementation for each watch model, because BLE configuration needs are different in each series.<br/>
 */
public class BleConfigurationHandlers {

    /**
     * One step of the second-half connection sequence. aWhat selects the step, and aObj carries
     * that step's payload, such as bytes read from the watch.
     */
    private interface IHandlerTask {
        void onHandleMessage(int aWhat, Object aObj);
    }

    /**
     * BLE Configuration's handler for QW5623 and QW5624.<br/>
     * QW5623, QW5624 is using CWFS.
     * 
     */
    private static final class QW5623_5624Handler extends UseAllFeaturesModelHandlerBase {

        /**
         * Instance of WatchGoogleAnalyticsInfo.<br/>
         * Updated when the Google Analytics data has been received (message 102).
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        
        public QW5623_5624Handler(Looper aLooper, BleConfiguration aHandler) {
            super(aLooper, aHandler);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * The main task of this handler.<br/>
         * 
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            /**
             * Whether the current watch condition read is the first one (before the settings are written).
             */
            private boolean mReadWatchConditionAtFirst = true;

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5623_5624Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration handler = getConfiguration();

                switch (aWhat) {
                    case 5: {
                        // Read, update, write back: the array read from the watch is passed to the
                        // update and then written. A payload of any other type is reported as
                        // message 999.
                        if ((aObj instanceof byte[])) {
                            byte[] data = (byte[]) aObj;
                            handler.updateCwfsSBLE(data);
                            // write back the updated value
                            handler.requestWriteCwfsSBLE(data);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    case 6: {
                        // Kinds 9 and 10 read the advertise parameters before the module ID. All
                        // other kinds read the module ID at once.
                        if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
                            handler.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            handler.requestReadCwfsModuleId();
                        }
                        break;
                    }
                    case 43: {
                        // check the module ID that has been read
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        }
                        if (data != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(data);
                            WatchInfo wi = handler.getWatchInfo();
                            final GattClientService gcs = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(wi.getModuleId())) {
                                wi.setModuleId(moduleId);
                                // The serial goes with the previous module ID, so it is cleared
                                // before the watch info is saved. The serial is requested again
                                // below whenever a module ID was read, whether it changed or not.
                                wi.setSerial(null);
                                gcs.updateWatchInfo(wi);
                            }

                            handler.requestGetSerialAsync();
                        }

                        // read the watch condition again
                        mReadWatchConditionAtFirst = true;
                        handler.requestReadCwfsWatchCondition();
                        break;
                    }
                    case 46: {
                        if (mReadWatchConditionAtFirst) {
                            if (mIsNeedResetGoogleAnalyticsData) {
                                handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            } else {
                                if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
                                    handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                                } else if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
                                    handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                                } else {
                                    sendEmptyMessage(102);
                                }
                            }
                        }
                        break;
                    }
                    case 53: {
                        if ((aObj instanceof byte[])) {
                            byte[] data = (byte[]) aObj;
                            handler.updateCwfsConnectionParameterManager(data);
                            // write back the updated value
                            handler.requestWriteCwfsConnectionParameterManager(data);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    case 54:
                        handler.requestReadCwfsModuleId();
                        break;
                    case 55: {
                        if ((aObj instanceof byte[])) {
                            byte[] data = (byte[]) aObj;
                            handler.updateCwfsAdvertiseParameterManager(data);
                            // write back the updated value
                            handler.requestWriteCwfsAdvertiseParameterManager(data);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    case 56:
                        handler.requestReadCwfsConnectionParameterManager();
                        break;
                    case 200: {
                        // With a disconnect requested, the configuration ends right after the time
                        // write, so the watch condition is not read again.
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            // finish here when the connection is to be closed after writing the current time
                            handler.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            handler.notifyOnFinishIfNeeded();
                            break;
                        }
                        mReadWatchConditionAtFirst = false;
                        // Only kinds 9, 10 and 12 read the watch condition again, and message 46
                        // ignores that result because the flag is now false. Other kinds issue no
                        // further request from here.
                        if (mKindsOfConnection == 9
                                || mKindsOfConnection == 10
                                || mKindsOfConnection == 12) {
                            handler.requestReadCwfsWatchCondition();
                        }
                        break;
                    }
                    // Message 203 is handled exactly like message 200.
                    case 203: {
                        sendEmptyMessage(200);
                        break;
                    }
                    case 102: {
                        // A payload of another type, including the empty message sent from message
                        // 46, keeps the info from an earlier message 102, which may still be null.
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        handler.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    case 36: {
                        // Usage data goes to AWS only when it was received, the device type sends
                        // from the current usage area, and the data size is enabled. The time
                        // write follows either way.
                        if (mWatchGoogleAnalyticsInfo != null && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo,
                                    handler.getWatchInfo().getDevice());
                        }

                        // Kinds 3 and 4 write the current time without waiting for the write
                        // response.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            handler.requestWriteCctsCtNoWaitResponse();
                        } else {
                            handler.requestWriteCctsCt();
                        }
                        break;
                    }
                    case 209: {
                        // A forced disconnect also sets the kinds of connection to -3. Kinds 3 and
                        // 4 get the same failure cause without that value. Every other kind keeps
                        // its failure cause and pauses one second before finishing.
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            handler.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            // This blocks the calling thread for 1000 ms. When it runs on the
                            // handler's looper, every queued message waits too.
                            SystemClock.sleep(1000);
                        }
                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        handler.notifyOnFinishIfNeeded();
                        break;
                    }
                    case 108: {
                        // Kinds 13 and 14 skip the DST state and pass the disconnect flag to the
                        // current time manager update instead.
                        if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
                            handler.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        } else {
                            if (getConnectWatchClient().isEnableMultiple()) {
                                handler.requestReadCwfsDstWatchStateReader();
                            } else {
                                handler.requestReadCwfsDstWatchState();
                            }
                        }
                        break;
                    }
                    case 35: {
                        if ((aObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader)) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReader reader = (DstWatchStateValuesCreator.DstWatchStateValuesReader) aObj;
                            handler.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(getGattClientService(),
                                    getConnectWatchClient(), reader));
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    }
                    case 34: {
                        // Unlike message 35, a payload that is not a byte array is not reported as
                        // 999. It is passed on as null.
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        }
                        handler.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), data));
                        break;
                    }
                    default:
                        break;
                }
            }
        }

    }

    /**
     * BLE configuration handler for QW5602. It writes the current time after the Google Analytics,
     * fish, exercise and air data steps, and after the optional SModeCustomize2 read or altimeter
     * correction.
     */
    private static final class QW5602Handler extends UseAllFeaturesModelHandlerBase {


        /**
         * Instance of WatchGoogleAnalyticsInfo.<br/>
         * Updated when the Google Analytics data has been received (message 102).
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        
        public QW5602Handler(Looper aLooper, BleConfiguration aHandler) {
            super(aLooper, aHandler);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Steps for QW5602. Unlike QW5623_5624, there is no module ID or watch condition step.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5602Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration handler = getConfiguration();

                switch (aWhat) {
                    case 5: {
                        if ((aObj instanceof byte[])) {
                            byte[] data = (byte[]) aObj;
                            handler.updateCwfsSBLE(data);
                            // write back the updated value
                            handler.requestWriteCwfsSBLE(data);
                        } else {
                            sendEmptyMessage(999);
                        }

                        break;
                    }
                    case 6: {
                        // A pending Google Analytics reset wins over the connection kind. Here
                        // kinds 0 and 1 abort with true and kind 3 with false, unlike QW5623_5624,
                        // which checks kinds 9, 10, 13 and 14. Other kinds go straight to message
                        // 102 with no payload.
                        if (mIsNeedResetGoogleAnalyticsData) {
                            handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    }
                    case 34: {
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        }
                        // Device types that use WT5City build the DST values with the WT5City
                        // variant. A payload that is not a byte array is passed on as null.
                        handler.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), data)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), data));
                        break;
                    }
                    // The same AWS rule as QW5623_5624 applies, but here the time write waits for
                    // messages 57 and 52.
                    case 36: {
                        if (mWatchGoogleAnalyticsInfo != null && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()) &&
                                mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, handler.getWatchInfo().getDevice());
                        }

                        // Kinds 0, 1 and 5 read SModeCustomize2. The rest continue straight at
                        // message 57.
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1 || mKindsOfConnection == 5) {
                            handler.requestReadCwfsSModeCustomize2();
                        } else {
                            sendEmptyMessage(57);
                        }
                        break;
                    }
                    case 52: {
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            handler.requestWriteCctsCtNoWaitResponse();
                        } else {
                            handler.requestWriteCctsCt();
                        }
                        break;
                    }
                    case 57: {
                        // Only kind 3 starts the altimeter correction. The others continue
                        // straight to the time write in message 52.
                        if (mKindsOfConnection == 3) {
                            handler.requestStartCorrectAltimeter();
                        } else {
                            sendEmptyMessage(52);
                        }
                        break;
                    }
                    case 108: {
                        handler.requestReadCwfsDstWatchState();
                        break;
                    }
                    case 200: {
                        // Kinds 3 and 4 end with a disconnect. Every kind updates the watch data
                        // and finishes here.
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }

                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();

                        handler.notifyOnFinishIfNeeded();
                        break;
                    }
                    case 301: {
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(103);
                        } else {
                            handler.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW5602);
                        }
                        break;
                    }
                    case 102: {
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        // Kind 4 skips the fish data transfer, and at message 301 the exercise
                        // data too, so it reaches the air data write through message 103.
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(301);
                        } else {
                            handler.requestTransFishData();
                        }
                        break;
                    }
                    case 103: {
                        handler.requestWriteAirData(mKindsOfConnection);
                        break;
                    }

                    default:
                        break;
                }
            }
        }

    }

}
