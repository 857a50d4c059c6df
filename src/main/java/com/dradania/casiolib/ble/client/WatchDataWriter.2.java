package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.text.format.DateFormat;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.airdata.cep.CEPDownloadWorker;
import com.dradania.casiolib.airdata.lle.LLEData;
import com.dradania.casiolib.airdata.lle.LLEData.LLEDataType;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibDBHelper.ScheduledTaskLog;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class WatchDataWriter {

    // ------------------------------------------------------------
    // Inner Type/Interface
    // ------------------------------------------------------------

    public interface IWriteCallback {
        /**
         * コールバックメソッド
         */
        void onFinish(boolean aIsUpdate);

    }

    private interface IOnWriteCallback {
        void onWrite(WriteState aWriteState);
    }

    private interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo aConditionDataInfo);
    }

    /**
     * One unit of data to send. mTotalDataLength is kept apart from mData so that a caller can
     * give a length that differs from the array size.
     */
    private static class WriteDataInfo {
        public WriteWatchDataType mDataType;
        public boolean mUpdateProgress;
        public byte[] mData;
        public long mTotalDataLength;

        public int mAcceptor1 = 250;
        public int mAcceptor2 = 245;
    }

    /**
     * Only COMPLETED counts as success when finishing and logging. Every other state is treated as
     * not completed.
     */
    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL,
        USER_CANCEL
    }

    private static class ConditionDataInfo {
        private byte[] mWatchConditionValue;

        public void setWatchCondition(byte[] aWatchConditionValue) {
            // Keeps its own copy so that later changes to the caller's buffer do not affect the
            // values parsed below. A null argument throws here.
            mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
        }

        public int getBatteryLevel() {
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
        }

        public int getTemperature() {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
        }

        public int getFlashStatus() {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(mWatchConditionValue);
        }

        public boolean isWatchConditionNeedEphemerisData() {
            return RemoteCasioWatchFeaturesService.isWatchConditionNeedEphemerisData(mWatchConditionValue);
        }
    }

    // ------------------------------------------------------------
    // Class Variables
    // ------------------------------------------------------------
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final BluetoothDevice mDevice;
    private final IWriteCallback mCallback;
    // 制御トークン
    private ConnectionProcessToken mConnectionProcessToken = null;

    // 転送完了を通知するデータ種別
    private volatile WriteWatchDataType mNotifyCompleteEventDataType = null;

    // ------------------------------------------------------------
    // Edit Data
    // ------------------------------------------------------------

    public void writeBeiDouLLEData() {
        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeBeiDouLLEData()");
        // If the class fields are not usable, the caller is told at once and synchronously with
        // false. No connection token is requested.
        if (!checkClassVariable()) {
            if (mCallback != null) {
                mCallback.onFinish(false);
            }
            return;
        }

        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeBeiDouLLEData() post");

        mConnectWatchClient.requestConnectionProcessToken(
                ConnectionProcessTokenType.WATCH_DATA_WRITER,
                new ConnectionProcessTokenTask() {
                    @Override
                    protected void run(ConnectionProcessToken aToken) {
                        Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeBeiDouLLEData() run");

                        // 制御トークンを保持し、書き込み処理を開始する。
                        mConnectionProcessToken = aToken;
                        WatchDataWriter.this.init();

                        // Set before the write starts so the completion can be reported for BeiDou
                        // LLE. The field is volatile, so other threads reading it see the new
                        // value.
                        mNotifyCompleteEventDataType = WriteWatchDataType.BEIDOU_LLE;
                        writeLLEData(WriteWatchDataType.BEIDOU_LLE);
                    }
                });
    }

    /**
     * Refreshes the CEP data in the background before the course transfer, so the CEP step that
     * follows the course write reads the newest data.
     */
    private void preWriteCourseData(byte[] aCourseHeaderData, int aCourseHeaderDataLength,
                                    byte[] aCourseData, int aCourseDataLength,
                                    byte[] aPOIHeaderData, int aPOIHeaderDataLength,
                                    byte[] aPOIData, int aPOIDataLength) {
        // CEP有効データの最新化
        UUID workId = CEPDownloadWorker.enqueueOneShotWork(mGattClientService);

        // workerの完了通知(LiveData)を監視しておく。
        Observer<WorkInfo> observer = new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if (workInfo != null) {

                    Log.d(Tag.OTHER, "WatchDataWriter.preWriteCourseData() => onChanged() workInfo.getState()=" + workInfo.getState());

                    // Any finished state counts, whether the download succeeded, failed or was
                    // cancelled, so the course write always goes ahead once the work ends. The
                    // observer removes itself first; observeForever is not tied to a lifecycle, so
                    // a later emission would otherwise start a second course write.
                    if (workInfo.getState().isFinished()) {
                        // 監視を削除
                        WorkManager.getInstance(mGattClientService)
                                .getWorkInfoByIdLiveData(workId)
                                .removeObserver(this);

                        // courseデータ転送処理を実行する。
                        writeCourseData(aCourseHeaderData, aCourseHeaderDataLength,
                                aCourseData, aCourseDataLength,
                                aPOIHeaderData, aPOIHeaderDataLength,
                                aPOIData, aPOIDataLength);
                    }
                }
            }
        };

        // observeForever must be called on the main thread. It receives the current WorkInfo at
        // once, so a download that has already finished still triggers the write.
        WorkManager.getInstance(mGattClientService)
                .getWorkInfoByIdLiveData(workId)
                .observeForever(observer);
        Log.d(Tag.OTHER, "WatchDataWriter.preWriteCourseData() observeForever called.");
    }

    private void writeCourseData(byte[] aCourseHeaderData, int aCourseHeaderDataLength,
                                 byte[] aCourseData, int aCourseDataLength,
                                 byte[] aPOIHeaderData, int aPOIHeaderDataLength,
                                 byte[] aPOIData, int aPOIDataLength) {
        List<WriteDataInfo> writeDataInfoList = new ArrayList<>();

        {
            // Order matters: the course body goes first and is the only entry that updates
            // progress, then its header, then the POI body and header. The lengths come from the
            // caller and are not checked against the array sizes.
            WriteDataInfo writeDataInfo = new WriteDataInfo();
            writeDataInfo.mDataType = WriteWatchDataType.COURSE;
            writeDataInfo.mUpdateProgress = true;
            writeDataInfo.mData = aCourseData;
            writeDataInfo.mTotalDataLength = aCourseDataLength;

            writeDataInfoList.add(writeDataInfo);
        }

        {
            WriteDataInfo writeDataInfo = new WriteDataInfo();
            writeDataInfo.mDataType = WriteWatchDataType.COURSE_HEADER;
            writeDataInfo.mUpdateProgress = false;
            writeDataInfo.mData = aCourseHeaderData;
            writeDataInfo.mTotalDataLength = aCourseHeaderDataLength;

            writeDataInfoList.add(writeDataInfo);
        }

        // The POI pair is added only when both the header and the data are present. One of them
        // alone is dropped, and only the course pair is sent.
        if (aPOIHeaderData != null && aPOIData != null) {
            {
                WriteDataInfo writeDataInfo = new WriteDataInfo();
                writeDataInfo.mDataType = WriteWatchDataType.POI;
                writeDataInfo.mUpdateProgress = false;
                writeDataInfo.mData = aPOIData;
                writeDataInfo.mTotalDataLength = aPOIDataLength;

                writeDataInfoList.add(writeDataInfo);
            }

            {
                WriteDataInfo writeDataInfo = new WriteDataInfo();
                writeDataInfo.mDataType = WriteWatchDataType.POI_HEADER;
                writeDataInfo.mUpdateProgress = false;
                writeDataInfo.mData = aPOIHeaderData;
                writeDataInfo.mTotalDataLength = aPOIHeaderDataLength;

                writeDataInfoList.add(writeDataInfo);
            }
        }

        // course/poi書き込み処理へ
        writeData((byte) 18,
                writeDataInfoList, false, new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState aWriteState) {

                        // courseの処理が完了したら
                        // CEPデータの処理へ
                        if (aWriteState == WriteState.COMPLETED) {
                            // COURSE, not CEP, is passed as the completion type. If no CEP data is
                            // available, the chain is then still reported as a success, because
                            // the course part was already written.
                            writeCEPData(WriteWatchDataType.COURSE);
                        } else {
                            finish(false);
                        }
                    }
                });
    }

    private void writeCEPData(final WriteWatchDataType aCompleteEventDataType) {
        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aConditionDataInfo) {
                if (aConditionDataInfo == null) {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() failed load condition data.");
                    insertWriteCEPDataLog(false, "writeCEPData() failed load condition data.");
                    finish(false);
                    return;
                }

                // エフェメリスデータが必要なwatchかチェック
                if (!aConditionDataInfo.isWatchConditionNeedEphemerisData()) {
                    // エフェメリスデータが不要なので転送不要。
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() watch condition not need ephemeris data.");
                    insertWriteCEPDataLog(true, "writeCEPData() watch condition not need ephemeris data.");
                    notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);
                    // 処理完了
                    finish(false);
                    return;
                }

                final WriteDataInfo writeDataInfo = new WriteDataInfo();
                writeDataInfo.mDataType = WriteWatchDataType.CEP;
                writeDataInfo.mUpdateProgress = true;

                // CEP有効データを取得する。
                // - nullの場合もある。
                writeDataInfo.mData = CEPData.getCEPData(mGattClientService);
                if (writeDataInfo.mData == null) {
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeCEPData() write data is null. cmpleteEventDataType=" + aCompleteEventDataType);
                    saveCEPLogHistory(WriteState.CANCEL_NORMAL);
                    insertWriteCEPDataLog(false, "writeCEPData() write data is null.");
                    // CEPのみの転送は失敗、それ以外は完了として通知する
                    if (aCompleteEventDataType == WriteWatchDataType.CEP) {
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, false, -3, null);
                        finish(false);
                    } else {
                        notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);
                        finish(true);
                    }

                    return;
                }
                // For CEP and LLE, the total length is always the whole array. Only course and POI
                // entries take a length from the caller.
                writeDataInfo.mTotalDataLength = writeDataInfo.mData.length;

                // Every outcome of the CEP write is logged both in the history and in the
                // scheduled-task log before finish runs.
                writeData(writeDataInfo, aCompleteEventDataType, new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState aWriteState) {

                        saveCEPLogHistory(aWriteState);
                        // A completed write is logged with an empty message. Failures carry no
                        // detail beyond their state, which is recorded in the history entry.
                        insertWriteCEPDataLog(aWriteState == WriteState.COMPLETED, "");
                        // 完了処理
                        finish(aWriteState == WriteState.COMPLETED);
                    }
                });

            }
        });
    }

    private void saveCEPLogHistory(WriteState aResult) {
        TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
        TimeZone timeZone = timeCorrectInfo.getDefaultTimeZone();
        long currentTimeMillis = timeCorrectInfo.currentTimeMillis();
        // The timestamp uses the corrected clock from TimeCorrectInfo in its default time zone,
        // not the raw system clock.
        Calendar cal = TimeCorrectInfo.getCommonCalendar(timeZone, currentTimeMillis);

        String currentTime = DateFormat.format("yyyy/MM/dd/HH:mm", cal).toString();

        String result = "Failure";
        // Only COMPLETED maps to "Success" and USER_CANCEL to "Cancel". WRITING, CANCEL_NORMAL and
        // CANCEL_ABNORMAL all log as "Failure".
        switch (aResult) {
            case COMPLETED:
                result = "Success";
                break;
            case USER_CANCEL:
                result = "Cancel";
                break;
        }

        String cepLog = currentTime + " " + result;
        CasioLibDBHelper casioLibDBHelper = CasioLib.getInstance().getDBHelper();
        // The address comes from the device held by this writer, while insertWriteCEPDataLog reads
        // it from the current GATT connection.
        casioLibDBHelper.insertLog(3, mDevice.getAddress(), cepLog);
    }

    private void insertWriteCEPDataLog(boolean aResult, String aMessage) {
        // Log DBインサート
        CasioLibDBHelper casioLibDBHelper = CasioLib.getInstance().getDBHelper();
        // Each missing link in the chain from client to GATT to device to address leaves the
        // address as an empty string instead of aborting the log entry.
        String deviceAddress = "";
        if (mConnectWatchClient == null) {
            Log.e(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() mConnectWatchClient is null.");
        } else {
            BluetoothGattWrapper bluetoothGatt = mConnectWatchClient.getBluetoothGatt();
            if (bluetoothGatt == null) {
                Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() bluetoothGatt is null.");
            } else {
                BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();
                if (bluetoothDevice == null) {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() bluetoothDevice is null.");
                } else {
                    deviceAddress = bluetoothDevice.getAddress();
                    if (deviceAddress == null) {
                        Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteCEPDataLog() deviceAddress is null.");
                        deviceAddress = "";
                    }
                }
            }
        }
        ScheduledTaskLog log = new ScheduledTaskLog(
                TimeCorrectInfo.getCommonCalendarUTC().getTimeInMillis(),
                ScheduledTaskLog.DataType.CEP.toString(),
                ScheduledTaskLog.Operation.TRANS_TO_WATCH.toString(),
                "",
                String.valueOf(mConnectWatchClient.getDeviceType()),
                deviceAddress,
                aResult ? "Succeed" : "Failed",
                aMessage,
                this.getClass().getSimpleName()
        );
        casioLibDBHelper.insertScheduledTaskLog(log);
        // Old entries are pruned after every insert, so the table is trimmed each time a transfer
        // is logged.
        casioLibDBHelper.deleteOldScheduledTaskLog();
    }

    private void saveLLELogHistory(WriteState aResult) {
        TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
        TimeZone timeZone = timeCorrectInfo.getDefaultTimeZone();
        long currentTimeMillis = timeCorrectInfo.currentTimeMillis();
        Calendar cal = TimeCorrectInfo.getCommonCalendar(timeZone, currentTimeMillis);

        String currentTime = DateFormat.format("yyyy/MM/dd/HH:mm", cal).toString();

        String result = "Failure";
        switch (aResult) {
            case COMPLETED:
                result = "Success";
                break;
            case USER_CANCEL:
                result = "Cancel";
                break;
        }

        String lleLog = currentTime + " " + result;
        CasioLibDBHelper casioLibDBHelper = CasioLib.getInstance().getDBHelper();
        casioLibDBHelper.insertLog(5, mDevice.getAddress(), lleLog);
    }

    private void insertWriteLLEDataLog(boolean aResult, String aMessage) {
        // Log DBインサート
        CasioLibDBHelper casioLibDBHelper = CasioLib.getInstance().getDBHelper();
        String deviceAddress = "";
        if (mConnectWatchClient == null) {
            Log.e(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() mConnectWatchClient is null.");
        } else {
            BluetoothGattWrapper bluetoothGatt = mConnectWatchClient.getBluetoothGatt();
            if (bluetoothGatt == null) {
                Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() bluetoothGatt is null.");
            } else {
                BluetoothDevice bluetoothDevice = bluetoothGatt.getDevice();
                if (bluetoothDevice == null) {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() bluetoothDevice is null.");
                } else {
                    deviceAddress = bluetoothDevice.getAddress();
                    if (deviceAddress == null) {
                        Log.w(Tag.BLUETOOTH, "WatchDataWriter.insertWriteLLEDataLog() deviceAddress is null.");
                        deviceAddress = "";
                    }
                }
            }
        }
        ScheduledTaskLog log = new ScheduledTaskLog(
                TimeCorrectInfo.getCommonCalendarUTC().getTimeInMillis(),
                ScheduledTaskLog.DataType.LLE.toString(),
                ScheduledTaskLog.Operation.TRANS_TO_WATCH.toString(),
                "",
                String.valueOf(mConnectWatchClient.getDeviceType()),
                deviceAddress,
                aResult ? "Succeed" : "Failed",
                aMessage,
                this.getClass().getSimpleName()
        );
        casioLibDBHelper.insertScheduledTaskLog(log);
        casioLibDBHelper.deleteOldScheduledTaskLog();
    }

    private void writeLLEData(final WriteWatchDataType aCompleteEventDataType) {
        loadConditionData(new IOnLoadConditionDataCallback() {
            @Override
            public void onLoad(ConditionDataInfo aConditionDataInfo) {
                if (aConditionDataInfo == null) {
                    Log.w(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() failed load condition data.");
                    insertWriteLLEDataLog(false, "writeLLEData(" + String.valueOf(aCompleteEventDataType) + ") failed load condition data.");
                    finish(false);
                    return;
                }

                // エフェメリスデータが必要なwatchかチェック
                if (!aConditionDataInfo.isWatchConditionNeedEphemerisData()) {
                    // エフェメリスデータが不要なので転送不要。
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() watch condition not need ephemeris data.");
                    notifyWatchDataTransmitCompleted(aCompleteEventDataType, true, true, -1, null);
                    insertWriteLLEDataLog(true, "writeLLEData(" + String.valueOf(aCompleteEventDataType) + ") watch condition not need ephemeris data.");
                    // 処理完了
                    finish(false);
                    return;
                }

                final WriteDataInfo writeDataInfo = new WriteDataInfo();
                // For LLE, the data type sent is the same as the completion type, so one value
                // selects both the payload and the event.
                writeDataInfo.mDataType = aCompleteEventDataType;
                writeDataInfo.mUpdateProgress = true;

                // LLEデータを取得する。
                writeDataInfo.mData = LLEData.getLLEData(mGattClientService, getLLEDataType(aCompleteEventDataType));
                if (writeDataInfo.mData == null) {
                    Log.d(Tag.BLUETOOTH, "WatchDataWriter - writeLLEData() write data is null. aCompleteEventDataType=" + aCompleteEventDataType);
                    // Unlike CEP, missing LLE data is always a failure: it is logged as
                    // CANCEL_ABNORMAL and notified with -3, whatever the data type.
                    saveLLELogHistory(WriteState.CANCEL_ABNORMAL);
                    notifyWatchDataTransmitCompleted(aCompleteEventDataType, false, false, -3, null);
                    insertWriteLLEDataLog(false, "writeLLEData(" + String.valueOf(aCompleteEventDataType) + ") write data is null.");
                    finish(false);
                    return;
                }
                writeDataInfo.mTotalDataLength = writeDataInfo.mData.length;

                writeData(writeDataInfo, aCompleteEventDataType, new IOnWriteCallback() {
                    @Override
                    public void onWrite(WriteState aWriteState) {
                        saveLLELogHistory(aWriteState);
                        // Only a completed BeiDou transfer records its transfer time for this
                        // device. The other systems write nothing here.
                        if (aCompleteEventDataType == WriteWatchDataType.BEIDOU_LLE &&
                                aWriteState == WriteState.COMPLETED) {
                            LLEData.setLLEDataTransferTime(mGattClientService, mDevice.getAddress());
                        }

                        insertWriteLLEDataLog(aWriteState == WriteState.COMPLETED,
                                "writeLLEData(" + String.valueOf(aCompleteEventDataType) + ") => onWrite() aWriteState=" + aWriteState);
                        // 完了処理
                        finish(aWriteState == WriteState.COMPLETED);
                    }
                });
            }
        });
    }

    private LLEDataType getLLEDataType(WriteWatchDataType aCompleteEventDataType) {
        LLEDataType lleDataType;
        switch (aCompleteEventDataType) {
            case BEIDOU_LLE:
                lleDataType = LLEDataType.BEIDOU;
                break;
            case GAILIEO_LLE:
                lleDataType = LLEDataType.GALILEO;
                break;
            case GLONASS_LLE:
                lleDataType = LLEDataType.GLONASS;
                break;
            case QZSS_LLE:
                lleDataType = LLEDataType.QZSS;
                break;
            // Any type not listed, including GPS and non-LLE types such as COURSE or CEP, falls
            // back to GPS data.
            default:
                lleDataType = LLEDataType.GPS;
                break;
        }

        return lleDataType;
    }

    /**
     * Tide Updateデータの転送処理を実行する。
     */
    public void writeTideData(int aTideIndex, byte[] aTideDataValue, IOnFinishListener aCallback) {
        // Delegates with the extra flag set to false.
        writeTideData(aTideIndex, aTideDataValue, false, aCallback);
    }

}
