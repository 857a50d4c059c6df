package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.concurrent.TimeUnit;

/**
 * Writes one block of air data to the watch over BLE, driven by watch and user events as a message
 * state machine on a HandlerThread looper.
 */
public class BleConfigurationAirDataSequence {

    /** デバッグ用. */
    static final boolean DEBUG = false;

    /** ファームアップデートの準備時間. */
    private static final long WAIT_TIME_BEFORE_SEND_AIR_DATA = TimeUnit.SECONDS.toMillis( 15);

    /** 時計からの応答を待つ時間. */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis( 5);

    /** 全データ書き込み後に時計の応答を待つ時間. */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis( 15);

    /** ユーザーの応答を待つ時間(30秒). */
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis( 30);

    /** このシーケンスがスレッド処理に使用する HandlerThread の Looper. */
    private volatile Looper mHandlerThreadLooper;

    /**
     * Replaced by each writeData. The readWatchSetting failure path points it back at the write
     * handler.
     */
    private volatile Handler mCurrentHandler;

    private final GattClientService mGattClientService;

    private final ConnectWatchClient mConnectWatchClient;

    /** 対象の時計情報. */
    private final WatchInfo mWatchInfo;

    private final CasioLibUtil.DeviceType mDeviceType;

    /** このシーケンスでの結果をセットする. */
    private final WatchDataSequenceResultInfo mResultInfo;

    /**
     * Passed to updateWatchInfoConnectedTime when the Nordic firmware path completes.
     */
    private final int mKindsOfConnection;

    private final WatchFeatureServiceListener mWatchFeatureServiceListener =
            new WatchFeatureServiceListener();

    /**
     * The write handler calls it with the final state when the sequence closes through 4 or the
     * third 999. readWatchSetting uses it for its own result.
     */
    private interface IOnWriteCallback {
        void onWrite(WriteState writeState);
    }

    /**
     * Starts writing aWriteDataInfo. Progress runs entirely through the handler built below, and
     * the outcome is reported through aCallback.
     */
    private void writeData(WriteDataInfo aWriteDataInfo, IOnWriteCallback aCallback) {
        logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                "writeData(). dataType=" + aWriteDataInfo.mDataType);

        int airDataWriteConvoyDataInterval;
        int airDataSleepAfterCrcInterval;

        // Intervals default to the General foreground values. SOTB and STM override them only when
        // their own setting says not to share the General values. The background state is never
        // read here.
        airDataWriteConvoyDataInterval = CasioLibPrefs
                .getAirDataWriteConvoyDataInterval(mGattClientService,
                        CasioLibPrefs.AirDataIntervalTarget.General,
                        CasioLibPrefs.AirDataIntervalAppState.Foreground);
        airDataSleepAfterCrcInterval = CasioLibPrefs
                .getAirDataSleepAfterCrcInterval(mGattClientService,
                        CasioLibPrefs.AirDataIntervalTarget.General,
                        CasioLibPrefs.AirDataIntervalAppState.Foreground);

        if (aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) {
            if (!CasioLibPrefs.isAirDataUseSameIntervalAsGeneral(mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.SOTB)) {
                airDataWriteConvoyDataInterval = CasioLibPrefs
                        .getAirDataWriteConvoyDataInterval(mGattClientService,
                                CasioLibPrefs.AirDataIntervalTarget.SOTB,
                                CasioLibPrefs.AirDataIntervalAppState.Foreground);
                airDataSleepAfterCrcInterval = CasioLibPrefs
                        .getAirDataSleepAfterCrcInterval(mGattClientService,
                                CasioLibPrefs.AirDataIntervalTarget.SOTB,
                                CasioLibPrefs.AirDataIntervalAppState.Foreground);
            }
        }
        if (aWriteDataInfo.mDataType == WriteAirDataType.STM_WATCH_SOFT) {
            if (!CasioLibPrefs.isAirDataUseSameIntervalAsGeneral(mGattClientService,
                    CasioLibPrefs.AirDataIntervalTarget.STM)) {
                airDataWriteConvoyDataInterval = CasioLibPrefs
                        .getAirDataWriteConvoyDataInterval(mGattClientService,
                                CasioLibPrefs.AirDataIntervalTarget.STM,
                                CasioLibPrefs.AirDataIntervalAppState.Foreground);
                airDataSleepAfterCrcInterval = CasioLibPrefs
                        .getAirDataSleepAfterCrcInterval(mGattClientService,
                                CasioLibPrefs.AirDataIntervalTarget.STM,
                                CasioLibPrefs.AirDataIntervalAppState.Foreground);
            }
        }
        // Final copies are needed because the delayed runnables in 18 capture them.
        final int writeConvoyDataInterval = airDataWriteConvoyDataInterval;
        final int sleepAfterCrcInterval = airDataSleepAfterCrcInterval;

        logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                "writeData() > writeConvoyDataInterval=" + writeConvoyDataInterval
                + ", sleepAfterCrcInterval=" + sleepAfterCrcInterval);

        final boolean isWatchVersion =
                (aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT)
                || (aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT);

        // WATCH_SOFT and SOTB_WATCH_SOFT report the fixed category 0x0c to the result instead of
        // their DRSP categories. The listener below still uses their own categories.
        mResultInfo.startWriteAirData(isWatchVersion ? 0x0c : aWriteDataInfo.mDataType
                .getDrspCategories());

        mWatchFeatureServiceListener
                .setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());

        // All mutable fields below are only touched from handleMessage and from runnables posted
        // to this handler, all on the same looper, so they need no locking.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            private final WriteData mWriteData = new WriteData(aWriteDataInfo.mData);

            // Set only by 115 for the matching type. Checked at sector end (11) and at close (4).
            private boolean mCancelRequest = false;

            /** true の場合、close 後のメッセージは無視する. */
            private boolean mClose = false;

            /** 書き込み状態. */
            private WriteState mWriteState = WriteState.WRITING;

            // True between a restart-sector request (104) and the restart that follows it (10 or
            // 101). It keeps 18 from sending the next chunk of the abandoned position.
            private boolean mWaitWriteConvoyForRestartTransaction = false;

            // Counts 999 messages; the third one closes the sequence.
            private int mInterruptAbnormalCount = 0;

            @Override
            public void handleMessage(final Message msg) {
                logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                        "writeData() > handleMessage() mClose=" + mClose + ", what=" + msg.what);

                // Once closed, every message is ignored, including late watchdogs.
                if (!mClose) {
                    Object obj = msg.obj;
                    // While a normal cancel is in progress, only the messages of the teardown path
                    // get through: 999, 16 (send DRSP 0x03), 8 (disable convoy CCC), 6 (disable
                    // DRSP CCC) and 4 (close). Every other watch event is dropped so a late data
                    // notification cannot restart chunk writes after 998 has written the fail
                    // reason. CANCEL_ABNORMAL does not filter anything.
                    if (mWriteState == WriteState.CANCEL_NORMAL) {
                        switch (msg.what) {
                            case 999:
                            case 16:
                            case 110:
                            case 8:
                            case 6:
                            case 4:
                                break;
                            default:
                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo
                                        .mDataType.getGlobalType(),
                                        "writeData() ignore message because run abort sequence. "
                                                + "message=" + msg.what);
                                return;
                        }
                    }

                    switch (msg.what) {
                        // Transaction ended successfully. SOTB records the success time first. For
                        // WATCH_SOFT and SOTB_WATCH_SOFT, the watch settings are read back unless
                        // the device needs nothing rewritten. Other types mark COMPLETED, report,
                        // and start the teardown by disabling convoy CCC.
                        case 102: {
                            logAirUpdate(LogKind.DEBUG, "15-1 or 15-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_CHANGED_DRSP_END_TRANSACTION");
                            if (aWriteDataInfo.mDataType == WriteAirDataType.SOTB_WATCH_SOFT) {
                                long time = TimeCorrectInfo.getInstance().currentTimeMillis();
                                mWatchInfo.setAirDataWriteSucceedTime(AirData.Type.SOTB_WATCH_SOFT, time);
                                logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() setAirDataWriteSucceedTime="
                                        + time);
                            }
                            if ((aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT)
                                    || (aWriteDataInfo.mDataType == WriteAirDataType
                                            .SOTB_WATCH_SOFT)) {
                                if (!mDeviceType.isNothingToRewriteOnUpdateROM()) {
                                    // Inside the anonymous callback, `this` is the callback, so
                                    // the handler is captured here.
                                    final Handler handler = this;
                                    readWatchSetting(new IOnWriteCallback() {
                                        @Override
                                        public void onWrite(WriteState aWriteState) {
                                            if (aWriteState != WriteState.COMPLETED) {
                                                mWatchFeatureServiceListener
                                                        .setTargetDataRequestSPCategories(
                                                                aWriteDataInfo.mDataType
                                                                        .getDrspCategories());
                                                // On failure, mCurrentHandler is pointed back at
                                                // this handler so that later watch events reach the
                                                // write sequence again.
                                                mCurrentHandler = handler;
                                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo
                                                        .mDataType.getGlobalType(),
                                                        "handleMessage() readWatchSetting "
                                                        + "is failed.");
                                                // This call resolves to the enclosing Handler, so
                                                // 999 is posted to this write handler.
                                                sendEmptyMessage(999);
                                            }
                                        }
                                    });
                                    // When the read succeeds, completion is not reported from this
                                    // handler.
                                    break;
                                }

                                mWriteState = WriteState.COMPLETED;
                                notifyProgressAndCompleted();
                                break;
                            }
                            mWriteState = WriteState.COMPLETED;
                            notifyProgressAndCompleted();
                            requestWriteConvoyCcc(false);
                            break;
                        }

                        // The user timeout armed by 5 or 107 is removed before DRSP 0x00 is
                        // written. The watch then has 5 s to answer before 998.
                        case 119: {
                            logAirUpdate(LogKind.DEBUG, "4", aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_REQUEST_WRITE_DRSP");
                            removeMessages(112);
                            requestWriteDataRequestSP((byte) 0x00,
                                    aWriteDataInfo.mDataType.getDrspCategories());
                            sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);
                            break;
                        }

                        case 120: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_DRSP_REQUEST_START_TRANSACTION");
                            // STM and SOTB wait 15 s before the first data chunk. Other types
                            // start at once.
                            if ((aWriteDataInfo.mDataType == WriteAirDataType.STM_WATCH_SOFT)
                                    || (aWriteDataInfo
                                            .mDataType == WriteAirDataType.SOTB_WATCH_SOFT)) {
                                sendEmptyMessageDelayed(100,
                                        WAIT_TIME_BEFORE_SEND_AIR_DATA);
                            } else {
                                sendEmptyMessage(100);
                            }
                            break;
                        }

                        // DRSP CCC enabled (started at the end of writeData); convoy CCC is
                        // enabled next.
                        case 3: {
                            logAirUpdate(LogKind.DEBUG, "4", aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_DRSP_CCC_ENABLE");
                            requestWriteConvoyCcc(true);
                            break;
                        }
                        // Terminal step. mClose is set first so that nothing queued afterwards
                        // runs. COMPLETED maps to SUCCESS. CANCEL_NORMAL maps to USER_STOP if the
                        // user asked to cancel, else ABORT. Other states keep whatever result was
                        // already set (for example ABORT from 110).
                        case 4: {
                            mClose = true;
                            WriteState writeState = mWriteState;
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_DRSP_CCC_DISABLE, mWriteState=" + writeState);

                            if (writeState == WriteState.COMPLETED) {
                                mResultInfo.setSequenceResult(
                                        WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                            } else if (writeState == WriteState.CANCEL_NORMAL) {
                                mResultInfo.setSequenceResult(mCancelRequest
                                        ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP
                                        : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }
                            mResultInfo.finishWriteAirData();
                            aCallback.onWrite(writeState);
                            break;
                        }

                        // Convoy CCC enabled. STM asks the user first and waits up to 30 s. Other
                        // types go straight to the DRSP write.
                        case 5: {
                            logAirUpdate(LogKind.DEBUG, "4", aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_CONVOY_CCC_ENABLE");
                            if (aWriteDataInfo.mDataType == WriteAirDataType.STM_WATCH_SOFT) {
                                logAirUpdate(LogKind.DEBUG, "4", aWriteDataInfo.mDataType.getGlobalType(),
                                        "notifyAirDataUpdateForSTMAsked()");
                                mGattClientService.notifyAirDataUpdateForSTMAsked(
                                        BleConfigurationAirDataSequence.this.mWatchInfo.getDevice());
                                sendEmptyMessageDelayed(
                                        112, USER_REQUEST_TIMEOUT_TIME);
                                break;
                            }
                            sendEmptyMessage(119);
                            break;
                        }
                        // Second teardown step; disabling DRSP CCC completes as 4.
                        case 6: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_CONVOY_CCC_DISABLE");
                            requestWriteDataRequestSPCcc(false);
                            break;
                        }
                        case 7: {
                            logAirUpdate(LogKind.DEBUG, "4", aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_DRSP_START_TRANSACTION");
                            break;
                        }
                        // Restart-sector write finished. The flag is cleared so that 18 may
                        // continue, and data is resent from the restart position. No data goes to
                        // 999.
                        case 10: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_DRSP_RESTART_SECTOR");
                            mWaitWriteConvoyForRestartTransaction = false;
                            mWriteData.onRestartTransaction();
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() "
                                        + "restart sector data is null.");
                                sendEmptyMessage(999);
                                break;
                            }
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "handleMessage() restart sector data for no notification.");
                            requestWriteConvoy(ConvoyData.createFromAirData(writeData));
                            break;
                        }
                        // First teardown step after abort: disable convoy CCC, which completes as
                        // 6.
                        case 8: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION");
                            requestWriteConvoyCcc(false);
                            break;
                        }

                        // Only the watchdog is removed; the watch drives the next step.
                        case 12: {
                            logAirUpdate(LogKind.DEBUG, "13", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL");
                            removeMessages(998);
                            break;
                        }
                        // Sector-end confirmation written. A pending user cancel is acted on only
                        // here, by a normal interrupt. The 998 watchdog is removed first, so only
                        // one is queued. Further sectors start directly; after the last one, 5 s
                        // are allowed for the all-data confirmation.
                        case 11: {
                            logAirUpdate(LogKind.DEBUG, "13", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END");
                            removeMessages(998);
                            if (mCancelRequest) {
                                logAirUpdate(LogKind.DEBUG, "21", aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() Canceled from user request.");
                                sendEmptyMessage(998);
                                break;
                            }
                            if (mWriteData.hasSectorData()) {
                                mWriteData.onRestartTransaction();

                                byte[] nextSectorData = mWriteData.getWriteDataInMtu();
                                if (nextSectorData == null) {
                                    logAirUpdate(LogKind.WARNING, null,
                                            aWriteDataInfo.mDataType.getGlobalType(),
                                            "handleMessage() next sector data is null.");
                                    sendEmptyMessage(999);

                                    break;
                                }
                                logAirUpdate(LogKind.DEBUG, "11", aWriteDataInfo
                                        .mDataType.getGlobalType(),
                                        "handleMessage() next sector data for no notification.");
                                requestWriteConvoy(ConvoyData.createFromAirData(nextSectorData));
                                break;
                            }
                            // wait MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA.
                            sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);
                            logAirUpdate(LogKind.DEBUG, "13", aWriteDataInfo
                                    .mDataType.getGlobalType(), "waiting for "
                                    + "MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA");
                            break;
                        }
                        // Only the watchdog is removed; success arrives as 102.
                        case 13: {
                            logAirUpdate(LogKind.DEBUG, "15-1 or 15-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA");
                            removeMessages(998);
                            break;
                        }

                        case 14: {
                            logAirUpdate(LogKind.DEBUG, "8-1-1, 8-1-2-1 or 8-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_FINISH_WRITE_VERSION_INFORMATION");
                            break;
                        }
                        case 15: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_CONVOY_AIR_DATA_INFORMATION");
                            break;
                        }
                        case 17: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER");
                            break;
                        }
                        // Runs after each convoy chunk is written. If a restart-sector request is
                        // pending, nothing is sent and the 10/101 path resumes. Otherwise the next
                        // MTU chunk goes out after writeConvoyDataInterval. When no chunk is left
                        // in the current transaction, it restarts the transaction and waits
                        // writeConvoyDataInterval + sleepAfterCrcInterval (20 ms and 100 ms give
                        // 120 ms). When that also yields nothing, it waits up to 15 s for the
                        // sector-end confirmation.
                        case 18: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_WRITE_CONVOY_AIR_DATA");
                            if (!mWaitWriteConvoyForRestartTransaction) {
                                final byte[] writeData = mWriteData.getWriteDataInMtu();
                                if (writeData != null) {
                                    // The runnable can fire after the sequence has closed, so it
                                    // checks mClose itself; the mClose test in handleMessage does
                                    // not cover posted runnables.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!mClose) {
                                                logAirUpdate(LogKind.DEBUG, "11",
                                                        aWriteDataInfo.mDataType.getGlobalType(), "");
                                                requestWriteConvoy(
                                                        ConvoyData.createFromAirData(writeData));
                                            }
                                        }
                                    }, writeConvoyDataInterval);
                                    break;
                                }
                                mWriteData.onRestartTransaction();

                                final byte[] nextWriteData = mWriteData.getWriteDataInMtu();
                                if (nextWriteData != null) {
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!mClose) {
                                                logAirUpdate(LogKind.DEBUG, null,
                                                        aWriteDataInfo.mDataType.getGlobalType(),
                                                        "handleMessage() restart transaction "
                                                                + "for no notification.");
                                                requestWriteConvoy(
                                                        ConvoyData.createFromAirData(
                                                                nextWriteData));
                                            }
                                        }
                                    }, writeConvoyDataInterval + sleepAfterCrcInterval);
                                    break;
                                }
                                sendEmptyMessageDelayed(998,
                                        WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                                break;
                            }
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "handleMessage() wait write convoy for restart transaction.");
                            break;
                        }
                        // Fail reason written; DRSP 0x03 is sent next, leading to the teardown.
                        case 16: {
                            logAirUpdate(LogKind.DEBUG, "16 or 17", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_FINISH_WRITE_CONVOY_FAIL_REASON");
                            requestWriteDataRequestSP((byte) 0x03,
                                    aWriteDataInfo.mDataType.mDrspCategories);
                            break;
                        }

                        // First chunk of a transaction. With no data it cannot start, so 999.
                        case 100: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_DRSP_START_TRANSACTION");
                            mWriteData.onStartTransaction();
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                logAirUpdate(LogKind.WARNING, null,
                                        aWriteDataInfo.mDataType.getGlobalType(),
                                        "handleMessage() onStartTransaction data is null.");
                                sendEmptyMessage(999);
                                break;
                            }
                            logAirUpdate(LogKind.DEBUG, "10-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "");
                            requestWriteConvoy(ConvoyData.createFromAirData(writeData));
                            break;
                        }
                        // Same as 10, but triggered by the watch changing DRSP.
                        case 101: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_DRSP_RESTART_TRANSACTION");
                            mWaitWriteConvoyForRestartTransaction = false;
                            mWriteData.onRestartTransaction();
                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo.mDataType.getGlobalType(),
                                        "handleMessage() onRestartTransaction data is null.");
                                sendEmptyMessage(999);
                                break;
                            }
                            requestWriteConvoy(ConvoyData.createFromAirData(writeData));
                            break;
                        }
                        // The restart is counted in the result even if WriteData refuses it. When
                        // allowed, chunk writes from 18 are held back by the flag, and DRSP 0x06
                        // is sent 1 s later. The flag is cleared again only by 10 or 101.
                        case 104: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_DRSP_RESTART_SECTOR");
                            mResultInfo.incrementRestartSectorCount();
                            if (!mWriteData.onRestartSector()) {
                                logAirUpdate(LogKind.WARNING, "17", aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() onRestartSector is not allow.");
                                sendEmptyMessage(999);
                                break;
                            }
                            logAirUpdate(LogKind.DEBUG, "18-1 and 18-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "handleMessage() onRestartSector is allow.");
                            mWaitWriteConvoyForRestartTransaction = true;
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mClose) {
                                        return;
                                    }
                                    requestWriteDataRequestSP((byte) 0x06,
                                            aWriteDataInfo.mDataType.mDrspCategories);
                                }
                            }, 1000);
                            break;
                        }
                        // onSectorEnd decides the reply: 0x07 when true, 0x08 otherwise. Progress
                        // is reported only in the true case.
                        case 105: {
                            logAirUpdate(LogKind.DEBUG, "13", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END");
                            removeMessages(998);
                            boolean isOneSector = mWriteData.onSectorEnd();
                            logAirUpdate(LogKind.DEBUG, "13", aWriteDataInfo.mDataType
                                    .getGlobalType(), "Data Size of 1Sector ?=" + isOneSector);
                            byte drsp_2c = (byte) (isOneSector ? 0x07 : 0x08);
                            requestWriteDataRequestSP(drsp_2c,
                                    aWriteDataInfo.mDataType.mDrspCategories);
                            if (isOneSector) {
                                notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(),
                                        mWriteData.getWriteFinishedDataSize(),
                                        mWriteData.getWriteAllDataSize(), false);
                            }
                            break;
                        }
                        // For DST_INFO on devices flagged as sending no last sector-end
                        // confirmation, the last sector is closed here with onSectorEnd before the
                        // total is checked. Without it, onConfirmationAllData would see one sector
                        // short.
                        case 106: {
                            logAirUpdate(LogKind.DEBUG, "14-1 or 14-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA");
                            removeMessages(998);
                            if ((aWriteDataInfo.mDataType == WriteAirDataType.DST_INFO)
                                    && (mDeviceType
                                            .isNothingLastConfirmationSectorEndCommandOnUpdateAirDataDstInfo())) {
                                logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() call onSectorEnd before "
                                        + "onConfirmationAllData.");
                                mWriteData.onSectorEnd();
                            }
                            boolean writeDataSize = mWriteData.onConfirmationAllData();
                            logAirUpdate(LogKind.DEBUG, "14-1 or 14-2", aWriteDataInfo.mDataType
                                    .getGlobalType(), "Write Data Length ?=" + writeDataSize);
                            if (writeDataSize) {
                                requestWriteDataRequestSP((byte) 0x09,
                                        aWriteDataInfo.mDataType.mDrspCategories);
                            } else {
                                logAirUpdate(LogKind.WARNING, "14-1 or 14-2", aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() onConfirmationAllData is failed.");
                                sendEmptyMessage(999);
                            }
                            break;
                        }
                        case 103: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_DRSP_REQUEST_FOR_SAME_DATA");
                            // The watch asked for the same data again. If WriteData refuses the
                            // repeat or returns no chunk, it goes to 999.
                            boolean requestForSameData = mWriteData.onRequestForSameData();
                            if (!requestForSameData) {
                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() onRequestForSameData is not allow.");
                                sendEmptyMessage(999);
                                break;
                            }

                            byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                logAirUpdate(LogKind.WARNING, null, aWriteDataInfo.mDataType
                                        .getGlobalType(), "handleMessage() onRequestForSameData "
                                        + "data is null.");
                                sendEmptyMessage(999);
                                break;
                            }
                            requestWriteConvoy(ConvoyData.createFromAirData(writeData));
                            break;
                        }

                        // Current parameters from the watch. Only kind 2 or 6 is accepted, and
                        // anything else goes to 999. Kind 2 uses setCurrentParameter and kind 6
                        // uses setCurrentParameter2 with the extra CRC size.
                        case 108:
                        case 109: {
                            logAirUpdate(LogKind.DEBUG, "8-1-1, 8-1-2-1 or 8-2", aWriteDataInfo
                                    .mDataType.getGlobalType(),
                                    "MSG_CHANGED_CONVOY_CURRENT_PARAMETER");
                            removeMessages(998);
                            ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj
                                    : null;
                            if ((convoyData != null)
                                    && ((convoyData.getKindOfData() == 2)
                                            || (convoyData.getKindOfData() == 6))) {
                                // NORDIC_BLE_FIRM uses none of the parameters and continues by
                                // reading the update information, which ends in 19.
                                if (aWriteDataInfo.mDataType == WriteAirDataType.NORDIC_BLE_FIRM) {
                                    requestReadNordicBleFwUpdateInformation();
                                    break;
                                }
                                int mtuSize = convoyData.getCurrentParameterMtuSize();
                                long size1Sector = convoyData.getCurrentParameterDataSizeOf1Sector();
                                long offsetSector = convoyData.getCurrentParameterOffsetSector();
                                byte dataType = convoyData.getCurrentParameterAreaNumber();
                                // The MTU must be positive. A sector size of 0 is allowed and
                                // makes the already-written size 0.
                                if ((mtuSize > 0) && (size1Sector >= 0)) {
                                    logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType
                                            .getGlobalType(), "handleMessage() current "
                                            + "parameter data. mtuSize=" + mtuSize + ", "
                                            + "dataSizeOf1Sector=" + size1Sector + ", offsetSector="
                                            + offsetSector + ", areaNumber=" + dataType);

                                    // SONY_FIRM and SOTB_WATCH_SOFT replace the payload with the
                                    // data for the area number the watch reports, before the
                                    // parameters are applied to it.
                                    if (aWriteDataInfo.mDataType == WriteAirDataType.SONY_FIRM) {
                                        byte[] sonyFirmData = loadSonyFirmData(dataType);
                                        if (sonyFirmData == null) {
                                            logAirUpdate(LogKind.WARNING, null,
                                                    aWriteDataInfo.mDataType.getGlobalType(),
                                                    "handleMessage() load sony firm data failed.");
                                            sendEmptyMessage(999);
                                            break;
                                        }
                                        mWriteData.setData(sonyFirmData);
                                    } else if (aWriteDataInfo.mDataType
                                            == WriteAirDataType.SOTB_WATCH_SOFT) {
                                        byte[] sotbData = loadSotbWatchSoftData(dataType);
                                        if (sotbData == null) {
                                            logAirUpdate(LogKind.WARNING, null,
                                                    aWriteDataInfo.mDataType.getGlobalType(),
                                                    "handleMessage() load sotb watch soft "
                                                    + "data failed.");
                                            sendEmptyMessage(999);
                                            break;
                                        }
                                        mWriteData.setData(sotbData);
                                    }
                                    // The possibly reduced MTU is stored in both the result and
                                    // mWriteData so that chunking and reporting agree.
                                    mtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(mtuSize);
                                    logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo
                                            .mDataType.getGlobalType(), "MTUSize=" + mtuSize);
                                    mResultInfo.setMtuSize(mtuSize);
                                    if (convoyData.getKindOfData() == 2) {
                                        mWriteData.setCurrentParameter(
                                                mtuSize, size1Sector, offsetSector);
                                    } else {
                                        mWriteData.setCurrentParameter2(mtuSize, size1Sector,
                                                offsetSector,
                                                convoyData.getCurrentParameter2DataSizeForCrcCalc());
                                    }
                                    long totalDataLength = aWriteDataInfo.mTotalDataLength;
                                    // The watch resumes from offsetSector whole sectors, so only
                                    // the rest is announced. For example, total 100000, sector
                                    // 4096 and offset 10 give 40960 already written and 59040 to
                                    // write. Zero or less (the offset is at or past the end)
                                    // aborts with 999.
                                    long rewrittenDataSize = size1Sector * offsetSector;
                                    long writeDataSize = aWriteDataInfo.mTotalDataLength
                                            - rewrittenDataSize;
                                    if (writeDataSize <= 0) {
                                        logAirUpdate(LogKind.WARNING, "17", aWriteDataInfo
                                                .mDataType.getGlobalType(), "handleMessage() "
                                                + "writeDataSize <= 0. size=" + writeDataSize);
                                        sendEmptyMessage(999);
                                        break;
                                    }
                                    logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType
                                            .getGlobalType(), "handleMessage() totalDataLength="
                                            + totalDataLength + ", rewrittenDataSize="
                                            + rewrittenDataSize + ", writeDataSize=" + writeDataSize);
                                    requestWriteConvoy(ConvoyData.createFromAirDataInformation(
                                            totalDataLength, writeDataSize,
                                            aWriteDataInfo.mAcceptor1, aWriteDataInfo.mAcceptor2,
                                            aWriteDataInfo.mDataType.getTimeoutMinute()));
                                    break;
                                }
                                logAirUpdate(LogKind.WARNING, null,
                                        aWriteDataInfo.mDataType.getGlobalType(),
                                        "handleMessage() invalid current parameter data.");
                                sendEmptyMessage(999);
                                break;
                            }
                            logAirUpdate(LogKind.WARNING, null,
                                    aWriteDataInfo.mDataType.getGlobalType(),
                                    "handleMessage() invalid current parameter data.");
                            sendEmptyMessage(999);
                            break;
                        }

                        // Fail reason from the watch. The result becomes ABORT only for kind 3
                        // reporting no issue; otherwise it stays as marked failed. The state
                        // becomes CANCEL_ABNORMAL, so a later 999 waits 3 s before retrying.
                        case 110: {
                            logAirUpdate(LogKind.DEBUG, "19 or 20", aWriteDataInfo
                                    .mDataType.getGlobalType(),
                                    "MSG_CHANGED_CONVOY_FAIL_REASON");

                            setAirDataUpdateCompletedAllResultFailed();
                            ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj
                                    : null;
                            if ((convoyData != null)
                                    && (convoyData.getKindOfData() == 3)
                                    && convoyData.isFailReasonNoIssue()) {
                                mResultInfo.setSequenceResult(
                                        WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }
                            mWriteState = WriteState.CANCEL_ABNORMAL;
                            requestWriteDataRequestSP((byte) 0x03,
                                    aWriteDataInfo.mDataType.mDrspCategories);
                            break;
                        }
                        // Normal interrupt, used for timeouts, refusals and user cancel. After
                        // this, the CANCEL_NORMAL filter lets only teardown messages through.
                        case 998: {
                            logAirUpdate(LogKind.DEBUG, "16", aWriteDataInfo.mDataType.getGlobalType(),
                                    "handleMessage() interrupt normal.");
                            setAirDataUpdateCompletedAllResultFailed();
                            mWriteState = WriteState.CANCEL_NORMAL;
                            ConvoyData convoyData = ConvoyData.createFromFailReason(true);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        // Abnormal interrupt. The third one closes the sequence at once and
                        // reports CANCEL_ABNORMAL without writing anything more to the watch, so
                        // repeated failures cannot loop forever.
                        case 999: {
                            mInterruptAbnormalCount++;
                            logAirUpdate(LogKind.WARNING, "17", aWriteDataInfo.mDataType
                                    .getGlobalType(), "handleMessage() interrupt "
                                    + "abnormal. count=" + mInterruptAbnormalCount);
                            setAirDataUpdateCompletedAllResultFailed();
                            if (mInterruptAbnormalCount >= 3) {
                                mClose = true;
                                mResultInfo.finishWriteAirData();
                                aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                                break;
                            }
                            if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                                logAirUpdate(LogKind.WARNING, "17", aWriteDataInfo
                                        .mDataType.getGlobalType(), "on interrupted abnormal "
                                        + "more than once. waiting...");
                                // This sleeps on the handler thread, so every message and delayed
                                // runnable of this looper is held back for 3 s.
                                SystemClock.sleep(3000);
                            }
                            mWriteState = WriteState.CANCEL_ABNORMAL;
                            ConvoyData convoyData = ConvoyData
                                    .createFromFailReason(false);
                            requestWriteConvoy(convoyData);
                            break;
                        }

                        case 111: {
                            logAirUpdate(LogKind.DEBUG, "10-1", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_CHANGED_CONVOY_CONNECTION_PARAMETER");
                            ConvoyData convoyData = ConvoyData
                                    .createFromConnectionParameterForAndroid(6000);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        // Start state from the watch. Only kind 0 is accepted; anything else goes
                        // to 999. A start state of 0 means the update may go ahead.
                        case 107: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_CHANGED_CONVOY_START_STATE");
                            removeMessages(998);
                            ConvoyData convoyData = (obj instanceof ConvoyData) ? (ConvoyData) obj
                                    : null;
                            if ((convoyData != null)
                                    && (convoyData.getKindOfData() == 0)) {
                                mResultInfo.setStartStateReason(convoyData.getStartReason());
                                boolean canUpdate =
                                        (convoyData.getStartState() == 0);
                                boolean batteryLevelCheckNeed = false;
                                // WATCH_SOFT on a device that checks battery level is refused when
                                // the condition's battery level is below the device threshold, and
                                // the reported reason is forced to 1.
                                if (canUpdate
                                        && (aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT)
                                        && mDeviceType.isCheckBatteryLevelOnUpdateROM()
                                        && (aWriteDataInfo.mConditionDataInfo.getBatteryLevel() < mDeviceType
                                                .getBatteryLevelOnUpdateROM())) {
                                    canUpdate = false;
                                    batteryLevelCheckNeed = true;
                                }
                                if (canUpdate) {
                                    // DST_INFO skips the user prompt and writes the version
                                    // information straight away. Other types ask the user and wait
                                    // up to 30 s for 113/114 before 112 fires.
                                    if (aWriteDataInfo.mDataType == WriteAirDataType.DST_INFO) {
                                        logAirUpdate(LogKind.DEBUG, "6", aWriteDataInfo.mDataType
                                                .getGlobalType(), "");
                                        notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(),
                                                0, false);
                                        requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                                        sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);
                                        break;
                                    }
                                    logAirUpdate(LogKind.DEBUG, "6",
                                            aWriteDataInfo.mDataType.getGlobalType(),
                                            "notifyAirDataUpdateAsked()");
                                    mGattClientService.notifyAirDataUpdateAsked(
                                            BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                                            aWriteDataInfo.mDataType.getGlobalType());
                                    sendEmptyMessageDelayed(112, USER_REQUEST_TIMEOUT_TIME);
                                    break;
                                }
                                byte reason = convoyData.getStartReason();
                                if (batteryLevelCheckNeed) {
                                    reason = 1;
                                }

                                // Devices flagged this way are told every refusal. Otherwise only
                                // reasons 1 and 2 are reported, at most once per GTS day unless
                                // the device checks battery level. The time is stored before
                                // notifying, so further refusals that day stay silent.
                                if (mDeviceType.isAlwaysNotifyAirDataStartReason()) {
                                    logAirUpdate(LogKind.DEBUG, "5",
                                            aWriteDataInfo.mDataType.getGlobalType(),
                                            "notifyAirDataCannotUpdated() reason=" + reason);
                                    mGattClientService.notifyAirDataCannotUpdated(
                                            BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                                            aWriteDataInfo.mDataType.getGlobalType(), reason);
                                } else if ((reason == 1)
                                        || (reason == 2)) {
                                    boolean isToday = CasioLibUtil.isTodayOnGtsTime(mWatchInfo
                                            .getTime(WatchInfo.TimeDataType
                                                    .NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP));
                                    logAirUpdate(LogKind.DEBUG, "5",
                                            aWriteDataInfo.mDataType.getGlobalType(),
                                            "notifyAirDataCannotUpdated() reason=" + reason
                                                    + ", isToday=" + isToday);
                                    if (mDeviceType
                                        .isCheckBatteryLevelOnUpdateROM() || (!isToday)) {
                                        mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP,
                                                TimeCorrectInfo.getInstance().currentTimeMillis());
                                        mGattClientService.notifyAirDataCannotUpdated(
                                            BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                                            aWriteDataInfo.mDataType.getGlobalType(), reason);
                                    }
                                }
                                // A refused start always ends through the normal interrupt.
                                sendEmptyMessage(998);
                                break;
                            }
                            logAirUpdate(LogKind.WARNING, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "handleMessage() invalid start state data.");
                            sendEmptyMessage(999);
                            break;
                        }
                        // The user accepted. This is honoured only while the 30 s timeout (112) is
                        // pending and the type matches, so late or foreign answers are ignored.
                        // Watch-soft types on devices that need the step count rewritten fetch it
                        // first; others continue with 116.
                        case 113: {
                            logAirUpdate(LogKind.DEBUG, "6", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_USER_AIR_DATA_UPDATE");
                            if (hasMessages(112)) {
                                AirData.Type type = (obj instanceof AirData.Type) ? (AirData.Type) obj
                                        : null;
                                if (aWriteDataInfo.mDataType.getGlobalType() == type) {
                                    removeMessages(112);
                                    notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(),
                                            0, false);
                                    if (((aWriteDataInfo.mDataType == WriteAirDataType.WATCH_SOFT)
                                            || (aWriteDataInfo
                                                    .mDataType == WriteAirDataType.SOTB_WATCH_SOFT))
                                            && mDeviceType
                                                    .isNeedRewriteStepCountDataOnUpdateAirDataSotbWatchSoft()) {
                                        requestGetRewriteStepCountData();
                                    } else {
                                        sendEmptyMessage(116);
                                    }
                                }
                            }
                            break;
                        }
                        // The user declined. This has the same guards as 113 and then takes the
                        // normal interrupt path.
                        case 114: {
                            logAirUpdate(LogKind.DEBUG, "6", aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_USER_AIR_DATA_NOT_UPDATE");
                            if (hasMessages(112)) {
                                AirData.Type type = (obj instanceof AirData.Type) ? (AirData.Type) obj
                                        : null;
                                if (aWriteDataInfo.mDataType.getGlobalType() == type) {
                                    removeMessages(112);
                                    mResultInfo.setSequenceResult(
                                            WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
                                    sendEmptyMessage(998);
                                }
                            }
                            break;
                        }
                        // Only records the cancel. It takes effect at the next sector-end
                        // confirmation (11) and selects USER_STOP when the sequence closes.
                        case 115: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType
                                    .getGlobalType(), "MSG_CHANGED_DRSP_END_TRANSACTION");
                            AirData.Type type = (obj instanceof AirData.Type) ? (AirData.Type) obj
                                    : null;
                            if (aWriteDataInfo.mDataType.getGlobalType() == type) {
                                mCancelRequest = true;
                            }
                            break;
                        }
                        // Writes the version information with a 5 s watchdog. Both the DST_INFO
                        // path and the path after user acceptance come here.
                        case 116: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo
                                    .mDataType.getGlobalType(),
                                    "MSG_GET_REWRITE_STEP_COUNT_DATA");
                            requestWriteVersionInformation(aWriteDataInfo.mVersionInformation);
                            sendEmptyMessageDelayed(998, WAIT_WATCH_TIMEOUT_TIME);
                            break;
                        }
                        // The user did not answer within 30 s. The watch is told with reason -1
                        // and the sequence takes the normal interrupt path.
                        case 112: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "notifyAirDataCannotUpdated() user_request_timeout");
                            mGattClientService.notifyAirDataCannotUpdated(
                                    BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                                    aWriteDataInfo.mDataType.getGlobalType(), -1);
                            sendEmptyMessage(998);
                            break;
                        }
                        // Nordic firmware: an all-zero air data information is written, and the
                        // sequence closes as SUCCESS immediately, without waiting for that write
                        // to finish. The next disconnect is marked as the Nordic update.
                        case 19: {
                            logAirUpdate(LogKind.DEBUG, null, aWriteDataInfo.mDataType.getGlobalType(),
                                    "MSG_FINISH_READ_NORDIC_BLE_FW_UPDATE_INFORMATION");
                            ConvoyData convoyData = ConvoyData.createFromAirDataInformation(0, 0, 0, 0,
                                    0);
                            requestWriteConvoy(convoyData);
                            mClose = true;
                            mResultInfo.setSequenceResult(
                                    WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                            mResultInfo.finishWriteAirData();
                            mConnectWatchClient.setNextDisconnectedIsUpdateNordicBleFirm();
                            mGattClientService.saveWatchInfo(mWatchInfo);
                            mGattClientService.updateWatchInfoConnectedTime(mWatchInfo,
                                    mKindsOfConnection);
                            break;
                        }
                    }
                }
            }

            // COMPLETED reports 100; any other state reports the bytes written so far with the
            // failure flag set.
            private void notifyProgressAndCompleted() {
                WriteState writeState = mWriteState;
                if (writeState == WriteState.COMPLETED) {
                    notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(),
                            100, false);
                } else {
                    notifyAirDataProgress(aWriteDataInfo.mDataType.getGlobalType(),
                            mWriteData.getWriteFinishedDataSize(),
                            mWriteData.getWriteAllDataSize(), true);
                }
                if (writeState == WriteState.COMPLETED) {
                    logAirUpdate(LogKind.DEBUG, null,
                            aWriteDataInfo.mDataType.getGlobalType(), "notifyAirDataUpdateCompleted() success");
                    mGattClientService.notifyAirDataUpdateCompleted(
                            BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                            aWriteDataInfo.mDataType.getGlobalType(), true);
                } else if (writeState == WriteState.CANCEL_ABNORMAL) {
                    logAirUpdate(LogKind.DEBUG, null,
                            aWriteDataInfo.mDataType.getGlobalType(),
                            "notifyAirDataUpdateCompleted() failed");
                    mGattClientService.notifyAirDataUpdateCompleted(
                            BleConfigurationAirDataSequence.this.mWatchInfo.getDevice(),
                            aWriteDataInfo.mDataType.getGlobalType(), false);
                    setAirDataUpdateCompletedAllResultFailed();
                } else if ((writeState == WriteState.CANCEL_NORMAL)
                        && mCancelRequest) {
                    logAirUpdate(LogKind.DEBUG, "21",
                            aWriteDataInfo.mDataType.getGlobalType(),
                            "notifyAirDataCannotUpdated() user_canceled");
                }
            }
        };
        // The handler is assigned before this, so it is in place for the first response. The
        // completion arrives as 3.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * CANCEL_NORMAL also restricts which messages the handler accepts; CANCEL_ABNORMAL makes a
     * repeated 999 wait before retrying.
     */
    private static enum WriteState {
        /** 書き込み中. */
        WRITING,
        /** 成功. */
        COMPLETED,
        /** 正常な中断. */
        CANCEL_NORMAL,
        /** 異常による中断. */
        CANCEL_ABNORMAL
    }

    /**
     * Plain holder for one write. mTotalDataLength is combined with the watch's sector parameters
     * to get the bytes still to write. The acceptors and timeout are passed unchanged into the air
     * data information.
     */
    private static class WriteDataInfo {

        public WriteAirDataType mDataType;

        public byte[] mData;

        public byte[] mVersionInformation;

        public ConditionDataInfo mConditionDataInfo;

        public int mAcceptor1;

        public int mAcceptor2;

        public long mTotalDataLength;
    }

    private static enum LogKind {
        DEBUG,
        WARNING
    }
}
