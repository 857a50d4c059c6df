package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class BleConfigurationHandlers {

    private interface IHandlerTask {
        void onHandleMessage(int aWhat, Object aObj);
    }

    /**
     * Runs the second half of the connection sequence for this model. Each message id either
     * starts the next BLE request, whose reply comes back as another message, or posts the next id
     * directly. mKindsOfConnection selects the branch at each step.
     */
    private static final class QW5713Handler
        extends UseAllFeaturesModelHandlerBase {

        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        public QW5713Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Keeps its own copy, so later changes to the caller's array do not affect the stored
         * value. Callers pass only arrays they checked with instanceof, never null.
         */
        private void setWatchConditionResult(byte[] aResult) {
            mWatchConditionValue = Arrays.copyOf(aResult, aResult.length);
        }

        /**
         * Non-static, so it reads and writes the outer handler's state: the connection kind, the
         * reset flag and the stored analytics info.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5713Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration ble = getConfiguration();

                switch (aWhat) {
                    case 5:
                        // A missing or non-array payload takes the 999 path instead of writing
                        // SBLE.
                        if (aObj instanceof byte[]) {
                            // Kind 8 skips the DEX exchange and goes straight to the time write.
                            final byte[] result = (byte[])aObj;
                            ble.updateCwfsSBLE(result);
                            // Kind 8 keeps the received SBLE value but skips writing it back. It
                            // jumps to 102 with no payload, so any stored analytics info stays as
                            // it was.
                            if (mKindsOfConnection == 8) {
                                sendEmptyMessage(102);
                                break;
                            }
                            ble.requestWriteCwfsSBLE(result);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 6:
                        ble.requestReadCwfsModuleId();
                        break;

                    case 34:
                        byte[] getCtsData = null;
                        if (aObj instanceof byte[]) {
                            getCtsData = (byte[])aObj;
                        }
                        // Uses the WT5 city variant when the device type asks for it. getCtsData
                        // stays null when the payload is not a byte array.
                        ble.requestWriteCwfsDstWatchStateValues(
                            getDeviceType().isUseWT5City() ?
                                DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(
                                        getGattClientService(), getConnectWatchClient(), getCtsData)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(
                                        getGattClientService(), getConnectWatchClient(), getCtsData));

                        break;

                    case 36:
                        // Sends only when 102 has already stored analytics info and the device
                        // type and usage area allow it. The next step runs either way.
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                                    mWatchGoogleAnalyticsInfo,
                                    ble.getWatchInfo().getDevice());
                        }
                        // Only kind 3 corrects the altimeter. Every other kind moves on to 52.
                        if (mKindsOfConnection == 3) {
                            ble.requestStartCorrectAltimeter();
                        } else {
                            sendEmptyMessage(52);
                        }
                        break;

                    case 43:
                        byte[] byteModuleId = null;
                        if (aObj instanceof byte[]) {
                            byteModuleId = (byte[])aObj;
                        }

                        if (byteModuleId != null) {
                            String strModuleId = CasioLibUtil.toHexStringNoSpace(byteModuleId);
                            WatchInfo watchInfo = ble.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            // A module id that is new and not empty replaces the stored one and
                            // clears the serial, since the old serial no longer matches. An
                            // unchanged id leaves WatchInfo as it is, but the serial is still
                            // requested.
                            if (!TextUtils.isEmpty(strModuleId) && !strModuleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(strModuleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            ble.requestGetSerialAsync();
                        }
                        // The watch condition is read even when no module id bytes arrived, so the
                        // sequence never stalls here.
                        ble.requestReadCwfsWatchCondition();
                        break;

                    case 46:
                        if (aObj instanceof byte[]) {
                            byte[] result = (byte[])aObj;
                            setWatchConditionResult(result);

                            // The reset flag takes priority over the connection kind. Kinds
                            // without a transfer branch skip straight to 102.
                            if (mIsNeedResetGoogleAnalyticsData) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.END,
                                        true);
                            } else if (mKindsOfConnection == 0
                                    || mKindsOfConnection == 1) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.ABORT,
                                        true);
                            } else if (mKindsOfConnection == 3) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.ABORT,
                                        false);
                            } else {
                                sendEmptyMessage(102);
                            }
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 50:
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(106);
                        } else {
                            ble.requestTransAltitudeData();
                        }
                        break;

                    case 52:
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(59);
                            break;
                        }
                        // Devices that skip DEX go to 212 without the 5-second wait.
                        if (getDeviceType().skipDEXSequence()) {
                            sendEmptyMessage(212);
                        } else {
                            ble.requestDEXData();
                        }
                        break;

                    case 59:
                        if (mKindsOfConnection != 3
                            && mKindsOfConnection != 4
                            && mKindsOfConnection != 8) {
                            ble.requestWriteCctsCt();
                            break;
                        }
                        ble.requestWriteCctsCtNoWaitResponse();
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(200);
                        }

                        break;

                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)aObj;
                        }
                        // Kind 4 skips the mission log read and goes to 50, which in turn skips
                        // altitude data and goes to 106.
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(50);
                        } else {
                            ble.requestReadCwfsMissionLog();
                        }
                        break;

                    case 106:
                        // Kind 8 skips the air data write and reads the DST watch state instead.
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(108);
                        } else {
                            ble.requestWriteAirData(mKindsOfConnection);
                        }
                        break;

                    case 108:
                        ble.requestReadCwfsDstWatchState();
                        break;

                    // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT. Every other kind except 8
                    // sleeps 1000 ms on this handler's thread, which holds back every other queued
                    // message for that second.
                    case 200:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if (mKindsOfConnection != 8) {
                            SystemClock.sleep(1000);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        ble.notifyOnFinishIfNeeded();
                        break;

                    // Cancels the 5-second fallback posted by 210, so 212 runs only once: either
                    // from here or after the DEX write. A missing, non-array or empty payload
                    // counts as no data and moves on to 212 at once.
                    case 210:
                        // Go on without DEX data if none arrives within 5 seconds
                        sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5));
                        break;

                    case 211:
                        removeMessages(212);
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[])aObj;
                        } else {
                            data = new byte[0];
                        }

                        if (data.length > 0) {
                            ble.requestWriteDEXData(data);
                        } else {
                            sendEmptyMessage(212);
                        }
                        break;

                    case 212:
                        // Only kinds 0, 1 and 5 read SModeCustomize3 before the time write. All
                        // others go straight to 59.
                        if (mKindsOfConnection != 0
                            && mKindsOfConnection != 1
                            && mKindsOfConnection != 5) {
                            sendEmptyMessage(59);
                        } else {
                            ble.requestReadCwfsSModeCustomize3();
                        }
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /**
     * Same message-driven sequence as QW5713Handler, with exercise and split data transfers and a
     * different order around DEX and the time write.
     */
    private static final class QW3552Handler
            extends UseAllFeaturesModelHandlerBase {

        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3552Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private void setWatchConditionResult(byte[] aResult) {
            mWatchConditionValue = Arrays.copyOf(aResult, aResult.length);
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3552Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration ble = getConfiguration();

                switch (aWhat) {
                    case 5:
                        if (aObj instanceof byte[]) {
                            final byte[] result = (byte[])aObj;
                            ble.updateCwfsSBLE(result);
                            ble.requestWriteCwfsSBLE(result);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 6:
                        ble.requestReadCwfsModuleId();
                        break;

                    case 34:
                        byte[] getCtsData = null;
                        if (aObj instanceof byte[]) {
                            getCtsData = (byte[])aObj;
                        }
                        ble.requestWriteCwfsDstWatchStateValues(
                            getDeviceType().isUseWT5City() ?
                            DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(
                                getGattClientService(), getConnectWatchClient(), getCtsData)
                            : DstWatchStateValuesCreator.getDstWatchStateValues(
                                getGattClientService(), getConnectWatchClient(), getCtsData));
                        break;

                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                                    mWatchGoogleAnalyticsInfo,
                                    ble.getWatchInfo().getDevice());
                        }
                        // Only kinds 0, 1, 3 and 4 fetch exercise data here. Every other kind goes
                        // straight to the split data transfer.
                        if (mKindsOfConnection != 0
                                && mKindsOfConnection != 1
                                && mKindsOfConnection != 3
                                && mKindsOfConnection != 4) {
                            sendEmptyMessage(103);
                        } else {
                            ble.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW3552);
                        }
                        break;

                    case 43:
                        byte[] byteModuleId = null;
                        if (aObj instanceof byte[]) {
                            byteModuleId = (byte[])aObj;
                        }

                        if (byteModuleId != null) {
                            String strModuleId = CasioLibUtil.toHexStringNoSpace(byteModuleId);
                            WatchInfo watchInfo = ble.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(strModuleId) && !strModuleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(strModuleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            ble.requestGetSerialAsync();
                        }
                        ble.requestReadCwfsWatchCondition();
                        break;

                    case 46:
                        if (aObj instanceof byte[]) {
                            byte[] result = (byte[])aObj;
                            setWatchConditionResult(result);

                            // Same rules as QW5713Handler, except that kind 4 also takes the ABORT
                            // transfer with true.
                            if (mIsNeedResetGoogleAnalyticsData) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.END,
                                        true);
                            } else if (mKindsOfConnection == 0
                                    || mKindsOfConnection == 1
                                    || mKindsOfConnection == 4) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.ABORT,
                                        true);
                            } else if (mKindsOfConnection == 3) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.ABORT,
                                        false);
                            } else {
                                sendEmptyMessage(102);
                            }
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)aObj;
                            // The received analytics data is stored per device address. The
                            // listener is told only when the insert returns a row id above 0. The
                            // air data write follows whether or not a payload came.
                            if (CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(
                                    ble.getWatchInfo().getDevice().getAddress(),
                                    WatchDataManager.WatchDataType.GOOGLE_ANALYTICS,
                                    mWatchGoogleAnalyticsInfo.getData()) > 0L) {
                                ble.notifyAnalyticsDEXDataReceived();
                            }
                        }
                        ble.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 103:
                        ble.requestTransSplitData(ConvoyDataReceiveServer.DataType.SPLIT);
                        break;

                    case 108:
                        ble.requestReadCwfsDstWatchState();
                        break;

                    // Unlike QW5713Handler, kind 8 also sleeps here. Only kinds 3 and 4 skip the
                    // 1000 ms pause.
                    case 200:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        ble.notifyOnFinishIfNeeded();
                        break;

                    case 210:
                        // Go on without DEX data if none arrives within 5 seconds
                        sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5));
                        break;

                    case 211:
                        removeMessages(212);
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[])aObj;
                        } else {
                            data = new byte[0];
                        }

                        if (data.length > 0) {
                            ble.requestWriteDEXData(data);
                        } else {
                            sendEmptyMessage(212);
                        }
                        break;

                    case 212:
                        // Kinds 3 and 4 write the time without waiting for a response. All others
                        // use the normal write.
                        if (mKindsOfConnection != 3
                                && mKindsOfConnection != 4) {
                            ble.requestWriteCctsCt();
                            break;
                        }
                        ble.requestWriteCctsCtNoWaitResponse();
                        break;

                    case 213:
                        ble.requestDEXData();
                        break;

                    default:
                        break;
                }
            }
        }

    }
}
