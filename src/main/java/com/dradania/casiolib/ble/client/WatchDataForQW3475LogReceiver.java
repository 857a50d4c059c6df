/*
 * Downloads activity logs, lap data and optional GPS logs from a connected watch over two
 * characteristics, Data-Request-SP (DRSP) for commands and Convoy for data, using a chain of
 * Handler state machines on one private HandlerThread. Each sequence method installs a new handler
 * in mCurrentHandler. The features-service listener turns write results and watch notifications
 * into messages for whichever handler is current, and each request arms a ten-second abnormal
 * timeout that a result clears. Received blocks are stored per log so a later run can resume an
 * interrupted log, each finished log is saved and reported, and finish() releases the looper,
 * listeners and connection token before calling the caller's callback.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyData;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.crc.CalcCrcApi;

/**
 * The object is driven through loadActAndGpsLog. Once finish has quit the looper and the
 * completion flag is set, nothing in this class restores either. Every handler it creates shares
 * the one looper, so all state-machine code runs one message at a time, while the listener and the
 * user-interface callbacks only post messages or set volatile flags.
 */
public class WatchDataForQW3475LogReceiver {

    /**
     * CASIO Watch Features Service のサービスリスナーです.
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * Guards the CCC slot and both FIFO queues, so registering an expected message and
         * consuming it for a result are atomic with respect to each other.
         */
        private final Object mCallbackMsgLock = new Object();

        /** CCC 書き込み結果の通知時に一度だけ使用するメッセージです. */
        private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
        /**
         * A single slot, not a queue: a second registration before the first CCC result arrives
         * overwrites the first. requestWriteDataRequestSPCcc and requestWriteConvoyCcc register
         * here just before writing.
         */
        public void setOneTimeWriteCccCallbackMsg(final int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }
        /**
         * Reads and clears in one locked step, so a registered message is used for at most one CCC
         * result. MSG_INTERRUPT_ABNORMAL doubles as the empty value of the slot.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                final int msg = mOneTimeWriteCccCallbackMsg;
                /* 取得時にリセットします. */
                mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
                return msg;
            }
        }
        @Override
        public void onWriteDataRequestSPCcc(final int state) {
            final int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteDataRequestSPCcc state=" + state + ", msg=" + msg);
            // A CCC result with nothing registered is only logged. The DRSP and Convoy results
            // behave differently: they forward MSG_INTERRUPT_ABNORMAL when their queue is empty,
            // which closes the transfer.
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(state, msg);
            }
        }

        /** Data-Request-SP 書き込み結果の通知時に順に使用するメッセージです. */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        /**
         * Results are matched first in, first out. The first write result consumes the message
         * registered before the earliest outstanding write.
         */
        public void setOneTimeWriteDataRequestSPCallbackMsg(final int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }
        /**
         * An empty queue yields MSG_INTERRUPT_ABNORMAL, which callHandler then delivers as an
         * abnormal interrupt whatever the write state was.
         */
        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    return mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                } else {
                    return MSG_INTERRUPT_ABNORMAL;
                }
            }
        }
        @Override
        public void onWriteDataRequestSP(final int state) {
            final int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            // A failed abort write is still passed on as success. The receive handler then
            // restarts the transaction, and the close handler continues its teardown, instead of
            // callHandler turning the failure into an abnormal interrupt.
            final int callState = (msg == MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION) ? 0 : state;
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteDataRequestSP state=" + state + ", msg=" + msg);
            callHandler(callState, msg);
        }

        @Override
        public void onChangedDataRequestSP(final byte commands, final byte categories, final int address, final int length) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onChangedDataRequestSP commands=" + CasioLibUtil.toHexString(commands)
                    + ", categories=" + CasioLibUtil.toHexString(categories));
            // Maps the command byte the watch wrote to a handler message: 0 starts a transaction,
            // 6 restarts a sector, 7 confirms a sector end and 9 confirms all data. Any other
            // command becomes an abnormal interrupt. The categories, address and length are not
            // used here.
            switch(commands) {
                case 0:
                    callHandler(0, MSG_CHANGED_DRSP_START_TRANSACTION);
                    break;
                case 6:
                    callHandler(0, MSG_CHANGED_DRSP_RESTART_SECTOR);
                    break;
                case 9:
                    callHandler(0, MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA);
                    break;
                case 7:
                    callHandler(0, MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END);
                    break;
                default:
                    callHandler(0, MSG_INTERRUPT_ABNORMAL);
                    break;
            }
        }

        @Override
        public void onWriteConvoyCcc(final int state) {
            final int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteConvoyCcc state=" + state + ", msg=" + msg);
            if (msg != MSG_INTERRUPT_ABNORMAL) {
                callHandler(state, msg);
            }
        }
        @Override
        public void onChangedConvoy(final byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onChangedConvoy value=" + CasioLibUtil.toHexString(value));
            final ConvoyData data = new ConvoyData(value);
            int where = 0;
            // Dispatches on the kind byte: 0 start state, 3 fail reason, 4 connection parameter, 5
            // air data, 6 current parameter 2 and 7 log status manager. The ConvoyData travels as
            // msg.obj, so each handler can check the kind again and read the fields it needs.
            switch(data.getKindOfData()) {
                case 0:
                    where = MSG_CHANGED_CONVOY_START_STATE;
                    break;
                case 4:
                    where = MSG_CHANGED_CONVOY_CONNECTION_PARAMETER;
                    break;
                case 6:
                    where = MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2;
                    break;
                case 5:
                    where = MSG_CHANGED_CONVOY_AIR_DATA;
                    break;
                case 7:
                    where = MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER;
                    break;
                case 3:
                    where = MSG_CHANGED_CONVOY_FAIL_REASON;
                    break;
                default:
                    where = MSG_INTERRUPT_ABNORMAL;
                    break;
            }
            callHandler(0, where, data);
        }

        /** Convoy 書き込み結果の通知時に順に使用するメッセージです. */
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
        /**
         * Same FIFO rule as the DRSP queue; requestWriteConvoy appends one entry per Convoy write.
         */
        public void setOneTimeWriteConvoyCallbackMsg(final int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }
        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    return mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                } else {
                    return MSG_INTERRUPT_ABNORMAL;
                }
            }
        }
        @Override
        public void onWriteConvoy(final int state) {
            final int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onWriteConvoy state=" + state + ", msg=" + msg);
            // Forwarded even when the queue was empty, in which case the result arrives as an
            // abnormal interrupt.
            callHandler(state, msg);
        }

        private void callHandler(final int state, final int msg) {
            callHandler(state, msg, null);
        }

        /**
         * Every result first clears the result timeout armed by the request methods on the
         * current handler; an abnormal interrupt already queued stays. A nonzero state is a
         * failed write and becomes an abnormal interrupt whatever msg is. With no handler
         * installed the result is dropped.
         */
        private void callHandler(final int state, final int msg, final Object object) {
            if (msg == MSG_INTERRUPT_ABNORMAL) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - callHandler interrupt abnormal.");
            }
            // Reads the volatile field once, so the timeout removal and the send reach the same
            // handler even if a sequence installs a new handler in between.
            final Handler handler = mCurrentHandler;
            if (handler != null) {
                handler.removeMessages(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN);
                if (state == 0) {
                    if (object == null) {
                        handler.sendEmptyMessage(msg);
                    } else {
                        handler.sendMessage(handler.obtainMessage(msg, object));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver is failed. what=" + msg);
                    handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                }
            }
        }
    }

    /**
     * 内部クローズ処理を制御するためにどのようなクローズ処理かを表す列挙型.
     */
    private enum CloseType {
        /** 成功 */
        SUCCESS,
        /** データなし */
        NO_DATA,
        /** 正常な中断 */
        INTERRUPT_NORMAL,
        /** 異常による中断 */
        INTERRUPT_ABNORMAL
    }

    /**
     * 内部DB保存するデータタイプです.
     */
    private static final int DATA_TYPE_ACT_LOG_HEADER = 1;
    /**
     * These values are stored as mDataType in the interruption records and also order them.
     * InterruptWatchData sorts by type first, so the act header (1) is parsed before its log
     * blocks (2), lap blocks (3), GPS header (4) and GPS blocks (5).
     */
    private static final int DATA_TYPE_ACT_LOG_DATA = 2;
    private static final int DATA_TYPE_ACT_LAP_DATA = 3;
    private static final int DATA_TYPE_GPS_LOG_HEADER = 4;
    private static final int DATA_TYPE_GPS_LOG_DATA = 5;

    /**
     * First read after the ready sequence: one 256-byte transfer in category 29, without sectors,
     * from the fixed group header address. The raw bytes go to a file whatever the outcome, and
     * the suffix records success, cancel or fail. On success the parsed header decides which
     * per-log headers are read next.
     */
    private void startReceiveActLogGroupHeaderData() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogGroupHeaderData()");
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            void onFinish(final boolean success, final byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogGroupHeaderData() finished success=" + success);
                WatchDataManager.saveNewBinaryData(mGattClientService, data, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(NAME_DATA_ACT_GROUP_HEADER, success));
                // Called on both branches, before the next read opens another record with
                // startWriteAirData.
                mResultInfo.finishWriteAirData();
                if (success) {
                    mActLogGroupHeaderParser = new ActLogGroupHeaderParser(data);
                    startReceiveActLogHeader();
                } else {
                    finish(false);
                }
            }
        }, (byte) 29, ActLogGroupHeaderParser.HEADER_ADDRESS, ActLogGroupHeaderParser.HEADER_LENGTH, 256, false);
    }

    /**
     * Walks the bits from 0 upward, one read at a time. Each callback schedules the next bit, so
     * reads never overlap, and after bit 100 reports success the flow moves on to log data. The
     * first bit that fails ends the whole transfer through finish(false).
     */
    private void startReceiveActLogHeader() {
        startReceiveActLogHeader(0, new IOnFinishReceiveSingleBitCallback() {
            @Override
            public void onFinish(final int bit, final boolean success) {
                if (success) {
                    if (bit < 100) {
                        startReceiveActLogHeader(bit + 1, this);
                    } else {
                        startReceiveActLogData();
                    }
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * Reads the 256-byte header for one bit only when the group header marks that log as enabled
     * and not yet finished for app transfer. Otherwise it reports success without any BLE traffic,
     * so the walk continues. With no group header parsed it reports failure. Example: bit 2 reads
     * category 30 at getHeaderAddress(2) and saves the result as act_log3header.
     */
    private void startReceiveActLogHeader(final int aBit, final IOnFinishReceiveSingleBitCallback aCallback) {
        if (mActLogGroupHeaderParser != null) {
            final boolean isEnableLog = mActLogGroupHeaderParser.isEnableLog(aBit);
            final boolean isFinishedForAppTrans = mActLogGroupHeaderParser.isFinishedForAppTrans(aBit);
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogHeader() bit=" + aBit + ", isEnableLog=" + isEnableLog + ", isFinishedForAppTrans=" + isFinishedForAppTrans);
            if (isEnableLog && !isFinishedForAppTrans) {
                startReceiveData(new OnFinishReceiveDataListener() {
                    @Override
                    void onFinish(final boolean success, final byte[] data) {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogHeader() finished bit=" + aBit + ", success=" + success);
                        WatchDataManager.saveNewBinaryData(mGattClientService, data, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_HEADER_D, aBit + 1), success));
                        if (success) {
                            // Only successful headers are kept. This list defines which logs are
                            // downloaded and in what order.
                            mActLogHeaderParserList.add(new ActLogHeaderParser(aBit, data));
                        }
                        aCallback.onFinish(aBit, success);
                    }
                }, (byte) 30, ActLogHeaderParser.getHeaderAddress(aBit), ActLogHeaderParser.HEADER_LENGTH, 256, false);
            } else {
                aCallback.onFinish(aBit, true);
            }
        } else {
            aCallback.onFinish(aBit, false);
        }
    }

    /**
     * Sorts the collected headers by start time, sizes the progress total, resumes any interrupted
     * log, then downloads the remaining logs one after another. It closes with SUCCESS, or with
     * NO_DATA when no header was collected.
     */
    private void startReceiveActLogData() {
        // A header too short to hold a start time compares as equal to the other header.
        // Collections.sort is stable, so such headers keep their input order relative to that
        // comparison.
        Collections.sort(mActLogHeaderParserList, new Comparator<ActLogHeaderParser>() {
            @Override
            public int compare(final ActLogHeaderParser aLHS, final ActLogHeaderParser aRHS) {
                final Calendar lhs = aLHS.getStartCalendar();
                final Calendar rhs = aRHS.getStartCalendar();
                if (lhs != null && rhs != null) {
                    return lhs.compareTo(rhs);
                } else {
                    return 0;
                }
            }
        });
        // Progress is measured in payload bytes. Example: a log with 1000 bytes of log data and
        // GPS data, plus 200 bytes of lap data, adds 1000 * 3 + 200 = 3200 to the total that
        // mTransDataLength is measured against.
        mTotalDataLength = 0;
        for (ActLogHeaderParser parser : mActLogHeaderParserList) {
            /* Log data (GNSS ありの場合は3倍) と Lap data を加算する. */
            mTotalDataLength += (parser.getTotalLogDataSize() * (parser.hasGpsData() ? 3 : 1)) + parser.getTotalLapDataSize();
        }
        mTransDataLength = 0;
        mLastNotifyProgress = 0;
        // Resume runs first. It reports the bit of the log it completed, or -1 when nothing was
        // resumed, and that bit is skipped in the loop below.
        startReceiveInterruptData(new IOnFinishReceiveSingleBitCallback() {
            @Override
            public void onFinish(final int aInterruptedBit, final boolean success) {
                if (success) {
                    if (!mActLogHeaderParserList.isEmpty()) {
                        final Iterator<ActLogHeaderParser> iterator = mActLogHeaderParserList.iterator();
                        // Each run clears the module's interruption records, then takes the next
                        // header. The per-log callback runs this same Runnable again, so logs are
                        // fetched strictly in sorted order along a callback chain rather than in a
                        // loop.
                        final Runnable receiveOneDataTaskF = new Runnable() {
                            @Override
                            public void run() {
                                final CasioLibDBHelper helper =  getDBHelper();
                                // Clearing here means the database only ever holds the partial
                                // data of the log being received, which is what
                                // startReceiveInterruptData resumes from on a later run.
                                helper.deleteWatchDataForInterruptionInfo(mModuleId);
                                if (iterator.hasNext()) {
                                    final Runnable receiveOneDataTaskF = this;
                                    final ActLogHeaderParser parser = iterator.next();
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() data bit=" + parser.getBit() + ", start=" + parser.getStartCalendar());
                                    // The resumed log has already gone through the one-log close,
                                    // so it is skipped. Calling run() directly moves on to the
                                    // next header.
                                    if (parser.getBit() == aInterruptedBit) {
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() skip this data for interrupted data.");
                                        /* 中断データは処理済みのためスキップする */
                                        run();
                                    } else {
                                        // The per-log lists and the GPS header are reset because
                                        // onActivityAndGpsLogReceived assembles the saved record
                                        // from exactly these fields.
                                        mCurrentActLogBlockDataParserList.clear();
                                        mCurrentActLapBlockDataParserList.clear();
                                        mCurrentGpsLogHeaderParser = null;
                                        mCurrentGpsLogBlockDataParserList.clear();

                                        // Storing the header first lets a later resume match this
                                        // log by its start time even if no block had arrived yet.
                                        final CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                                        info.mModuleId = mModuleId;
                                        info.mDataType = DATA_TYPE_ACT_LOG_HEADER;
                                        info.mDataNum = parser.getBit();
                                        info.mData = parser.getData();
                                        helper.insertWatchDataForInterruptionInfo(info);

                                        startReceiveActLogData(parser, new IOnFinishReceiveSingleBitCallback() {
                                            @Override
                                            public void onFinish(final int bit, final boolean success) {
                                                if (success) {
                                                    receiveOneDataTaskF.run();
                                                } else {
                                                    finish(false);
                                                }
                                            }
                                        }, parser.getFirstLogDataAddress());
                                    }
                                } else {
                                    // All headers are handled: close with SUCCESS and no
                                    // fail-reason write, and let finish report the close result.
                                    startCloseSequence(new IOnFinishListener() {
                                        @Override
                                        public void onFinish(final boolean success) {
                                            finish(success);
                                        }
                                    }, CloseType.SUCCESS, false);
                                }
                            }
                        };
                        receiveOneDataTaskF.run();

                    } else {
                        // No header was collected; NO_DATA makes the close sequence report reason
                        // -3.
                        startCloseSequence(new IOnFinishListener() {
                            @Override
                            public void onFinish(final boolean success) {
                                finish(success);
                            }
                        }, CloseType.NO_DATA, false);
                    }
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * Rebuilds the partial log stored before an interruption and continues it from the first
     * missing part. A stored header is matched to a newly read header by identical start-time
     * bytes, and its stored blocks are put back into the current lists and counted toward
     * progress. Every case with nothing to resume reports bit -1 and success, and -1 matches no
     * real bit.
     */
    private void startReceiveInterruptData(final IOnFinishReceiveSingleBitCallback aCallback) {
        // Debug mode never resumes and does not read the database.
        if (mDebugMode) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() debug mode is on.");
            aCallback.onFinish(-1, true);
        } else {
            final List<CasioLibDBHelper.WatchDataForInterruptionInfo> infoList = getDBHelper().getWatchDataForInterruptionInfoList(mModuleId);
            final InterruptWatchData interruptWatchData = new InterruptWatchData(infoList);
            if (interruptWatchData.mActLogHeaderParser != null) {
                ActLogHeaderParser actLogHeaderParserOnSameStartCalendarF = null;
                for (ActLogHeaderParser actLogHeaderParser : mActLogHeaderParserList) {
                    if (actLogHeaderParser.isEqualsStartCalendar(interruptWatchData.mActLogHeaderParser)) {
                        actLogHeaderParserOnSameStartCalendarF = actLogHeaderParser;
                        break;
                    }
                }
                if (actLogHeaderParserOnSameStartCalendarF != null) {
                    // Resume only when the stored header promises log data and at least one log
                    // block was kept. Otherwise bit -1 is reported, the loop clears the stored
                    // records, and the matching log is downloaded again from its first address.
                    if (interruptWatchData.mActLogHeaderParser.getTotalLogDataSize() != 0 && !interruptWatchData.mActLogBlockDataParserList.isEmpty()) {
                        final int actLogBlockDataSizeF = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mActLogBlockDataParserList);
                        final int nextActLogBlockDataAddressF = interruptWatchData.mActLogBlockDataParserList.isEmpty() ? 0 : interruptWatchData.mActLogBlockDataParserList.get(interruptWatchData.mActLogBlockDataParserList.size() -  1).getNextBlockAddress();
                        notifyWatchDataTransmitProgress(mTransDataLength += actLogBlockDataSizeF, mTotalDataLength);
                        mCurrentActLogBlockDataParserList.addAll(interruptWatchData.mActLogBlockDataParserList);
                        // Example: the stored blocks hold 8160 of 10000 log bytes and the last
                        // block names a next address, so reception resumes at that address. If the
                        // stored bytes already reach 10000, or the next address is 0, lap data is
                        // checked instead.
                        if (actLogBlockDataSizeF < interruptWatchData.mActLogHeaderParser.getTotalLogDataSize() && nextActLogBlockDataAddressF != 0) {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted Act Log data.");
                            startReceiveActLogData(actLogHeaderParserOnSameStartCalendarF, aCallback, nextActLogBlockDataAddressF);
                        } else {
                            final int lapBlockDataSizeF = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mActLapBlockDataParserList);
                            // With no lap block stored, lap reception starts at the header's first
                            // lap address instead of a chained address.
                            final int nextActLapBlockDataAddressF = interruptWatchData.mActLapBlockDataParserList.isEmpty() ? interruptWatchData.mActLogHeaderParser.getFirstLapDataAddress() : interruptWatchData.mActLapBlockDataParserList.get(interruptWatchData.mActLapBlockDataParserList.size() -  1).getNextBlockAddress();
                            notifyWatchDataTransmitProgress(mTransDataLength += lapBlockDataSizeF, mTotalDataLength);
                            mCurrentActLapBlockDataParserList.addAll(interruptWatchData.mActLapBlockDataParserList);
                            if (lapBlockDataSizeF < interruptWatchData.mActLogHeaderParser.getTotalLapDataSize()) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted Act Lap data.");
                                startReceiveActLapData(actLogHeaderParserOnSameStartCalendarF, aCallback, nextActLapBlockDataAddressF);
                            } else {
                                // GPS resume has three outcomes. With no GPS header stored, it
                                // restarts from the GPS header. With a partial GPS log, it
                                // restarts the blocks after the GPS ready sequence. With a
                                // complete GPS log, it only closes the log.
                                if (interruptWatchData.mActLogHeaderParser.hasGpsData()) {
                                    if (interruptWatchData.mGpsLogHeaderParser != null) {
                                        mCurrentGpsLogHeaderParser = interruptWatchData.mGpsLogHeaderParser;
                                        final int gpsLogBlockDataSizeF = BlockDataParser.getAllEnabledDataSize(interruptWatchData.mGpsLogBlockDataParserList);
                                        final int nextGpsLogBlockDataAddressF = interruptWatchData.mGpsLogBlockDataParserList.isEmpty() ? interruptWatchData.mGpsLogHeaderParser.getFirstBlockAddress() : interruptWatchData.mGpsLogBlockDataParserList.get(interruptWatchData.mGpsLogBlockDataParserList.size() -  1).getNextBlockAddress();
                                        notifyWatchDataTransmitProgress(mTransDataLength += gpsLogBlockDataSizeF, mTotalDataLength);
                                        mCurrentGpsLogBlockDataParserList.addAll(interruptWatchData.mGpsLogBlockDataParserList);
                                        if (gpsLogBlockDataSizeF < interruptWatchData.mGpsLogHeaderParser.getTotalLogDataSize()) {
                                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from interrupted GPS Log data.");
                                            final ActLogHeaderParser actLogHeaderParserForGpsF = actLogHeaderParserOnSameStartCalendarF;
                                            // The GPS transaction has to be opened again with the
                                            // ready sequence before blocks can be requested.
                                            startReadyToGpsTransDataSequence(new IOnFinishListener() {
                                                @Override
                                                public void onFinish(final boolean success) {
                                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() ready to gps onFinish success=" + success);
                                                    if (success) {
                                                        startReceiveGpsLogData(actLogHeaderParserForGpsF, interruptWatchData.mGpsLogHeaderParser, aCallback, nextGpsLogBlockDataAddressF);
                                                    } else {
                                                        finish(false);
                                                    }
                                                }
                                            });
                                        } else {
                                            finishInterruptData(actLogHeaderParserOnSameStartCalendarF, aCallback);
                                        }
                                    } else {
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() restart from GPS Log header.");
                                        startReceiveGpsData(actLogHeaderParserOnSameStartCalendarF, aCallback);
                                    }
                                } else {
                                    finishInterruptData(actLogHeaderParserOnSameStartCalendarF, aCallback);
                                }
                            }
                        }
                    } else {
                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() total log data size is 0.");
                        aCallback.onFinish(-1, true);
                    }
                } else {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() nothing same start calendar data.");
                    aCallback.onFinish(-1, true);
                }
            } else {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() nothing interrupt watch data.");
                aCallback.onFinish(-1, true);
            }
        }
    }

    /**
     * Everything of the matched log was already stored. This method marks the bit finished in the
     * group header and runs the one-log close without a DRSP end write, then reports the bit so
     * the main loop skips it.
     */
    private void finishInterruptData(final ActLogHeaderParser aActLogHeaderParser, final IOnFinishReceiveSingleBitCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveInterruptData() completed interrupted watch data.");
        final int bit = aActLogHeaderParser.getBit();
        // Marking first matters: the hasNeedTransData and getAppTransValues arguments below are
        // evaluated afterwards and therefore already include this log.
        mActLogGroupHeaderParser.setFinishedForAppTrans(bit);
        startEndOneLogDataCloseSequence(aActLogHeaderParser, new IOnFinishListener() {
            @Override
            public void onFinish(final boolean success) {
                aCallback.onFinish(bit, success);
            }
        }, false, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
    }

    /**
     * Reads the log data of one header as a chain of 4096-byte blocks in category 31, in sector
     * mode with 512-byte units. It starts at address and follows each block's next address. Each
     * block is appended to the current list, counted for progress and stored as an interruption
     * record numbered by its list position. When the chain stops, the joined payload is saved to a
     * file and lap data follows; a total size of 0 skips straight to lap data.
     */
    private void startReceiveActLogData(final ActLogHeaderParser aActLogHeaderParser, final IOnFinishReceiveSingleBitCallback aCallback, final int address) {
        if (aActLogHeaderParser.getTotalLogDataSize() != 0) {
            startReceiveData(new OnFinishReceiveDataListener() {
                @Override
                void onFinish(final boolean success, final byte[] data) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() onFinish success=" + success);
                    if (success) {
                        final BlockDataParser parser = new BlockDataParser(data, false);
                        mCurrentActLogBlockDataParserList.add(parser);
                        mTransDataLength += parser.getEnabledData().length;
                        notifyWatchDataTransmitProgress(mTransDataLength, mTotalDataLength);
                        final CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                        info.mModuleId = mModuleId;
                        info.mDataType = DATA_TYPE_ACT_LOG_DATA;
                        info.mDataNum = mCurrentActLogBlockDataParserList.indexOf(parser);
                        info.mData = data;
                        getDBHelper().insertWatchDataForInterruptionInfo(info);
                        // The chain stops when the collected payload reaches the header's total or
                        // the block has no successor. Example: with a total of 10000 and 4080-byte
                        // payloads, the sums are 4080, 8160 and then 12240, so the third block
                        // ends the chain even if it names a successor.
                        if (BlockDataParser.getAllEnabledDataSize(mCurrentActLogBlockDataParserList) < aActLogHeaderParser.getTotalLogDataSize() && parser.hasNextBlock()) {
                            // Reuses this listener for the next block, so the list and the size
                            // check carry across the whole chain.
                            startReceiveData(this, (byte) 31, parser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, BlockDataParser.BLOCK_DATA_LENGTH / 8, true);
                        } else {
                            final byte[] allData = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
                            WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LOG_DATA_D, aActLogHeaderParser.getBit() + 1), true));
                            startReceiveActLapData(aActLogHeaderParser, aCallback, aActLogHeaderParser.getFirstLapDataAddress());
                        }
                    } else {
                        // On failure the partial payload is still saved, with a cancel or fail
                        // suffix, and the callback reports failure for this bit.
                        final byte[] allData = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LOG_DATA_D, aActLogHeaderParser.getBit() + 1), false));
                        aCallback.onFinish(aActLogHeaderParser.getBit(), false);
                    }
                }

                // Consulted by startReceiveData at a sector end with the bytes flushed so far,
                // using the same stop rule as onFinish. Returning true makes the read hand its
                // data over without an end-transaction write, because the next block's read
                // follows directly.
                @Override
                boolean hasNextBlock(final byte[] data) {
                    final BlockDataParser parser = new BlockDataParser(data, false);
                    return BlockDataParser.getAllEnabledDataSize(mCurrentActLogBlockDataParserList) + parser.getEnabledData().length < aActLogHeaderParser.getTotalLogDataSize() && parser.hasNextBlock();
                }
            }, (byte) 31, address, BlockDataParser.BLOCK_DATA_LENGTH, BlockDataParser.BLOCK_DATA_LENGTH / 8, true);
        } else {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLogData() total log data size is 0.");
            startReceiveActLapData(aActLogHeaderParser, aCallback, aActLogHeaderParser.getFirstLapDataAddress());
        }
    }

    /**
     * Same block chain as the log data, but in category 32 and bounded by the header's total lap
     * size. It continues with GPS data when the chain ends or when the lap size is 0.
     */
    private void startReceiveActLapData(final ActLogHeaderParser aActLogHeaderParser, final IOnFinishReceiveSingleBitCallback aCallback, final int address) {
        if (aActLogHeaderParser.getTotalLapDataSize() != 0) {
            startReceiveData(new OnFinishReceiveDataListener() {
                @Override
                void onFinish(final boolean success, final byte[] data) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLapData() onFinish success=" + success);
                    if (success) {
                        final BlockDataParser parser = new BlockDataParser(data, false);
                        mCurrentActLapBlockDataParserList.add(parser);
                        mTransDataLength += parser.getEnabledData().length;
                        notifyWatchDataTransmitProgress(mTransDataLength, mTotalDataLength);
                        final CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                        info.mModuleId = mModuleId;
                        info.mDataType = DATA_TYPE_ACT_LAP_DATA;
                        info.mDataNum = mCurrentActLapBlockDataParserList.indexOf(parser);
                        info.mData = data;
                        getDBHelper().insertWatchDataForInterruptionInfo(info);
                        if (BlockDataParser.getAllEnabledDataSize(mCurrentActLapBlockDataParserList) < aActLogHeaderParser.getTotalLapDataSize() && parser.hasNextBlock()) {
                            startReceiveData(this, (byte) 32, parser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, BlockDataParser.BLOCK_DATA_LENGTH / 8, true);
                        } else {
                            final byte[] allData = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
                            WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LAP_DATA_D, aActLogHeaderParser.getBit() + 1), true));
                            startReceiveGpsData(aActLogHeaderParser, aCallback);
                        }
                    } else {
                        final byte[] allData = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_ACT_LAP_DATA_D, aActLogHeaderParser.getBit() + 1), false));
                        aCallback.onFinish(aActLogHeaderParser.getBit(), false);
                    }
                }

                @Override
                boolean hasNextBlock(final byte[] data) {
                    final BlockDataParser parser = new BlockDataParser(data, false);
                    return BlockDataParser.getAllEnabledDataSize(mCurrentActLapBlockDataParserList) + parser.getEnabledData().length < aActLogHeaderParser.getTotalLapDataSize() && parser.hasNextBlock();
                }
            }, (byte) 32, address, BlockDataParser.BLOCK_DATA_LENGTH, BlockDataParser.BLOCK_DATA_LENGTH / 8, true);
        } else {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveActLapData() total lap data size is 0.");
            startReceiveGpsData(aActLogHeaderParser, aCallback);
        }
    }

    /**
     * Without GPS data the log is complete: its bit is marked finished and the one-log close runs
     * without a DRSP end write. With GPS data, a separate GPS transaction is readied first and the
     * GPS header is read next.
     */
    private void startReceiveGpsData(final ActLogHeaderParser aActLogHeaderParser, final IOnFinishReceiveSingleBitCallback aCallback) {
        if (aActLogHeaderParser.hasGpsData()) {
            startReadyToGpsTransDataSequence(new IOnFinishListener() {
                @Override
                public void onFinish(boolean success) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsData() onFinish success=" + success);
                    if (success) {
                        startReceiveGpsLogHeaderData(aActLogHeaderParser, aCallback);
                    } else {
                        finish(false);
                    }
                }
            });
        } else {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsData() GPS data is nothing.");
            mActLogGroupHeaderParser.setFinishedForAppTrans(aActLogHeaderParser.getBit());
            startEndOneLogDataCloseSequence(aActLogHeaderParser, new IOnFinishListener() {
                @Override
                public void onFinish(boolean success) {
                    aCallback.onFinish(aActLogHeaderParser.getBit(), success);
                }
            }, false, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
        }
    }

    /**
     * Reads the 512-byte GPS header for the log's bit in category 33, as one piece without
     * sectors. On success it is stored as an interruption record before any block is fetched, so a
     * later resume can restart directly from the GPS blocks.
     */
    private void startReceiveGpsLogHeaderData(final ActLogHeaderParser aActLogHeaderParser, final IOnFinishReceiveSingleBitCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogHeaderData()");
        startReceiveData(new OnFinishReceiveDataListener() {
            @Override
            void onFinish(final boolean success, final byte[] data) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogHeaderData() onFinish success=" + success);
                WatchDataManager.saveNewBinaryData(mGattClientService, data, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_HEADER_D, aActLogHeaderParser.getBit() + 1), success));
                if (success) {
                    mCurrentGpsLogHeaderParser = new GpsLogHeaderParser(aActLogHeaderParser.getBit(), data);
                    final CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                    info.mModuleId = mModuleId;
                    info.mDataType = DATA_TYPE_GPS_LOG_HEADER;
                    info.mDataNum = aActLogHeaderParser.getBit();
                    info.mData = data;
                    getDBHelper().insertWatchDataForInterruptionInfo(info);
                    startReceiveGpsLogData(aActLogHeaderParser, mCurrentGpsLogHeaderParser, aCallback, mCurrentGpsLogHeaderParser.getFirstBlockAddress());
                } else {
                    aCallback.onFinish(aActLogHeaderParser.getBit(), false);
                }
            }
        }, (byte) 33, GpsLogHeaderParser.getHeaderAddress(aActLogHeaderParser.getBit()), GpsLogHeaderParser.HEADER_LENGTH, GpsLogHeaderParser.HEADER_LENGTH, false);
    }

    /**
     * Block chain in category 16 using the GPS block offsets, bounded by the GPS header's total
     * size. Both the complete path and the zero-count path run endTransactionSequence, which marks
     * the bit finished and runs the one-log close with needWriteRequest set, so that close first
     * writes command 4 in category 14.
     */
    private void startReceiveGpsLogData(final ActLogHeaderParser aActLogHeaderParser, final GpsLogHeaderParser aGpsLogHeaderParser, final IOnFinishReceiveSingleBitCallback aCallback, final int address) {
        final Runnable endTransactionSequence = new Runnable() {
            @Override
            public void run() {
                mActLogGroupHeaderParser.setFinishedForAppTrans(aGpsLogHeaderParser.getBit());
                startEndOneLogDataCloseSequence(aActLogHeaderParser, new IOnFinishListener() {
                    @Override
                    public void onFinish(final boolean success) {
                        aCallback.onFinish(aGpsLogHeaderParser.getBit(), success);
                    }
                }, true, mActLogGroupHeaderParser.hasNeedTransData(), mActLogGroupHeaderParser.getAppTransValues());
            }
        };
        // A block count of 0 skips every read and goes straight to closing the log.
        if (aGpsLogHeaderParser.getTotalLogDataCount() != 0) {
            startReceiveData(new OnFinishReceiveDataListener() {
                @Override
                void onFinish(final boolean success, final byte[] data) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogData() onFinish success=" + success);
                    if (success) {
                        final BlockDataParser parser = new BlockDataParser(data, true);
                        mCurrentGpsLogBlockDataParserList.add(parser);
                        mTransDataLength += parser.getEnabledData().length;
                        notifyWatchDataTransmitProgress(mTransDataLength, mTotalDataLength);
                        final CasioLibDBHelper.WatchDataForInterruptionInfo info = new CasioLibDBHelper.WatchDataForInterruptionInfo();
                        info.mModuleId = mModuleId;
                        info.mDataType = DATA_TYPE_GPS_LOG_DATA;
                        info.mDataNum = mCurrentGpsLogBlockDataParserList.indexOf(parser);
                        info.mData = data;
                        getDBHelper().insertWatchDataForInterruptionInfo(info);
                        if (BlockDataParser.getAllEnabledDataSize(mCurrentGpsLogBlockDataParserList) < aGpsLogHeaderParser.getTotalLogDataSize() && parser.hasNextBlock()) {
                            startReceiveData(this, (byte) 16, parser.getNextBlockAddress(), BlockDataParser.BLOCK_DATA_LENGTH, BlockDataParser.BLOCK_DATA_LENGTH / 8, true);
                        } else {
                            final byte[] allData = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);
                            WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_LOG_DATA_D, aGpsLogHeaderParser.getBit() + 1), true));
                            endTransactionSequence.run();
                        }
                    } else {
                        final byte[] allData = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);
                        WatchDataManager.saveNewBinaryData(mGattClientService, allData, mDeviceType, mWatchDataType, getFileNamePrefix(), getFileNameSuffix(String.format(Locale.ENGLISH, NAME_DATA_GPS_LOG_DATA_D, aGpsLogHeaderParser.getBit() + 1), false));
                        aCallback.onFinish(aGpsLogHeaderParser.getBit(), false);
                    }
                }

                @Override
                boolean hasNextBlock(final byte[] data) {
                    final BlockDataParser parser = new BlockDataParser(data, true);
                    return BlockDataParser.getAllEnabledDataSize(mCurrentGpsLogBlockDataParserList) + parser.getEnabledData().length < aGpsLogHeaderParser.getTotalLogDataSize() && parser.hasNextBlock();
                }
            }, (byte) 16, address, BlockDataParser.BLOCK_DATA_LENGTH, BlockDataParser.BLOCK_DATA_LENGTH / 8, true);
        } else {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveGpsLogData() gps log data count is 0.");
            endTransactionSequence.run();
        }
    }

    /**
     * Plain holder for the five byte arrays of one saved log; any of them may be null.
     */
    public static final class ActivityAndGpsLogInfo {
        public byte[] mActLogHeaderData;
        public byte[] mActLogData;
        public byte[] mActLapData;
        public byte[] mGpsLogHeaderData;
        public byte[] mGpsLogData;
    }

    /**
     * Follows the linked chain written by saveReceivedWatchDataInfo in this order: header, log,
     * lap, GPS header, GPS log. A missing link leaves that field and every later field null, and a
     * null argument gives an object whose five fields are all null.
     */
    public static ActivityAndGpsLogInfo convertReceivedActivityAndGpsLogInfo(final CasioLibDBHelper.ReceivedWatchDataInfo aReceivedWatchDataInfo) {
        final CasioLibDBHelper.ReceivedWatchDataInfo actLogHeader = aReceivedWatchDataInfo == null ? null : aReceivedWatchDataInfo;
        final CasioLibDBHelper.ReceivedWatchDataInfo actLog = actLogHeader == null ? null : actLogHeader.mLinkedDataInfo;
        final CasioLibDBHelper.ReceivedWatchDataInfo actLap = actLog == null ? null : actLog.mLinkedDataInfo;
        final CasioLibDBHelper.ReceivedWatchDataInfo gpsLogHeader = actLap == null ? null : actLap.mLinkedDataInfo;
        final CasioLibDBHelper.ReceivedWatchDataInfo gpsLog = gpsLogHeader == null ? null : gpsLogHeader.mLinkedDataInfo;
        final ActivityAndGpsLogInfo info = new ActivityAndGpsLogInfo();
        info.mActLogHeaderData = actLogHeader == null ? null : actLogHeader.mData ;
        info.mActLogData = actLog == null ? null : actLog.mData ;
        info.mActLapData = actLap == null ? null : actLap.mData ;
        info.mGpsLogHeaderData = gpsLogHeader == null ? null : gpsLogHeader.mData ;
        info.mGpsLogData = gpsLog == null ? null : gpsLog.mData ;
        return info;
    }

    /**
     * Rebuilds parsers from the stored interruption records of one module, keeping the received
     * order within each block list.
     */
    private static class InterruptWatchData {
        /**
         * Null when no header record exists, which startReceiveInterruptData treats as nothing to
         * resume.
         */
        private ActLogHeaderParser mActLogHeaderParser = null;
        private final List<BlockDataParser> mActLogBlockDataParserList = new ArrayList<>();
        private final List<BlockDataParser> mActLapBlockDataParserList = new ArrayList<>();
        private GpsLogHeaderParser mGpsLogHeaderParser = null;
        private final List<BlockDataParser> mGpsLogBlockDataParserList = new ArrayList<>();

        public InterruptWatchData(final List<CasioLibDBHelper.WatchDataForInterruptionInfo> aInterruptionInfoList) {

            // Sorts by data type, and by data number only within one type, so blocks come back in
            // the order they were received. Example: records (type 2, num 1), (1, 4) and (2, 0)
            // sort to (1, 4), (2, 0), (2, 1). The list passed in is reordered in place.
            Collections.sort(aInterruptionInfoList, new Comparator<CasioLibDBHelper.WatchDataForInterruptionInfo>() {
                @Override
                public int compare(final CasioLibDBHelper.WatchDataForInterruptionInfo aLHS, final CasioLibDBHelper.WatchDataForInterruptionInfo aRHS) {
                    final int lkey = aLHS.mDataType != aRHS.mDataType ? aLHS.mDataType : aLHS.mDataNum;
                    final int rkey = aLHS.mDataType != aRHS.mDataType ? aRHS.mDataType : aRHS.mDataNum;
                    return lkey - rkey;
                }
            });

            // A second header record replaces the first, and a block number that differs from the
            // list position is only logged; the block is still appended.
            for (CasioLibDBHelper.WatchDataForInterruptionInfo info : aInterruptionInfoList) {
                if (info.mDataType == DATA_TYPE_ACT_LOG_HEADER) {
                    if (mActLogHeaderParser != null) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() ActLogHeaderParser is not null.");
                    }
                    mActLogHeaderParser = new ActLogHeaderParser(info.mDataNum, info.mData);
                } else if (info.mDataType == DATA_TYPE_ACT_LOG_DATA) {
                    if (mActLogBlockDataParserList.size() != info.mDataNum) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() mismatch Act Log Block Data list size and data num. list="  + mActLogBlockDataParserList.size() + ", data-num=" + info.mDataNum);
                    }
                    mActLogBlockDataParserList.add(new BlockDataParser(info.mData, false));
                } else if (info.mDataType == DATA_TYPE_ACT_LAP_DATA) {
                    if (mActLapBlockDataParserList.size() != info.mDataNum) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() mismatch Act Lap Block Data list size and data num. list="  + mActLapBlockDataParserList.size() + ", data-num=" + info.mDataNum);
                    }
                    mActLapBlockDataParserList.add(new BlockDataParser(info.mData, false));
                } else if (info.mDataType == DATA_TYPE_GPS_LOG_HEADER) {
                    if (mGpsLogHeaderParser != null) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() GpsLogHeaderParser is not null.");
                    }
                    mGpsLogHeaderParser = new GpsLogHeaderParser(info.mDataNum, info.mData);
                } else if (info.mDataType == DATA_TYPE_GPS_LOG_DATA) {
                    if (mGpsLogBlockDataParserList.size() != info.mDataNum) {
                        Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver InterruptWatchData() mismatch GPS Log Block Data list size and data num. list="  + mGpsLogBlockDataParserList.size() + ", data-num=" + info.mDataNum);
                    }
                    mGpsLogBlockDataParserList.add(new BlockDataParser(info.mData, true));
                }
            }
        }
    }

    /**
     * Reads per-log flag bits from the 256-byte group header. Log n's enable bit is bit n % 8 of
     * byte n / 8, and its finished-for-app bit sits at the same position 138 bytes later. Both
     * checks return true when the bit is 0. Example: log 13 is enabled when byte 1 bit 5 is 0 and
     * finished when byte 139 bit 5 is 0. Indexes past the array give false.
     */
    private static class ActLogGroupHeaderParser {
        private static final int HEADER_ADDRESS = 0x0046A000;
        private static final int HEADER_LENGTH = 256;
        private final byte[] mData;
        public ActLogGroupHeaderParser(final byte[] aData) {
            mData = aData;
        }
        public boolean isEnableLog(final int aBit) {
            final int index = aBit / 8;
            final int bit = aBit % 8;
            return mData != null && mData.length > index && (mData[index] & (1 << bit)) == 0;
        }
        public boolean isFinishedForAppTrans(final int aBit) {
            final int index = (aBit / 8) + 138;
            final int bit = aBit % 8;
            return mData != null && mData.length > index && (mData[index] & (1 << bit)) == 0;
        }
        /**
         * Clears the bit in the header array itself, so later hasNeedTransData and
         * getAppTransValues calls see it. An index past the array is ignored.
         */
        public void setFinishedForAppTrans(final int aBit) {
            final int index = (aBit / 8) + 138;
            final int bit = aBit % 8;
            if (mData != null && mData.length > index) {
                final int and = ~(1 << bit);
                mData[index] = (byte) (and & mData[index]);
            }
        }
        /**
         * True when any of logs 0 to 99 is enabled and not yet finished; passed to the log status
         * write after each log.
         */
        public boolean hasNeedTransData() {
            for (int i = 0 ; i < 100 ; ++ i) {
                final boolean enableLog = isEnableLog(i);
                final boolean isFinishedForAppTrans = isFinishedForAppTrans(i);
                if (enableLog && !isFinishedForAppTrans) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Builds 13 bytes (104 bits), starting with all bits set, and clears the bit of each
         * finished log among 0 to 99. Example: if only logs 0 and 9 are finished, the first two
         * bytes become 0xFE and 0xFD and the rest stay 0xFF.
         */
        public byte[] getAppTransValues() {
            final byte fill = (byte) 0xFF;
            final byte[] values = new byte[13];
            Arrays.fill(values, fill);
            for (int i = 0 ; i < 100 ; ++ i) {
                final boolean isFinishedForAppTrans = isFinishedForAppTrans(i);
                if (isFinishedForAppTrans) {
                    final int index = i / 8;
                    final int bit = i % 8;
                    final int and = ~(1 << bit);
                    values[index] = (byte) (and & values[index]);
                }
            }
            return values;
        }
    }

    /**
     * Decodes one 256-byte activity log header. Multi-byte fields are little-endian. The bit is
     * the log's position in the group header and fixes the header address. Accessors return 0 or
     * null when the array is too short.
     */
    private static class ActLogHeaderParser {
        private static final int HEADER_FIRST_ADDRESS = 0x0046A100;
        private static final int HEADER_LENGTH = 256;
        private final int mBit;
        private final byte[] mData;
        public ActLogHeaderParser(final int aBit, final byte[] aData) {
            mBit = aBit;
            mData = aData;
        }
        public int getBit() {
            return mBit;
        }
        public byte[] getData() {
            return mData;
        }
        public boolean hasGpsData() {
            /* header 先頭バイトの bit1 が 0 の場合 GNSS データあり. */
            return mData != null && mData.length > 0 && ((mData[0] & 0x02) == 0);
        }
        /**
         * Four little-endian bytes at offset 132. The top byte is masked as a long, so a value
         * above 0x7FFFFFFF stays positive. Example: 10 27 00 00 gives 0x2710 = 10000.
         */
        public long getTotalLogDataSize() {
            final int index = 132;
            if (mData != null && mData.length > index + 3) {
                final long b0 = mData[index] & 0xFF;
                final long b1 = (mData[index + 1] & 0xFF) << 8;
                final long b2 = (mData[index + 2] & 0xFF) << 16;
                final long b3 = (mData[index + 3] & 0xFFL) << 24;
                return (b3 | b2 | b1 | b0);
            } else {
                return 0;
            }
        }
        /**
         * Four little-endian bytes at offset 140, assembled the same way as the log size.
         */
        public long getTotalLapDataSize() {
            final int index = 140;
            if (mData != null && mData.length > index + 1) {
                final long b0 = mData[index] & 0xFF;
                final long b1 = (mData[index + 1] & 0xFF) << 8;
                final long b2 = (mData[index + 2] & 0xFF) << 16;
                final long b3 = (mData[index + 3] & 0xFFL) << 24;
                return (b3 | b2 | b1 | b0);
            } else {
                return 0;
            }
        }
        /**
         * Address of the first log block, four little-endian bytes at offset 163; 0 when the
         * header is too short.
         */
        public int getFirstLogDataAddress() {
            final int index = 163;
            if (mData != null && mData.length > index + 3) {
                final int b0 = mData[index] & 0xFF;
                final int b1 = (mData[index + 1] & 0xFF) << 8;
                final int b2 = (mData[index + 2] & 0xFF) << 16;
                final int b3 = (mData[index + 3] & 0xFF) << 24;
                return (b3 | b2 | b1 | b0);
            } else {
                return 0;
            }
        }
        /**
         * Address of the first lap block, four little-endian bytes at offset 167.
         */
        public int getFirstLapDataAddress() {
            final int index = 167;
            if (mData != null && mData.length > index + 3) {
                final int b0 = mData[index] & 0xFF;
                final int b1 = (mData[index + 1] & 0xFF) << 8;
                final int b2 = (mData[index + 2] & 0xFF) << 16;
                final int b3 = (mData[index + 3] & 0xFF) << 24;
                return (b3 | b2 | b1 | b0);
            } else {
                return 0;
            }
        }
        /**
         * Builds the start time from the year (two little-endian bytes at 149, e.g. 0x34 0x12
         * gives 0x1234), the month at 151 (1-based, converted to the 0-based Calendar month), then
         * day, hour, minute and second at 152 to 155. The values are set on a calendar from
         * TimeCorrectInfo.getCommonCalendarUTC(0L). Returns null when the header has fewer than
         * 156 bytes.
         */
        public Calendar getStartCalendar() {
            final int yearIndex = 149;
            final int monthIndex = 151;
            final int dayIndex = 152;
            final int hourIndex = 153;
            final int minuteIndex = 154;
            final int secondIndex = 155;
            if (mData != null && mData.length > secondIndex) {
                final int year = (mData[yearIndex] & 0xFF) | ((mData[yearIndex + 1] & 0xFF) << 8);
                final int month = mData[monthIndex] & 0xFF;
                final int day = mData[dayIndex] & 0xFF;
                final int hour = mData[hourIndex] & 0xFF;
                final int minute = mData[minuteIndex] & 0xFF;
                final int second = mData[secondIndex] & 0xFF;
                final Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(0L);
                calendar.set(year, month - 1, day, hour, minute, second);
                return calendar;
            } else {
                return null;
            }
        }
        /**
         * Compares the seven raw start-time bytes 149 to 155, so headers match without building
         * calendars. If either side has fewer than 156 bytes, there is no match.
         */
        public boolean isEqualsStartCalendar(final ActLogHeaderParser aParser) {
            final int yearIndex = 149;
            final int secondIndex = 155;
            if (mData != null && mData.length > secondIndex) {
                if (aParser.mData != null && aParser.mData.length > secondIndex) {
                    for (int i = yearIndex; i <= secondIndex ; i++) {
                        if (mData[i] != aParser.mData[i]) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        /**
         * Example: bit 2 gives 0x0046A100 + 2 * 256 = 0x0046A300.
         */
        public static int getHeaderAddress(final int aBit) {
            return HEADER_FIRST_ADDRESS + (aBit * HEADER_LENGTH);
        }
    }

    /**
     * Decodes a 512-byte GPS header whose bit equals the activity log's bit. Example address: bit
     * 3 gives 0x2000 + 3 * 512 = 0x2600.
     */
    private static class GpsLogHeaderParser {
        private static final int HEADER_FIRST_ADDRESS = 0x00002000;
        private static final int HEADER_LENGTH = 512;
        private final int mBit;
        private final byte[] mData;
        public GpsLogHeaderParser(final int aBit, final byte[] aData) {
            mBit = aBit;
            mData = aData;
        }
        public int getBit() {
            return mBit;
        }
        public byte[] getData() {
            return mData;
        }
        /**
         * Total GPS payload size, four little-endian bytes at offset 260; it bounds the GPS block
         * chain.
         */
        public long getTotalLogDataSize() {
            final int index = 260;
            if (mData != null && mData.length > index + 3) {
                final long b0 = mData[index] & 0xFF;
                final long b1 = (mData[index + 1] & 0xFF) << 8;
                final long b2 = (mData[index + 2] & 0xFF) << 16;
                final long b3 = (mData[index + 3] & 0xFFL) << 24;
                return (b3 | b2 | b1 | b0);
            } else {
                return 0;
            }
        }
        /**
         * Block count, four little-endian bytes at offset 264; 0 skips GPS block reads entirely.
         */
        public int getTotalLogDataCount() {
            final int index = 264;
            if (mData != null && mData.length > index + 3) {
                final int b0 = mData[index] & 0xFF;
                final int b1 = (mData[index + 1] & 0xFF) << 8;
                final int b2 = (mData[index + 2] & 0xFF) << 16;
                final int b3 = (mData[index + 3] & 0xFF) << 24;
                return (b3 | b2 | b1 | b0);
            } else {
                return 0;
            }
        }
        public int getFirstBlockAddress() {
            final int index = 275;
            /* 275〜278: 先頭ブロックのアドレス (リトルエンディアン) */
            if (mData != null && mData.length > index + 3) {
                final int b0 = mData[index] & 0xFF;
                final int b1 = (mData[index + 1] & 0xFF) << 8;
                final int b2 = (mData[index + 2] & 0xFF) << 16;
                final int b3 = (mData[index + 3] & 0xFF) << 24;
                return (b3 | b2 | b1 | b0);
            } else {
                return 0;
            }
        }
        public static int getHeaderAddress(final int aBit) {
            return HEADER_FIRST_ADDRESS + (aBit * HEADER_LENGTH);
        }
    }

    /**
     * Reads one 4096-byte block: a 16-byte header holding the payload size and the next block's
     * address, followed by the payload. Activity and GPS blocks place these fields one byte apart:
     * the size is at offset 1 or 0, and the next address at 6 or 5.
     */
    private static class BlockDataParser {
        private static final int BLOCK_DATA_LENGTH = 4096;
        private static final int INDEX_NEXT_BLOCK_FIRST_ON_GPS = 5;
        private static final int INDEX_NEXT_BLOCK_FIRST_ON_ACT = 6;
        private static final int INDEX_DATA_SIZE_ON_GPS = 0;
        private static final int INDEX_DATA_SIZE_ON_ACT = 1;
        private final byte[] mData;
        private final int mIndexDataSize;
        private final int mIndexNextBlockFirst;

        public BlockDataParser(final byte[] aData, final boolean aIsGps) {
            mData = aData;

            mIndexDataSize = aIsGps ? INDEX_DATA_SIZE_ON_GPS : INDEX_DATA_SIZE_ON_ACT;
            mIndexNextBlockFirst = aIsGps ? INDEX_NEXT_BLOCK_FIRST_ON_GPS : INDEX_NEXT_BLOCK_FIRST_ON_ACT;
        }

        /**
         * The payload size is two little-endian bytes, clamped to the bytes actually present after
         * the 16-byte header. Example: a 4096-byte activity block with 0x10 0x0F at offsets 1 and
         * 2 yields 0x0F10 = 3856 bytes from offset 16, and a size above 4080 is cut to 4080.
         */
        public byte[] getEnabledData() {
            if (mData != null && mData.length > mIndexDataSize + 1) {
                final int b0 = mData[mIndexDataSize] & 0xFF;
                final int b1 = (mData[mIndexDataSize + 1] & 0xFF) << 8;
                int enableDataSize = b1 | b0;
                final int len = mData.length - 16;
                if (len < enableDataSize) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver BlockDataParser - getEnabledData() warning data len. enableDataSize=" + enableDataSize + ", dataSize=" + len);
                    enableDataSize = Math.max(0, len);
                }
                return Arrays.copyOfRange(mData, 16, 16 + enableDataSize);
            } else {
                return new byte[0];
            }
        }

        public boolean hasNextBlock() {
            /* 次ブロックのアドレスに FF を含む場合は次ブロックなしとする. */
            return (mData != null && mData.length > (mIndexNextBlockFirst + 3) && mData[mIndexNextBlockFirst] != (byte) 0xFF && mData[mIndexNextBlockFirst + 1] != (byte) 0xFF && mData[mIndexNextBlockFirst + 2] != (byte) 0xFF && mData[mIndexNextBlockFirst + 3] != (byte) 0xFF);
        }
        /**
         * Little-endian address of the next block, or 0 when hasNextBlock is false.
         */
        public int getNextBlockAddress() {
            if (hasNextBlock()) {
                final int b0 = mData[mIndexNextBlockFirst] & 0xFF;
                final int b1 = (mData[mIndexNextBlockFirst + 1] & 0xFF) << 8;
                final int b2 = (mData[mIndexNextBlockFirst + 2] & 0xFF) << 16;
                final int b3 = (mData[mIndexNextBlockFirst + 3] & 0xFF) << 24;
                return b0 | b1 | b2 | b3;
            } else {
                return 0;
            }
        }
        /**
         * Concatenates the payloads of all blocks in list order, reallocating once per block. An
         * empty list gives an empty array.
         */
        public static byte[] getAllEnabledData(final List<BlockDataParser> aList) {
            byte[] datas = new byte[0];
            for (BlockDataParser data : aList) {
                final byte[] enabledData = data.getEnabledData();
                datas = Arrays.copyOf(datas, datas.length + enabledData.length);
                System.arraycopy(enabledData, 0, datas, datas.length - enabledData.length, enabledData.length);
            }
            return datas;
        }
        /**
         * Measures the size by building the full concatenation, so each call copies every payload
         * in the list.
         */
        public static int getAllEnabledDataSize(final List<BlockDataParser> aList) {
            return getAllEnabledData(aList).length;
        }
        /**
         * Unlike getAllEnabledData, keeps each block whole, including its 16-byte header, and
         * skips blocks whose array is null.
         */
        public static byte[] getAllConnectedData(final List<BlockDataParser> aList) {
            byte[] datas = new byte[0];
            for (BlockDataParser blockDataParser : aList) {
                if (blockDataParser.mData != null) {
                    final int index = datas.length;
                    datas = Arrays.copyOf(datas, datas.length + blockDataParser.mData.length);
                    System.arraycopy(blockDataParser.mData, 0, datas, index, blockDataParser.mData.length);
                }
            }
            return datas;
        }
    }

    public interface IOnFinishListener {
        void onFinish(boolean success);
    }

    /**
     * Reports which log bit ended; -1 is used when no log was resumed.
     */
    private interface IOnFinishReceiveSingleBitCallback {
        void onFinish(final int bit, final boolean success);
    }

    /**
     * Per-read callback for startReceiveData. The default hasNextBlock returns false, which makes
     * every sector end close the transaction; block readers override it to chain the next block
     * instead.
     */
    private abstract static class OnFinishReceiveDataListener {
        abstract void onFinish(final boolean success, final byte[] data);
        boolean hasNextBlock(final byte[] data) {
            return false;
        }
    }

    /**
     * Reassembles one read from Convoy air-data packets. Packets are appended until one decode
     * unit plus its two CRC bytes is present. A unit that passes the CRC is bit-inverted and
     * copied into the current sector, and a finished sector is copied into the result buffer.
     * Example: a 4096-byte block with 512-byte units needs eight good units.
     */
    private class ReceiveData {
        private static final int DECODE_ONE_DATA_SIZE_512 = 512;
        private static final int DECODE_ONE_DATA_SIZE_256 = 256;
        private byte[] mSectorData = null;
        private int mSectorDataIndex;
        private final int mSectorSize;
        private byte[] mReceivingData = null;
        private final byte[] mAllReceiveData;
        private int mAllReceiveDataIndex;
        private final int mOneDataSize;
        private boolean mUseSector;

        /**
         * In non-sector mode the sector is the whole transfer and is flushed as soon as it fills.
         * In sector mode only onSectorEnd, called on the watch's sector-end notice, flushes it.
         */
        private ReceiveData(final int aAllDataSize, final int aSectorSize, final int aOneDataSize, final boolean aUseSector) {
            mAllReceiveData = new byte[aAllDataSize];
            mAllReceiveDataIndex = 0;
            mSectorSize = aSectorSize;
            mOneDataSize = aOneDataSize;
            mUseSector = aUseSector;
        }

        public ReceiveData(final int aAllDataSize, final int aOneDataSize) {
            this(aAllDataSize, aAllDataSize, aOneDataSize, false);
        }

        public ReceiveData(final int aAllDataSize, final int aSectorSize, final int aOneDataSize) {
            this(aAllDataSize, aSectorSize, aOneDataSize, true);
        }

        /**
         * Returns false only on a CRC mismatch; an incomplete unit returns true and waits for more
         * packets. After a mismatch mReceivingData is kept, so only onRestartSector or a new
         * ReceiveData from a restarted transaction clears it.
         */
        public boolean onReceive(final byte[] aData) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData onReceive() data length: " + aData.length);
            if (mReceivingData == null) {
                mReceivingData = Arrays.copyOf(aData, aData.length);
            } else {
                final int lastIndex = mReceivingData.length;
                mReceivingData = Arrays.copyOf(mReceivingData, lastIndex + aData.length);
                System.arraycopy(aData, 0, mReceivingData, lastIndex, aData.length);
            }
            // The last two accumulated bytes are the CRC. Example with 512-byte units: after 514
            // bytes, len is 512 and the unit is checked; any extra bytes are logged and fall
            // inside the CRC range.
            final int len = mReceivingData.length - 2;
            if (len >= mOneDataSize) {
                if (len > mOneDataSize) {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData invalid data length: " + len);
                }
                /* デバッグモードで CRC が 0 の場合は CRC をチェックしない */
                if (mDebugMode && mReceivingData[len] == (byte) 0 && mReceivingData[len + 1] == (byte) 0) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData no check crc on debug mode.");
                    for (int i = 0 ; i < len ; ++ i) {
                        // XOR with an all-ones int, narrowed back to byte, inverts every bit; for
                        // example 0x3C becomes 0xC3.
                        mReceivingData[i] ^= 0xFFFFFFFF;
                    }
                    registerReceivingData(len);
                    mReceivingData = null;
                    return true;
                }
                final int crc = CalcCrcApi.crc(len, mReceivingData);
                // The CRC is compared little-endian: the low byte at len and the high byte at len
                // + 1.
                if ((byte) (crc & 0xFF) == mReceivingData[len] && (byte) (((crc >>> 8) & 0xFF) & 0xFF) == mReceivingData[len + 1]) {
                    for (int i = 0 ; i < len ; ++ i) {
                        mReceivingData[i] ^= 0xFFFFFFFF;
                    }
                    registerReceivingData(len);
                    mReceivingData = null;
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData mismatch CRC. crc=" + crc + ", receive=" + CasioLibUtil.toHexString(mReceivingData));
                    return false;
                }
            }
            /* データが足りない場合も true を返す. */
            return true;
        }

        /**
         * Copies the decoded unit into the sector buffer and allocates that buffer on first use.
         * Bytes beyond the sector size are dropped.
         */
        private void registerReceivingData(final int aDataLength) {
            int length = aDataLength;
            if (mSectorData == null) {
                mSectorData = new byte[mSectorSize];
                mSectorDataIndex = 0;
            }
            if (mSectorDataIndex + length > mSectorData.length) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData over data length. sectorIndex=" + mSectorDataIndex + ", dataLength=" + length);
                length = mSectorData.length - mSectorDataIndex;
            }
            System.arraycopy(mReceivingData, 0, mSectorData, mSectorDataIndex, length);
            mSectorDataIndex += length;
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData inserted new sector data. index=" + mSectorDataIndex);
            if (!mUseSector && mSectorData.length <= mSectorDataIndex) {
                onSectorEnd();
            }
        }

        /**
         * Drops the open sector and any half-received unit so a resent sector starts clean;
         * sectors already flushed to the result stay.
         */
        public void onRestartSector() {
            mSectorData = null;
            mSectorDataIndex = 0;
            mReceivingData = null;
        }

        /**
         * True when no sector is open, either before any unit arrived or just after a flush.
         */
        public boolean isSectorEnd() {
            return mSectorData == null;
        }

        /**
         * Rejects a short sector unless it is the last piece that fills the result. Example with a
         * 1024-byte sector and a 4096-byte result: 512 bytes at result index 0 fail, while 512
         * bytes at index 3584 pass and copy 512. Returns false without copying when no sector is
         * open.
         */
        public boolean onSectorEnd() {
            if (mSectorData == null) {
                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData onSectorEnd() sector data is null.");
                return false;
            }
            if (mSectorData.length > mSectorDataIndex && mAllReceiveData.length > mAllReceiveDataIndex + mSectorDataIndex) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver.ReceiveData invalid sector size. sectorData.Len=" + mSectorData.length + ", sectorDataIndex=" + mSectorDataIndex + ", allData.Len=" + mAllReceiveData.length + ", allDataIndex=" + mAllReceiveDataIndex);
                return false;
            }
            final int len = Math.min(mSectorData.length,  mAllReceiveData.length - mAllReceiveDataIndex);
            System.arraycopy(mSectorData, 0, mAllReceiveData, mAllReceiveDataIndex, len);
            mAllReceiveDataIndex += len;

            mSectorData = null;
            mSectorDataIndex = 0;
            return true;
        }

        public boolean isReceivedAllData() {
            return mAllReceiveData.length <= mAllReceiveDataIndex;
        }

        /**
         * Returns only the bytes filled so far, so a failed read can still hand back partial data.
         */
        public byte[] getAllData() {
            return Arrays.copyOf(mAllReceiveData, mAllReceiveDataIndex);
        }
    }

    //=====================================================================
    // fields.

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final BluetoothDevice mDevice;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final WatchDataManager.WatchDataType mWatchDataType;
    /**
     * Keys the interruption records, so resuming is tracked per watch module.
     */
    private final String mModuleId;

    private final IOnFinishListener mCallback;
    /**
     * When true, the transfer starts without asking the user; set through the package-private
     * constructor.
     */
    private final boolean mOnConfiguration;

    /**
     * Set inside the token task and quit by finish. Each handler created in this class runs on
     * this looper.
     */
    private volatile Looper mHandlerThreadLooper;
    /**
     * Read once at construction. It turns off resume and accepts a unit whose CRC bytes are both
     * zero without checking them.
     */
    private final boolean mDebugMode;

    /* 保存ファイル名に使用する時計名と開始時刻. */
    private String mWatchName;
    /**
     * Fixed when the transfer starts, so all files from one run share the same prefix.
     */
    private String mStartTimeStr;

    /**
     * Receives the app's answer and cancel requests. Events for another device or another data
     * type are ignored.
     */
    private final GattClientService.WatchDataUserInterfaceBase mWatchDataUserInterface =
            new GattClientService.WatchDataUserInterfaceBase() {

                @Override
                public void onWatchDataTransmitAskResult(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aDataType, final boolean aTransmit) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitAskResult() device=" + aDevice + ", type=" + aDataType + ", transmit=" + aTransmit);
                    if (aDataType == mWatchDataType && mDevice.equals(aDevice)) {
                        final Handler handler = mCurrentHandler;
                        if (handler != null) {
                            // The ready handler acts on these only while its user-request timeout
                            // is pending, so a late answer is dropped.
                            handler.sendEmptyMessage(aTransmit ? MSG_USER_TRANS_START : MSG_USER_TRANS_NOT_START);
                        }
                    }
                }

                @Override
                public void onWatchDataTransmitCancelRequest(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aDataType) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForLogReceiver - onWatchDataTransmitCancelRequest() device=" + aDevice + ", type=" + aDataType);
                    if (aDataType == mWatchDataType && mDevice.equals(aDevice)) {
                        // Only raises a flag. Reception stops at the next air-data packet, and the
                        // flag turns file suffixes, results and the final notice into cancel
                        // variants.
                        mUserCanceled = true;
                    }
                }
            };

    /**
     * ユーザ応答どれくらい待つかの時間. (30秒)
     */
    private static final long USER_REQUEST_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(30);

    /**
     * BLE結果を待つ時間. (10秒)
     */
    private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
    /** BLE結果待ちの時間切れメッセージを識別する */
    private static final Object BLE_RESULT_TIMEOUT_TOKEN = new Object();

    /**
     * Watchからの結果を待つ時間. (5秒)
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);

    /**
     * このBLEクライアントのステートマシンのハンドラーです.
     */
    private volatile Handler mCurrentHandler = null;

    /**
     * One instance for the whole transfer; its queues outlive handler swaps, so a result always
     * reaches the handler that is current when it arrives.
     */
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    /**
     * Saved by the ready sequence. Later reads take the MTU size and sector size from it, so they
     * need that sequence to have succeeded first.
     */
    private ConvoyData mCurrentParameterData = null;
    private ActLogGroupHeaderParser mActLogGroupHeaderParser = null;
    private final List<ActLogHeaderParser> mActLogHeaderParserList = new ArrayList<>();
    private final List<BlockDataParser> mCurrentActLogBlockDataParserList = new ArrayList<>();
    private final List<BlockDataParser> mCurrentActLapBlockDataParserList = new ArrayList<>();
    private GpsLogHeaderParser mCurrentGpsLogHeaderParser = null;
    private final List<BlockDataParser> mCurrentGpsLogBlockDataParserList = new ArrayList<>();
    /**
     * Progress counters in payload bytes. The total is set once the headers are known, and the
     * close sequence compares the two counters to choose between the success report and the
     * user-cancel report.
     */
    private long mTotalDataLength = 0;
    private long mTransDataLength = 0;
    private int mLastNotifyProgress = 0;

    private volatile boolean mUserCanceled = false;
    /**
     * Ensures the completion notice is sent once per instance, whichever path reaches it first.
     */
    private volatile boolean mNotifyCompleteEvent = false;
    /**
     * Set when the ready sequence changed the connection parameters, so the close sequence writes
     * the restore steps.
     */
    private boolean mIsNeedChangeConnectionParameterOnCloseSequence = false;
    /**
     * Recreated at each ready sequence and reused by later reads; each read opens a record on it
     * with startWriteAirData.
     */
    private volatile WatchDataSequenceResultInfo mResultInfo = null;

    /**
     * Held from the token task until finish releases it.
     */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    /**
     * Captures the watch's services and identity up front. The data type chosen here labels the
     * stored records, events and files, and selects the preference that enables debug mode.
     */
    WatchDataForQW3475LogReceiver(
            final GattClientService aGattClientService,
            final ConnectWatchClient aConnectWatchClient,
            final IOnFinishListener aCallback,
            final boolean aOnConfiguration) {
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
        mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
        mDevice = aConnectWatchClient.getDevice();
        mDeviceType = aConnectWatchClient.getDeviceType();
        // Five device types use the QW3481 data type; every other device uses QW3475.
        mWatchDataType = (mDeviceType == CasioLibUtil.DeviceType.GBD_100
                || mDeviceType == CasioLibUtil.DeviceType.GBX_100
                || mDeviceType == CasioLibUtil.DeviceType.GBD_200
                || mDeviceType == CasioLibUtil.DeviceType.GBD_300
                || mDeviceType == CasioLibUtil.DeviceType.GDG_B100) ? WatchDataManager.WatchDataType.ACTIVITY_AND_GPS_LOG_QW3481 : WatchDataManager.WatchDataType.ACTIVITY_AND_GPS_LOG_QW3475;
        final WatchInfo watchInfo = aGattClientService.getWatchInfo(mDevice);
        mModuleId = watchInfo.getModuleId();
        mCallback = aCallback;
        mOnConfiguration = aOnConfiguration;
        mDebugMode = CasioLibPrefs.isWatchDataTransmitDebugMode(aGattClientService, mWatchDataType);
    }

    /**
     * コンストラクタです.
     * @param aGattClientService このクラスをラップしているサービスクラス.
     * @param aConnectWatchClient 実行中の接続クライアントクラス.
     * @param aCallback ログ取得終了時に実行するコールバック.
     */
    public WatchDataForQW3475LogReceiver(
            final GattClientService aGattClientService,
            final ConnectWatchClient aConnectWatchClient,
            final IOnFinishListener aCallback) {
        this(aGattClientService, aConnectWatchClient, aCallback, false);
    }

    /**
     * {@link GattClientService} と接続している {@link WatchInfo} を取得します.
     * @return {@link WatchInfo} インスタンス.
     */
    private WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    /**
     * {@link GattClientService} と接続している {@link WatchInfo} を更新します.
     * @param aWatchInfo 更新する情報.
     */
    private void updateWatchInfo(final WatchInfo aWatchInfo) {
        mGattClientService.updateWatchInfo(aWatchInfo);
    }

    /**
     * {@link CasioLibDBHelper} を取得します.
     * @return {@link CasioLibDBHelper} インスタンス.
     */
    private CasioLibDBHelper getDBHelper() {
        return CasioLib.getInstance().getDBHelper();
    }

    /**
     * The watch name and start time joined by an underscore; both are set in the token task,
     * before any file is written.
     */
    private String getFileNamePrefix() {
        return mWatchName + "_" + mStartTimeStr;
    }

    /**
     * Example: log bit 2 received successfully gives _act_log3data_success. A failure after a user
     * cancel gives _cancel instead of _fail.
     */
    private String getFileNameSuffix(final String aDataName, final boolean aResult) {
        return "_" + aDataName + "_" + (aResult ? NAME_STATE_SUCCESS : (mUserCanceled ? NAME_STATE_CANCEL : NAME_STATE_FAIL));
    }

    /**
     * Minute resolution, so two runs started in the same minute share a file prefix.
     */
    private static final String START_TIME_FORMAT = "yyyyMMddHHmm";

    private static final String NAME_DATA_ACT_GROUP_HEADER = "act_groupheader";
    /**
     * The %d takes bit + 1, so file numbers start at 1.
     */
    private static final String NAME_DATA_ACT_HEADER_D = "act_log%dheader";
    private static final String NAME_DATA_ACT_LOG_DATA_D = "act_log%ddata";
    private static final String NAME_DATA_ACT_LAP_DATA_D = "act_log%dlap";
    private static final String NAME_DATA_GPS_HEADER_D = "gps_log%dheader";
    private static final String NAME_DATA_GPS_LOG_DATA_D = "gps_log%ddata";

    private static final String NAME_STATE_SUCCESS = "success";
    private static final String NAME_STATE_CANCEL = "cancel";
    private static final String NAME_STATE_FAIL = "fail";

    /**
     * Entry point. Work starts only when the connect client grants the process token: the
     * HandlerThread, both listeners, the watch name and the start time are all set up inside the
     * token task before the live check runs. Without the features service, the callback fails at
     * once and no token is requested.
     */
    public void loadActAndGpsLog() {
        if (mWatchFeaturesService != null) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() post");
            mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_FOR_QW3475_LOG_RECEIVER, new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                protected void run(final ConnectWatchClient.ConnectionProcessToken aToken) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() run");
                    mConnectionProcessToken = aToken;
                    final HandlerThread handlerThread = new HandlerThread("watchdata-qw3475-receiver-handler");
                    handlerThread.start();
                    mHandlerThreadLooper = handlerThread.getLooper();

                    mGattClientService.addWatchDataUserInterface(mWatchDataUserInterface);
                    mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

                    final WatchInfo watchInfo = getWatchInfo();
                    mWatchName = watchInfo.getName();
                    mStartTimeStr = DateFormat.format(START_TIME_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString();

                    /* ライブチェック状態を取得する. */
                    requestLiveCheck();
                }
            });
        } else {
            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - loadActAndGpsLog() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
        }
    }

    /**
     * Registers a one-shot listener that removes itself on the first result, then asks for a live
     * check. Only a live watch starts the transfer; otherwise the run finishes with failure.
     */
    private void requestLiveCheck() {
        mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
            @Override
            public void onSetLiveCheckResult(final boolean aAlive) {
                Log.d(Log.Tag.OTHER, "WatchDataForQW3475LogReceiver onSetLiveCheckResult() alive=" + aAlive);
                mGattClientService.removeOnExtraBleEventListener(this);
                if(aAlive) {
                    startActAndGpsLog();
                } else {
                    finish(false);
                }
            }
        });
        mGattClientService.notifyOnLiveCheckRequest();
    }

    /**
     * Announces the start to the app, then runs the ready sequence; its success leads to reading
     * the group header.
     */
    private void startActAndGpsLog() {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startActAndGpsLog() debug=" + mDebugMode);
        mGattClientService.notifyWatchDataTransmitStarted(mDevice, mWatchDataType);
        startReadyToTransDataSequence(new IOnFinishListener() {
            @Override
            public void onFinish(final boolean success) {
                mResultInfo.finishWriteAirData();
                if (success) {
                    startReceiveActLogGroupHeaderData();
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * Final teardown, reached from every end of the flow. The completion notice here is a fallback
     * that is dropped if the close sequence already sent one. Quitting the looper discards the
     * messages still queued for any handler, including pending timeouts, and the token is released
     * before the caller hears the result.
     */
    private void finish(final boolean aSuccess) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - finish() success=" + aSuccess);
        notifyWatchDataTransmitCompleted(aSuccess, false, -1);

        mActLogGroupHeaderParser = null;
        mHandlerThreadLooper.quit();
        mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }

        if (mConnectionProcessToken != null) {
            mConnectionProcessToken.releaseToken();
            mConnectionProcessToken = null;
        }
        mCallback.onFinish(aSuccess);
    }

    /**
     * Assembles one log from the header and the current block lists, turning empty payloads into
     * null, then saves it and notifies the app. A database error is logged and returns false,
     * which the caller turns into an abnormal interrupt.
     */
    private boolean onActivityAndGpsLogReceived(final ActLogHeaderParser aActLogHeaderParser) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - onActivityAndGpsLogReceived() bit=" + aActLogHeaderParser.getBit());

        final byte[] actLogHeader = aActLogHeaderParser.getData();
        final byte[] actLog = BlockDataParser.getAllEnabledData(mCurrentActLogBlockDataParserList);
        final byte[] actLap = BlockDataParser.getAllEnabledData(mCurrentActLapBlockDataParserList);
        final byte[] gpsLogHeader = mCurrentGpsLogHeaderParser == null ? null : mCurrentGpsLogHeaderParser.getData();
        final byte[] gpsLog = BlockDataParser.getAllEnabledData(mCurrentGpsLogBlockDataParserList);

        try {
            saveReceivedWatchDataInfo(
                    actLogHeader,
                    actLog.length == 0 ? null : actLog,
                    actLap.length == 0 ? null : actLap,
                    gpsLogHeader,
                    gpsLog.length == 0 ? null : gpsLog);

            notifyActivityAndGpsLogReceived(
                    actLogHeader,
                    actLog.length == 0 ? null : actLog,
                    actLap.length == 0 ? null : actLap,
                    gpsLogHeader,
                    gpsLog.length == 0 ? null : gpsLog);
            return true;
        } catch (SQLException e) {
            Log.e(Log.Tag.FILE, "WatchDataForQW3475LogReceiver - onActivityAndGpsLogReceived() saveReceivedWatchDataInfo", e);
            return false;
        }
    }

    /**
     * Writes the log as five linked records; only the first carries the data type. Returns the
     * first record's mDataNo as read after the insert.
     */
    private long saveReceivedWatchDataInfo(
            final byte[] aActLogHeader,
            final byte[] aActLog,
            final byte[] aActLap,
            final byte[] aGpsLogHeader,
            final byte[] aGpsLog) throws SQLException {

        final String deviceAddress = mDevice.getAddress();
        final CasioLibDBHelper.ReceivedWatchDataInfo info1 = new CasioLibDBHelper.ReceivedWatchDataInfo();
        info1.mDeviceAddress = deviceAddress;
        info1.mDataType = mWatchDataType;
        info1.mData = aActLogHeader;

        final CasioLibDBHelper.ReceivedWatchDataInfo info2 = new CasioLibDBHelper.ReceivedWatchDataInfo();
        info2.mDeviceAddress = deviceAddress;
        info2.mData = aActLog;

        final CasioLibDBHelper.ReceivedWatchDataInfo info3 = new CasioLibDBHelper.ReceivedWatchDataInfo();
        info3.mDeviceAddress = deviceAddress;
        info3.mData = aActLap;

        final CasioLibDBHelper.ReceivedWatchDataInfo info4 = new CasioLibDBHelper.ReceivedWatchDataInfo();
        info4.mDeviceAddress = deviceAddress;
        info4.mData = aGpsLogHeader;

        final CasioLibDBHelper.ReceivedWatchDataInfo info5 = new CasioLibDBHelper.ReceivedWatchDataInfo();
        info5.mDeviceAddress = deviceAddress;
        info5.mData = aGpsLog;

        info1.mLinkedDataInfo = info2;
        info2.mLinkedDataInfo = info3;
        info3.mLinkedDataInfo = info4;
        info4.mLinkedDataInfo = info5;

        CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(info1);
        return info1.mDataNo;
    }

    /**
     * Opens the transfer. It enables DRSP notifications, then Convoy notifications, writes a start
     * transaction in category 28, and requests the start state with a five-second wait. After the
     * watch starts a transaction and the user or configuration mode agrees, connection parameters
     * are written and acknowledged, then current parameter 2 is echoed and the second report is
     * kept. Any refusal, timeout or fail reason runs the close sequence with aCallback.
     */
    private void startReadyToTransDataSequence(final IOnFinishListener aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence().");

        mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        mResultInfo.startWriteAirData((byte) 28);
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);

        // Replacing mCurrentHandler redirects every later listener result to this handler; mClose
        // keeps it inert once it has handed off or started closing.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            private boolean mWriteConvoyConnectionParameterNotChange;
            private boolean mWriteConvoyCurrentParameter2All0;
            @Override
            public void handleMessage(final Message aMessage) {
                if (!mClose) {
                    final Object obj = aMessage.obj;
                    switch(aMessage.what) {
                        case MSG_FINISH_WRITE_DRSP_CCC_ENABLE: {
                            requestWriteConvoyCcc(true);
                            break;
                        }
                        case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE: {
                            requestWriteDataRequestSP((byte) 0, (byte) 28);
                            break;
                        }
                        case MSG_FINISH_WRITE_DRSP_START_TRANSACTION: {
                            requestWriteConvoy(ConvoyData.createFromStartState());
                            // If no start state arrives within five seconds, a normal interrupt
                            // closes the transfer.
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                            break;
                        }
                        case MSG_CHANGED_DRSP_START_TRANSACTION: {
                            // Configuration mode skips asking the user and goes straight to the
                            // connection-parameter exchange.
                            if (mOnConfiguration) {
                                notifyWatchDataTransmitProgress(0, false);
                                mWriteConvoyConnectionParameterNotChange = true;
                                requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                            } else {
                                /* ユーザに転送可否を問い合わせ、応答を待つ. */
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataUpdateAsked()");
                                mGattClientService.notifyWatchDataTransmitAsked(mDevice, mWatchDataType);
                                // The timeout message also marks that an answer is awaited:
                                // MSG_USER_TRANS_START and MSG_USER_TRANS_NOT_START check
                                // hasMessages on it.
                                sendEmptyMessageDelayed(MSG_USER_REQUEST_TIMEOUT, USER_REQUEST_TIMEOUT_TIME);
                            }
                            break;
                        }
                        case MSG_CHANGED_CONVOY_FAIL_REASON: {
                            final ConvoyData data = obj instanceof ConvoyData ? (ConvoyData) obj : null;
                            if (data == null || data.getKindOfData() != 3) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                if (data.isFailReasonNoIssue()) {
                                    mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                }
                                mClose = true;
                                // aWriteFailReason is false, so no fail reason is written back and
                                // the close skips the three-second wait.
                                startCloseSequence(aCallback, data.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                            }
                            break;
                        }
                        case MSG_USER_TRANS_START:
                        {
                            if (hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                                removeMessages(MSG_USER_REQUEST_TIMEOUT);
                                /* Air-Data の送信シーケンスに入る. */
                                notifyWatchDataTransmitProgress(0, false);
                                mWriteConvoyConnectionParameterNotChange = true;
                                requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                            }
                            break;
                        }
                        case MSG_USER_TRANS_NOT_START:
                        {
                            if (hasMessages(MSG_USER_REQUEST_TIMEOUT)) {
                                /* ユーザが転送を拒否した. */
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_CANCEL);
                                removeMessages(MSG_USER_REQUEST_TIMEOUT);
                                mClose = true;
                                startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
                            }
                            break;
                        }
                        case MSG_USER_REQUEST_TIMEOUT:
                        {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() user_request_timeout");
                            // Sends the completion notice before interrupting, so the close
                            // sequence's own notice is suppressed by mNotifyCompleteEvent.
                            notifyWatchDataTransmitCompleted(false, false, -1);
                            sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                            break;
                        }
                        case MSG_INTERRUPT_ABNORMAL: {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() interrupt abnormal.");
                            mClose = true;
                            startCloseSequence(aCallback, CloseType.INTERRUPT_ABNORMAL, true);
                            break;
                        }
                        case MSG_INTERRUPT_NORMAL: {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() interrupt normal.");
                            mClose = true;
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
                            break;
                        }
                        case MSG_CHANGED_CONVOY_START_STATE: {
                            // Cancels the five-second wait armed after the start-transaction
                            // write.
                            removeMessages(MSG_INTERRUPT_NORMAL);
                            final ConvoyData data = obj instanceof ConvoyData ? (ConvoyData) obj : null;
                            if (data == null || data.getKindOfData() != 0) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid start state data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                mResultInfo.setStartStateReason(data.getStartReason());
                                if (data.getStartState() == 0) {
                                    /* 開始可能. トランザクションの開始を待つ. */
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() start state ok. wait for start transaction.");
                                } else {
                                    /* 開始不可. 理由が 1, 2 の場合は完了を通知してから正常中断する. */
                                    final byte startReason = data.getStartReason();
                                    // Reasons 1 and 2 send a completion notice with a popup only
                                    // if the stored warning time is not today, and then store the
                                    // current time. Other refusals close without this notice.
                                    if (startReason == 1 || startReason == 2) {
                                        final WatchInfo watchInfo = getWatchInfo();
                                        final boolean isToday = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
                                        if (!isToday) {
                                            watchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
                                            updateWatchInfo(watchInfo);
                                        }
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataCannotUpdated() isToday=" + isToday);
                                        notifyWatchDataTransmitCompleted(false, !isToday, startReason);
                                    }
                                    sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                                }
                            }
                            break;
                        }
                        // Two-step exchange. The first notice answers the not-change write and
                        // triggers the write of the Android parameters with 15000; the second
                        // notice answers that write and moves on to current parameter 2.
                        case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER: {
                            /* Write Convoy Connection Parameter -> Changed Convoy の処理. */
                            if (mWriteConvoyConnectionParameterNotChange) {
                                mWriteConvoyConnectionParameterNotChange = false;
                                mIsNeedChangeConnectionParameterOnCloseSequence = true;
                                requestWriteConvoy(ConvoyData.createFromConnectionParameterForAndroid(15000));
                            } else {
                                mWriteConvoyCurrentParameter2All0 = true;
                                requestWriteConvoy(ConvoyData.createFromCurrentParameter2());
                            }
                            break;
                        }
                        case MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2: {
                            /* Write Convoy Current Parameter2 -> Changed Convoy の処理. */
                            final ConvoyData data = obj instanceof ConvoyData ? (ConvoyData) obj : null;
                            // Rejects a report with a non-positive MTU or a negative sector size,
                            // since later reads size their buffers from it.
                            if (data == null || data.getKindOfData() != 6 || data.getCurrentParameterMtuSize() <= 0 || data.getCurrentParameterDataSizeOf1Sector() < 0) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid current parameter data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                mResultInfo.setMtuSize(data.getCurrentParameterMtuSize());
                                // The first report is written back unchanged; the report that
                                // answers that write is the one kept.
                                if (mWriteConvoyCurrentParameter2All0) {
                                    mWriteConvoyCurrentParameter2All0 = false;
                                    requestWriteConvoy(data);
                                } else {
                                    /* データ受信で必要になる情報のため保持させておく. */
                                    mCurrentParameterData = data;
                                    mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                                    aCallback.onFinish(true);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        };
        // First write of the sequence; its result arrives as MSG_FINISH_WRITE_DRSP_CCC_ENABLE.
        requestWriteDataRequestSPCcc(true);
    }

    /**
     * Opens the GPS transaction in category 14 on notifications that are already enabled: start
     * transaction, then start state with a five-second wait, then a wait for the watch to start
     * the transaction. Needs mCurrentParameterData from the first ready sequence.
     */
    private void startReadyToGpsTransDataSequence(final IOnFinishListener aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence().");

        if (mResultInfo == null) {
            mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        }
        mResultInfo.startWriteAirData((byte) 14);
        mResultInfo.setMtuSize(mCurrentParameterData.getCurrentParameterMtuSize());

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            @Override
            public void handleMessage(final Message aMessage) {
                if (!mClose) {
                    final Object obj = aMessage.obj;
                    switch(aMessage.what) {
                        case MSG_FINISH_WRITE_DRSP_START_TRANSACTION: {
                            requestWriteConvoy(ConvoyData.createFromStartState());
                            sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                            break;
                        }
                        case MSG_INTERRUPT_ABNORMAL: {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() interrupt abnormal.");
                            mClose = true;
                            startCloseSequence(aCallback, CloseType.INTERRUPT_ABNORMAL, true);
                            break;
                        }
                        case MSG_INTERRUPT_NORMAL: {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() interrupt normal.");
                            mClose = true;
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            startCloseSequence(aCallback, CloseType.INTERRUPT_NORMAL, true);
                            break;
                        }
                        case MSG_CHANGED_CONVOY_START_STATE: {
                            removeMessages(MSG_INTERRUPT_NORMAL);
                            final ConvoyData data = obj instanceof ConvoyData ? (ConvoyData) obj : null;
                            if (data == null || data.getKindOfData() != 0) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() invalid start state data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                mResultInfo.setStartStateReason(data.getStartReason());
                                if (data.getStartState() == 0) {
                                    /* 開始可能. トランザクションの開始を待つ. */
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() start state ok. wait for start transaction.");
                                } else {
                                    /* 開始不可. 理由が 1, 2 の場合は完了を通知してから正常中断する. */
                                    final byte startReason = data.getStartReason();
                                    if (startReason == 1 || startReason == 2) {
                                        final WatchInfo watchInfo = getWatchInfo();
                                        final boolean isToday = CasioLibUtil.isTodayOnGtsTime(watchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP));
                                        if (!isToday) {
                                            watchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP, TimeCorrectInfo.getInstance().currentTimeMillis());
                                            updateWatchInfo(watchInfo);
                                        }
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyAirDataCannotUpdated() isToday=" + isToday);
                                        notifyWatchDataTransmitCompleted(false, !isToday, startReason);
                                    }
                                    sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                                }
                            }
                            break;
                        }
                        case MSG_CHANGED_CONVOY_FAIL_REASON: {
                            final ConvoyData data = obj instanceof ConvoyData ? (ConvoyData) obj : null;
                            if (data == null || data.getKindOfData() != 3) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToGpsTransDataSequence() invalid fail reason data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                mClose = true;
                                if (data.isFailReasonNoIssue()) {
                                    mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                }
                                startCloseSequence(aCallback, data.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                            }
                            break;
                        }
                        case MSG_CHANGED_DRSP_START_TRANSACTION: {
                            /* トランザクション開始, データを受信する. */
                            mClose = true;
                            // Hands over without reading anything; the next startReceiveData
                            // installs its own handler.
                            aCallback.onFinish(true);
                            break;
                        }
                    }
                }
            }
        };
        requestWriteDataRequestSP((byte) 0, (byte) 14);
    }

    /**
     * Runs one read of aLength bytes at aAddress in aCategories and passes the bytes to aCallback.
     * It writes a start transaction, buffers the watch's air data per sector, confirms each sector
     * and the whole transfer, and ends with an end transaction. It hands over early at a sector
     * end when aCallback.hasNextBlock reports another block. Failures close the whole transfer but
     * still pass on the partial bytes.
     */
    private void startReceiveData(final OnFinishReceiveDataListener aCallback, final byte aCategories, final int aAddress, final int aLength, final int aDecodeOneDataSize, final boolean aUseSector) {
        if (mResultInfo == null) {
            mResultInfo = new WatchDataSequenceResultInfo(mGattClientService, mDeviceType);
        }
        mResultInfo.startWriteAirData(aCategories);
        mResultInfo.setMtuSize(mCurrentParameterData.getCurrentParameterMtuSize());

        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            // Null until the watch starts the transaction; the null checks below catch notices
            // that arrive out of order.
            private ReceiveData mReceiveData = null;
            // Each counter allows one retry: the second failure of the same kind interrupts
            // abnormally.
            private int mMismatchCrcCount = 0;
            private int mMismatchSectorSizeCount = 0;
            private int mMismatchDataSizeCount = 0;
            // Set after a CRC mismatch so that air data is ignored until the watch restarts the
            // sector or the transaction.
            private boolean mCancelReceiveDataForWaitRestart = false;
            @Override
            public void handleMessage(final Message aMessage) {
                if (!mClose) {
                    final Object obj = aMessage.obj;
                    switch (aMessage.what) {
                        case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION: {
                            /* 中断後、最初から受信し直す. */
                            mReceiveData = null;
                            // The abort result follows a command 3 write; the restart reuses the
                            // original address and length.
                            requestWriteDataRequestSP((byte) 0, aCategories, aAddress, aLength);
                            break;
                        }
                        case MSG_FINISH_WRITE_DRSP_END_TRANSACTION: {
                            mClose = true;
                            if (mReceiveData != null) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                            }
                            // A successful end needs a started transaction. With no ReceiveData,
                            // the callback reports failure with null data.
                            aCallback.onFinish(mReceiveData != null, mReceiveData == null ? null : mReceiveData.getAllData());
                            break;
                        }
                        case MSG_INTERRUPT_ABNORMAL: {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt abnormal.");
                            mClose = true;
                            startCloseSequence(new IOnFinishListener() {
                                @Override
                                public void onFinish(final boolean success) {
                                    aCallback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                                }
                            }, CloseType.INTERRUPT_ABNORMAL, true);
                            break;
                        }
                        case MSG_INTERRUPT_NORMAL: {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt normal.");
                            mClose = true;
                            startCloseSequence(new IOnFinishListener() {
                                @Override
                                public void onFinish(final boolean success) {
                                    mResultInfo.setSequenceResult(mUserCanceled ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                    aCallback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                                }
                            }, CloseType.INTERRUPT_NORMAL, true);
                            break;
                        }
                        case MSG_CHANGED_CONVOY_FAIL_REASON: {
                            final ConvoyData data = obj instanceof ConvoyData ? (ConvoyData) obj : null;
                            if (data == null || data.getKindOfData() != 3) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                mClose = true;
                                if (data.isFailReasonNoIssue()) {
                                    mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                }
                                startCloseSequence(new IOnFinishListener() {
                                    @Override
                                    public void onFinish(final boolean success) {
                                        aCallback.onFinish(false, mReceiveData == null ? null : mReceiveData.getAllData());
                                    }
                                }, data.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                            }
                            break;
                        }
                        case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END: {
                            // hasNextBlock sees every byte flushed so far. False means this read
                            // is complete, so the transaction ends with command 4. True hands the
                            // bytes over now, and the callback's next read writes a new start.
                            if (!aCallback.hasNextBlock(mReceiveData == null ? null : mReceiveData.getAllData())) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() on sector end. end transaction.");
                                requestWriteDataRequestSP((byte) 4, aCategories);
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() on sector end. has next block.");
                                mClose = true;
                                if (mReceiveData != null) {
                                    mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                                }
                                aCallback.onFinish(mReceiveData != null, mReceiveData == null ? null : mReceiveData.getAllData());
                            }
                            break;
                        }
                        case MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL: {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch sector size count: " + mMismatchSectorSizeCount);
                            // Example: the first failed sector check raises the count to 1 and
                            // asks for a resend with command 6; a second raises it to 2 and
                            // interrupts abnormally.
                            if (++mMismatchSectorSizeCount < 2) {
                                requestWriteDataRequestSP((byte) 6, aCategories);
                            } else {
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            }
                            break;
                        }
                        // The watch's all-data notice was answered with command 9; ending with
                        // command 4 completes the read.
                        case MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA: {
                            requestWriteDataRequestSP((byte) 4, aCategories);
                            break;
                        }
                        case MSG_CHANGED_CONVOY_AIR_DATA: {
                            /* Air-Data を受信したので保持しておく. */
                            final ConvoyData data = obj instanceof ConvoyData ? (ConvoyData) obj : null;
                            if (data == null || data.getKindOfData() != 5) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() invalid air data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                if (mReceiveData == null) {
                                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on receive air data.");
                                    sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                } else {
                                    // Cancel is checked once per packet, so a user cancel takes
                                    // effect on the next packet.
                                    if (mUserCanceled) {
                                        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() canceled from user.");
                                        sendEmptyMessage(MSG_INTERRUPT_NORMAL);
                                    } else {
                                        if (mCancelReceiveDataForWaitRestart) {
                                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() cancel receive data for wait restart.");
                                        } else {
                                            if (!mReceiveData.onReceive(data.getAirData())) {
                                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch crc count: " + mMismatchCrcCount);
                                                /* 再送開始まで Air-Data の受信を無視する. */
                                                mCancelReceiveDataForWaitRestart = true;
                                                // Sector reads ask for a sector resend (command 6).
                                                // Single-piece reads abort (command 3), and the
                                                // abort result restarts the transaction from the
                                                // beginning.
                                                if (++mMismatchCrcCount < 2) {
                                                    if (aUseSector) {
                                                        requestWriteDataRequestSP((byte) 6, aCategories);
                                                    } else {
                                                        requestWriteDataRequestSP((byte) 3, aCategories);
                                                    }
                                                } else {
                                                    sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                                }
                                            } else if (mReceiveData.isReceivedAllData()) {
                                                // The five-second normal interrupt armed here is
                                                // removed by the watch's sector-end or all-data
                                                // notice.
                                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() all data received. wait for confirmation all data.");
                                                /* Confirmation-All-Data を待つ. */
                                                sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case MSG_CHANGED_DRSP_START_TRANSACTION: {
                            mCancelReceiveDataForWaitRestart = false;
                            /* sector / blockに必要なバッファーを準備する. */
                            if (aUseSector) {
                                // Sector mode takes the sector size from the stored current
                                // parameter report.
                                mReceiveData = new ReceiveData(aLength, (int) mCurrentParameterData.getCurrentParameterDataSizeOf1Sector(), aDecodeOneDataSize);
                            } else {
                                mReceiveData = new ReceiveData(aLength, aDecodeOneDataSize);
                            }
                            break;
                        }
                        case MSG_CHANGED_DRSP_RESTART_SECTOR: {
                            /* sector の再送を行う. sector data のフィールドをnullにする. */
                            if (mReceiveData == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on restart sector.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                mResultInfo.incrementRestartSectorCount();
                                mCancelReceiveDataForWaitRestart = false;
                                // Counts the restart in the result info and clears the open
                                // sector; sectors already flushed stay.
                                mReceiveData.onRestartSector();
                            }
                            break;
                        }
                        case MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END: {
                            /* セクター終了を確認し、結果を書き込む. */
                            removeMessages(MSG_INTERRUPT_NORMAL);
                            if (mReceiveData == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not start transaction on sector end.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                // A good sector resets both retry counters, so the one-retry limit
                                // applies per sector. A short sector is reported with command 8.
                                if (mReceiveData.onSectorEnd()) {
                                    mMismatchCrcCount = 0;
                                    mMismatchSectorSizeCount = 0;
                                    requestWriteDataRequestSP((byte) 7, aCategories);
                                } else {
                                    requestWriteDataRequestSP((byte) 8, aCategories);
                                }
                            }
                            break;
                        }
                        case MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA: {
                            /* 全データの受信を確認し、結果を書き込む. */
                            removeMessages(MSG_INTERRUPT_NORMAL);
                            if (mReceiveData == null) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() not receive data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                // A sector that is still open is flushed first, which covers a
                                // last sector that got no sector-end notice.
                                if (!mReceiveData.isSectorEnd()) {
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() end sector on confirmation all data.");
                                    mReceiveData.onSectorEnd();
                                }
                                if (!mReceiveData.isReceivedAllData()) {
                                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() mismatch data size count: " + mMismatchCrcCount);
                                    // A size mismatch can be retried once only in single-piece
                                    // mode, by aborting and restarting; sector mode interrupts
                                    // abnormally at once.
                                    if (!aUseSector) {
                                        if (++mMismatchDataSizeCount < 2) {
                                            requestWriteDataRequestSP((byte) 3, aCategories);
                                        } else {
                                            sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                        }
                                    } else {
                                        sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                    }
                                } else {
                                    // All bytes are present: confirm with command 9, whose result
                                    // leads to the end transaction.
                                    requestWriteDataRequestSP((byte) 9, aCategories);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        };
        // Start transaction with address and length. Its result,
        // MSG_FINISH_WRITE_DRSP_START_TRANSACTION, has no case here, so the handler simply waits
        // for the watch's start notice.
        requestWriteDataRequestSP((byte) 0, aCategories, aAddress, aLength);
    }

    /**
     * Closes one log. After the DRSP end result it saves and reports the log, then writes the log
     * status (whether any log still needs transfer, plus the finished bitmap) and waits for the
     * watch's log-status notice before reporting success.
     */
    private void startEndOneLogDataCloseSequence(final ActLogHeaderParser aActLogHeaderParser, final IOnFinishListener aCallback, final boolean needWriteRequest, final boolean aHasNeedTransData, final byte[] aLogGroupHeaderAppTransValues) {
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            @Override
            public void handleMessage(final Message aMessage) {
                if (!mClose) {
                    final Object obj = aMessage.obj;
                    switch(aMessage.what) {
                        case MSG_INTERRUPT_ABNORMAL: {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt abnormal.");
                            mClose = true;
                            startCloseSequence(new IOnFinishListener() {
                                @Override
                                public void onFinish(boolean success) {
                                    aCallback.onFinish(false);
                                }
                            }, CloseType.INTERRUPT_ABNORMAL, true);
                            break;
                        }
                        case MSG_INTERRUPT_NORMAL: {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReceiveData() interrupt normal.");
                            mClose = true;
                            startCloseSequence(new IOnFinishListener() {
                                @Override
                                public void onFinish(final boolean success) {
                                    mResultInfo.setSequenceResult(mUserCanceled ? WatchDataSequenceResultInfo.SequenceResult.USER_STOP : WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                    aCallback.onFinish(false);
                                }
                            }, CloseType.INTERRUPT_NORMAL, true);
                            break;
                        }
                        case MSG_CHANGED_CONVOY_FAIL_REASON: {
                            final ConvoyData data = obj instanceof ConvoyData ? (ConvoyData) obj : null;
                            if (data == null || data.getKindOfData() != 3) {
                                Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startReadyToTransDataSequence() invalid fail reason data.");
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            } else {
                                mClose = true;
                                if (data.isFailReasonNoIssue()) {
                                    mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                                }
                                startCloseSequence(new IOnFinishListener() {
                                    @Override
                                    public void onFinish(final boolean success) {
                                        aCallback.onFinish(false);
                                    }
                                }, data.isFailReasonNoIssue() ? CloseType.INTERRUPT_NORMAL : CloseType.INTERRUPT_ABNORMAL, false);
                            }
                            break;
                        }
                        case MSG_FINISH_WRITE_DRSP_END_TRANSACTION: {
                            /* 1件のログの受信が完了したので保存・通知し、ログ状態を書き込む. */
                            if (onActivityAndGpsLogReceived(aActLogHeaderParser)) {
                                requestWriteConvoy(ConvoyData.createFromLogStatusManager(aHasNeedTransData, aLogGroupHeaderAppTransValues));
                            } else {
                                sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                            }
                            break;
                        }
                        case MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER: {
                            mClose = true;
                            aCallback.onFinish(true);
                            break;
                        }
                    }
                }
            }
        };
        // When no end write is needed, the end result is posted directly so the same save path
        // runs.
        if (needWriteRequest) {
            requestWriteDataRequestSP((byte) 4, (byte) 14);
        } else {
            mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_DRSP_END_TRANSACTION);
        }
    }

    /**
     * Shared shutdown for every outcome. It optionally writes a fail reason and waits three
     * seconds, restores connection parameters if the ready sequence changed them, ends (SUCCESS)
     * or aborts the transaction in category 28, and disables Convoy, then DRSP notifications. It
     * then sends the completion notice and calls aCallback with whether the type was SUCCESS. An
     * interrupt during the close reports failure at once.
     */
    private void startCloseSequence(final IOnFinishListener aCallback, final CloseType aCloseType, final boolean aWriteFailReason) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence(). type=" + aCloseType + ", writeFailReason=" + aWriteFailReason + ", isNeedChangeConnectionParameter=" + mIsNeedChangeConnectionParameterOnCloseSequence);
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            private boolean mClose = false;
            private boolean mWriteConvoyConnectionParameterNotChange;
            @Override
            public void handleMessage(final Message aMessage) {
                if (!mClose) {
                    final Object obj = aMessage.obj;
                    switch(aMessage.what) {
                        case MSG_INTERRUPT_ABNORMAL: {
                            Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() interrupt abnormal.");
                            mClose = true;
                            aCallback.onFinish(false);
                            break;
                        }
                        case MSG_INTERRUPT_NORMAL: {
                            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() interrupt normal.");
                            mClose = true;
                            aCallback.onFinish(false);
                            break;
                        }
                        case MSG_FINISH_WRITE_CONVOY_FAIL_REASON: {
                            if (aWriteFailReason) {
                                // The sleep blocks the handler thread, so every later message for
                                // this handler waits behind it.
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() wait 3 seconds for stop transmit data...");
                                /* Watch 側のデータ送信が停止するのを待つ. */
                                SystemClock.sleep(3000);
                            }
                            // When nothing was changed, the parameter notice is posted directly
                            // with the flag false, which goes straight to closing the transaction.
                            if (mIsNeedChangeConnectionParameterOnCloseSequence) {
                                mWriteConvoyConnectionParameterNotChange = true;
                                requestWriteConvoy(ConvoyData.createFromConnectionParameterForNotChange());
                            } else {
                                mWriteConvoyConnectionParameterNotChange = false;
                                sendEmptyMessage(MSG_CHANGED_CONVOY_CONNECTION_PARAMETER);
                            }
                            break;
                        }
                        case MSG_CHANGED_CONVOY_CONNECTION_PARAMETER: {
                            if (!mWriteConvoyConnectionParameterNotChange) {
                                /* 接続パラメータの処理が済んだので、トランザクションを閉じる. */
                                if (aCloseType == CloseType.SUCCESS) {
                                    requestWriteDataRequestSP((byte) 4, (byte) 28);
                                } else {
                                    requestWriteDataRequestSP((byte) 3, (byte) 28);
                                }
                            } else {
                                // The restore takes two notices. The first answers the not-change
                                // write and triggers the write of the finish parameters 380, 400
                                // and 15000; the next notice closes the transaction.
                                final ConvoyData data = obj instanceof ConvoyData ? (ConvoyData) obj : null;
                                if (data == null || data.getKindOfData() != 4) {
                                    Log.w(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - startCloseSequence() invalid connection parameter data.");
                                    sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                                } else {
                                    mWriteConvoyConnectionParameterNotChange = false;
                                    requestWriteConvoy(ConvoyData.createFromConnectionParameterForFinishTransData(380, 400, 15000));
                                }
                            }
                            break;
                        }
                        case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
                        case MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION: {
                            // Both end and abort results continue the same teardown.
                            requestWriteConvoyCcc(false);
                            break;
                        }
                        case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE: {
                            requestWriteDataRequestSPCcc(false);
                            break;
                        }
                        case MSG_FINISH_WRITE_DRSP_CCC_DISABLE: {
                            mClose = true;
                            if (aCloseType == CloseType.INTERRUPT_ABNORMAL) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() abnormal");
                                notifyWatchDataTransmitCompleted(false, true, -1);
                            } else if (aCloseType == CloseType.NO_DATA) {
                                Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() no data.");
                                notifyWatchDataTransmitCompleted(false, true, -3);
                            } else {
                                // Example: 600 of 1200 bytes transferred with a user cancel gives
                                // reason -2 and repeats the last progress value flagged as
                                // canceled, while all 1200 transferred gives success. A normal
                                // interrupt before any total is known sends nothing here and
                                // leaves the fallback notice to finish.
                                if ((mTransDataLength < mTotalDataLength) && mUserCanceled) {
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() user cancel");
                                    notifyWatchDataTransmitProgress(mLastNotifyProgress, true);
                                    notifyWatchDataTransmitCompleted(false, false, -2);
                                } else if ((aCloseType == CloseType.SUCCESS || mTotalDataLength > 0) && mTotalDataLength <= mTransDataLength) {
                                    Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() finish all data transmit.");
                                    notifyWatchDataTransmitCompleted(true, true, -1);
                                }
                            }
                            aCallback.onFinish(aCloseType == CloseType.SUCCESS);
                            break;
                        }
                    }
                }
            }
        };
        // SUCCESS never writes a fail reason. Other types write one only when asked; otherwise the
        // fail-reason result is posted directly.
        if (aCloseType == CloseType.SUCCESS) {
            mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
        } else {
            if (aWriteFailReason) {
                requestWriteConvoy(ConvoyData.createFromFailReason(aCloseType == CloseType.INTERRUPT_NORMAL));
            } else {
                mCurrentHandler.sendEmptyMessage(MSG_FINISH_WRITE_CONVOY_FAIL_REASON);
            }
        }
    }

    /**
     * Converts bytes to a percentage clamped to 0..100, and a total of 0 sends nothing. Example:
     * 150 of 600 gives 25.
     */
    private void notifyWatchDataTransmitProgress(final long aWriteSize, final long aTotalSize) {
        if (0 < aTotalSize) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitProgress() write=" + aWriteSize + ", totalSize=" + aTotalSize);
            final int progress = Math.min(Math.max(0, (int) ((aWriteSize * 100) / aTotalSize)), 100);
            notifyWatchDataTransmitProgress(progress, false);
        }
    }

    private void notifyWatchDataTransmitProgress(final int aProgress, final boolean aIsUserCancel) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitProgress() progress=" + aProgress + ", canceled=" + aIsUserCancel);
        // Remembered so that a user cancel can repeat the last value.
        mLastNotifyProgress = aProgress;
        mGattClientService.notifyWatchDataTransmitProgressUpdated(mDevice, mWatchDataType, aProgress, aIsUserCancel);
    }

    /**
     * Only the first call reaches the app; later calls return silently.
     */
    private void notifyWatchDataTransmitCompleted(final boolean aSuccess, final boolean aShowPopup, final int aReason) {
        if (mNotifyCompleteEvent) {
            return;
        }
        mNotifyCompleteEvent = true;
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyWatchDataTransmitCompleted() success=" + aSuccess + ", showPopup=" + aShowPopup + ", reason=" + aReason);
        mGattClientService.notifyWatchDataTransmitCompleted(mDevice, mWatchDataType, aSuccess, aShowPopup, aReason, null);
    }

    private void notifyActivityAndGpsLogReceived(
            final byte[] aActLogHeaderData,
            final byte[] aActLogData,
            final byte[] aActLapData,
            final byte[] aGpsLogHeaderData,
            final byte[] aGpsLogData) {

        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - notifyActivityAndGpsLogReceived() actLogHeaderData=" + CasioLibUtil.toHexString(aActLogHeaderData));
        // The fourth data slot is passed as null.
        mGattClientService.notifyActivityAndGpsLogReceived(mDevice, aActLogHeaderData, aActLogData, aActLapData, null, aGpsLogHeaderData, aGpsLogData);
    }

    /**
     * Registers the expected result message, writes the CCC, and arms the ten-second abnormal
     * timeout with the token that callHandler removes.
     */
    private void requestWriteDataRequestSPCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteDataRequestSPCcc() enable=" + enable);
        final Handler handler = mCurrentHandler;
        final int msg = enable ? MSG_FINISH_WRITE_DRSP_CCC_ENABLE : MSG_FINISH_WRITE_DRSP_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enable);
        // If the result is already queued, arming the timeout would leave one that no later result
        // removes, so it is skipped.
        if (!handler.hasMessages(msg)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteConvoyCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteConvoyCcc() enable=" + enable);
        final Handler handler = mCurrentHandler;
        final int msg = enable ? MSG_FINISH_WRITE_CONVOY_CCC_ENABLE : MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
        mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(msg);
        mWatchFeaturesService.writeEnabledCasioConvoyNotification(enable);
        if (!handler.hasMessages(msg)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    private void requestWriteDataRequestSP(final byte aCommands, final byte aCategories) {
        requestWriteDataRequestSP(aCommands, aCategories, 0, 0);
    }

    /**
     * Maps the command to its expected result message. An unknown command posts an abnormal
     * interrupt and writes nothing.
     */
    private void requestWriteDataRequestSP(final byte aCommands, final byte aCategories, final int aAddress, final int aLength) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteWFSDataRequestSP() commands=" + aCommands);
        final Handler handler = mCurrentHandler;
        int msg;
        byte categories = aCategories;
        switch (aCommands) {
            case 0: msg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION; break;
            case 3: {
                /* 中断時、データ受信中のカテゴリは 28 に置き換える */
                switch (aCategories) {
                    case 31:
                    case 32:
                    case 14:
                    case 16:
                        categories = 28;
                        break;
                }
                msg = MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION; break;
            }
            case 4: msg = MSG_FINISH_WRITE_DRSP_END_TRANSACTION; break;
            case 6: msg = MSG_FINISH_WRITE_DRSP_RESTART_SECTOR; break;
            case 7: msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END; break;
            case 8: msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL; break;
            case 9: msg = MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA; break;
            default: {
                Log.w(Log.Tag.BLUETOOTH, "unknown commands. commands=" + aCommands);
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
        }
        mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(msg);
        mWatchFeaturesService.writeCasioDataRequestSP(aCommands, categories, aAddress, aLength);
        if (!handler.hasMessages(msg)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Same pattern for Convoy writes, keyed by the data's kind. Only kinds 0, 3, 4, 6 and 7 are
     * written; any other kind interrupts abnormally.
     */
    private void requestWriteConvoy(final ConvoyData aConvoyData) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataForQW3475LogReceiver - requestWriteConvoy() data=" + CasioLibUtil.toHexString(aConvoyData.getData()));
        final Handler handler = mCurrentHandler;
        int msg;
        byte kindOfData = aConvoyData.getKindOfData();
        switch (kindOfData) {
            case 0: msg = MSG_FINISH_WRITE_CONVOY_START_STATE; break;
            case 4: msg = MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER; break;
            case 6: msg = MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2; break;
            case 7: msg = MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER; break;
            case 3: msg = MSG_FINISH_WRITE_CONVOY_FAIL_REASON; break;
            default: {
                Log.w(Log.Tag.BLUETOOTH, "unknown kindOfData. kindOfData=" + kindOfData);
                handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
                return;
            }
        }
        mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(msg);
        mWatchFeaturesService.writeCasioConvoy(aConvoyData.getData());
        if (!handler.hasMessages(msg)) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TOKEN), BLE_RESULT_TIMEOUT_TIME);
        }
    }

    /**
     * Handler message codes: 1 to 16 are write results, 50 to 59 watch notifications, 90 to 92
     * user interaction, and 98 and 99 interrupts. Value 99 is also the listener's empty value, so
     * no other message may use it.
     */
    private static final int MSG_USER_TRANS_START = 91;
    private static final int MSG_USER_TRANS_NOT_START = 92;
    private static final int MSG_USER_REQUEST_TIMEOUT = 90;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_ENABLE = 1;
    private static final int MSG_FINISH_WRITE_DRSP_CCC_DISABLE = 2;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 3;
    private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 4;
    private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 5;
    private static final int MSG_FINISH_WRITE_DRSP_ABORT_TRANSACTION = 6;
    private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 7;
    private static final int MSG_FINISH_WRITE_DRSP_RESTART_SECTOR = 8;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_END = 9;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_SECTOR_FAIL = 10;
    private static final int MSG_FINISH_WRITE_DRSP_CONFIRMATION_ALL_DATA = 11;
    private static final int MSG_FINISH_WRITE_CONVOY_START_STATE = 12;
    private static final int MSG_FINISH_WRITE_CONVOY_CONNECTION_PARAMETER = 13;
    private static final int MSG_FINISH_WRITE_CONVOY_CURRENT_PARAMETER_2 = 14;
    private static final int MSG_FINISH_WRITE_CONVOY_LOG_STATUS_MANAGER = 15;
    private static final int MSG_FINISH_WRITE_CONVOY_FAIL_REASON = 16;
    private static final int MSG_CHANGED_DRSP_START_TRANSACTION = 50;
    private static final int MSG_CHANGED_DRSP_RESTART_SECTOR = 52;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_SECTOR_END = 51;
    private static final int MSG_CHANGED_DRSP_CONFIRMATION_ALL_DATA = 53;
    private static final int MSG_CHANGED_CONVOY_START_STATE = 54;
    private static final int MSG_CHANGED_CONVOY_CONNECTION_PARAMETER = 55;
    private static final int MSG_CHANGED_CONVOY_CURRENT_PARAMETER_2 = 56;
    private static final int MSG_CHANGED_CONVOY_AIR_DATA = 57;
    private static final int MSG_CHANGED_CONVOY_LOG_STATUS_MANAGER = 58;
    private static final int MSG_CHANGED_CONVOY_FAIL_REASON = 59;
    private static final int MSG_INTERRUPT_ABNORMAL = 99;
    private static final int MSG_INTERRUPT_NORMAL = 98;

}
