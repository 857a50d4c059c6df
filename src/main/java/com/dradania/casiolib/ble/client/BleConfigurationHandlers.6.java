package com.dradania.casiolib.ble.client;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

public class BleConfigurationHandlers {

    /**
     * One step of the connection sequence, taking a message code and its payload.
     */
    private interface IHandlerTask {
        void onHandleMessage(int i, Object obj);
    }

    /**
     * Connection handler for QW5588. It differs from the QW5603 and QW5604 handlers only in
     * messages 46 and 102, where it keeps the watch condition and lets it gate the analytics
     * transfer and the air data write.
     */
    private static final class QW5588Handler extends UseAllFeaturesModelHandlerBase {
        /**
         * Raw watch condition bytes from message 46. This is null until that message arrives and
         * is never cleared afterwards.
         */
        private byte[] mWatchConditionValue = null;

        /**
         * Set by message 102 and read by message 36. While it is null, the upload in message 36 is
         * skipped.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5588Handler(Looper aLooper, BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);
        }

        private void setWatchConditionResult(byte[] aValue) {
            // Keeps a private copy so later changes to the caller's array cannot alter the stored
            // condition. The only caller passes a non-null byte array.
            this.mWatchConditionValue = Arrays.copyOf(aValue, aValue.length);
        }

        private boolean isEnableWatchCondition() {
            // Until message 46 has stored a result, the condition counts as unusable.
            if (this.mWatchConditionValue == null) {
                return false;
            }
            // The condition counts as usable when either reading passes: a battery level of 18 or
            // more, or a temperature of 0 or more. With battery 10 and temperature -5 it is false.
            // With battery 10 and temperature 3 it is true.
            if (18 <= RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(this.mWatchConditionValue) || RemoteCasioWatchFeaturesService.getWatchConditionTemperature(this.mWatchConditionValue) >= 0) {
                return true;
            }
            return false;
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int aWhat, Object aMsgObj) {
                byte[] values;
                Log.d(Log.Tag.BLUETOOTH, "QW5588Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = QW5588Handler.this.getConfiguration();
                switch (aWhat) {
                    case 5:
                        // instanceof is false for null, so a missing payload also takes the 999
                        // path and ends this step.
                        if (!(aMsgObj instanceof byte[])) {
                            QW5588Handler.this.sendEmptyMessage(999);
                            return;
                        }
                        byte[] sble = (byte[]) aMsgObj;
                        configuration.updateCwfsSBLE(sble);
                        configuration.requestWriteCwfsSBLE(sble);
                        return;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;
                    case 34:
                        if (aMsgObj instanceof byte[]) {
                            values = (byte[]) aMsgObj;
                        } else {
                            values = null;
                        }
                        // A payload that is not a byte array is passed on as null rather than
                        // ending the sequence.
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(QW5588Handler.this.getGattClientService(), QW5588Handler.this.getConnectWatchClient(), values));
                        return;
                    case 36:
                        // Uploads only when analytics info has arrived, the device type allows
                        // sending from the current usage area, and the info reports a usable data
                        // size.
                        if (QW5588Handler.this.mWatchGoogleAnalyticsInfo != null && QW5588Handler.this.getDeviceType().isSendAWSFromUsageArea(QW5588Handler.this.getGattClientService().getApplicationContext()) && QW5588Handler.this.mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            QW5588Handler.this.getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(QW5588Handler.this.mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        // Connection kinds 3 and 4 write CctsCt without waiting for a response.
                        // All other kinds wait.
                        if (QW5588Handler.this.mKindsOfConnection == 3 || QW5588Handler.this.mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                            return;
                        } else {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                    case 43:
                        byte[] val = null;
                        if (aMsgObj instanceof byte[]) {
                            val = (byte[]) aMsgObj;
                        }
                        if (val != null) {
                            String aThreeLineDisplayCode = CasioLibUtil.toHexStringNoSpace(val);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService service = QW5588Handler.this.getGattClientService();
                            // Only a non-empty code that differs from the stored module id
                            // replaces it. The serial is cleared at the same time, so the stored
                            // info never pairs the new module id with the old serial, and the
                            // change is persisted through the service.
                            if (!TextUtils.isEmpty(aThreeLineDisplayCode) && !aThreeLineDisplayCode.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(aThreeLineDisplayCode);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            // The serial is requested whenever module id bytes arrived, even when
                            // the id did not change.
                            configuration.requestGetSerialAsync();
                        }
                        // The watch condition is read even when no module id bytes arrived, so the
                        // sequence continues either way.
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    case 46:
                        if (!(aMsgObj instanceof byte[])) {
                            QW5588Handler.this.sendEmptyMessage(999);
                            return;
                        }
                        byte[] value = (byte[]) aMsgObj;
                        QW5588Handler.this.setWatchConditionResult(value);
                        // When the watch condition is not usable, the analytics transfer is
                        // skipped and the flow jumps straight to message 102, which then also
                        // skips the air data write.
                        if (!QW5588Handler.this.isEnableWatchCondition()) {
                            QW5588Handler.this.sendEmptyMessage(102);
                            return;
                        } else if (QW5588Handler.this.mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        } else if (QW5588Handler.this.mKindsOfConnection == 0 || QW5588Handler.this.mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        } else if (QW5588Handler.this.mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        } else {
                            QW5588Handler.this.sendEmptyMessage(102);
                            return;
                        }
                    case 102:
                        // The stored info is replaced only when the message carries one. Otherwise
                        // the earlier value is kept, which may still be null.
                        if (aMsgObj instanceof WatchGoogleAnalyticsInfo) {
                            QW5588Handler.this.mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aMsgObj;
                        }
                        // This repeats the check from message 46. Without a usable condition the
                        // air data write is skipped and the flow moves on to reading the DST watch
                        // state through message 108.
                        if (QW5588Handler.this.isEnableWatchCondition()) {
                            configuration.requestWriteAirData(QW5588Handler.this.mKindsOfConnection);
                            return;
                        } else {
                            QW5588Handler.this.sendEmptyMessage(108);
                            return;
                        }
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;
                    case 200:
                        // Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT. The cause is set before
                        // finishAllSettings and the finish notification run.
                        if (QW5588Handler.this.mKindsOfConnection == 3 || QW5588Handler.this.mKindsOfConnection == 4) {
                            QW5588Handler.this.setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            // This blocks the handler's looper thread for one second, so no other
                            // message is processed in the meantime.
                            SystemClock.sleep(1000L);
                        }
                        // Runs for every connection kind, after the kind-specific step above.
                        BleConfigurationHandlers.updateWatchDataOnConnected(QW5588Handler.this.getBaseHandler(), QW5588Handler.this.mKindsOfConnection);
                        QW5588Handler.this.finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Same sequence as the QW5588 handler, except that message 46 does not examine the payload and
     * message 102 always writes air data.
     */
    private static final class QW5603Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5603Handler(Looper aLooper, BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int aWhat, Object aMsgObj) {
                byte[] values;
                Log.d(Log.Tag.BLUETOOTH, "QW5603Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = QW5603Handler.this.getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (!(aMsgObj instanceof byte[])) {
                            QW5603Handler.this.sendEmptyMessage(999);
                            return;
                        }
                        byte[] sble = (byte[]) aMsgObj;
                        configuration.updateCwfsSBLE(sble);
                        configuration.requestWriteCwfsSBLE(sble);
                        return;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;
                    case 34:
                        if (aMsgObj instanceof byte[]) {
                            values = (byte[]) aMsgObj;
                        } else {
                            values = null;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(QW5603Handler.this.getGattClientService(), QW5603Handler.this.getConnectWatchClient(), values));
                        return;
                    case 36:
                        if (QW5603Handler.this.mWatchGoogleAnalyticsInfo != null && QW5603Handler.this.getDeviceType().isSendAWSFromUsageArea(QW5603Handler.this.getGattClientService().getApplicationContext()) && QW5603Handler.this.mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            QW5603Handler.this.getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(QW5603Handler.this.mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        if (QW5603Handler.this.mKindsOfConnection == 3 || QW5603Handler.this.mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                            return;
                        } else {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                    case 43:
                        byte[] val = null;
                        if (aMsgObj instanceof byte[]) {
                            val = (byte[]) aMsgObj;
                        }
                        if (val != null) {
                            String aThreeLineDisplayCode = CasioLibUtil.toHexStringNoSpace(val);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService service = QW5603Handler.this.getGattClientService();
                            if (!TextUtils.isEmpty(aThreeLineDisplayCode) && !aThreeLineDisplayCode.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(aThreeLineDisplayCode);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    case 46:
                        // The payload must be a byte array, but its contents are not used here.
                        if (!(aMsgObj instanceof byte[])) {
                            QW5603Handler.this.sendEmptyMessage(999);
                            return;
                        } else if (QW5603Handler.this.mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        } else if (QW5603Handler.this.mKindsOfConnection == 0 || QW5603Handler.this.mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        } else if (QW5603Handler.this.mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        } else {
                            QW5603Handler.this.sendEmptyMessage(102);
                            return;
                        }
                    case 102:
                        if (aMsgObj instanceof WatchGoogleAnalyticsInfo) {
                            QW5603Handler.this.mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aMsgObj;
                        }
                        // This is written for every connection kind, with no watch condition
                        // check.
                        configuration.requestWriteAirData(QW5603Handler.this.mKindsOfConnection);
                        return;
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;
                    case 200:
                        if (QW5603Handler.this.mKindsOfConnection == 3 || QW5603Handler.this.mKindsOfConnection == 4) {
                            QW5603Handler.this.setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(QW5603Handler.this.getBaseHandler(), QW5603Handler.this.mKindsOfConnection);
                        QW5603Handler.this.finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Same sequence as the QW5603 handler.
     */
    private static final class QW5604Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5604Handler(Looper aLooper, BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int aWhat, Object aMsgObj) {
                byte[] values;
                Log.d(Log.Tag.BLUETOOTH, "QW5604Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = QW5604Handler.this.getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (!(aMsgObj instanceof byte[])) {
                            QW5604Handler.this.sendEmptyMessage(999);
                            return;
                        }
                        byte[] sble = (byte[]) aMsgObj;
                        configuration.updateCwfsSBLE(sble);
                        configuration.requestWriteCwfsSBLE(sble);
                        return;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;
                    case 34:
                        if (aMsgObj instanceof byte[]) {
                            values = (byte[]) aMsgObj;
                        } else {
                            values = null;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(QW5604Handler.this.getGattClientService(), QW5604Handler.this.getConnectWatchClient(), values));
                        return;
                    case 36:
                        if (QW5604Handler.this.mWatchGoogleAnalyticsInfo != null && QW5604Handler.this.getDeviceType().isSendAWSFromUsageArea(QW5604Handler.this.getGattClientService().getApplicationContext()) && QW5604Handler.this.mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            QW5604Handler.this.getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(QW5604Handler.this.mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        if (QW5604Handler.this.mKindsOfConnection == 3 || QW5604Handler.this.mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                            return;
                        } else {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                    case 43:
                        byte[] val = null;
                        if (aMsgObj instanceof byte[]) {
                            val = (byte[]) aMsgObj;
                        }
                        if (val != null) {
                            String aThreeLineDisplayCode = CasioLibUtil.toHexStringNoSpace(val);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService service = QW5604Handler.this.getGattClientService();
                            if (!TextUtils.isEmpty(aThreeLineDisplayCode) && !aThreeLineDisplayCode.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(aThreeLineDisplayCode);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    case 46:
                        if (!(aMsgObj instanceof byte[])) {
                            QW5604Handler.this.sendEmptyMessage(999);
                            return;
                        } else if (QW5604Handler.this.mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        } else if (QW5604Handler.this.mKindsOfConnection == 0 || QW5604Handler.this.mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        } else if (QW5604Handler.this.mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        } else {
                            QW5604Handler.this.sendEmptyMessage(102);
                            return;
                        }
                    case 102:
                        if (aMsgObj instanceof WatchGoogleAnalyticsInfo) {
                            QW5604Handler.this.mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aMsgObj;
                        }
                        configuration.requestWriteAirData(QW5604Handler.this.mKindsOfConnection);
                        return;
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;
                    case 200:
                        if (QW5604Handler.this.mKindsOfConnection == 3 || QW5604Handler.this.mKindsOfConnection == 4) {
                            QW5604Handler.this.setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(QW5604Handler.this.getBaseHandler(), QW5604Handler.this.mKindsOfConnection);
                        QW5604Handler.this.finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
