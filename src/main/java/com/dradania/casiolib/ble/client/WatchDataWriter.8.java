package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dradania.crc.CalcCrcApi;

public class WatchDataWriter {
    /**
     * This field is volatile because callHandler reads it from listener callbacks, so a newly set
     * handler is seen without locking.
     */
    private volatile Handler mCurrentHandler = null;

    public interface IWriteCallback {
        void onFinish(boolean success);
    }

    private interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo conditionDataInfo);
    }

    private static class WriteDataSimple {
        private byte[] mAllData;
        /**
         * The chunk size stays 1 until setCurrentParameter is called.
         */
        private int mMtuSize = 1;
        private int mCountInWriteData = 0; // writeData内でのMTUに依存する送信数

        public WriteDataSimple(byte[] data) {
            mAllData = (data != null) ? data : new byte[0];
        }

        public void setData(byte[] data) {
            mAllData = data;
        }

        public void setCurrentParameter(int maxSendPacketAirByteSize) {
            // The floor of 1 keeps each chunk at least one byte, so the chunk index always
            // advances through the data.
            mMtuSize = Math.max(CasioLibUtil.getMaxMtuSizeForAirData(maxSendPacketAirByteSize) - 4, 1);
        }

        public byte[] getWriteDataInMtu() {
            if (mAllData == null) {
                return null;
            }
            // Offset of the next chunk. For example, chunk 3 with a size of 20 starts at byte 60.
            int position = mCountInWriteData * mMtuSize;
            int remainingSize = mAllData.length - position;
            if (remainingSize <= 0) {
                return null;
            }
            int writeSize = Math.min(mMtuSize, remainingSize);
            byte[] bytes = new byte[writeSize];
            System.arraycopy(mAllData, position, bytes, 0, writeSize);
            mCountInWriteData++;
            return bytes;
        }

        public boolean isSendAllData() {
            if (mAllData == null) {
                return true;
            }
            // This is true once every byte has been handed out, and right away for empty data.
            if (mAllData.length - (mMtuSize * mCountInWriteData) <= 0) {
                return true;
            }
            return false;
        }
    }


    private static class WriteData {
        /** 同一データの最大再送要求数. */
        private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1;
        /** 最大セクター再開数. */
        private static final int MAX_RESTART_SECTOR_COUNT = 1;
        /** 書き込みMAXデータサイズ. */
        private static final int DEFAULT_MAX_WRITE_DATA_SIZE = 256;
        /** CRC計算用サイズ<br>
         * このサイズ毎にCRCを付与 */
        private int mDataSizeForCrcCalc = DEFAULT_MAX_WRITE_DATA_SIZE;

        private byte[] mAllData;
        private final List<byte[]> mSectorDataList = new ArrayList<>();
        private int mCountInSector = 0;
        private byte[] mWriteData = null;
        private int mMtuSize = 1;
        private int mCountInWriteData = 0;
        /** 同一データの再送要求数カウンタ.<br>
         * 0始まり. 書き込みデータ設定時にリセット
         */
        private int mRequestForSameDataCount = 0;
        /** セクター単位の再開要求数カウンタ.<br>
         * セクター切り替え時にリセット
         */
        private int mRestartSectorCount = 0;
        private long mWriteAllDataSize = 0L;

        public WriteData(byte[] data) {
            mAllData = (data != null) ? data : new byte[0];
        }

        public void setData(byte[] data) {
            mAllData = data;
        }

        public void setCurrentParameter(int maxSendPacketAirByteSize, long totalSize, long countToSend) {
            // The packet size is capped at the platform maximum before 4 bytes are subtracted,
            // with a floor of 1. For example, 247 gives 243-byte writes.
            setCurrentParameter(
                    Math.max(Math.min(maxSendPacketAirByteSize, CasioLibUtil.getMaxMtuSizeForAirData()) - 4, 1),
                    totalSize,
                    countToSend,
                    DEFAULT_MAX_WRITE_DATA_SIZE);
        }

        /**
         * MTUの最大値とCRC計算用サイズを指定して設定する
         * @param maxSendPacketAirByteSize
         * @param totalSize
         * @param countToSend
         * @param sizeForCrcCalc
         */
        public void setCurrentParameter2(int maxSendPacketAirByteSize, long totalSize, long countToSend, int sizeForCrcCalc) {
            setCurrentParameter(
                    Math.max(CasioLibUtil.getMaxMtuSizeForAirData(maxSendPacketAirByteSize) - 4, 1),
                    totalSize,
                    countToSend,
                    sizeForCrcCalc);
        }

        /**
         * The first argument here is already the per-write chunk size, not the air packet size.
         * Sectors of totalSize bytes are cut starting at totalSize * countToSend. For example,
         * with 1000 bytes, totalSize 256 and countToSend 1, the sectors are 256, 256 and 232
         * bytes. totalSize is expected to be positive.
         */
        private void setCurrentParameter(int maxSendPacketAirByteSize, long totalSize, long countToSend, int sizeForCrcCalc) {
            mMtuSize = maxSendPacketAirByteSize;
            mDataSizeForCrcCalc = sizeForCrcCalc;

            mSectorDataList.clear();
            long start = totalSize * countToSend;
            long remaining = mAllData.length - start;

            int index = 0;
            while ((remaining > 0L)) {
                long pos = start + index * totalSize;
                remaining = mAllData.length - pos;
                if (0 < remaining) {
                    int size = (int)Math.min(totalSize, remaining);
                    byte[] sectorData = new byte[size];
                    System.arraycopy(mAllData, (int) (pos), sectorData, 0, size);
                    mSectorDataList.add(sectorData);
                }
                index++;
            }
            // 先頭セクターを含めた全体データサイズを算出
            mWriteAllDataSize = mAllData.length - start;
        }

        private void log(String methodName, boolean startStatus) {
            final String functionStatus = !startStatus ? "() [out]" : "() [in]";
            StringBuilder builder = new StringBuilder();
            builder.append("WatchDataWriter - WriteData#").append(methodName).append(functionStatus)
                    .append(" sectorDataList.size=").append(mSectorDataList.size());
            if (!mSectorDataList.isEmpty()) {
                builder.append(", sectorData.length=").append(mSectorDataList.get(0).length);
            }
            builder.append(", countInSector=").append(mCountInSector)
                    .append(", writeData.length=").append(mWriteData == null ? -1 : mWriteData.length)
                    .append(", countInWriteData=").append(mCountInWriteData)
            ;
            Log.d(Log.Tag.BLUETOOTH, builder.toString());
        }

        public boolean hasSectorData() {
            return !mSectorDataList.isEmpty();
        }

        /**
         * セクター内の先頭から書き込みデータを設定する
         */
        public void onStartTransaction() {
            log("onStartTransaction", true);

            mCountInSector = 0;
            setWriteData();

            log("onStartTransaction", false);
        }

        /**
         * セクター内の次の書き込みデータを設定する
         */
        public void onRestartTransaction() {
            log("onRestartTransaction", true);

            mCountInSector ++;
            setWriteData();

            log("onRestartTransaction", false);
        }

        /**
         * 同一データの再送要求数をカウントする
         * @return 再送可否
         */
        public boolean onRequestForSameData() {
            log("onRequestForSameData", true);
            mRequestForSameDataCount++;
            // With a limit of 1, one resend is allowed and the second request fails. The counter
            // resets only when a new block is loaded.
            if (MAX_REQUEST_FOR_SAME_DATA_COUNT < mRequestForSameDataCount) {
                //MAX_REQUEST_FOR_SAME_DATA_COUNT回を超えた場合は再試行をやめる
                return false;
            }
            // Rewinding the chunk index makes the same CRC block go out again from its first byte.
            mCountInWriteData = 0;
            log("onRequestForSameData", false);
            return true;
        }

        /**
         * セクター単位で書き込んだことを通知し、次のセクターに切り替える
         * @return セクター切り替えの可否
         */
        public boolean onSectorEnd() {
            log("onSectorEnd", true);
            if (mSectorDataList.isEmpty()) {
                return false;
            }
            byte[] sectorData = mSectorDataList.get(0);
            // This is the number of sector bytes not covered by earlier CRC blocks. The sector may
            // end only if the loaded block holds all of them and every MTU chunk of it has been
            // taken.
            int size = sectorData.length - (mDataSizeForCrcCalc * mCountInSector);

            if (0 < size) {
                // mWriteData.length - 2 is the payload length without the CRC. If it is shorter
                // than the remaining size, later blocks are still pending.
                if (mWriteData == null || (mWriteData.length - 2) < size) {
                    return false;
                }
                // If start is at or past the end of mWriteData, every MTU chunk of the last block
                // has been handed out.
                final int start = mMtuSize * mCountInWriteData;
                int remaining = mWriteData.length - start;
                if (0 < remaining) {
                    return false;
                }
            }
            // セクター切り替え
            mSectorDataList.remove(0);
            // Setting the sector index to -1 lets the next onRestartTransaction increment it to 0,
            // so the new head sector starts from its first CRC block.
            mCountInSector = -1;
            mWriteData = null;
            // The restart limit applies per sector, so moving to a new sector restores one
            // restart.
            mRestartSectorCount = 0;

            log("onSectorEnd", false);
            return true;
        }

        /**
         * セクターの先頭から書き込みをやり直す
         * @return 再開可否
         */
        public boolean onRestartSector() {
            log("onRestartSector", true);
            mRestartSectorCount++;
            if (MAX_RESTART_SECTOR_COUNT < mRestartSectorCount) {
                return false;
            }
            // As in onSectorEnd, -1 makes the following onRestartTransaction begin again at block
            // 0 of the same sector.
            mCountInSector = -1;
            mWriteData = null;

            log("onRestartSector", false);
            return true;
        }

        /**
         * セクターの書き込み完了か、もしくは1セクター書き込み途中か確認を行う.<br>
         * 最終データの確認チェックで利用する.
         * @return
         */
        public boolean onConfirmationAllData() {
            log("onConfirmationAllData", true);
            // If a block is loaded, its sector must be complete. Otherwise the check fails.
            if (mWriteData != null && !onSectorEnd()) {
                return false;
            }
            // 1セクターの途中の場合
            if (mSectorDataList.size() == 1 && !onSectorEnd()) {
                return false;
            }
            // Success requires that no sectors remain.
            if (!mSectorDataList.isEmpty()) {
                return false;
            }
            log("onConfirmationAllData", false);
            return true;
        }

        private void setWriteData() {
            // Every new block starts at chunk 0 with a fresh resend count.
            mWriteData = null;
            mCountInWriteData = 0;
            mRequestForSameDataCount = 0;
            if (mSectorDataList.isEmpty()) {
                return;
            }
            byte[] sectorData = mSectorDataList.get(0);
            // Offset of the current CRC block inside the sector. For example, a block size of 256
            // with index 2 gives 512.
            int position = mDataSizeForCrcCalc * mCountInSector;
            int remainingSize = sectorData.length - position;

            // When the sector is used up, mWriteData stays null and getWriteDataInMtu returns
            // null.
            if (remainingSize <= 0) {
                return;
            }
            int writeSize = Math.min(mDataSizeForCrcCalc, remainingSize);

            // The extra 2 bytes hold the CRC trailer. A block of 256 data bytes becomes 258 bytes
            // to send.
            byte[] bytes = new byte[writeSize + 2];
            System.arraycopy(sectorData, position, bytes, 0, writeSize);

            for (int i = 0; i < writeSize; i++) {
                // Each payload byte is bit-inverted before the CRC is taken, so the CRC covers the
                // inverted bytes exactly as they are sent.
                bytes[i] ^= 0xFFFFFFFF;
            }
            // 末尾使用 CRCは2byte
            final int crc = CalcCrcApi.crc(writeSize, bytes);
            // The 2-byte CRC trailer is stored low byte first. For example, a CRC of 0x1234 is
            // written as 0x34 and then 0x12.
            bytes[writeSize] = (byte) (crc & 0xFF);
            bytes[writeSize + 1] = (byte) ((crc >>> 8) & 0xFF);
            mWriteData = bytes;
        }

        public byte[] getWriteDataInMtu() {
            log("getWriteDataInMtu", true);
            if (mWriteData == null) {
                return null;
            }
            int position = mCountInWriteData * mMtuSize;
            int remainingSize = mWriteData.length - position;
            if (remainingSize <= 0) {
                return null;
            }
            int writeSize = Math.min(mMtuSize, remainingSize);
            byte[] bytes = new byte[writeSize];
            System.arraycopy(mWriteData, position, bytes, 0, writeSize);
            mCountInWriteData++;
            log("getWriteDataInMtu", false);
            return bytes;
        }

        public long getWriteAllDataSize() {
            return mWriteAllDataSize;
        }

        /**
         * A sector counts as finished only after onSectorEnd removes it from the list, so partly
         * sent sectors add nothing.
         */
        public long getWriteFinishedDataSize() {
            long remaining = 0L;
            for(byte[] sectorData : mSectorDataList) {
                remaining += sectorData.length;
            }
            return mWriteAllDataSize - remaining;
        }
    }

    private static class ConditionDataInfo {
        private byte[] mWatchConditionValue;

        public void setWatchCondition(byte[] watchConditionValue) {
            // The array is copied, so later changes to the caller's array do not affect the parsed
            // values.
            mWatchConditionValue = Arrays.copyOf(watchConditionValue, watchConditionValue.length);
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

    private static class DataRequestSPData {
        private final byte mCommands;
        private final byte mCategories;

        public DataRequestSPData(byte commands, byte categories) {
            mCommands = commands;
            mCategories = categories;
        }

        public byte getCommands() {
            return mCommands;
        }

        public byte getCategories() {
            return mCategories;
        }
    }

    private enum WriteConnectionParameterState {
        START,
        END,
        FAIL
    }

    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        private volatile byte mTargetDataRequestSPCategories = -1;
        // 99: 通知先メッセージなし
        private volatile int mOneTimeWriteCccCallbackMsg = 99;
        /**
         * These are FIFO queues, matched in order to the write callbacks that follow.
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
        private final Object mCallbackMsgLock = new Object();

        public void setTargetDataRequestSPCategories(byte categories) {
            mTargetDataRequestSPCategories = categories;
        }

        public void setOneTimeWriteCccCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }

        /**
         * The stored message is read and reset in one locked step, so one CCC write result posts
         * it only once.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                int msg = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = 99;
                return msg;
            }
        }

        @Override
        public void onWriteDataRequestSPCcc(int status) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteDataRequestSPCcc state=" + status + ", msg=" + msg);
            // CCC results with no pending message are dropped. Data and convoy write results are
            // always posted, even as 99.
            if (msg != 99) {
                callHandler(status, msg);
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }

        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                return (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) ? mOneTimeWriteDataRequestSPCallbackMsgList.remove(0) : 99;
            }
        }

        @Override
        public void onWriteDataRequestSP(int status) {
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteDataRequestSP state=" + status + ", msg=" + msg);
            // メッセージ8の場合は書き込み結果によらず成功扱い
            callHandler(msg != 8 ? status : BluetoothGatt.GATT_SUCCESS, msg);
        }

        @Override
        public void onChangedDataRequestSP(byte commands, byte categories, int categoryIndex, int commandIndex) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onChangedDataRequestSP commands=" + commands
                    + ", categories=" + CasioLibUtil.toHexString(categories)
                    + ", target-categories=" + mTargetDataRequestSPCategories);
            DataRequestSPData data = new DataRequestSPData(commands, categories);
            int msg;
            // A negative target, the default -1, accepts any category.
            if ((mTargetDataRequestSPCategories < 0) || (data.getCategories() == mTargetDataRequestSPCategories)) {
                byte command = data.getCommands();
                if (command == 0) {
                    msg = 50;
                } else if (command == 2) {
                    msg = 51;
                } else if (command == 9) {
                    msg = 56;
                } else if (command == 4) {
                    msg = 52;
                } else if (command == 5) {
                    msg = 53;
                } else if (command == 6) {
                    msg = 54;
                } else if (command == 7) {
                    msg = 55;
                } else {
                    // An unknown command, or a category that does not match, yields 99.
                    // callHandler logs it as abnormal and still posts it with the data.
                    msg = 99;
                }
            } else {
                msg = 99;
            }
            callHandler(BluetoothGatt.GATT_SUCCESS, msg, data);
        }

        @Override
        public void onWriteConvoyCcc(int status) {
            int msg = getOneTimeWriteCccCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteConvoyCcc state=" + status + ", msg=" + msg);
            if (msg != 99) {
                callHandler(status, msg);
            }
        }

        @Override
        public void onChangedConvoy(byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onChangedConvoy value=" + CasioLibUtil.toHexString(value));
            RemoteCasioWatchFeaturesService.ConvoyData data = new RemoteCasioWatchFeaturesService.ConvoyData(value);
            byte categoryCode = data.getKindOfData();
            int msg;
            if (categoryCode == 0) {
                msg = 57;
            } else if (categoryCode == 6) {
                msg = 59;
            } else if (categoryCode == 2) {
                msg = 58;
            } else if (categoryCode == 3) {
                msg = 60;
            } else if (categoryCode == 4) {
                msg = 61;
            } else {
                // Unlisted kinds of data map to 99, like unmatched commands above.
                msg = 99;
            }
            callHandler(BluetoothGatt.GATT_SUCCESS, msg, data);
        }

        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        public int getOneTimeWriteConvoyCallbackMsg() {
            synchronized (mCallbackMsgLock) {
                return (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) ? mOneTimeWriteConvoyCallbackMsgMsgList.remove(0) : 99;
            }
        }

        @Override
        public void onWriteConvoy(int status) {
            int msg = getOneTimeWriteConvoyCallbackMsg();
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteConvoy state=" + status + ", msg=" + msg);
            callHandler(status, msg);
        }

        @Override
        public void onReadWatchCondition(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onReadWatchCondition state=" + status + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(status, 2, value);
        }

        @Override
        public void onWriteTideData(int status, byte unit) {
            Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - onWriteTideData state=" + status + ", unit=" + unit);
            callHandler(status, 19);
        }

        private void callHandler(int status, int msg) {
            callHandler(status, msg, null);
        }

        private void callHandler(int status, int msg, Object data) {
            if (msg == 99) {
                Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - callHandler interrupt abnormal.");
            }
            // The volatile field is read once, so the null check and the use see the same handler.
            Handler handler = mCurrentHandler;
            if (handler != null) {
                // Pending 99 messages are removed first, so an earlier failure is not delivered
                // after this result.
                handler.removeMessages(99); // 異常ステータスのメッセージは全消去
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (data == null) {
                        handler.sendEmptyMessage(msg);
                    } else {
                        handler.sendMessage(handler.obtainMessage(msg, data));
                    }
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter is failed. what=" + msg);
                    // Any non-success status replaces the message with 99, and the data is
                    // discarded.
                    handler.sendEmptyMessage(99);
                }
            }
        }
    }

}
