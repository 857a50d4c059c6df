/*
 * Pulls GPS log and point-memory records from a connected watch over two GATT characteristics, the
 * data-request channel (DataRequestSP) and the Convoy channel, and passes the parsed results to
 * GattClientService listeners. loadLogAndPointMemory obtains a connection token, starts a private
 * HandlerThread and then runs three phases in order. A ready sequence enables notifications and
 * negotiates parameters. A receive sequence runs once for the header block and once for each
 * selected log and for point memory. A close sequence restores connection parameters and ends or
 * aborts the transaction. Each phase installs its own Handler in mCurrentHandler, and BLE
 * callbacks only post messages to it, so protocol state changes on the handler thread.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.LogDataInfo;
import com.dradania.casiolib.ble.client.GattClientService.WatchDataUserInterfaceBase.PointMemoryDataInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.crc.CalcCrcApi;

/**
 * One instance drives one transfer. mNotifyCompleteEvent is set and never cleared, so only the
 * first completion outcome of an instance reaches GattClientService.
 */
public class WatchDataForLogReceiver {

    // region [Var]

    private static final WatchDataType WATCH_DATA_TYPE = WatchDataType.LOG_AND_POINT_MEMORY;

    /**
     * Used twice: after Start Transaction while waiting for the watch's start state, and after the
     * last byte arrives while waiting for Confirmation All Data. On expiry MSG_INTERRUPT_NORMAL is
     * posted and the current phase closes normally.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME      = TimeUnit.SECONDS.toMillis(5);   // 時計側の状態変更監視
    /**
     * Per-write watchdog. Each requestWrite* call schedules MSG_INTERRUPT_ABNORMAL tagged with
     * BLE_RESULT_TIMEOUT_TOKEN after 10 s, and every listener callback removes those tagged
     * messages before posting its own.
     */
    private static final long BLE_RESULT_TIMEOUT_TIME      = TimeUnit.SECONDS.toMillis(10);  // BLEの処理結果待ち
    /**
     * How long the transfer prompt may stay unanswered. On expiry the handler reports a failed
     * completion without a popup and closes normally.
     */
    private static final long USER_REQUEST_TIMEOUT_TIME    = TimeUnit.SECONDS.toMillis(30);
    /** BLE処理結果待ちの時間切れメッセージを識別する */
    private static final Object BLE_RESULT_TIMEOUT_TOKEN = new Object();

    /**
     * 他のスレッドから参照するのでvolatileとする.
     */
    private volatile Looper mHandlerThreadLooper;

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final BluetoothDevice mDevice;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final IOnFinishListener mCallback;

    /**
     * Callbacks from GattClientService. They are registered in the token task of
     * loadLogAndPointMemory and removed in finish. They arrive off the handler thread, so they
     * only post messages, set a flag, or (for the header selection) start the next receive step
     * directly.
     */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface = new GattClientService.WatchDataUserInterfaceBase() {
        @Override
        public void onWatchDataTransmitAskResult(BluetoothDevice aDevice, WatchDataType aDataType, boolean aTransmitNow) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitAskResult() device=" + aDevice + ", type=" + aDataType + ", transmit=" + aTransmitNow);
            // Events for other devices or other data types are ignored.
            if ((aDataType == WATCH_DATA_TYPE) && mDevice.equals(aDevice)) {
                final Handler currentHandler = mCurrentHandler;
                if (currentHandler != null) {
                    // ハンドラーのスレッドで処理する
                    currentHandler.sendEmptyMessage(aTransmitNow ? MSG_USER_TRANS_START : MSG_USER_TRANS_NOT_START);
                }
            }
        }

        @Override
        public void onWatchDataTransmitCancelRequest(BluetoothDevice aDevice, WatchDataType aDataType) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitCancelRequest() device=" + aDevice + ", type=" + aDataType);
            if ((aDataType == WATCH_DATA_TYPE) && mDevice.equals(aDevice)) {
                // Only raises the flag. The receive handler checks it when the next air-data
                // packet arrives, the file suffix then becomes "cancel", and the close sequence
                // reports reason -2 when the transfer was still incomplete.
                mUserCanceled = true;
            }
        }

        @Override
        public void onSelectLogHeaderAndTransmit(BluetoothDevice aDevice, List<Calendar> aDateList) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onSelectLogHeaderAndTransmit() device=" + aDevice + ", date-list=" + aDateList);
            if (mDevice.equals(aDevice)) {
                // mHeaderParser exists only after the header block was received successfully, and
                // finish clears it. A selection that arrives without a parser ends the run as a
                // failure.
                if (mHeaderParser == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onSelectLogHeaderAndTransmit() header parser is null.");
                    finish(false);
                    return;
                }
                // Runs on the caller's thread, not the handler thread. It computes the selected
                // total and starts the chain of per-log receives.
                startReceiveLogData(aDateList);
            }
        }
    };

    /**
     * Replaced at the start of every phase. It is volatile because BLE and UI callbacks read it
     * from other threads. While it is still null, callbacks are dropped.
     */
    private volatile Handler mCurrentHandler = null;
    private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
    /** データ転送中の接続パラメータ（MTUサイズ・セクタサイズ） */
    private RemoteCasioWatchFeaturesService.ConvoyData mCurrentParameterData = null;

    private String mWatchName;
    private String mStartTimeStr;
    private LogAndPointMemoryHeaderParser mHeaderParser;
    /**
     * Set once from all enabled blocks after the header arrives, then overwritten with the total
     * of the user's selection in startReceiveLogData. The close sequence uses it to decide whether
     * category 0x10 needs an End Transaction.
     */
    private long mTotalDataLength = 0;  // 今回データ転送するデータ全長
    /**
     * Advanced by the header-derived length of each completed block. ReceiveData adds its own
     * in-progress index to it when reporting progress.
     */
    private long mTransDataLength = 0;  // 今回データ転送済みのデータ長
    /**
     * Last percentage sent. The close sequence re-sends it with the canceled flag after a user
     * cancel.
     */
    private int mLastNotifyProgress = 0;
    private volatile boolean mUserCanceled = false;

    /** 転送完了を通知済みの場合はtrue */
    private volatile boolean mNotifyCompleteEvent = false;

    /** シーケンスの結果情報 */
    private volatile WatchDataSequenceResultInfo mResultInfo = null;

    private static final String NAME_STATE_SUCCESS  = "success";
    private static final String NAME_STATE_FAIL     = "fail";
    private static final String NAME_STATE_CANCEL   = "cancel";
    private static final String NAME_DATA_LOG_HEADER = "header";
    private static final String NAME_DATA_LOG_DATA   = "data";
    private static final String NAME_DATA_POINT_MEMORY = "point";
    /**
     * Captured once per run in loadLogAndPointMemory, so every file saved in one run shares the
     * same prefix.
     */
    private static final String START_TIME_FORMAT = "yyyyMMddHHmm";

    /** 接続処理のToken */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    // endregion

    // region [static]

    // CCC書き込み完了
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 1;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 2;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 3;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 4;
    // DataRequestSP, Convoy書き込み完了
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 5;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 6;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 7;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 8;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 9;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 10;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 11;
    private static final int MSG_FINISH_WRITE_CONVOY_START_STATE = 12;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 13;
    private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER = 14;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 15;
    // 時計側からの変更通知
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 50;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 51;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 52;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 53;
    private static final int MSG_CHANGED_CONVOY_START_STATE = 54;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 55;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER = 56;
    private static final int MSG_CHANGED_CONVOY_AIR_DATA = 57;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 58;
    // 途中終了
    private static final int MSG_INTERRUPT_NORMAL = 98;
    /**
     * Besides meaning "abort abnormally", this value serves as the empty marker in the listener's
     * expected-message slot and queues. A completion that arrives with nothing expected therefore
     * turns into an abnormal interrupt, except for CCC writes, which ignore it.
     */
    private static final int MSG_INTERRUPT_ABNORMAL = 99;
    // ユーザー操作
    private static final int MSG_USER_TRANS_START = 91;
    private static final int MSG_USER_TRANS_NOT_START = 92;
    private static final int MSG_USER_REQUEST_TIMEOUT = 90;

    /**
     * Address and length passed with Start Transaction when the header block is requested under
     * category 0x0F.
     */
    private static final int READ_HEADER_ADDRESS = 0x1000;
    private static final int READ_HEADER_ALL_DATA_SIZE = 0x2000;

    /**
     * SUCCESS ends the open transactions with End Transaction. The two interrupt kinds send Abort
     * Transaction instead. INTERRUPT_ABNORMAL also makes the close sequence report failure with a
     * popup, and the kind selects the argument of createFromFailReason.
     */
    private enum CloseType {
        SUCCESS,
        INTERRUPT_NORMAL,
        INTERRUPT_ABNORMAL
    }

    /**
     * Reads fields from the received header block without copying it. Bytes 0-3 hold a disable
     * mask for logs 1-20, each log has a 0x40-byte record at 0x40*n, and bytes 0x1000 and 0x1040
     * hold the point-memory disable bit and record count. All multi-byte fields are little-endian.
     */
    private static class LogAndPointMemoryHeaderParser {
        private static final int ONE_LOG_HEADER_SIZE = 0x40;
        private static final int LOG_GROUP_HEADER_ADDRESS = 0x1000;
        private static final int ONE_POINT_MEMORY_HEADER_SIZE = 0x40;
        private static final int POINT_MEMORY_GROUP_HEADER_ADDRESS = 0x2000;
        private static final int FIRST_LOG_DATA_ADDRESS = 0xD000;
        private static final int ONE_LOG_DATA_SIZE = 0x1D000;
        private static final int FIRST_POINT_MEMORY_DATA_ADDRESS = 0x251000;
        private static final int ONE_POINT_MEMORY_DATA_SIZE = 35;

        private final byte [] mData;

        public LogAndPointMemoryHeaderParser(byte [] aData) {
            mData = aData;
        }

        /**
         * Sums every enabled log plus point memory. Example: logs 1 and 2 enabled with 3200 and
         * 640 bytes and four point records, so 3200 + 640 + 4*35 = 3980.
         */
        public long getAllEnabledDataTotalLength() {
            long totalLength = 0;
            for (int logIndex = 1; (logIndex <= 20); logIndex++) {
                if (isEnableLog(logIndex)) {
                    totalLength += getLogTotalLength(logIndex);
                }
            }
            if (isEnablePointMemory()) {
                totalLength += getPointMemoryTotalLength();
            }

            return totalLength;
        }

        /**
         * Builds a 32-bit little-endian mask from bytes 0-3. A set bit n-1 disables log n.
         * Example: the bytes 05 00 00 00 give mask 5, so logs 1 and 3 are disabled and log 2 is
         * enabled. A block shorter than 4 bytes treats every log as disabled.
         */
        public boolean isEnableLog(int aLogIndex) {
            if (mData.length < 4) {
                return false;
            }
            int disableBit = 0;
            for (int index = 0; (index < 4); index++) {
                disableBit |= (mData[index] & 0xFF) << (index * 8);
            }

            return ((disableBit & (1 << (aLogIndex - 1))) == 0);
        }

        public WatchDataUserInterfaceBase.LogHeaderDataInfo getLogHeaderDataInfo(int aLogIndex) {
            // Log n's record starts at 0x40*n, so log 1 is at 0x40 and log 20 at 0x500. A block
            // too short for the date fields yields null, and notifyLogHeaderDataInfo callers skip
            // that log.
            final int offset = ONE_LOG_HEADER_SIZE * aLogIndex;
            if (mData.length < offset + 12) {
                return null;
            }

            final int dataCount = (mData[offset + 0] & 0xFF) | ((mData[offset + 1] & 0xFF) << 8);
            final int dataSize = (mData[offset + 4] & 0xFF) | ((mData[offset + 5] & 0xFF) << 8);
            final int year = (mData[offset + 6] & 0xFF) | ((mData[offset + 7] & 0xFF) << 8);
            final int month = mData[offset + 8] & 0xFF;
            final int day = mData[offset + 9] & 0xFF;
            final int hour = mData[offset + 10] & 0xFF;
            final int minute = mData[offset + 11] & 0xFF;
            final int second = mData[offset + 12] & 0xFF;
            // The date fields are set on a UTC calendar, and Calendar months are zero-based, so
            // the stored month is reduced by one.
            Calendar dateCalendar = TimeCorrectInfo.getCommonCalendarUTC(0);  // GMTを対象に変換
            dateCalendar.set(year, month - 1, day, hour, minute, second);


            WatchDataUserInterfaceBase.LogHeaderDataInfo result = new WatchDataUserInterfaceBase.LogHeaderDataInfo();
            result.mDataCount = dataCount;
            result.mDataSize = dataSize;
            result.mDate = dateCalendar;
            return result;
        }

        /**
         * Length of a log block is record count times record size. Example: 100 records of 32
         * bytes give 3200 bytes, which is both the read length sent to the watch and the amount
         * added to mTransDataLength.
         */
        public int getLogTotalLength(int aLogIndex) {
            final int offset = ONE_LOG_HEADER_SIZE * aLogIndex;
            if (mData.length < offset + 5) {
                return 0;
            }

            final int dataCount = (mData[offset + 0] & 0xFF) | ((mData[offset + 1] & 0xFF) << 8);
            final int dataSize = (mData[offset + 4] & 0xFF) | ((mData[offset + 5] & 0xFF) << 8);
            return dataCount * dataSize;
        }

        /**
         * Returns the first log, 1-20, whose stored date equals the calendar's fields, or -1. The
         * comparison uses aCalender's own field values, so it must carry the same zone as the
         * header dates (UTC), as the LogHeaderDataInfo dates do. The loop stops at the first
         * record that does not fit in the block.
         */
        public int getLogNumEquealsOpenCalendar(Calendar aCalender) {
            for (int logIndex = 1; (logIndex <= 20); logIndex++) {
                final int offset = ONE_LOG_HEADER_SIZE * logIndex;
                if (mData.length < offset + 12) {
                    break;
                }

                final int year = (mData[offset + 6] & 0xFF) | ((mData[offset + 7] & 0xFF) << 8);
                final int month = mData[offset + 8] & 0xFF;
                final int day = mData[offset + 9] & 0xFF;
                final int hour = mData[offset + 10] & 0xFF;
                final int minute = mData[offset + 11] & 0xFF;
                final int second = mData[offset + 12] & 0xFF;

                if ((aCalender.get(Calendar.YEAR) == year) &&
                        (aCalender.get(Calendar.MONTH) + 1 == month) &&
                        (aCalender.get(Calendar.DAY_OF_MONTH) == day) &&
                        (aCalender.get(Calendar.HOUR_OF_DAY) == hour) &&
                        (aCalender.get(Calendar.MINUTE) == minute) &&
                        (aCalender.get(Calendar.SECOND) == second)) {
                    return logIndex;
                }
            }

            return -1;
        }

        /**
         * Point memory counts only when bit 0 of byte 0x1000 is clear and at least one record
         * exists. A zero count therefore both disables it and keeps it out of every total.
         */
        public boolean isEnablePointMemory() {
            if (mData.length <= LOG_GROUP_HEADER_ADDRESS) {
                return false;
            }
            int disableBit = mData[LOG_GROUP_HEADER_ADDRESS] & 0xFF;
            return ((disableBit & 1) == 0) && (getPointMemoryTotalLength() > 0);
        }

        public int getPointMemoryDataCount() {
            // The count is a single byte, so at most 255 records of 35 bytes (8925 bytes) can be
            // requested.
            final int offset = LOG_GROUP_HEADER_ADDRESS + ONE_POINT_MEMORY_HEADER_SIZE;
            if (mData.length <= offset) {
                return 0;
            }
            return mData[offset] & 0xFF;
        }

        public int getPointMemoryTotalLength() {
            return getPointMemoryDataCount() * ONE_POINT_MEMORY_DATA_SIZE;
        }

        /**
         * Log n starts at 0xD000 plus n-1 strides of 0x1D000. Example: log 3 starts at 0xD000 +
         * 0x3A000 = 0x47000.
         */
        public int getLogAddress(int aLogIndex) {
            return FIRST_LOG_DATA_ADDRESS + (ONE_LOG_DATA_SIZE * (aLogIndex - 1));
        }

        public int getPointMemoryAddress() {
            return FIRST_POINT_MEMORY_DATA_ADDRESS;
        }
    }

    /**
     * Bridges the BLE service's callbacks to the current handler. Every write first registers the
     * message expected on its completion here, so each completion can be translated into that
     * message on arrival.
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /** DataRequestSP CCC, Convoy CCC 書き込み完了時のメッセージ */
        private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
        /** 書き込み完了時のメッセージを書き込み順に保持 */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
        private final Object mCallbackMsgLock = new Object();

        public void setOneTimeWriteCccCallbackMsg(int aMsg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = aMsg;
            }
        }

        public int getOneTimeWriteCccCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int result = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;

                return result;
            }
        }

        @Override
        public void onWriteDataRequestSPCcc(int aState) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteDataRequestSPCcc state=" + aState + ", msg=" + msg);
            // A CCC completion with no registered expectation is dropped instead of aborting the
            // phase.
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(aState, msg);
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int aMsg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(aMsg);
            }
        }

        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                if (mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    return MSG_INTERRUPT_ABNORMAL;
                }
                return mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
            }
        }

        @Override
        public void onWriteDataRequestSP(int aState) {
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteDataRequestSP state=" + aState + ", msg=" + msg);
            // Both the retry path and the close path continue after an Abort Transaction, so a
            // failed abort must not stop them.
            if (msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION) {
                // Abort Transactionは失敗しても成功として扱う
                aState = BluetoothGatt.GATT_SUCCESS;
            }
            callHandler(aState, msg);
        }
        @Override
        public void onChangedDataRequestSP(byte aCommands, byte aCategories, int aAddress, int aLength) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onChangedDataRequestSP commands=" + aCommands + ", categories=" + CasioLibUtil.toHexString(aCategories));

            int msg = MSG_INTERRUPT_ABNORMAL;
            // Only categories 0x0E, 0x0F and 0x10 and the four command values map to a message.
            // Any other notification becomes MSG_INTERRUPT_ABNORMAL and ends the current phase.
            if ((aCategories == 0x0E) || (aCategories == 0x0F) || (aCategories == 0x10)) {
                if (aCommands == 0x00) {
                    msg = MSG_CHANGED_DRSP_START_TRANSACTION;
                } else if (aCommands == 0x09) {
                    msg = MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA;
                } else if (aCommands == 0x06) {
                    msg = MSG_CHANGED_DRSP_RESTART_SECTOR;
                } else if (aCommands == 0x07) {
                    msg = MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END;
                }
            }
            callHandler(BluetoothGatt.GATT_SUCCESS, msg);
        }

        @Override
        public void onWriteConvoyCcc(int aState) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteConvoyCcc state=" + aState + ", msg=" + msg);
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(aState, msg);
            }
        }

        @Override
        public void onChangedConvoy(byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onChangedConvoy value=" + CasioLibUtil.toHexString(aValue));
            RemoteCasioWatchFeaturesService.ConvoyData data = new RemoteCasioWatchFeaturesService.ConvoyData(aValue);
            int msg = MSG_INTERRUPT_ABNORMAL;
            // The kind selects the message. An unknown kind becomes an abnormal interrupt. The
            // parsed data travels in msg.obj so the handler can validate it again.
            switch (data.getKindOfData()) {
                case 0: msg = MSG_CHANGED_CONVOY_START_STATE; break;
                case 4: msg = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER; break;
                case 2: msg = MSG_CHANGED_CONVOY_CURRENT_PARAMETER; break;
                case 5: msg = MSG_CHANGED_CONVOY_AIR_DATA; break;
                case 3: msg = MSG_CHANGED_CONVOY_FAIL_REASON; break;
            }
            callHandler(BluetoothGatt.GATT_SUCCESS, msg, data);
        }

        public void setOneTimeWriteConvoyCallbackMsg(int aMsg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(aMsg);
            }
        }

        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                if (mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    return MSG_INTERRUPT_ABNORMAL;
                }
                return mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
            }
        }

        @Override
        public void onWriteConvoy(int aState) {
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWriteConvoy state=" + aState + ", msg=" + msg);
            callHandler(aState, msg);
        }

        private void callHandler(int aState, int aMsg) {
            callHandler(aState, aMsg, null);
        }

        /**
         * Every callback passes through here. A non-success GATT status replaces the expected
         * message with MSG_INTERRUPT_ABNORMAL, and nothing is posted before the first phase
         * installs a handler.
         */
        private void callHandler(int aState, int aMsg, Object aObject) {
            if (aMsg == MSG_INTERRUPT_ABNORMAL) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - callHandler interrupt abnormal.");
            }

            final Handler handler = mCurrentHandler;
            if (handler != null) {
                // 割り込み処理を入れる前に時間切れ処理を削除しておく
                handler.removeMessages(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN);

                if (aState == BluetoothGatt.GATT_SUCCESS) {
                    if (aObject == null) {
                        handler.sendEmptyMessage(aMsg);
                    } else {
                        handler.sendMessage(handler.obtainMessage(aMsg, aObject));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver is failed. what=" + aMsg);
                    handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                }
            }
        }
    };

    // endregion

    // region [Constructor]

    public WatchDataForLogReceiver(final GattClientService aService,final ConnectWatchClient aWatchClient, final IOnFinishListener aCallback) {
        this(aService, aWatchClient, aCallback, false);
    }

    /**
     * In configuration mode the ready sequence skips the user prompt, and the close sequence
     * writes back the connection parameters the watch reported instead of the finish-transfer
     * values.
     */
    WatchDataForLogReceiver(final GattClientService aService, final ConnectWatchClient aWatchClient, final IOnFinishListener aCallback, boolean onConfiguration) {
        mGattClientService = aService;
        mConnectWatchClient = aWatchClient;
        mWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
        mDevice = aWatchClient.getDevice();
        mDeviceType = aWatchClient.getDeviceType();
        mCallback = aCallback;

        onCongiuration = onConfiguration;
    }

    private boolean onCongiuration;

    // endregion

    // region [accessor]

    private WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    private void updateWatchInfo(WatchInfo aWatchInfo) {
        mGattClientService.updateWatchInfo(aWatchInfo);
    }

    /**
     * Every saved file name starts with the watch name and the start time, for example "<name>_<12
     * digits>_header_success".
     */
    private String getFileNamePrefix() {
        return mWatchName + "_" + mStartTimeStr;
    }

    // region [delegate]

    public interface IOnFinishListener {
        /**
         * 通信の終了時のコールバック.
         * @param success 成功時はtrueとする.
         */
        void onFinish(boolean success);
    }

    // endregion

    // endregion

    // region [public method]

    /**
     * 接続処理のTokenを取得してからログ/ポイントメモリの読み込みを開始する.
     */
    public void loadLogAndPointMemory() {
        // Without the features service the run fails at once, before any token is requested or
        // thread started.
        if (mWatchFeaturesService == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - loadLogAndPointMemory() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - loadLogAndPointMemory() post");
        // All setup runs inside the token task, so nothing touches the link until the token is
        // granted.
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_FOR_LOG_RECEIVER, new ConnectWatchClient.ConnectionProcessTokenTask() {
            @Override
            protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - loadLogAndPointMemory() run");

                mConnectionProcessToken = aToken;
                // A new HandlerThread is created for each run. finish quits its looper, which
                // discards every queued or delayed message of all phases.
                HandlerThread ht = new HandlerThread("watchdata-receiver-handler");
                ht.start();
                mHandlerThreadLooper = ht.getLooper();

                mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                // 保存ファイル名に使用する
                mWatchName = getWatchInfo().getName();
                // The name and time are read once, so all files of this run share one prefix.
                mStartTimeStr = DateFormat.format(START_TIME_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString();

                startLoadLogAndPointMemory();
            }
        });
    }

    // endregion

    // region [private method]

    /**
     * 転送準備シーケンスの後にログヘッダデータの受信を開始する.
     */
    private void startLoadLogAndPointMemory() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startLoadLogAndPointMemory()");

        mGattClientService.notifyWatchDataTransmitStarted(mDevice, WATCH_DATA_TYPE);

        // The listener runs on the handler thread once the ready sequence reports. mResultInfo
        // already exists by then, because startReadyToTransDataSequence creates it first.
        startReadyToTransDataSequence(new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                mResultInfo.finishWriteAirData();
                if (success) {
                    // 前段処理が終わったのでヘッダデータの受信を開始
                    startReceiveLogHeaderData();
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * Reads the 0x2000-byte header block under category 0x0F as one unsectored unit. On success it
     * parses the block, resets the counters and publishes the header list. The run then waits for
     * onSelectLogHeaderAndTransmit.
     */
    private void startReceiveLogHeaderData() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogHeaderData()");
        startReceiveData(new IOnFinishReceiveDataListener() {
            @Override
            public void onFinish(boolean success, byte[] aData) {
                // 受け取ったデータをバックアップ
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogHeaderData() finished success=" + success);
                // Saved whether or not the receive succeeded, so a failed or partial block is kept
                // with a "fail" or "cancel" suffix. aData is null when no transaction had started.
                WatchDataManager.saveNewBinaryData(mGattClientService, aData, mDeviceType, WATCH_DATA_TYPE, getFileNamePrefix(), getFileNameSuffix(NAME_DATA_LOG_HEADER, success));

                mResultInfo.finishWriteAirData();

                if (success) {
                    mHeaderParser = new LogAndPointMemoryHeaderParser(aData);
                    // Provisional total of all enabled data. startReceiveLogData replaces it with
                    // the total of the selection.
                    mTotalDataLength = mHeaderParser.getAllEnabledDataTotalLength();
                    mTransDataLength = 0;
                    mLastNotifyProgress = 0;

                    // 受け取ったヘッダ情報を通知
                    notifyLogHeaderDataReceived();
                } else {
                    finish(false);
                }
            }
        }, (byte) 0x0F, READ_HEADER_ADDRESS, READ_HEADER_ALL_DATA_SIZE, false);
    }

    /**
     * Dates that match no header, or match a disabled log, are skipped. Enabled point memory is
     * always added, whatever dates were selected.
     */
    private void startReceiveLogData(final List<Calendar> aDateList) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogData() headerList=" + aDateList);

        final LogAndPointMemoryHeaderParser parser = mHeaderParser;

        long totalLength = 0;
        List<Integer> targetLogNums = new ArrayList<Integer>();
        for (Calendar date : aDateList) {
            final int logNum = parser.getLogNumEquealsOpenCalendar(date);
            if ((1 <= logNum) && (parser.isEnableLog(logNum))) {
                totalLength += parser.getLogTotalLength(logNum);
                targetLogNums.add(logNum);
            }
        }
        if (parser.isEnablePointMemory()) {
            totalLength += parser.getPointMemoryTotalLength();
        }
        mTotalDataLength = totalLength;
        // Example: two selected logs of 3200 and 640 bytes and no point memory give 3840 bytes,
        // and progress starts at 0%. A zero total reports no data and empty lists, then closes
        // successfully.
        if (totalLength > 0) {
            notifyWatchDataTransmitProgress(mTransDataLength, totalLength);
            startReceiveLogData(targetLogNums.iterator());
        } else {
            mGattClientService.notifyWatchDataTransmitNoData(mDevice, WATCH_DATA_TYPE);
            mGattClientService.notifyLogAndPointMemoryDataReceived(mDevice, new ArrayList<LogDataInfo>(), new ArrayList<PointMemoryDataInfo>());

            // データが無いので成功として終了
            startCloseSequence(new IOnFinishListener() {
                @Override
                public void onFinish(boolean success) {
                    finish(success);
                }
            }, CloseType.SUCCESS, false);
        }
    }

    /**
     * Each call reads one block and schedules the next through nextTask. When the iterator is
     * empty, 21 stands for point memory, because log numbers run 1-20. After point memory the
     * close sequence runs.
     */
    private void startReceiveLogData(final Iterator<Integer> aTargetLogNumIterator) {
        final int logNum = (aTargetLogNumIterator.hasNext()) ? aTargetLogNumIterator.next() : 21;
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveLogData() logNum=" + logNum);
        final boolean isLogData = (logNum <= 20);
        final LogAndPointMemoryHeaderParser parser = mHeaderParser;
        final int totalLength = (isLogData) ? parser.getLogTotalLength(logNum) : parser.getPointMemoryTotalLength();

        final Runnable nextTask = new Runnable() {
            @Override
            public void run() {
                if (isLogData) {
                    startReceiveLogData(aTargetLogNumIterator);
                } else {
                    startCloseSequence(new IOnFinishListener() {
                        @Override
                        public void onFinish(boolean success) {
                            finish(success);
                        }
                    }, CloseType.SUCCESS, false);
                }
            }
        };

        // A disabled block is skipped by running the next task at once, without any transaction.
        if ((isLogData) ? (parser.isEnableLog(logNum)) : parser.isEnablePointMemory()) {
            final int address = (isLogData) ? parser.getLogAddress(logNum) : parser.getPointMemoryAddress();
            startReceiveData(new IOnFinishReceiveDataListener() {
                @Override
                public void onFinish(boolean success, byte[] aData) {
                    // ログデータをバックアップ
                    WatchDataManager.saveNewBinaryData(mGattClientService, aData, mDeviceType, WATCH_DATA_TYPE, getFileNamePrefix(),
                            (isLogData) ? getFileNameSuffixForLogData(logNum, success) : getFileNameSuffix(NAME_DATA_POINT_MEMORY, success));
                    mResultInfo.finishWriteAirData();

                    if (success) {
                        if (isLogData) {
                            notifyLogDataReceived(parser.getLogHeaderDataInfo(logNum), aData);
                        } else {
                            notifyPointMemoryDataReceived(parser.getPointMemoryDataCount(), aData);
                        }

                        // Progress advances by the length requested from the header, not by the
                        // bytes actually returned.
                        mTransDataLength += totalLength;

                        nextTask.run();
                    } else {
                        finish(false);
                    }
                }
            }, (byte) 0x10, address, totalLength, true);
        } else {
            nextTask.run();
        }
    }

    private String getFileNameSuffix(String aDataName, boolean success) {
        // The suffix reflects the outcome, for example "_data3_success", "_point_cancel", or
        // "_header_fail" when the run failed without a user cancel.
        return "_" + aDataName + "_" + ((success) ? NAME_STATE_SUCCESS : (mUserCanceled) ? NAME_STATE_CANCEL : NAME_STATE_FAIL);
    }

    private String getFileNameSuffixForLogData(int aLogNum, boolean success) {
        // Logデータは複数あるのでログ番号を付ける.
        String name = NAME_DATA_LOG_DATA + String.valueOf(aLogNum);
        return getFileNameSuffix(name, success);
    }

    /**
     * The completion notification is sent first and is suppressed if one was already sent. The
     * looper is quit next, so no later handler message can run. Then the listeners are
     * unregistered, the token is released, and the owner callback runs last.
     */
    private void finish(final boolean success) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - finish() success=" + success);

        // 未通知の場合のみ完了を通知する
        notifyWatchDataTransmitCompleted(success, false, -1, null);

        mHeaderParser = null;

        mHandlerThreadLooper.quit();
        mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        if (mConnectionProcessToken != null) {
            mConnectionProcessToken.releaseToken();
            mConnectionProcessToken = null;
        }

        mCallback.onFinish(success);
    }

    /**
     * 転送準備シーケンス（CCC有効化・開始状態の確認・接続パラメータの設定）を開始する.
     */
    private void startReadyToTransDataSequence(final IOnFinishListener aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence().");

        mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        // 準備シーケンスはカテゴリ0x0Eで記録する.
        mResultInfo.startWriteAirData((byte) 0x0E);
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice,  mResultInfo);

        // 再初期化
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            private boolean mWriteConvoyCurrentParameterAll0;
            private boolean mWriteConvoyConnectionParameterNotChange;

            @Override
            public void handleMessage(Message msg) {
                // mClose is set when control passes to the close sequence, so messages still
                // queued for this handler are dropped.
                if (mClose) {
                    return;
                }

                final Object obj = msg.obj;
                switch (msg.what) {
                    case MSG_FINISH_WRITE_DRSP_CCC_ENABLE: {
                        // CCC Enable終了 -> Write Convoy CCC Enable
                        requestWriteConvoyCcc(true);
                        break;
                    }

                    case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE: {
                        // Convoy CCC Enable終了 -> DataRequestSP Start Transaction
                        requestWriteDataRequestSP((byte) 0x00, (byte) 0x0E);
                        break;
                    }

                    case MSG_FINISH_WRITE_DRSP_START_TRANSACTION: {
                        // Start Transaction送信完了 -> Convoy START STATEを書き込む
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromStartState());

                        // ここで時計側の状態変化監視を入れておく
                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                        break;
                    }
                    case MSG_CHANGED_DRSP_START_TRANSACTION: {
                        // In configuration mode the prompt is skipped and the connection-parameter
                        // round starts at once.
                        if (onCongiuration) {
                            // 設定中はユーザーに問い合わせずに接続パラメータを書き込む
                            mWriteConvoyConnectionParameterNotChange = true;
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
                            return;
                        }

                        // ユーザーに転送の可否を問い合わせる
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyAirDataUpdateAsked()");
                        mGattClientService.notifyWatchDataTransmitAsked(mDevice, WATCH_DATA_TYPE);

                        // MSG_USER_TRANS_START or NOT_START is handled only while this timeout is
                        // queued.
                        sendEmptyMessageDelayed(MSG_USER_REQUEST_TIMEOUT, USER_REQUEST_TIMEOUT_TIME);
                        break;
                    }

                    case MSG_CHANGED_CONVOY_START_STATE: {
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        RemoteCasioWatchFeaturesService.ConvoyData startData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            startData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if ((startData != null) && (startData.getKindOfData() == 0)) {
                            mResultInfo.setStartStateReason(startData.getStartReason());

                            // A start state of 0 continues and waits for the watch's Start
                            // Transaction. Any other state closes normally, and reasons 1 and 2
                            // also report failure.
                            if (startData.getStartState() == 0) {
                                // wait for start transaction.
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() start state ok. wait for start transaction.");
                            } else {
                                byte reason = startData.getStartReason();

                                // 開始できない理由が1,2の場合は当日初回のみポップアップ表示する
                                if ((reason == 1) || (reason == 2)) {
                                    WatchInfo watchInfo = getWatchInfo();
                                    // The popup flag is true only when the stored warning time is
                                    // not today in GTS time. The time is then updated, so the
                                    // popup appears at most once a day while the notification
                                    // itself is still sent.
                                    boolean today = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
                                    if (!today) {
                                        watchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
                                        updateWatchInfo(watchInfo);
                                    }

                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyAirDataCannotUpdated() isToday=" + today);
                                    notifyWatchDataTransmitCompleted(false, !today, reason, null);
                                }
                                sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid start state data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }

                    // First round: after the "not change" write, this writes the Android
                    // parameters with 6000. Second round: it requests the current parameters and
                    // marks that the next current-parameter reply is to be echoed back.
                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER: {
                        if (mWriteConvoyConnectionParameterNotChange) {
                            mWriteConvoyConnectionParameterNotChange = false;
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(6000));
                        } else {
                            mWriteConvoyCurrentParameterAll0 = true;
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromCurrentParameter());
                        }
                        break;
                    }
                    case MSG_CHANGED_CONVOY_CURRENT_PARAMETER: {
                        RemoteCasioWatchFeaturesService.ConvoyData currentParaData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            currentParaData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        // Accepts only kind 2 with a positive MTU and a non-negative sector size.
                        // Anything else aborts abnormally.
                        if ((currentParaData != null) && (currentParaData.getKindOfData() == 2) &&
                                (currentParaData.getCurrentParameterMtuSize() > 0) && (currentParaData.getCurrentParameterDataSizeOf1Sector() >= 0)) {
                            mResultInfo.setMtuSize(currentParaData.getCurrentParameterMtuSize());

                            // First reply: the received parameters are written back unchanged.
                            // Second reply: they are kept as the transfer parameters and the
                            // sequence succeeds.
                            if (mWriteConvoyCurrentParameterAll0) {
                                // 受け取った値をそのまま書き戻す
                                mWriteConvoyCurrentParameterAll0 = false;
                                requestWriteConvoy(currentParaData);
                            } else {
                                // データ転送中の接続パラメータとして保持
                                mCurrentParameterData = currentParaData;
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                                aCallback.onFinish(true);
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid current parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }

                    case MSG_CHANGED_CONVOY_FAIL_REASON: {
                        RemoteCasioWatchFeaturesService.ConvoyData failData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            failData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        // A fail reason from the watch closes without writing one back. A no-issue
                        // reason counts as ABORT and closes normally, any other reason closes
                        // abnormally.
                        if ((failData != null) && (failData.getKindOfData() == 3)) {
                            if (failData.isFailReasonNoIssue()) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }

                            mClose = true;
                            startCloseSequence(aCallback, (failData.isFailReasonNoIssue()) ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }

                    case MSG_USER_TRANS_START: {
                        // The pending timeout shows that the prompt is still open. Removing it
                        // both accepts the answer and stops the 30 s expiry.
                        if (hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            removeMessages(MSG_USER_REQUEST_TIMEOUT);
                            mWriteConvoyConnectionParameterNotChange = true;
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
                        }
                        break;
                    }
                    case MSG_USER_TRANS_NOT_START: {
                        if (hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
                            removeMessages(MSG_USER_REQUEST_TIMEOUT);
                            mClose = true;
                            // A declined transfer records USER_CANCEL and writes a normal fail
                            // reason to the watch.
                            startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
                        }
                        break;
                    }
                    case MSG_USER_REQUEST_TIMEOUT: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() user_request_timeout");
                        // Reports failure without a popup before closing. mNotifyCompleteEvent
                        // then suppresses every later completion notice of this run.
                        notifyWatchDataTransmitCompleted(false, false, -1, null);
                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                        break;
                    }

                    case MSG_INTERRUPT_NORMAL: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() interrupt normal.");
                        mClose = true;

                        // Every normal interrupt in this phase, including the watch timeout and a
                        // non-zero start state, records ABORT and writes a fail reason.
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);

                        startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
                        break;
                    }
                    case MSG_INTERRUPT_ABNORMAL: {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() interrupt abnormal.");
                        mClose = true;
                        startCloseSequence(aCallback, CloseType.INTERRUPT_ABNORMAL, true);
                        break;
                    }

                    default: break;
                }
            }
        };

        // CCC Enable
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Runs one transaction: Start Transaction with the category, address and length, then packets
     * until confirmation. aUseSector selects the sector-by-sector exchange or a single unit closed
     * by End Transaction. aCallback gets the assembled bytes or failure.
     */
    private void startReceiveData(final IOnFinishReceiveDataListener aCallback, final byte aCategories, final int aAddress, final int aLength, final boolean aUseSector) {
        if (mResultInfo == null) {
            mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        }
        mResultInfo.startWriteAirData(aCategories);
        // Relies on mCurrentParameterData from the ready sequence for the MTU, and later for the
        // sector size.
        mResultInfo.setMtuSize(mCurrentParameterData.getCurrentParameterMtuSize());

        // 再初期化
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // Counters live in this handler, so they survive Abort/Start retries within one call
            // and start at zero for every new block.
            private boolean mClose = false;
            private ReceiveData mReceiveData = null;
            private int mMismatchCrcCount = 0;
            private int mMismatchSectorSizeCount = 0;
            private int mMismatchDataSizeCount = 0;
            private boolean mCancelReceiveDataForWaitRestart = false;

            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }

                final Object obj = msg.obj;
                switch (msg.what) {
                    // After an abort the same request is sent again. mReceiveData is cleared, so
                    // packets that arrive before the watch's new Start Transaction are rejected.
                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION: {
                        // Abort Transaction完了 -> Start Transactionからやり直す.
                        mReceiveData = null;
                        requestWriteDataRequestSP((byte) 0x00, aCategories, aAddress, aLength);
                        break;
                    }

                    case MSG_CHANGED_DRSP_START_TRANSACTION: {
                        mCancelReceiveDataForWaitRestart = false;
                        if (aUseSector) {
                            // A fresh buffer of aLength bytes is created for each Start
                            // Transaction notification. The sector size comes from the watch's
                            // current parameters.
                            mReceiveData = new ReceiveData(aLength, (int) mCurrentParameterData.getCurrentParameterDataSizeOf1Sector());
                        } else {
                            mReceiveData = new ReceiveData(aLength);
                        }
                        break;
                    }
                    case MSG_CHANGED_DRSP_RESTART_SECTOR: {
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on restart sector.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            // The partly received sector and any half-assembled packet are
                            // dropped. The wait flag is cleared, so the resent packets are
                            // accepted again.
                            mResultInfo.incrementRestartSectorCount();

                            // 受信途中のセクタデータを破棄して受信を再開する.
                            mCancelReceiveDataForWaitRestart = false;
                            mReceiveData.onRestartSector();
                        }
                        break;
                    }
                    case MSG_CHANGED_CONVOY_AIR_DATA: {
                        RemoteCasioWatchFeaturesService.ConvoyData airData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            airData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if ((airData == null) || (airData.getKindOfData() != 5)) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() invalid air data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on receive air data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            // The user cancel is honoured here, when a packet arrives, and closes
                            // normally with a fail reason written.
                            if (mUserCanceled) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() canceled from user.");
                                sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            } else if (mCancelReceiveDataForWaitRestart) {
                                // restartSectorを待っている状態の時は無視する
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() cancel receive data for wait restart.");
                            } else {
                                // 受けとったデータを格納.
                                if (mReceiveData.onReceive(airData.getAirData())) {
                                    if (mReceiveData.isReceivedAllData()) {
                                        // 受信完了した ConfirmationAllData 受信待受
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() all data received. wait for confirmation all data.");
                                        // If Confirmation All Data does not arrive within 5 s, the
                                        // receive closes normally.
                                        sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                                    }
                                } else {
                                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch crc count: " + mMismatchCrcCount);
                                    mCancelReceiveDataForWaitRestart = true;
                                    // One retry is allowed. Example: the first bad CRC makes the
                                    // count 1, below 2, so Restart Sector (sectored) or Abort
                                    // Transaction is sent. A second bad CRC makes it 2 and aborts
                                    // abnormally. Packets are ignored until the watch restarts.
                                    if (++mMismatchCrcCount < 2) {
                                        if (aUseSector) {
                                            requestWriteDataRequestSP((byte) 0x06, aCategories, 0, 0);  // Restart Sector
                                        } else {
                                            requestWriteDataRequestSP((byte) 0x03, aCategories, 0, 0);  // Abort Transaction
                                        }
                                    } else {
                                        sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END: {
                        // Removes the all-data watchdog if a sector end arrives after the last
                        // byte.
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        // セクタ転送の1区切りを受信
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not start transaction on sector end.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            // A complete sector resets both retry counters and is confirmed. A
                            // short sector is answered with Sector Fail, whose write completion
                            // triggers a Restart Sector.
                            if (mReceiveData.onSectorEnd()) {
                                mMismatchCrcCount = 0;
                                mMismatchSectorSizeCount = 0;
                                requestWriteDataRequestSP((byte) 0x07, aCategories, 0, 0);  // Confirmation Sector End
                            } else {
                                requestWriteDataRequestSP((byte) 0x08, aCategories, 0, 0);  // Confirmation Sector Fail
                            }
                        }
                        break;
                    }
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL: {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch sector size count: " + mMismatchSectorSizeCount);
                        // One Sector Fail retry is allowed. The second consecutive short sector
                        // ends the receive abnormally.
                        if (++mMismatchSectorSizeCount < 2) {
                            requestWriteDataRequestSP((byte) 0x06, aCategories, 0, 0);  // Restart Sector
                        } else {
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }
                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION: {
                        // In unsectored mode the transaction ends here, after the watch accepted
                        // End Transaction. The assembled data goes to the caller.
                        mClose = true;
                        if (mReceiveData != null) {
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        }
                        aCallback.onFinish((mReceiveData != null), (mReceiveData == null) ? null : mReceiveData.getAllData());
                        break;
                    }

                    case MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA: {
                        removeMessages(MSG_INTERRUPT_NORMAL);

                        // 全データの受信が終わったので確認
                        if (mReceiveData == null) {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() not receive data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        } else {
                            // A sector still being filled is committed first, so a final sector
                            // shorter than the sector size still counts.
                            if (!mReceiveData.isSectorEnd()) {
                                // 受信途中のセクタデータを確定させる
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() end sector on confirmation all data.");
                                mReceiveData.onSectorEnd();
                            }

                            if (mReceiveData.isReceivedAllData()) {
                                // 全データの受信完了
                                requestWriteDataRequestSP((byte) 0x09, aCategories, 0, 0);  // Confirmation All Data
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() mismatch data size count: " + mMismatchDataSizeCount);
                                // A size mismatch in unsectored mode is retried once through Abort
                                // and a new Start Transaction. In sectored mode it aborts
                                // abnormally at once.
                                if (!aUseSector) {
                                    if (++mMismatchDataSizeCount < 2) {
                                        requestWriteDataRequestSP((byte) 0x03, aCategories, 0, 0);  // Abort Transaction
                                    } else {
                                        sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                    }
                                } else {
                                    sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                }
                            }
                        }
                        break;
                    }
                    case MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA: {
                        // Unsectored reads still need End Transaction. Sectored reads finish once
                        // Confirmation All Data is written, and their transaction is ended by the
                        // close sequence.
                        if (!aUseSector) {
                            // セクタを使用しない場合はEnd Transactionを送信する.
                            requestWriteDataRequestSP((byte) 0x04, aCategories, 0, 0);
                        } else {
                            mClose = true;
                            if (mReceiveData != null) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                            }
                            aCallback.onFinish((mReceiveData != null), (mReceiveData == null) ? null : mReceiveData.getAllData());
                        }
                        break;
                    }

                    case MSG_CHANGED_CONVOY_FAIL_REASON: {
                        RemoteCasioWatchFeaturesService.ConvoyData failData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            failData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        if ((failData != null) && (failData.getKindOfData() == 3)) {
                            mClose = true;
                            if (failData.isFailReasonNoIssue()) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }
                            // Whatever was assembled so far is still handed back with success
                            // false, so the caller can save the partial block.
                            startCloseSequence(new IOnFinishListener() {
                                @Override
                                public void onFinish(boolean success) {
                                    aCallback.onFinish(false, (mReceiveData == null) ? null : mReceiveData.getAllData());
                                }
                            }, (failData.isFailReasonNoIssue()) ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }

                    case MSG_INTERRUPT_NORMAL: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() interrupt normal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                // The result is set only after the close sequence finishes. It is
                                // USER_STOP when the user cancelled, otherwise ABORT.
                                mResultInfo.setSequenceResult((mUserCanceled) ?
                                        WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                aCallback.onFinish(false, (mReceiveData == null) ? null : mReceiveData.getAllData());
                            }
                        }, CloseType.INTERRUPT_NORMAL, true);
                        break;
                    }
                    case MSG_INTERRUPT_ABNORMAL: {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startReceiveData() interrupt abnormal.");
                        mClose = true;
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                aCallback.onFinish(false, (mReceiveData == null) ? null : mReceiveData.getAllData());
                            }
                        }, CloseType.INTERRUPT_ABNORMAL, true);
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        // CasioDataRequest StartTransaction送信.
        requestWriteDataRequestSP((byte) 0x00, aCategories, aAddress, aLength);
    }

    /**
     * Closes in this order: optional fail-reason write (then a 3 s wait), connection parameters
     * "not change", two connection-parameter rounds, End or Abort Transaction, Convoy CCC disable,
     * then DRSP CCC disable. aCallback gets true only for SUCCESS. Any failure on the way reports
     * false at once.
     */
    private void startCloseSequence(final IOnFinishListener aCallback, final CloseType aCloseType, final boolean aWriteFailReason) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence(). type=" + aCloseType + ", writeFailReason=" + aWriteFailReason);

        // 再初期化
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            private boolean mWriteConvoyConnectionParameterNotChange;
            private boolean mWriteDrspEndTransactionGpsLogData;

            @Override
            public void handleMessage(Message msg) {
                if (mClose) {
                    return;
                }

                final Object obj = msg.obj;
                switch (msg.what) {
                    case MSG_FINISH_WRITE_DRSP_CCC_DISABLE: {
                        // DataRequestSP CCC Disable終了 -> 終了
                        mClose = true;
                        // An abnormal close reports failure with a popup. A user cancel before all
                        // bytes arrived re-sends the last progress as cancelled and reports reason
                        // -2. Other outcomes were already reported or are suppressed.
                        if (aCloseType == CloseType.INTERRUPT_ABNORMAL) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() abnormal");
                            notifyWatchDataTransmitCompleted(false, true, -1, null);
                        } else if ((mTransDataLength < mTotalDataLength) && (mUserCanceled)) {
                            // データ転送中のユーザー操作による終了
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() user cancel");
                            notifyWatchDataTransmitProgress(mLastNotifyProgress, true);
                            notifyWatchDataTransmitCompleted(false, false, -2, null);
                        }

                        aCallback.onFinish((aCloseType == CloseType.SUCCESS));
                        break;
                    }

                    case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE: {
                        // Convoy CCC Disable終了 -> DataRequestSP CCC Disable
                        requestWriteDataRequestSPCcc(false);
                        break;
                    }

                    case MSG_FINISH_WRITE_CONVOY_FAIL_REASON: {
                        if (aWriteFailReason) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() wait 3 seconds for stop transmit data...");
                            // This blocks the handler thread for 3 s after the fail reason is
                            // written. Callbacks arriving meanwhile stay queued until it wakes.
                            SystemClock.sleep(3000);
                        }
                        mWriteConvoyConnectionParameterNotChange = true;
                        requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForNotChange());
                        break;
                    }

                    case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER: {
                        // Second round, after the finish-parameter write. A successful close ends
                        // the open transactions, any other close aborts category 0x0E.
                        if (!mWriteConvoyConnectionParameterNotChange) {
                            // 接続パラメータ設定後にトランザクションを終了する
                            if (aCloseType == CloseType.SUCCESS) {
                                // With a non-zero total, category 0x10 is ended first and its
                                // completion then ends 0x0E. With nothing transferred only 0x0E is
                                // ended.
                                if (0 < mTotalDataLength) {
                                    mWriteDrspEndTransactionGpsLogData = true;
                                    requestWriteDataRequestSP((byte) 0x04, (byte) 0x10);
                                } else {
                                    mWriteDrspEndTransactionGpsLogData = false;
                                    requestWriteDataRequestSP((byte) 0x04, (byte) 0x0E);
                                }
                            } else {
                                requestWriteDataRequestSP((byte) 0x03, (byte) 0x0E);
                            }
                            break;
                        }

                        RemoteCasioWatchFeaturesService.ConvoyData paramData = null;
                        if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
                            paramData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
                        }
                        // First round: configuration mode writes the reported parameters back,
                        // otherwise the finish-transfer values 90, 100 and 6000 are written.
                        if ((paramData != null) && (paramData.getKindOfData() == 4)) {
                            mWriteConvoyConnectionParameterNotChange = false;
                            if (onCongiuration) {
                                requestWriteConvoy(paramData);
                            } else {
                                requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(90, 100, 6000));
                            }
                        } else {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() invalid connection parameter data.");
                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                        }
                        break;
                    }

                    case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION: {
                        // Abort Transaction送信(成功/失敗どちらも) -> Convoy CCC Disable
                        requestWriteConvoyCcc(false);
                        break;
                    }

                    case MSG_FINISH_WRITE_DRSP_END_TRANSACTION: {
                        if (mWriteDrspEndTransactionGpsLogData) {
                            // カテゴリ0x10の終了後にカテゴリ0x0Eを終了する
                            mWriteDrspEndTransactionGpsLogData = false;
                            requestWriteDataRequestSP((byte) 0x04, (byte) 0x0E);
                        } else {
                            // Success is reported with a popup only when at least one block was
                            // transferred. A close with no data reports nothing here.
                            if ((mTransDataLength > 0) && (aCloseType == CloseType.SUCCESS)) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() completed");
                                notifyWatchDataTransmitCompleted(true, true, 0, null);
                            }
                            requestWriteConvoyCcc(false);
                        }
                        break;
                    }

                    case MSG_INTERRUPT_NORMAL: {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() interrupt normal.");
                        mClose = true;
                        aCallback.onFinish(false);
                        break;
                    }
                    case MSG_INTERRUPT_ABNORMAL: {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - startCloseSequence() interrupt abnormal.");
                        mClose = true;
                        aCallback.onFinish(false);
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        // A successful close skips the fail reason by posting the write-completion message
        // directly. An interrupted close writes a fail reason only when asked to.
        if (aCloseType == CloseType.SUCCESS) {
            // 成功時はFail Reasonを書き込まずに終了処理へ
            mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
        } else {
            // プロトコルの通信途中解除を行う
            if (aWriteFailReason) {
                // Fail Reasonを書き込む
                requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason((aCloseType == CloseType.INTERRUPT_NORMAL)));
            } else {
                // Fail Reasonを書き込まずに終了処理へ
                mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
            }
        }
    }

    /**
     * Collects header info for each enabled log from 1 to 20, skipping records too short to hold a
     * date, and publishes the list for the user's selection.
     */
    private void notifyLogHeaderDataReceived() {
        final LogAndPointMemoryHeaderParser parser = mHeaderParser;

        final List<WatchDataUserInterfaceBase.LogHeaderDataInfo> headerList = new ArrayList<WatchDataUserInterfaceBase.LogHeaderDataInfo>();
        for (int i = 1; (i <= 20); i++) {
            if (parser.isEnableLog(i)) {
                final WatchDataUserInterfaceBase.LogHeaderDataInfo headerInfo = parser.getLogHeaderDataInfo(i);
                if (headerInfo != null) {
                    headerList.add(headerInfo);
                }
            }
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogHeaderDataReceived() headerList=" + headerList);
        mGattClientService.notifyLogHeaderDataReceived(mDevice, headerList);
    }

    /**
     * Splits one log block into fixed-size records and publishes them with empty point-memory
     * lists. A null header or null data publishes nothing.
     */
    private void notifyLogDataReceived(final WatchDataUserInterfaceBase.LogHeaderDataInfo aHeader, final byte[] aData) {
        if (aHeader == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() header data is null.");
            return;
        }
        if (aData == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() data is null.");
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() count=" + aHeader.mDataCount + ", size=" + aHeader.mDataSize);
        final List<LogDataInfo> result = new ArrayList<LogDataInfo>();
        for (int i = 0; (i < aHeader.mDataCount); i++) {
            // Parsing stops at the first record whose 32 bytes do not fit. Example: with 32-byte
            // records, record 2 needs at least 96 bytes.
            if (aData.length < (i * aHeader.mDataSize)  + 32) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() invalid data length. length="+ aData.length + ", HeaderCount=" + aHeader.mDataCount + ", size=" + aHeader.mDataSize + ", count=" + i);
                break;
            }
            final LogDataInfo dataInfo = new LogDataInfo();
            dataInfo.mLogHeaderDate = aHeader.mDate;
            final int offset = i * aHeader.mDataSize;
            // Record layout: byte 0 is skipped, year at 1-2 little-endian, month to second at 3-7,
            // latitude and longitude as little-endian doubles at 8 and 16, altitude float at 24,
            // pressure at 28, temperature at 30.
            final int year = (aData[1 + offset] & 0xFF) | ((aData[2 + offset] & 0xFF) << 8);
            final int month = aData[3 + offset] & 0xFF;
            final int day = aData[4 + offset] & 0xFF;
            final int hour = aData[5 + offset] & 0xFF;
            final int minute = aData[6 + offset] & 0xFF;
            final int second = aData[7 + offset] & 0xFF;
            Calendar dateCalendar = TimeCorrectInfo.getCommonCalendarUTC(0);  // GMTを対象に変換
            dateCalendar.set(year, month -1, day, hour, minute, second);
            dataInfo.mDate = dateCalendar;
            dataInfo.mLatitude = ByteBuffer.wrap(aData, 8 + offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            dataInfo.mLongitude = ByteBuffer.wrap(aData, 16 + offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            // Each optional field keeps its default when its bytes equal the stated marker.
            // Pressure is read as unsigned 16 bits, temperature as signed 16 bits.
            if ((aData[24 + offset] != (byte)0xff) || (aData[25 + offset] != (byte)0xff) || (aData[26 + offset] != (byte)0xff) || (aData[27 + offset] != 0x7f)) {
                // 海抜なしの場合は設定しない(0xffffff7fが値）
                dataInfo.mAltitude = ByteBuffer.wrap(aData, 24 + offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            }
            if ((aData[28 + offset] != (byte)0xff) || (aData[29 + offset] != (byte)0x7f)) {
                // 気圧なしの場合は設定しない(0xff7f）
                dataInfo.mPressure = ByteBuffer.wrap(aData, 28 + offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
            }
            if ((aData[30 + offset] != (byte) 0xff) || (aData[31 + offset] != (byte) 0x7f)) {
                // 温度なしの場合は設定しない(0xff7f）
                dataInfo.mTemperature = ByteBuffer.wrap(aData, 30 + offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
            }
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyLogDataReceived() logDataInfo=" + dataInfo);

            result.add(dataInfo);
        }
        mGattClientService.notifyLogAndPointMemoryDataReceived(mDevice, result, new ArrayList<PointMemoryDataInfo>());
    }

    /**
     * Splits the point-memory block into 35-byte records and publishes them with empty log lists.
     */
    private void notifyPointMemoryDataReceived(int aDataCount, final byte[] aData) {
        if (aData == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived() data is null.");
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived() count=" + aDataCount);
        final List<PointMemoryDataInfo> result = new ArrayList<PointMemoryDataInfo>();
        for (int i = 0; (i < aDataCount); i++) {
            // This guard checks only the total length, not the offset of record i.
            if (aData.length < 34) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived() invalid data length. length="+ aData.length + ", HeaderCount=" + aDataCount + ", count=" + i);
                break;
            }
            final PointMemoryDataInfo dataInfo = new PointMemoryDataInfo();
            final int offset = i * LogAndPointMemoryHeaderParser.ONE_POINT_MEMORY_DATA_SIZE;
            // Same layout as a log record shifted by one byte from latitude on: latitude at 9,
            // longitude at 17, altitude at 25, pressure at 29, temperature at 31, icon byte at 33.
            final int year = (aData[1 + offset] & 0xFF) | ((aData[2 + offset] & 0xFF) << 8);
            final int month = aData[3 + offset] & 0xFF;
            final int day = aData[4 + offset] & 0xFF;
            final int hour = aData[5 + offset] & 0xFF;
            final int minute = aData[6 + offset] & 0xFF;
            final int second = aData[7 + offset] & 0xFF;
            Calendar dateCalendar = TimeCorrectInfo.getCommonCalendarUTC(0);  // GMTを対象に変換
            dateCalendar.set(year, month -1, day, hour, minute, second);
            dataInfo.mDate = dateCalendar;
            dataInfo.mLatitude = ByteBuffer.wrap(aData, 9 + offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            dataInfo.mLongitude = ByteBuffer.wrap(aData, 17 + offset, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
            if ((aData[25 + offset] != (byte)0xff) || (aData[26 + offset] != (byte)0xff) || (aData[27 + offset] != (byte)0xff) || (aData[28 + offset] != 0x7f)) {
                // 海抜なしの場合は設定しない(0xffffff7fが値）
                dataInfo.mAltitude = ByteBuffer.wrap(aData, 25 + offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            }
            if ((aData[29 + offset] != (byte)0xff) || (aData[30 + offset] != (byte)0x7f)) {
                // 気圧なしの場合は設定しない(0xff7f)
                dataInfo.mPressure = ByteBuffer.wrap(aData, 29 + offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
            }
            if ((aData[31 + offset] != (byte)0xff) || (aData[32 + offset] != (byte)0x7f)) {
                // 温度なしの場合は設定しない(0xff7f)
                dataInfo.mTemperature = ByteBuffer.wrap(aData, 31 + offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
            }
            dataInfo.mIconID = aData[33 + offset] & 0xFF;
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyPointMemoryDataReceived() logDataInfo=" + dataInfo);
            result.add(dataInfo);
        }
        mGattClientService.notifyLogAndPointMemoryDataReceived(mDevice, new ArrayList<LogDataInfo>(), result);
    }

    /**
     * Converts bytes to a percentage clamped to 0-100. Example: 50000 of 200000 bytes gives 25. A
     * zero or negative total sends nothing.
     */
    private void notifyWatchDataTransmitProgress(long transmittedSize, long totalSize) {
        if (totalSize <= 0) {
            return;
        }

        notifyWatchDataTransmitProgress(Math.min(Math.max(0, (int)(transmittedSize * 100 / totalSize)), 100), false);
    }

    private void notifyWatchDataTransmitProgress(int progress, boolean canceled) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - notifyAirDataProgress() progress=" + progress + ", canceled=" + canceled);
        mLastNotifyProgress = progress;
        mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, WATCH_DATA_TYPE, mLastNotifyProgress, canceled);
    }

    /**
     * Only the first call reaches GattClientService. The flag is volatile because the handler
     * thread, the UI callback thread and finish may all call this.
     */
    public void notifyWatchDataTransmitCompleted(boolean success, boolean showPopup, int reason, byte[] data) {
        if (mNotifyCompleteEvent) {
            return;
        }
        mNotifyCompleteEvent = true;

        Log.d(Log.Tag.BLUETOOTH,"WatchDataForLogReceiver - notifyWatchDataTransmitCompleted() success=" + success + ", showPopup=" + showPopup + ", reason=" + reason);
        mGattClientService.notifyWatchDataTransmitCompleted(mDevice, WATCH_DATA_TYPE, success, showPopup, reason, data);
    }

    /**
     * Each request follows the same pattern: register the expected completion message, issue the
     * write, then arm the 10 s tagged timeout.
     */
    private void requestWriteDataRequestSPCcc(boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteDataRequestSPCcc() enable=" + aEnable);
        final Handler handler = mCurrentHandler;
        int msg = (aEnable) ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(aEnable);
        // If the completion was already posted before this check, its callback has already removed
        // older timeouts. Arming a new one now would later abort a finished step, so it is
        // skipped.
        if (!handler.hasMessages(msg)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteConvoyCcc(boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteConvoyCcc() enable=" + aEnable);
        final Handler handler = mCurrentHandler;
        int msg = (aEnable) ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(aEnable);
        if (!handler.hasMessages(msg)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteDataRequestSP(byte aCommands, byte aCategories) {
        requestWriteDataRequestSP(aCommands, aCategories, 0, 0);
    }

    /**
     * Commands without a known completion message abort the phase without writing anything.
     */
    private void requestWriteDataRequestSP(byte aCommands, byte aCategories, int aAddress, int aLength ) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteWFSDataRequestSP() commands=" + aCommands);
        final Handler handler = mCurrentHandler;
        int msg = MSG_INTERRUPT_ABNORMAL;
        switch (aCommands) {
            case 0x00: msg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION; break;
            case 0x04: msg = MSG_FINISH_WRITE_DRSP_END_TRANSACTION; break;
            case 0x03: msg = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION; break;
            case 0x06: msg = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR; break;
            case 0x08: msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL; break;
            case 0x07: msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END; break;
            case 0x09: msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA; break;
            default: {
                Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + aCommands);
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
        }
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msg);
        mWatchFeaturesService.writeCasioDataRequestSP(aCommands, aCategories, aAddress, aLength);
        if (!handler.hasMessages(msg)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Only kinds 0, 2, 3 and 4 can be written. Air data (kind 5) is only ever received.
     */
    private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData aData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - requestWriteConvoy() data=" + CasioLibUtil.toHexString(aData.getData()));
        final Handler handler = mCurrentHandler;
        int msg = MSG_INTERRUPT_ABNORMAL;
        switch (aData.getKindOfData()) {
            case 0: msg = MSG_FINISH_WRITE_CONVOY_START_STATE; break;
            case 4: msg = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER; break;
            case 2: msg = MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER; break;
            case 3: msg = MSG_FINISH_WRITE_CONVOY_FAIL_REASON; break;
            default: {
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + aData.getKindOfData());
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
        }
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msg);
        mWatchFeaturesService.writeCasioConvoy(aData.getData());
        if (!handler.hasMessages(msg)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    // endregion

    public interface IOnFinishReceiveDataListener {
        void onFinish(boolean success, byte[] data);
    }

    /**
     * 受信データの管理を行うクラス.
     * crcのチェック・セクタ単位のデータの管理
     */
    private class ReceiveData {
        /**
         * Data bytes per packet. Each packet also carries 2 CRC bytes, so 258 bytes are assembled
         * before a check.
         */
        private static final int ONE_DATA_SIZE = 256;

        private byte [] mSectorData = null;  // 受信中のセクタデータ
        private int mSectorDataIndex;
        private byte [] mReceivingData = null;  // 受信中の1パケット分のデータ（CRCを含む）
        private final byte [] mAllReceiveData;
        private int mAllReceiveDataIndex;
        private final int mSectorSize;
        private boolean mUseSector;

        /**
         * In unsectored mode the sector size equals the total length, so the whole block is a
         * single sector.
         */
        private ReceiveData(int aAllLength, int aSectorSize, boolean aUseSector) {
            mAllReceiveData = new byte[aAllLength];
            mAllReceiveDataIndex = 0;
            mSectorSize = aSectorSize;
            mUseSector = aUseSector;
        }

        /**
         * セクタ区切り不要のコンストラクタ.
         */
        public ReceiveData(int aAllLength) {
            this(aAllLength, aAllLength, false);
        }

        /**
         * セクタ区分が必要なときのコンストラクタ.
         */
        public ReceiveData(int aAllLength, int aSectorSize) {
            this(aAllLength, aSectorSize, true);
        }

        /**
         * Fragments are concatenated until at least 256 data bytes are present. Example:
         * notifications of 100, 100 and 58 bytes give 258, that is 256 data plus 2 CRC. After only
         * 200 bytes it returns true and waits.
         */
        public boolean onReceive(byte [] aData) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData onReceive() data length: " + aData.length);

            if (mReceivingData == null) {
                mReceivingData = Arrays.copyOf(aData, aData.length);
            } else {
                // 受信途中のデータに連結する.
                int offset = mReceivingData.length;
                mReceivingData = Arrays.copyOf(mReceivingData, mReceivingData.length + aData.length);
                System.arraycopy(aData, 0, mReceivingData, offset, aData.length);
            }

            final int totalLength = mReceivingData.length;
            int dataLength = totalLength - 2;
            if (dataLength >= ONE_DATA_SIZE) {
                if (dataLength > ONE_DATA_SIZE) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData invalid data length: " + dataLength);
                }

                // データ部をビット反転してからCRCを計算する
                for (int i = 0; (i < dataLength); i++) {
                    // The compound XOR on a byte flips all 8 bits in place. The inverted bytes are
                    // what registerReceivingData stores, so callers receive the block in this
                    // inverted form.
                    mReceivingData[i] ^= 0xffffffff;
                }
                int crcResult = CalcCrcApi.crc(dataLength, mReceivingData);

                // チェックして問題なければデータ領域に格納.
                if (((byte)(crcResult & 0xFF) != mReceivingData[totalLength - 2]) ||
                        ((byte)((crcResult >>> 8) & 0xFF) != mReceivingData[totalLength - 1])) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData mismatch CRC. crc=" + crcResult + ", receive=" + CasioLibUtil.toHexString(mReceivingData));
                    return false;
                }

                // crc計算が終わったのでデータ格納をしていく.
                registerReceivingData(dataLength);
                mReceivingData = null;
            }

            return true;
        }

        /** mReceivingDataのデータ部をmSectorDataに追加する */
        private void registerReceivingData(int aDataLength) {
            if (mSectorData == null) {
                // 新しいセクタの開始.
                mSectorData = new byte[mSectorSize];
                mSectorDataIndex = 0;
            }

            // あってはならないことだが...
            if (mSectorDataIndex + aDataLength > mSectorData.length) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData over data length. sectorIndex=" + mSectorDataIndex + ", dataLength=" + aDataLength);
                aDataLength = mSectorData.length - mSectorDataIndex;
            }

            // mReceivingDataのデータをセクタデータに追加する.
            System.arraycopy(mReceivingData, 0, mSectorData, mSectorDataIndex, aDataLength);
            mSectorDataIndex += aDataLength;
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData inserted new sector data. index=" + mSectorDataIndex);

            // 転送進捗を送信.
            notifyWatchDataTransmitProgress(mTransDataLength + mAllReceiveDataIndex + mSectorDataIndex, mTotalDataLength);

            // Unsectored transfers get no sector-end notification, so the single sector is
            // committed here when full.
            if ((!mUseSector) && (mSectorData.length <= mSectorDataIndex)) {
                // セクタを使用しない場合はSectorEndの情報が存在しないので
                onSectorEnd();
            }
        }

        /**
         * Discards the open sector and any partial packet. Committed sectors stay, so the watch
         * resends only the current sector.
         */
        public void onRestartSector() {
            mSectorData = null;
            mSectorDataIndex = 0;
            mReceivingData = null;
        }

        /** 受信中のセクタデータが無い場合はtrue */
        public boolean isSectorEnd() {
            return (mSectorData == null);
        }

        /** 受信したセクタデータを全データ領域に書き込む. */
        public boolean onSectorEnd() {
            if (mSectorData == null) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData onSectorEnd() sector data is null.");
                return false;
            }
            if ((mSectorData.length > mSectorDataIndex) && (mAllReceiveData.length > mAllReceiveDataIndex + mSectorDataIndex)) {
                // あってはならない状態.
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver.ReceiveData invalid sector size. sectorData.Len=" + mSectorData.length + ", sectorDataIndex=" + mSectorDataIndex + ", allData.Len=" + mAllReceiveData.length + ", allDataIndex=" + mAllReceiveDataIndex);
                return false;
            }

            int len = Math.min(mSectorData.length, mAllReceiveData.length - mAllReceiveDataIndex);
            System.arraycopy(mSectorData, 0, mAllReceiveData, mAllReceiveDataIndex, len);
            mAllReceiveDataIndex += len;

            mSectorData = null;
            mSectorDataIndex = 0;

            return true;
        }

        public boolean isReceivedAllData() {
            return (mAllReceiveData.length <= mAllReceiveDataIndex);
        }

        /**
         * Returns a copy of only the committed prefix, so a failed transfer yields the bytes of
         * its committed sectors only.
         */
        public byte [] getAllData() {
            return Arrays.copyOf(mAllReceiveData, mAllReceiveDataIndex);
        }
    }
}
