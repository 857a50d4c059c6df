package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.concurrent.TimeUnit;

/**
 * Class that write data to the watch.
 */
public class WatchDataWriter {

    /*************************************************************************
     *  Private enum
     *************************************************************************/
    // Procedure
    private enum WriteState {
        WRITING,            // Writing now
        COMPLETED,          // Completed normally
        CANCEL_NORMAL,      // Canceled from watch request normally
        CANCEL_ABNORMAL,    // Canceled by abnormal state on the android side
        USER_CANCEL,        // Canceled by user request
    }

    // Setting state of write connection parameter
    private enum WriteConnectionParameterState {
        // Start connection parameter write
        START,
        // End connection parameter write
        END,
        // Failure it by watch request
        FAIL,
    }


    /*************************************************************************
     *  Private const static final values
     *************************************************************************/
    // Timeout time
    private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
    /**
     * Used only while waiting for the watch to confirm the end of a sector.
     */
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END
            = TimeUnit.SECONDS.toMillis(30);


    /*************************************************************************
     *  Private variables
     *************************************************************************/
    // Handler thread looper.
    private volatile Looper mHandlerThreadLooper;
    /**
     * Replaced with a new handler on every writeData call.
     */
    private volatile Handler mCurrentHandler = null;

    private final GattClientService mGattClientService;
    private final BluetoothDevice mDevice;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final boolean mOnConfiguration;
    private final WatchFeatureServiceListener mWatchFeatureServiceListener =
            new WatchFeatureServiceListener();

    /**
     * Must be set before writeData; the handler uses it without null checks.
     */
    private volatile WatchDataSequenceResultInfo mResultInfo = null;

    private static class WriteDataInfo {
        public WriteWatchDataType mDataType;
        public byte[] mData;
        public long mTotalDataLength;
        public boolean mUpdateProgress;

        /**
         * Defaults passed unchanged into the air data information sent in response to message 58
         * or 59.
         */
        public int mAcceptor1 = 250;
        public int mAcceptor2 = 245;
    }


    /*************************************************************************
     *  Interface
     *************************************************************************/
    private interface IOnWriteCallback {
        /**
         * Receives the final state: COMPLETED, CANCEL_NORMAL, CANCEL_ABNORMAL or USER_CANCEL, or
         * WRITING if close arrives before any of these is reached.
         */
        void onWrite(final WriteState state);
    }


    /*************************************************************************
     *  Private functions
     *************************************************************************/
    // Set the specified data to be written to the data structure
    private void writeData(final WriteDataInfo aWriteDataInfo, final WriteWatchDataType aCompleteEventDataType, final IOnWriteCallback aCallback) {
        Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - writeData(). dataType=" + aWriteDataInfo.mDataType + ", completeDataType=" + aCompleteEventDataType + ", writeConvoyDataInterval=50");

        // The air-data record is started and handed to the analytics server before any request is
        // sent.
        mResultInfo.startWriteAirData(aWriteDataInfo.mDataType.getDrspCategories());
        mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);

        // The listener is given the data request categories of this data type.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories(aWriteDataInfo.mDataType.getDrspCategories());

        // Message codes: 98 = interrupt normal, 99 = interrupt abnormal
        mCurrentHandler = new Handler(mHandlerThreadLooper) {
            // Chunking state is built from mData and is only touched on this handler's looper, by
            // handleMessage and by runnables posted to this handler.
            private final WriteData mWriteData = new WriteData(aWriteDataInfo.mData);
            private boolean mCancelRequest = false;
            private boolean mClose = false;

            // If close arrives while still WRITING, no completion is notified and no sequence
            // result is set here. Only the progress update and finishWriteAirData happen.
            private WriteState mWriteState = WriteState.WRITING;
            private boolean mWaitWriteConvoyForRestartTransaction = false;
            private int mInterruptAbnormalCount = 0;

            // Set the state of write connection parameter
            private WriteConnectionParameterState mWriteConnectionParameterState = null;

            @Override
            public void handleMessage(Message msg) {
                // Once mClose is set, by message 4 or by the third abnormal interrupt, all later
                // messages are dropped, including delayed 98 timeouts. So onWrite reaches the
                // callback at most once per handler.
                if (mClose) {
                    return;
                }

                final Object msgObj = msg.obj;

                final int what = msg.what;
                if (what == 3) {
                    requestWriteConvoyCcc(true);
                } else if (what == 4) {
                    mClose = true;

                    WriteState tempWriteState = mWriteState;

                    // On success progress is reported as 100. Otherwise the bytes finished out of
                    // all bytes are reported, with the interrupted flag set.
                    if (aWriteDataInfo.mUpdateProgress) {
                        if (tempWriteState == WriteState.COMPLETED) {
                            // Completed
                            notifyWatchDataProgress(aWriteDataInfo.mDataType, 100, false);
                        } else {
                            // Interrupted
                            notifyWatchDataProgress(aWriteDataInfo.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
                        }
                    }

                    // A normal interrupt is reported as a user cancel when message 93 flagged this
                    // data type. Without a flag it falls through with no completion notification,
                    // only the USER_STOP result below.
                    if (tempWriteState == WriteState.CANCEL_NORMAL) {
                        if (mCancelRequest) {
                            tempWriteState = WriteState.USER_CANCEL;
                        }
                    }

                    // Transfer completed notification.
                    if (tempWriteState == WriteState.COMPLETED) {
                        // Transfer successful.
                        Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - notifyWatchDataTransmitCompleted() success");
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, 0, null);
                    } else if (tempWriteState == WriteState.CANCEL_ABNORMAL) {
                        // Transmission failed.
                        Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - notifyWatchDataTransmitCompleted() failed");
                        // Completion codes passed on are 0 for success, -1 for an abnormal cancel
                        // and -2 for a user cancel. Message 57 may already have passed the watch's
                        // start reason, 1 or 2, as the code.
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, true, -1, null);
                    } else if (tempWriteState == WriteState.USER_CANCEL) {
                        // Cancel transmission (By User request)
                        Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - notifyWatchDataTransmitCompleted() user_canceled");
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, false, -2, null);
                    }

                    if (tempWriteState == WriteState.COMPLETED) {
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                    } else if (tempWriteState == WriteState.USER_CANCEL) {
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
                    } else if (tempWriteState == WriteState.CANCEL_NORMAL) {
                        mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
                    }
                    mResultInfo.finishWriteAirData();

                    // close writer
                    aCallback.onWrite(tempWriteState);
                } else if (what == 5) {
                    // Execute sending of data to get current information
                    requestWriteDataRequestSP((byte) 0, aWriteDataInfo.mDataType.getDrspCategories());

                    // Set interrupt timeout
                    sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                } else if (what == 6) {
                    // Notification permission setting
                    requestWriteDataRequestSPCcc(false);
                } else if (what == 8) {
                    // Notification permission setting
                    requestWriteConvoyCcc(false);
                } else if (what == 93) {
                    // Canceled from user request
                    final WatchDataManager.WatchDataType cancelType = (msgObj instanceof WatchDataManager.WatchDataType)
                            ? (WatchDataManager.WatchDataType) msgObj : null;
                    // Cancel requests for other data types are ignored.
                    if (aWriteDataInfo.mDataType.getGlobalType() == cancelType) {
                        mCancelRequest = true;
                    }
                } else if (what == 98) {
                    Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() interrupt normal.");

                    // A normal interrupt tells the watch through a fail-reason convoy, built with
                    // true here and with false for abnormal ones.
                    mWriteState = WriteState.CANCEL_NORMAL;

                    final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true);
                    requestWriteConvoy(convoyData);
                } else if (what == 99) {
                    // The count is never reset while this handler lives, so the third abnormal
                    // interrupt of the whole write closes it, whether or not the earlier ones were
                    // consecutive. The first two write a fail-reason convoy; the third does not.
                    ++mInterruptAbnormalCount;
                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);

                    // Closing here bypasses the message 4 path. No progress or completion
                    // notification is sent and no sequence result is set; only finishWriteAirData
                    // runs, and the callback gets CANCEL_ABNORMAL directly.
                    if (mInterruptAbnormalCount >= 3) {
                        mClose = true;

                        // error
                        mResultInfo.finishWriteAirData();

                        aCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                    } else {
                        // When interrupting twice or more in succession
                        if (mWriteState == WriteState.CANCEL_ABNORMAL) {
                            Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - on interrupted abnormal more than once. waiting...");
                            // This sleeps on the handler thread, so every queued message and
                            // posted write waits the full 3 s, including any pending timeouts.
                            SystemClock.sleep(3000);
                        }

                        mWriteState = WriteState.CANCEL_ABNORMAL;

                        final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false);
                        requestWriteConvoy(convoyData);
                    }
                } else {
                    switch (what) {
                        case 10:
                        {
                            mWaitWriteConvoyForRestartTransaction = false;

                            // restart sector
                            mWriteData.onRestartTransaction();

                            // Get data in MTU size from the position of the current offset
                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            // No data at the restarted offset is treated as abnormal, as with
                            // every null chunk in this handler.
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() restart sector data is null.");
                                sendEmptyMessage(99);
                                break;
                            } else {
                                Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() restart sector data for no notification.");
                            }

                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        case 11:
                        {
                            removeMessages(98);

                            // A user cancel is only acted on here. It turns into a normal
                            // interrupt, so the write stops at the next message 11 rather than at
                            // once.
                            if (mCancelRequest) {
                                Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() Canceled from user request.");
                                sendEmptyMessage(98);
                                break;
                            }

                            // If sector data remains, the next transaction starts at once.
                            // Otherwise the 5 s timeout is armed while waiting for the watch.
                            if (mWriteData.hasSectorData()) {
                                // restart sector
                                mWriteData.onRestartTransaction();

                                // Get data in MTU size from the position of the current offset
                                final byte[] writeData = mWriteData.getWriteDataInMtu();
                                if (writeData == null) {
                                    Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() next sector data is null.");
                                    sendEmptyMessage(99);
                                    break;
                                } else {
                                    Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() next sector data for no notification.");
                                }

                                final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                                requestWriteConvoy(convoyData);
                            } else {
                                // Start timeout.
                                sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                            }
                            break;
                        }
                        case 12:
                        {
                            // write current information result
                            removeMessages(98);

                            break;
                        }
                        case 13:
                        {
                            // set notification result
                            removeMessages(98);

                            break;
                        }
                        case 15:
                        {
                            // FAIL is sticky: once message 16 or 60 has set it, a later 15 cannot
                            // turn it back into START.
                            if (mWriteConnectionParameterState != WriteConnectionParameterState.FAIL) {
                                mWriteConnectionParameterState = WriteConnectionParameterState.START;
                            }
                            break;
                        }
                        case 16:
                        {
                            mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                            break;
                        }
                        case 17:
                        {
                            Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() finish write convoy connection parameter. state=" + mWriteConnectionParameterState);

                            // START and END need no follow-up once the connection parameter write
                            // finishes. FAIL answers the watch with request code 3. A null state,
                            // meaning this arrived before 15, 16, 56 or 60, is treated as
                            // abnormal.
                            if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
                                break;
                            }
                            if (mWriteConnectionParameterState == WriteConnectionParameterState.END) {
                                break;
                            }
                            if (mWriteConnectionParameterState == WriteConnectionParameterState.FAIL) {
                                requestWriteDataRequestSP((byte) 3, aWriteDataInfo.mDataType.mDrspCategories);
                                break;
                            }

                            Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid write connection parameter state.");
                            sendEmptyMessage(99);
                            break;
                        }
                        case 18:
                        {
                            // While message 54 is waiting to restart the sector, completions of
                            // chunks already in flight must not queue further chunks. Messages 10
                            // and 51 clear this flag.
                            if (mWaitWriteConvoyForRestartTransaction) {
                                // Now stopping to write Convoy for the restart transaction.
                                Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() wait write convoy for restart transaction.");
                                break;
                            }

                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            // Null means the current transaction's data is used up. Restart the
                            // transaction and send its first chunk if there is one; otherwise the
                            // sector is done and the watch's confirmation is awaited.
                            if (writeData == null) {
                                // write current block
                                mWriteData.onRestartTransaction();

                                // Get data in MTU size from the position of the current offset
                                final byte[] writeDataForStartTransaction = mWriteData.getWriteDataInMtu();
                                if (writeDataForStartTransaction != null) {
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mClose) {
                                                return;
                                            }

                                            Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() restart transaction for no notification.");

                                            // It writes only the number of MTU required for restart transaction.
                                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeDataForStartTransaction);
                                            requestWriteConvoy(convoyData);
                                        }
                                    };
                                    // Chunks are paced 50 ms apart, the interval shown in the
                                    // writeData log line. The runnable checks mClose because it
                                    // can run after the writer has closed.
                                    postDelayed(runnable, 50L);
                                } else {
                                    // Start timeout.
                                    sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
                                }
                            } else {
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mClose) {
                                            return;
                                        }

                                        final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                                        requestWriteConvoy(convoyData);
                                    }
                                };
                                postDelayed(runnable, 50L);
                            }
                            break;
                        }
                        case 57:
                        {
                            // Stop current retry timeout.
                            removeMessages(98);

                            if ((msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData) == false) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid start state data.");
                                sendEmptyMessage(99);
                                break;
                            }

                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) msgObj;

                            // Only kind 0 is a valid start state; anything else counts as an
                            // abnormal interrupt.
                            if (convoyData.getKindOfData() != 0) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid start state data.");
                                sendEmptyMessage(99);
                                break;
                            }

                            mResultInfo.setStartStateReason(convoyData.getStartReason());

                            // Start state 0 means the watch has accepted; arm the 5 s timeout and
                            // wait for its next message. Any other start state ends the write
                            // through a normal interrupt.
                            if (convoyData.getStartState() == 0) {
                                sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                                break;
                            }

                            final byte status = convoyData.getStartReason();
                            // Only start reasons 1 and 2 are reported as a completion here. Other
                            // non-zero reasons interrupt without a completion event from this
                            // branch.
                            if ((status == 1) || (status == 2)) {
                                Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - notifyWatchDataTransmitCompleted()");

                                notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, true, status, null);
                            }
                            sendEmptyMessage(98);
                            break;
                        }
                        case 58:
                        case 59:
                        {
                            // Stop current retry timeout.
                            removeMessages(98);

                            if ((msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData) == false) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid current parameter data.");
                                sendEmptyMessage(99);
                                break;
                            }

                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) msgObj;

                            // Only kinds 2 and 6 are current parameter data. The MTU must be
                            // positive, and the sector size and offset must not be negative.
                            if (((convoyData.getKindOfData() == 2) || (convoyData.getKindOfData() == 6)) == false) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid current parameter data.");
                                sendEmptyMessage(99);
                                break;

                            } else if ((convoyData.getCurrentParameterMtuSize() <= 0) || (convoyData.getCurrentParameterDataSizeOf1Sector() < 0L) || (convoyData.getCurrentParameterOffsetSector() < 0L)) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid current parameter data.");
                                sendEmptyMessage(99);
                                break;
                            }

                            Log.d(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() current parameter data. mtuSize=" + convoyData.getCurrentParameterMtuSize() + ", dataSizeOf1Sector=" + convoyData.getCurrentParameterDataSizeOf1Sector() + ", offsetSector=" + convoyData.getCurrentParameterOffsetSector() + ", areaNumber=" + (int) convoyData.getCurrentParameterAreaNumber());

                            // The MTU the watch reports may be replaced by a smaller one. The
                            // reduced value is what is recorded and used for chunking.
                            final int convoyMtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(convoyData.getCurrentParameterMtuSize());
                            mResultInfo.setMtuSize(convoyMtuSize);

                            // Kind 2 and kind 6 carry the same fields. Kind 6 also carries a data
                            // size used for the CRC calculation.
                            if (convoyData.getKindOfData() == 2) {
                                mWriteData.setCurrentParameter(convoyMtuSize, convoyData.getCurrentParameterDataSizeOf1Sector(), convoyData.getCurrentParameterOffsetSector());
                            } else {
                                mWriteData.setCurrentParameter2(convoyMtuSize, convoyData.getCurrentParameterDataSizeOf1Sector(), convoyData.getCurrentParameterOffsetSector(), convoyData.getCurrentParameter2DataSizeForCrcCalc());
                            }

                            // Get the current total size and remaining size for send air data
                            final long totalDataSize = aWriteDataInfo.mTotalDataLength;
                            // The watch reports how much it already holds as the sector size times
                            // the sector offset. For example, 4096 bytes times 3 sectors is 12288;
                            // with a total of 20000 that leaves 7712 to write.
                            long currentDataSize = (convoyData.getCurrentParameterDataSizeOf1Sector() * convoyData.getCurrentParameterOffsetSector());
                            long writeDataSize = aWriteDataInfo.mTotalDataLength - currentDataSize;

                            // Zero or negative means the watch already holds the total or more,
                            // and this is treated as an abnormal interrupt.
                            if (writeDataSize <= 0L) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
                                sendEmptyMessage(99);
                                break;
                            }

                            // Start transmission of data to be converted
                            requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(totalDataSize, writeDataSize, aWriteDataInfo.mAcceptor1, aWriteDataInfo.mAcceptor2, aWriteDataInfo.mDataType.getTimeoutMinute()));

                            // Start timeout.
                            sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
                            break;
                        }
                        case 60:
                        {
                            // ABORT is recorded only for a kind 3 fail report whose reason says no
                            // issue. In every case the state becomes an abnormal cancel and the
                            // connection parameter state becomes FAIL.
                            if ((msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData)
                                    && (((RemoteCasioWatchFeaturesService.ConvoyData) msgObj).getKindOfData() == 3)
                                    && ((RemoteCasioWatchFeaturesService.ConvoyData) msgObj).isFailReasonNoIssue()) {
                                mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
                            }

                            // Set output state for timeout
                            mWriteState = WriteState.CANCEL_ABNORMAL;

                            mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
                            break;
                        }
                        case 61:
                        {
                            // Stop current retry timeout.
                            removeMessages(98);

                            if (((msgObj instanceof RemoteCasioWatchFeaturesService.ConvoyData) == false) || (((RemoteCasioWatchFeaturesService.ConvoyData) msgObj).getKindOfData() != 4)) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() invalid connection parameter data.");
                                sendEmptyMessage(99);
                                break;
                            }

                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) msgObj;

                            // At start of the connection parameter reading for write
                            if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
                                RemoteCasioWatchFeaturesService.ConvoyData newConvoyData =
                                        RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(6000);
                                requestWriteConvoy(newConvoyData);

                                break;
                            }

                            // Reset connection parameter at end of data writing
                            final RemoteCasioWatchFeaturesService.ConvoyData convoyNewData;
                            if (mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
                                // Update the connection interval
                                convoyNewData =
                                        RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(
                                                380, 400, 15000);
                            } else {
                                if (mOnConfiguration) {
                                    // Execute connection parameter recovery
                                    convoyNewData = convoyData;
                                } else {
                                    // update connection interval
                                    convoyNewData =
                                            RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(
                                                    90, 100, 6000);
                                }
                            }

                            requestWriteConvoy(convoyNewData);

                            break;
                        }
                        case 56:
                        {
                            removeMessages(98);

                            // confirmation
                            boolean confirmationResult = mWriteData.onConfirmationAllData();
                            if (confirmationResult) {
                                // success to confirmation.
                                mWriteConnectionParameterState = WriteConnectionParameterState.END;

                                requestWriteDataRequestSP((byte) 9, aWriteDataInfo.mDataType.mDrspCategories);
                            } else {
                                // failed to confirmation.
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onConfirmationAllData is failed.");
                                sendEmptyMessage(99);
                            }
                            break;
                        }
                        case 51:
                        {
                            mWaitWriteConvoyForRestartTransaction = false;

                            // restart transaction
                            mWriteData.onRestartTransaction();

                            // Get data in MTU size from the position of the current offset
                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRestartTransaction data is null.");

                                sendEmptyMessage(99);
                                break;
                            }

                            // Write convoy data.
                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData
                                    .createFromAirData(writeData);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        case 50:
                        // Execution permission of data transaction
                        {
                            mWriteData.onStartTransaction();

                            // write data
                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onStartTransaction data is null.");

                                sendEmptyMessage(99);
                                break;
                            }

                            // Write convoy data.
                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        case 52:
                        {
                            // COMPLETED must be set before closing so that message 4 reports
                            // success.
                            mWriteState = WriteState.COMPLETED;
                            requestWriteConvoyCcc(false);
                            break;
                        }
                        case 55:
                        {
                            // Stop the interrupt timer for error corresponding check
                            removeMessages(98);

                            // send next sector
                            boolean result = mWriteData.onSectorEnd();
                            byte ssub;
                            if (result) {
                                // The sub-code tells the watch whether the sector was accepted: 7
                                // if onSectorEnd succeeded, 8 if not. Progress advances only on
                                // success.
                                ssub = 7;
                            } else {
                                ssub = 8;
                            }

                            requestWriteDataRequestSP(ssub, aWriteDataInfo.mDataType.mDrspCategories);

                            // Update progress notification.
                            if (result && aWriteDataInfo.mUpdateProgress) {
                                notifyWatchDataProgress(aWriteDataInfo.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
                            }
                            break;
                        }
                        case 53:
                        // Request for same data
                        {
                            // send same sector
                            boolean result = mWriteData.onRequestForSameData();
                            // A resend of the same data that is not allowed aborts the write
                            // instead of resending.
                            if (result == false) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRequestForSameData is not allow.");
                                sendEmptyMessage(99);
                                break;
                            }

                            final byte[] writeData = mWriteData.getWriteDataInMtu();
                            if (writeData == null) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRequestForSameData data is null.");
                                sendEmptyMessage(99);
                                break;
                            }

                            // Write convoy data.
                            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData);
                            requestWriteConvoy(convoyData);
                            break;
                        }
                        case 54:
                        // restart sector
                        {
                            // Count up restart sector
                            mResultInfo.incrementRestartSectorCount();

                            // If the sector cannot be restarted the write is aborted abnormally.
                            // The restart count above has already been incremented.
                            boolean moveResult = mWriteData.onRestartSector();
                            if (moveResult == false) {
                                Log.w(Log.Tag.BLUETOOTH,"WatchDataWriter - handleMessage() onRestartSector is not allow.");
                                sendEmptyMessage(99);
                                break;
                            }

                            mWaitWriteConvoyForRestartTransaction = true;

                            // start transmit after a delay
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (mClose) {
                                        return;
                                    }

                                    requestWriteDataRequestSP((byte) 6, aWriteDataInfo.mDataType.mDrspCategories);
                                }
                            };
                            // The sector restart request is sent only after 1 s. Until message 10
                            // or 51 arrives, message 18 writes nothing.
                            postDelayed(runnable, 1000);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        };

        // The sequence starts here, after mCurrentHandler has been assigned.
        requestWriteDataRequestSPCcc(true);
    }
}
