package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Holds the per-model handlers. Each one supplies its own task for the second half of the
 * connection sequence, so the same message code can lead to a different next step on each model.
 */
public class BleConfigurationHandlers {

    /**
     * ウォッチ設定用制御用の内部タスククラス
     */
    private static interface IHandlerTask {
        /**
         * Receives the message code and its payload. The payload may be null or of another type,
         * so each case checks it before use.
         */
        abstract void onHandleMessage(int aWhat, Object aObj);
    }

    /**
     * QW3452モデルのハンドラー
     */
    private static final class QW3452Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        public QW3452Handler(Looper aLooper, BleConfiguration aSetting) {
            super(aLooper, aSetting);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            // A new task is made on each call. Being an inner class, it reads mKindsOfConnection
            // and the analytics info of this handler instance.
            return new SecondHalfConnectHandlerTask();
        }


        /**
         * 接続セカンドステップ用ハンドラータスククラス
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {

                Log.d(Log.Tag.BLUETOOTH, "QW3452Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration setting = getConfiguration();
                switch (aWhat)
                {
                    case 5:
                        // The local copy is updated first, then the same bytes are written to the
                        // watch. A payload that is not a byte array goes to message 999 instead.
                        if (aObj instanceof byte[])
                        {
                            final byte[] ctasAlm = (byte[]) aObj;
                            setting.updateCwfsSBLE(ctasAlm);
                            setting.requestWriteCwfsSBLE(ctasAlm);
                        }
                        else
                        {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 6:
                        setting.requestReadCwfsModuleId();
                        break;

                    case 34:
                        // Stays null when the payload is not a byte array, and null is then passed
                        // on to the creator as is.
                        byte[] dstLocalOffset = null;
                        if (aObj instanceof byte[])
                        {
                            dstLocalOffset = (byte[])aObj;
                        }
                        setting.requestWriteCwfsDstWatchStateValues(
                                DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstLocalOffset));
                        break;

                    // Write Watch Time UTC
                    case 36:
                        // Watch Google Analytics Data Send.
                        if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                            ) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, setting.getWatchInfo().getDevice());
                        }

                        // Connection kinds 3 and 4 write the time without waiting for the watch's
                        // response; every other kind waits.
                        if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                            setting.requestWriteCctsCtNoWaitResponse();
                        } else {
                            setting.requestWriteCctsCt();
                        }
                        break;

                    // Get Watch MODULE ID
                    case 43:
                        byte[] moduleIdBytes = null;
                        if (aObj instanceof byte[])
                        {
                            moduleIdBytes = (byte[]) aObj;
                        }
                        // Skipped when the payload was not a byte array; no module ID is saved and
                        // no serial is requested, but the flow below still continues.
                        if (moduleIdBytes != null) {
                            final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdBytes);
                            final WatchInfo refWatchInfo = setting.getWatchInfo();
                            final GattClientService gattClientService = getGattClientService();
                            // Saved only when the hex string is non-empty and differs from the
                            // stored one, so reconnecting to the same module does not rewrite the
                            // watch info.
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(refWatchInfo.getModuleId())) {
                                // モジュールIDを保存。
                                refWatchInfo.setModuleId(moduleId);

                                // モジュールIDを上書保存と、ここから派生して取得されるシリアルのキャッシュが残ってる場合があるのでクリア
                                refWatchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(refWatchInfo);
                            }
                            // Requested whenever module ID bytes arrived, even if the ID is
                            // unchanged.
                            setting.requestGetSerialAsync();
                        }
                        // Kinds 0, 1 and 5 go on to read the watch condition; all other kinds skip
                        // battery and log handling and go straight to writing air data.
                        if ((mKindsOfConnection == 0)
                                || (mKindsOfConnection == 1)
                                || (mKindsOfConnection == 5)) {
                            setting.requestReadCwfsWatchCondition();
                        }
                        else
                        {
                            setting.requestWriteAirData(mKindsOfConnection);
                        }
                        break;

                    case 45:
                        setting.requestReadCwfsDstWatchState();
                        break;

                    // Read Watch Condition
                    case 46:
                        if (aObj instanceof byte[]) {
                            final int batteryLevelInfo = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel((byte[]) aObj);
                            final WatchInfo refWatchInfo = setting.getWatchInfo();
                            // The cast keeps only the low 8 bits, so a level above 127 is stored
                            // as a negative byte, e.g. 200 becomes -56.
                            refWatchInfo.setBatteryLogLatest((byte)batteryLevelInfo);  // 電池残量ログを格納

                            // 対象ウォッチの情報を更新
                            final GattClientService gattClientService = getGattClientService();
                            gattClientService.updateWatchInfo(refWatchInfo);

                            // With transfer enabled the log and point memory transfer runs;
                            // otherwise message 105 is posted directly, skipping it.
                            if (gattClientService.isEnabledDataTransmitOnConnection()) {
                                // Trans TRANS LOG
                                setting.requestTransLogAndPointMemoryData(true);
                            } else {
                                // メモリ転送設定を無効にしている場合は、転送をしない
                                sendEmptyMessage(105);
                            }
                        }
                        else {
                            // As in the other cases here, a payload of the wrong type is turned
                            // into message 999.
                            sendEmptyMessage(999);
                        }
                        break;

                    case 104:
                        setting.requestTransLogAndPointMemoryData(false);
                        break;

                    case 105:
                        // Only kind 3 writes leap second information here; other kinds go on to
                        // air data.
                        if (mKindsOfConnection == 3) {
                            setting.requestWriteCwfsLeapSecondInformation();
                        } else {
                            setting.requestWriteAirData(mKindsOfConnection);
                        }
                        break;

                    case 108:
                        // Kind 3 transfers CEP data at this point instead of writing leap second
                        // information.
                        if (mKindsOfConnection == 3) {
                            setting.requestTransCEPData();
                        } else {
                            setting.requestWriteCwfsLeapSecondInformation();
                        }
                        break;

                    case 200:
                        // Kinds 3 and 4 end with a success-and-disconnect cause; other kinds
                        // instead block this handler's thread for 1000 ms before finishing.
                        if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }

                        // ウォッチ情報を更新
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        // Runs after the watch data update and before the finish notification, so
                        // listeners are told only once settings are finished.
                        finishAllSettings();
                        setting.notifyOnFinishIfNeeded();
                        break;

                    default:
                        break;
                }
            } // @Override
        } // private class SecondHalfConnectHandlerTask implements IHandlerTask
    } // private static final class QW3452Handler extends UseAllFeaturesModelHandlerBase

    /**
     * QW3459_5536モデルのハンドラー
     */
    private static final class QW3459_5536Handler extends UseAllFeaturesModelHandlerBase {

        /**
         * Filled by message 102 and read when message 36 arrives; while it is null, the analytics
         * send at 36 is skipped.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        public QW3459_5536Handler(Looper aLooper, BleConfiguration aSetting) {
            super(aLooper, aSetting);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * 接続セカンドステップ用ハンドラータスククラス
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {

                Log.d(Log.Tag.BLUETOOTH, "QW3459_5536Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration setting = getConfiguration();
                switch (aWhat)
                {
                    case 5:
                        if (aObj instanceof byte[])
                        {
                            final byte[] ctasAlm = (byte[]) aObj;
                            setting.updateCwfsSBLE(ctasAlm);
                            setting.requestWriteCwfsSBLE(ctasAlm);
                        }
                        else
                        {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 6:
                        setting.requestReadCwfsModuleId();
                        break;

                    case 34:

                        byte[] dstLocalOffset = null;
                        if (aObj instanceof byte[])
                        {
                            dstLocalOffset = (byte[])aObj;
                        }
                        // Models using WT5 city get their values from the WT5 variant of the
                        // creator; the offset payload is passed the same way to both.
                        setting.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), dstLocalOffset)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstLocalOffset));
                        break;

                    // Write Watch Time UTC
                    case 36:
                        // Watch Google Analytics Data Send.
                        if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                ) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, setting.getWatchInfo().getDevice());
                        }
                        if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                            setting.requestWriteCctsCtNoWaitResponse();
                        } else {
                            setting.requestWriteCctsCt();
                        }
                        break;

                    // Get Watch MODULE ID
                    case 43:
                        byte[] moduleIdBytes = null;
                        if (aObj instanceof byte[])
                        {
                            moduleIdBytes = (byte[]) aObj;
                        }
                        if (moduleIdBytes != null) {
                            final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdBytes);
                            final WatchInfo refWatchInfo = setting.getWatchInfo();
                            final GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(refWatchInfo.getModuleId())) {
                                // モジュールIDを保存。
                                refWatchInfo.setModuleId(moduleId);

                                // モジュールIDを上書保存と、ここから派生して取得されるシリアルのキャッシュが残ってる場合があるのでクリア
                                refWatchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(refWatchInfo);
                            }
                            setting.requestGetSerialAsync();
                        }

                        // A pending reset ends the analytics transfer with END. Otherwise kinds 0
                        // and 1 abort with true, kind 3 aborts with false, and any other kind
                        // skips the transfer by posting 102 itself.
                        if (mIsNeedResetGoogleAnalyticsData){
                            // Google Analytics Data Trans END
                            setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else
                        {
                            if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                                setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            } else if (mKindsOfConnection == 3)
                            {
                                setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            }
                            else {
                                sendEmptyMessage(102);
                            }
                        }
                        break;

                    case 102:
                        // The field is replaced only when the payload is analytics info; any other
                        // payload, including the empty 102 posted above, leaves the earlier value
                        // in place.
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        setting.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 108:
                        setting.requestReadCwfsDstWatchState();
                        break;

                    case 200:
                        if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        setting.notifyOnFinishIfNeeded();
                        break;

                    default:
                        break;
                } // switchの末尾
            } // onHandleMessage
        } // SecondHalfConnectHandlerTask (QW3459_5536)
    } // QW3459_5536Handler

    /**
     * QW5594用
     */
    private static final class QW5594Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        public QW5594Handler(Looper aLooper, BleConfiguration aSetting) {
            super(aLooper, aSetting);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * 接続セカンドステップ用ハンドラータスククラス
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {

                Log.d(Log.Tag.BLUETOOTH, "QW5594Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration setting = getConfiguration();
                switch (aWhat)
                {
                    case 5:
                        if (aObj instanceof byte[])
                        {
                            final byte[] ctasAlm = (byte[]) aObj;
                            setting.updateCwfsSBLE(ctasAlm);
                            setting.requestWriteCwfsSBLE(ctasAlm);
                        }
                        else
                        {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 6:
                        // Same choice as after the module ID on the other models: END on a pending
                        // reset, else ABORT for kinds 0, 1 and 3, else straight to 102.
                        if (mIsNeedResetGoogleAnalyticsData){
                            setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true); // Google Analytics Data send END
                        } else {
                            if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                                setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            } else if (mKindsOfConnection == 3) {
                                setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            } else {
                                sendEmptyMessage(102);
                            }
                        }
                        break;

                    case 34:

                        byte[] dstLocalOffset = null;
                        if (aObj instanceof byte[])
                        {
                            dstLocalOffset = (byte[])aObj;
                        }
                        setting.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), dstLocalOffset)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstLocalOffset));
                        break;

                    case 36:
                        // Watch Google Analytics Data Send.
                        if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                ) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, setting.getWatchInfo().getDevice());
                        }

                        // Kinds 0, 1 and 5 read the S mode customize data; other kinds go straight
                        // to message 51.
                        if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1) || (mKindsOfConnection == 5)) {
                            setting.requestReadCwfsSModeCustomize();
                        } else {
                            sendEmptyMessage(51);
                        }
                        break;

                    case 50:
                        // Kind 4 skips the altitude transfer and moves on to message 106.
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(106);
                        } else {
                            setting.requestTransAltitudeData();
                        }
                        break;

                    case 51:
                        // Only kind 3 starts altimeter correction; the rest continue with the time
                        // write at 52.
                        if (mKindsOfConnection == 3) {
                            setting.requestStartCorrectAltimeter();
                        } else {
                            sendEmptyMessage(52);
                        }
                        break;

                    // Write Watch Time UTC
                    case 52:
                        // Kinds 3, 4 and 8 write the time without waiting for a response. Kind 8
                        // then posts 200 right away, so its chain from 36 runs 51, 52, 200 and
                        // ends there.
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)
                                || (mKindsOfConnection == 8)) {
                            setting.requestWriteCctsCtNoWaitResponse();
                            if (mKindsOfConnection == 8) {
                                sendEmptyMessage(200);
                            }
                        } else {
                            setting.requestWriteCctsCt();
                        }
                        break;

                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        // For kind 4 the chain runs 102, 50, 106, 103, skipping the mission log,
                        // altitude and exercise transfers and ending at the air data write.
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(50);
                        } else {
                            setting.requestReadCwfsMissionLog();
                        }
                        break;

                    case 103:
                        setting.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 106:
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(103);
                        } else {
                            setting.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW5594);
                        }
                        break;

                    case 108:
                        setting.requestReadCwfsDstWatchState();
                        break;

                    case 200:
                        // Kind 8 neither sets a failure cause nor sleeps, so it finishes at once
                        // after its time write.
                        if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if (mKindsOfConnection != 8) {
                            SystemClock.sleep(1000);
                        }

                        // ウォッチ情報を更新
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        setting.notifyOnFinishIfNeeded();
                        break;

                    default:
                        break;
                } // switchの末尾
            } // onHandleMessage
        } // SecondHalfConnectHandlerTask (QW5594)
    } // QW5594Handler

}
