package com.dradania.casiolib.ble.client;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Handler by model
 */
public class BleConfigurationHandlers {
    /**
     * One step of the connect sequence. It receives the message code and its optional payload.
     */
    private interface IHandlerTask {
        void onHandleMessage(int aWhat, Object aParam);
    }

    /**
     * Handler for 5756
     */
    private static final class QW5756Handler extends UseAllFeaturesModelHandlerBase {
        /**
         * Set by case 102 and read by case 36. It stays null if 102 never received an info object.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;


        public QW5756Handler(final Looper aLooper,
                             final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }


        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }


        /**
         * Second half of the connect sequence for this model. Codes it does not list are ignored.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(final int aWhat, final Object aParam) {
                Log.d(Log.Tag.BLUETOOTH,
                        "QW5756Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration bleConfig = getConfiguration();

                switch (aWhat) {
                case 5: {
                    // A payload of the wrong type routes to 999 instead of writing.
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(999);
                        break;
                    }

                    final byte[] newRemoteValue = (byte[]) aParam;
                    // The local copy is updated before the write is requested, with the same
                    // array.
                    bleConfig.updateCwfsSBLE(newRemoteValue);
                    bleConfig.requestWriteCwfsSBLE(newRemoteValue);
                    break;
                }
                case 6:
                    bleConfig.requestReadCwfsModuleId();
                    break;
                case 34: {
                    // A non-array payload is passed on as null rather than stopping with 999.
                    byte[] wcResponse = null;
                    if (aParam instanceof byte[]) {
                        wcResponse = (byte[]) aParam;
                    }
                    bleConfig.requestWriteCwfsDstWatchStateValues(
                            DstWatchStateValuesCreator.getDstWatchStateValues(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    wcResponse));
                    break;
                }
                case 36:
                    // Sends only when case 102 captured an info object, the usage area allows AWS
                    // sending and the data size is enabled. Otherwise the send is silently
                    // skipped.
                    if (mWatchGoogleAnalyticsInfo != null
                            && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfig.getWatchInfo().getDevice());
                    }

                    // For kinds 3 and 4 the time write does not wait for a response.
                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        bleConfig.requestWriteCctsCt();
                    } else {
                        bleConfig.requestWriteCctsCtNoWaitResponse();
                    }
                    break;
                case 43: {
                    byte[] moduleIdValue;
                    if (aParam instanceof byte[]) {
                        moduleIdValue = (byte[]) aParam;
                    } else {
                        moduleIdValue = null;
                    }

                    if (moduleIdValue != null) {
                        // Store the module id when it changed and clear the serial
                        final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdValue);
                        final WatchInfo watchInfo = bleConfig.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        // Only a non-empty id that differs from the stored one replaces it. The
                        // serial is then cleared so it no longer pairs with the old module id.
                        if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);
                            gattClientService.updateWatchInfo(watchInfo);
                        }
                        // The serial is requested whenever a byte array arrived, even if the
                        // module id is unchanged.
                        bleConfig.requestGetSerialAsync();
                    }
                    // Runs even when the module id payload is missing, so the sequence continues
                    // to the watch condition read.
                    bleConfig.requestReadCwfsWatchCondition();
                    break;
                }
                case 46:
                    // Only the payload type is checked here; its contents are not used by this
                    // model.
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(999);
                        break;
                    }

                    // The reset flag wins over the connection kind. Kinds 0 and 1 abort with true,
                    // and kind 3 aborts with false. Any other kind, such as 2 or 4, skips the
                    // analytics transfer and posts 102 directly.
                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                    } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                    } else {
                        sendEmptyMessage(102);
                    }
                    break;
                case 102:
                    // A param of another type keeps the previous value, which may still be null,
                    // and the air data write still proceeds.
                    if (aParam instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aParam;
                    }

                    bleConfig.requestWriteAirData(mKindsOfConnection);
                    break;
                case 108:
                    bleConfig.requestReadCwfsDstWatchState();
                    break;
                case 200:
                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        // Blocks this handler's looper thread for one second, so no other message
                        // is handled meanwhile. Kinds 3 and 4 skip the wait and instead mark the
                        // result as success followed by a disconnect.
                        SystemClock.sleep(1000L);
                    } else {
                        // The cause must be set before finishAllSettings() and the finish
                        // notification so they see it.
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }

                    BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);

                    finishAllSettings();
                    bleConfig.notifyOnFinishIfNeeded();
                    break;
                default:
                    break;
                }
            }
        }
    }


    /**
     * Handler for 5736
     */
    private static final class QW5736Handler extends UseAllFeaturesModelHandlerBase {
        /**
         * Holds the last condition payload from case 46 for the checks in cases 46 and 103.
         */
        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;


        public QW5736Handler(final Looper aLooper,
                             final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }


        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }


        /**
         * Same flow as the 5756 handler, plus a watch condition gate on analytics and air data,
         * and the DEX and exercise data steps 210 to 212.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(final int aWhat, final Object aParam) {
                Log.d(Log.Tag.BLUETOOTH,
                        "QW5736Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration bleConfig = getConfiguration();

                switch (aWhat) {
                case 5: {
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(999);
                        break;
                    }

                    final byte[] newRemoteValue = (byte[]) aParam;
                    bleConfig.updateCwfsSBLE(newRemoteValue);
                    bleConfig.requestWriteCwfsSBLE(newRemoteValue);
                    break;
                }
                case 6:
                    bleConfig.requestReadCwfsModuleId();
                    break;
                case 34: {
                    byte[] wcResponse = null;
                    if (aParam instanceof byte[]) {
                        wcResponse = (byte[]) aParam;
                    }
                    // Selects the WT5 city variant by device type; the payload handling is
                    // otherwise the same as in the other models.
                    bleConfig.requestWriteCwfsDstWatchStateValues(
                            getDeviceType().isUseWT5City()
                                    ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    wcResponse)
                                    : DstWatchStateValuesCreator.getDstWatchStateValues(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    wcResponse));
                    break;
                }
                case 36:
                    if (mWatchGoogleAnalyticsInfo != null
                            && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfig.getWatchInfo().getDevice());
                    }

                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        bleConfig.requestWriteCctsCt();
                    } else {
                        bleConfig.requestWriteCctsCtNoWaitResponse();
                    }
                    break;
                case 43: {
                    byte[] moduleIdValue;
                    if (aParam instanceof byte[]) {
                        moduleIdValue = (byte[]) aParam;
                    } else {
                        moduleIdValue = null;
                    }

                    if (moduleIdValue != null) {
                        // Store the module id when it changed and clear the serial
                        final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdValue);
                        final WatchInfo watchInfo = bleConfig.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);
                            gattClientService.updateWatchInfo(watchInfo);
                        }
                        bleConfig.requestGetSerialAsync();
                    }
                    bleConfig.requestReadCwfsWatchCondition();
                    break;
                }
                case 46:
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(999);
                        break;
                    }

                    // The condition must be stored before isEnableWatchCondition() is called, or
                    // the check reads the previous connection's value or null.
                    setWatchConditionResult((byte[]) aParam);
                    if (isEnableWatchCondition()) {
                        if (mIsNeedResetGoogleAnalyticsData) {
                            bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                    } else {
                        // When the condition fails, the analytics transfer is skipped entirely and
                        // the sequence goes straight to 102.
                        sendEmptyMessage(102);
                    }
                    break;
                case 102:
                    if (aParam instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aParam;
                    }

                    // Unlike the other models, this step requests DEX data before air data, and
                    // the air data write moves to 103.
                    bleConfig.requestDEXData();
                    break;
                // Air data is written only when the watch condition passes. Otherwise it jumps to
                // 108, skipping the air data write.
                case 103:
                    if (isEnableWatchCondition()) {
                        bleConfig.requestWriteAirData(mKindsOfConnection);
                    } else {
                        sendEmptyMessage(108);
                    }
                    break;
                case 108:
                    bleConfig.requestReadCwfsDstWatchState();
                    break;
                case 200:
                    // This model never sleeps before finishing. Only kinds 3 and 4 set the
                    // success-and-disconnect cause.
                    if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }

                    BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);

                    finishAllSettings();
                    bleConfig.notifyOnFinishIfNeeded();
                    break;
                case 210:
                    // Arms a 5 second fallback: if no 211 arrives within 5000 ms, 212 starts the
                    // exercise data transfer anyway.
                    sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5L));
                    break;
                case 211: {
                    // Cancels the 210 fallback first, so 212 cannot run twice when the write path
                    // also leads on.
                    removeMessages(212);

                    byte[] tatas;
                    if (aParam instanceof byte[]) {
                        tatas = (byte[]) aParam;
                    } else {
                        // A missing or non-array payload is treated as empty, which skips the DEX
                        // write and goes straight to 212.
                        tatas = new byte[0];
                    }

                    if (tatas.length > 0) {
                        bleConfig.requestWriteDEXData(tatas);
                    } else {
                        sendEmptyMessage(212);
                    }
                    break;
                }
                case 212:
                    bleConfig.requestTransExerciseData(ConvoyDataReceiveServer.DataType.LIFELOG_QW5736);
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Memorize data
         */
        private void setWatchConditionResult(final byte[] aWatchConditionValue) {
            // Keeps a private copy, so later changes to the caller's array cannot alter the stored
            // condition. The caller has already checked the type, so the argument is never null
            // here.
            mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
        }

        /**
         * Check WatchCondition
         * @return true:enable, false:disable or error
         */
        private boolean isEnableWatchCondition() {
            // A missing condition counts as disabled, so case 46 and case 103 skip the gated steps
            // rather than fail. It is null only until the first valid case 46 payload is stored.
            if (mWatchConditionValue == null) {
                Log.w(Log.Tag.BLUETOOTH,
                        "QW5736Handler#isEnableWatchCondition() mWatchConditionValue == null");
                return false;
            }

            final int batteryLevel = RemoteCasioWatchFeaturesService
                    .getWatchConditionBatteryLevel(mWatchConditionValue);
            final int temperatureLevel = RemoteCasioWatchFeaturesService
                    .getWatchConditionTemperature(mWatchConditionValue);
            // The levels are cast to byte only for the hex log, so values above 255 would print
            // truncated, but the comparison below uses the full int.
            Log.d(Log.Tag.BLUETOOTH,
                    "QW5736Handler#isEnableWatchCondition() batteryLevel=" + CasioLibUtil.toHexString((byte) batteryLevel)
                    + ", temperature=" + CasioLibUtil.toHexString((byte) temperatureLevel));

            // Returns true when either reading passes, so a low battery alone does not block the
            // step. For example, battery 17 with temperature -1 gives false, while battery 17 with
            // temperature 0 gives true.
            if (18 <= batteryLevel
                    || 0 <= temperatureLevel) {
                return true;
            }

            return false;
        }
    }


    /**
     * Handler for 3575
     */
    private static final class QW3575Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3575Handler(final Looper aLooper, final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }


        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }


        /**
         * Same flow as the 5756 handler, but it reads DST state through the WT2 city reader, which
         * for multi-city watches adds case 35.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(final int aWhat, final Object aParam) {
                Log.d(Log.Tag.BLUETOOTH,
                        "QW3575Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration bleConfig = getConfiguration();

                switch (aWhat) {
                case 5: {
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(999);
                        break;
                    }

                    final byte[] newRemoteValue = (byte[]) aParam;
                    bleConfig.updateCwfsSBLE(newRemoteValue);
                    bleConfig.requestWriteCwfsSBLE(newRemoteValue);
                    break;
                }
                case 6:
                    bleConfig.requestReadCwfsModuleId();
                    break;
                case 34: {
                    byte[] wcResponse = null;
                    if (aParam instanceof byte[]) {
                        wcResponse = (byte[]) aParam;
                    }

                    // The single-city path always uses the WT2 city creator for this model.
                    bleConfig.requestWriteCwfsDstWatchStateValues(
                            DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2City(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    wcResponse));
                    break;
                }
                case 35:
                    // Reached with a multi-city reader from the 108 read below; any other param
                    // type ends with 999.
                    if (aParam instanceof DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City) {
                        bleConfig.requestWriteCwfsDstWatchStateValues(
                                DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple(
                                        getGattClientService(),
                                        getConnectWatchClient(),
                                        (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City) aParam));
                    } else {
                        //Unexpected data type
                        sendEmptyMessage(999);
                    }
                    break;
                case 36:
                    if (mWatchGoogleAnalyticsInfo != null
                            && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfig.getWatchInfo().getDevice());
                    }

                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        bleConfig.requestWriteCctsCt();
                    } else {
                        bleConfig.requestWriteCctsCtNoWaitResponse();
                    }
                    break;
                case 43: {
                    byte[] moduleIdValue;
                    if (aParam instanceof byte[]) {
                        moduleIdValue = (byte[]) aParam;
                    } else {
                        moduleIdValue = null;
                    }

                    if (moduleIdValue != null) {
                        // Store the module id when it changed and clear the serial
                        final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdValue);
                        final WatchInfo watchInfo = bleConfig.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);
                            gattClientService.updateWatchInfo(watchInfo);
                        }
                        bleConfig.requestGetSerialAsync();
                    }
                    bleConfig.requestReadCwfsWatchCondition();
                    break;
                }
                case 46:
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(999);
                        break;
                    }

                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                    } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                    } else {
                        sendEmptyMessage(102);
                    }
                    break;
                case 102:
                    if (aParam instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aParam;
                    }

                    bleConfig.requestWriteAirData(mKindsOfConnection);
                    break;
                case 108:
                    // Multi-city watches use the WT2 city reader, whose result comes back as case
                    // 35 instead of 34.
                    if (getConnectWatchClient().isEnableMultiple()) {
                        bleConfig.requestReadCwfsDstWatchStateReaderOnWT2City();
                    } else {
                        bleConfig.requestReadCwfsDstWatchState();
                    }
                    break;
                case 200:
                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        SystemClock.sleep(1000L);
                    } else {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }

                    BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);

                    finishAllSettings();
                    bleConfig.notifyOnFinishIfNeeded();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
