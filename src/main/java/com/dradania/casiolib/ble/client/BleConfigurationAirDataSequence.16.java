package com.dradania.casiolib.ble.client;

import android.os.Handler;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.dradania.crc.CalcCrcApi;

/**
 * BLE Configuration - Air Data Sequence.
 * 
 */
public class BleConfigurationAirDataSequence {

    static final boolean DEBUG = false;

    private static class DataRequestSPData {
        private final byte mCommands;
        private final byte mCategories;

        /**
         * @param commands Commands.
         * @param categories Categories.
         */
        public DataRequestSPData(final byte commands, final byte categories) {
            mCommands = commands;
            mCategories = categories;
        }

        /**
         * コマンドの取得.
         * 
         * @return コマンド
         */
        public byte getCommands() {
            return mCommands;
        }

        /**
         * カテゴリーの取得.
         * 
         * @return カテゴリー
         */
        public byte getCategories() {
            return mCategories;
        }
    }

    public interface ISequenceCallback {
        void onFinish(boolean result);
    }

    public interface ICheckUpdateCallback {
        void onFinish(Set<AirData.Type> updateTypes);
    }

    /**
     * 
     * WatchFeatureServiceListener.
     * 
     */
    private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        @Override
        public void onReadNotificationManager(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadNotificationManager state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 70);
        }

        @Override
        public void onWriteNotificationManager(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteNotificationManager state=" + returnCode);
            callHandler(returnCode, 71);
        }

        @Override
        public void onReadSettingForTargetValue(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForTargetValue state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 72);
        }

        @Override
        public void onWriteSettingForTargetValue(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForTargetValue state=" + returnCode);
            callHandler(returnCode, 73);
        }

        @Override
        public void onReadSettingForUserProfile(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForUserProfile state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 74);
        }

        @Override
        public void onWriteSettingForUserProfile(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForUserProfile state=" + returnCode);
            callHandler(returnCode, 75);
        }

        @Override
        public void onReadSettingForMarkingNaviPoint(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForMarkingNaviPoint state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 76);
        }

        @Override
        public void onWriteSettingForMarkingNaviPoint(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForMarkingNaviPoint state=" + returnCode);
            callHandler(returnCode, 77);
        }

        @Override
        public void onReadSettingForModeCustomize(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 117);
        }

        @Override
        public void onWriteSettingForModeCustomize(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize state=" + returnCode);
            callHandler(returnCode, 118);
        }

        @Override
        public void onReadSettingForModeCustomize2(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize2 state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 78);
        }

        @Override
        public void onWriteSettingForModeCustomize2(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize2 state=" + returnCode);
            callHandler(returnCode, 79);
        }

        @Override
        public void onReadSettingForModeCustomize3(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize3 state=" + returnCode + ", value=" + CasioLibUtil.toHexString(readValue));
            callHandler(returnCode, 80);
        }

        @Override
        public void onWriteSettingForModeCustomize3(int returnCode) {
            logAirUpdate(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize3 state=" + returnCode);
            callHandler(returnCode, 81);
        }

        @Override
        public void onReadNordicBleFwUpdateInformation(int returnCode, byte[] readValue) {
            logAirUpdate(LogKind.DEBUG, null, null, "onReadNordicBleFwUpdateInformation state=" + returnCode);
            // This always reports success with what 19, whatever returnCode was received.
            callHandler(0, 19);
        }

        private void callHandler(int returnCode, int what) {
            callHandler(returnCode, what, null);
        }

        private void callHandler(int returnCode, int what, Object obj) {
            if (what == 999) {
                logAirUpdate(LogKind.WARNING, null, null, "callHandler interrupt abnormal.");
            }

            // Reading the volatile field once keeps the null check and the posts on the same
            // handler.
            Handler handler = mCurrentHandler;
            if (handler != null) {
                // 何かを受信したので、タイマーは破棄する。
                handler.removeMessages(999);

                // A nonzero return code posts 999 instead of the expected step, which routes every
                // failure through the same path as a timeout. If there is no current handler, the
                // event is dropped.
                if (returnCode == 0) {
                    if (obj == null) {
                        handler.sendEmptyMessage(what);
                    } else {
                        handler.sendMessage(handler.obtainMessage(what, obj));
                    }
                } else {
                    logAirUpdate(LogKind.WARNING, null, null, "AirDataSequence is failed. what=" + what);
                    handler.sendEmptyMessage(999);
                }
            }
        }
    }

    private static class WriteDataInfo {
        /** 共通 - Request */
        public WriteAirDataType mDataType;
        public long mTotalDataLength;
        public byte[] mVersionInformation;

        /** 共通 - Acceptor */
        public int mAcceptor1;
        public int mAcceptor2;

        /** 共通 - Data */
        public byte[] mData;

        /** ConditionDataに必要な情報 */
        public ConditionDataInfo mConditionDataInfo;
    }

    /**
     * 
     * Write state.
     * 
     */
    private enum WriteState {
        WRITING, COMPLETED, CANCEL_NORMAL, CANCEL_ABNORMAL;
    }

    /**
     * Holds the data to write, split into sectors, each sector into CRC blocks of
     * mDataSizeForCrcCalc bytes, and each block into MTU-sized chunks. Only the first entry of
     * mSectorDataList is ever being sent.
     */
    private static class WriteData {
        /**
         * Default CRC block size, used when setCurrentParameter is called without an explicit
         * size.
         */
        private final static int DEFAULT_MAX_WRITE_DATA_SIZE = 256;

        // 一度に書き込むデータのサイズ
        private int mMtuSize;

        // セクター : 書き込むデータの単位
        private final List<byte[]> mSectorDataList;

        // (current) 現在のセクター内の位置
        private int mCountInSector;

        // CRCを計算するデータの単位
        private int mDataSizeForCrcCalc;

        // 書き込みデータ : CRCを付加した現在送信しているデータ
        private byte[] mWriteData;

        // 送信したデータの数、データをMTUサイズに分割したときの単位とする
        private int mCountInWriteData;
        private int mRequestForSameDataCount;
        private int mRestartSectorCount;

        private static final int MAX_REQUEST_FOR_SAME_DATA_COUNT = 1;
        private static final int MAX_RESTART_SECTOR_COUNT = 1;

        // 全書き込みデータサイズ
        private long mWriteAllDataSize;

        private byte[] mAllData;

        public WriteData(final byte[] allData) {
            mSectorDataList = new ArrayList<byte[]>();
            mCountInSector = 0;
            mDataSizeForCrcCalc = DEFAULT_MAX_WRITE_DATA_SIZE;
            mWriteData = null;
            // This stays 1 until setCurrentParameter sets the real chunk size.
            mMtuSize = 1; // 0割りを防ぐ
            mCountInWriteData = 0;
            mRequestForSameDataCount = 0;
            mRestartSectorCount = 0;
            mWriteAllDataSize = 0;
            // Null becomes an empty array, so setCurrentParameter produces no sectors.
            if (allData != null) {
                mAllData = allData;
            } else {
                mAllData = new byte[0];
            }
        }

        /**
         * セットデータ.
         * 
         * @param allData 
         */
        public void setData(final byte[] allData) {
            // Unlike the constructor, this does not replace null. The array must be non-null
            // before setCurrentParameter, which reads its length.
            mAllData = allData;
        }

        /**
         * 現在のパラメータをセットする.
         * 
         * @param mtuSize 
         * @param sizeOfSector 
         * @param sectorCount 
         */
        public void setCurrentParameter(final int mtuSize, final long sizeOfSector, final long sectorCount) {
            // The MTU is capped at the air-data maximum, reduced by 4 and floored at 1. With an
            // MTU of 23 below the cap, chunks carry 19 bytes. A floor of 1 matters because a size
            // of 0 would make getWriteDataInMtu return empty chunks forever.
            final int validMtuSize = Math.max(Math.min(mtuSize, CasioLibUtil.getMaxMtuSizeForAirData()) - 4, 1); // 0割りを防ぐ
            setCurrentParameter(validMtuSize, sizeOfSector, sectorCount, DEFAULT_MAX_WRITE_DATA_SIZE);
        }

        /**
         * 現在のパラメータをCRC計算単位を指定してセットする.
         * 
         * @param mtuSize 
         * @param sizeOfSector 
         * @param sectorCount 
         * @param dataSizeForCrcCalc 
         */
        public void setCurrentParameter2(final int mtuSize, final long sizeOfSector, final long sectorCount, final int dataSizeForCrcCalc) {
            // The same 4-byte reduction and floor of 1 apply, but the caller chooses the CRC block
            // size instead of 256.
            final int validMtuSize = Math.max(CasioLibUtil.getMaxMtuSizeForAirData(mtuSize) - 4, 1); // 0割りを防ぐ
            setCurrentParameter(validMtuSize, sizeOfSector, sectorCount, dataSizeForCrcCalc);
        }

        private void setCurrentParameter(final int mtuSize,
                                         final long sizeOfSector,
                                         final long sectorCount,
                                         final int dataSizeForCrcCalc) {

            mMtuSize = mtuSize;
            mDataSizeForCrcCalc = dataSizeForCrcCalc;
            // Rebuilding replaces all sectors, but the position and current block are kept.
            // onStartTransaction must follow to load the first block.
            mSectorDataList.clear();
            byte[] sectorData;

            // Sectors are cut starting at index sectorCount, so sectors already written are
            // skipped. For example, with 1000 bytes, sizeOfSector 256 and sectorCount 2, this
            // yields two sectors: bytes 512..767 (256 bytes) and bytes 768..999 (232 bytes).
            for (long current = sectorCount; 0 < (mAllData.length - (sizeOfSector * current)); current++) {
                sectorData = new byte[(int) Math.min(sizeOfSector, mAllData.length - (sizeOfSector * current))];
                System.arraycopy(mAllData, (int) (sizeOfSector * current), sectorData, 0, sectorData.length);
                mSectorDataList.add(sectorData);
            }
            // Total to write counts only the data from sector sectorCount onward. In the example
            // above that is 1000 - 512 = 488.
            mWriteAllDataSize = mAllData.length - (sizeOfSector * sectorCount);

            logAirUpdate(LogKind.DEBUG, null, null, "WriteData#setCurrentParameter()"
                                + " allData.length=" + mAllData.length + ", mtuSize=" + mtuSize + ", sizeOfSector=" + sizeOfSector + ", sectorCount=" + sectorCount
                                + ", dataSizeForCrcCalc=" + dataSizeForCrcCalc);
        }

        public int getDataSizeForCrcCalc() {
            return mDataSizeForCrcCalc;
        }

        /**
         * 現在の状態をログに出す.
         * 
         * @param methodName 
         * @param start 
         */
        private void log(final String methodName, final boolean start) {
            StringBuilder builder = new StringBuilder();
            builder.append("WriteData#");
            builder.append(methodName);
            builder.append(start ?  "() [in]" : "() [out]");
            builder.append(" sectorDataList.size=");
            builder.append(mSectorDataList.size());
            builder.append(", countInSector=");
            builder.append(mCountInSector);
            builder.append(", writeData.length=");
            builder.append(mWriteData == null? -1 : mWriteData.length);
            builder.append(", countInWriteData=");
            builder.append(mCountInWriteData);
            logAirUpdate(LogKind.DEBUG, null, null, builder.toString());
        }

        /**
         * 送信するセクターがあるか.
         * 
         * @return true: 送信するセクターあり
         */
        public boolean hasSectorData() {
            return !mSectorDataList.isEmpty();
        }

        /**
         * データ送信の開始：先頭セクターの先頭から送信データをセットする
         */
        public void onStartTransaction() {
            log("onStartTransaction", true);
            mCountInSector = 0;
            setWriteData();
            log("onStartTransaction", false);
        }

        /**
         * セクター内の次のデータを送信データにセットする.
         */
        public void onRestartTransaction() {
            log("onRestartTransaction", true);
            mCountInSector++;
            setWriteData();
            log("onRestartTransaction", false);
        }

        /**
         * 同じデータの再送信要求.
         * 
         * @return true: 同じデータを先頭から再送信する (回数以内), false: 回数オーバー
         */
        public boolean onRequestForSameData() {
            log("onRequestForSameData", true);
            this.mRequestForSameDataCount++;
            // With a limit of 1, one resend of the current block is allowed and the second request
            // fails. The count resets only when setWriteData loads a new block.
            if (MAX_REQUEST_FOR_SAME_DATA_COUNT < this.mRequestForSameDataCount) {
                return false;
            }
            mCountInWriteData = 0;
            log("onRequestForSameData", false);
            return true;
        }

        /**
         * セクター終了.
         * 
         * @return true: 正常に次のセクターへ移れた, false: 未送信のデータが残っている
         */
        public boolean onSectorEnd() {
            log("onSectorEnd", true);
            if (mSectorDataList.isEmpty()) {
                return false;
            }
            byte[] dataOfSector = mSectorDataList.get(0); // 先頭のセクターデータ

            // セクター内に未送信のデータが残っていれば終了しない
            int ignoreEndLength = dataOfSector.length - (mDataSizeForCrcCalc * mCountInSector);
            // The sector is unfinished only if bytes remain from the current block start onward
            // and one of these holds: no block is loaded, the loaded block's payload (length minus
            // 2 CRC bytes) is shorter than what remains, or not all of its chunks have been handed
            // out. For example, with a 600-byte sector, block size 256 and block index 2, 88 bytes
            // remain and the 90-byte block covers them.
            if ((0 < ignoreEndLength)
                    && ((mWriteData == null)
                            || ((mWriteData.length - 2) < ignoreEndLength)
                            || (0 < (mWriteData.length - (mMtuSize * mCountInWriteData))))) {
                return false;
            }

            mSectorDataList.remove(0); // 送信済みのセクターを削除
            // Set to -1 so that the following onRestartTransaction increments it to 0, the first
            // block of the next sector.
            mCountInSector = -1;       // 1セクター分終了したので、先頭へ
            mWriteData = null;
            mRestartSectorCount = 0;

            log("onSectorEnd", false);
            return true;
        }

        /**
         * セクター再送信.
         * 
         * @return true: セクターを再送信する, false: 再送信の回数を超えている
         */
        public boolean onRestartSector() {
            log("onRestartSector", true);
            this.mRestartSectorCount++;
            // One restart is allowed per sector. onSectorEnd resets the count when a sector
            // completes.
            if (MAX_RESTART_SECTOR_COUNT < this.mRestartSectorCount) {
                return false;
            }
            // Set to -1 so that the following onRestartTransaction increments it to 0 and resends
            // this same sector from its first block.
            mCountInSector = -1;
            mWriteData = null;
            log("onRestartSector", false);
            return true;
        }

        /**
         * すべてのセクターの送信が終了しているか.
         * 
         * @return true: すべてのセクター終了, false: 送信していないデータが残っている
         */
        public boolean onConfirmationAllData() {
            log("onConfirmationAllData", true);
            // If a block is in progress, its sector must be completable. onSectorEnd then removes
            // it from the list as a side effect.
            if ((mWriteData != null) && !onSectorEnd()) {
                return false;
            }
            if (!mSectorDataList.isEmpty()) {
                return false;
            }
            log("onConfirmationAllData", false);
            return true;
        }

        /**
         * 書き込みデータをセットする.
         * 先頭セクターの現在位置からデータを取り出し、反転してCRCを付加する (sectorDataListの操作はなし)
         */
        private void setWriteData() {
            // Loading a block, or finding none, resets the chunk index and the resend count.
            // mWriteData stays null when the position is past the end of the sector or no sector
            // remains.
            mWriteData = null;
            mCountInWriteData = 0;
            mRequestForSameDataCount = 0;

            if (mSectorDataList.isEmpty() == false) {
                byte[] dataOfSector = mSectorDataList.get(0);
                // Example: block index 2 with 256-byte blocks starts at byte 512 of the first
                // sector.
                int beginIndex = mDataSizeForCrcCalc * mCountInSector;
                int dataLength = dataOfSector.length - beginIndex;
                if (0 < dataLength) {
                    dataLength = Math.min(mDataSizeForCrcCalc, dataLength);
                    // Layout is the inverted payload followed by a 2-byte CRC. The CRC covers only
                    // the dataLength inverted bytes, never the CRC slot itself.
                    byte[] writeDataWithCrc = new byte[dataLength + 2]; // crcのために2バイト分足す
                    System.arraycopy(dataOfSector, beginIndex, writeDataWithCrc, 0, dataLength);
                    // 反転処理
                    for (int i = 0; i < dataLength; i++) {
                        writeDataWithCrc[i] = (byte) ~writeDataWithCrc[i];
                    }
                    // CRCの計算
                    final int crc = CalcCrcApi.crc(dataLength, writeDataWithCrc);
                    // The CRC is stored low byte first. For example, 0x1234 is written as 0x34,
                    // 0x12.
                    writeDataWithCrc[dataLength] = (byte) (crc & 0xff);
                    writeDataWithCrc[dataLength + 1] = (byte) ((crc >>> 8) & 0xff);
                    mWriteData = writeDataWithCrc;
                }
            }
        }

        /**
         * 書き込みデータを取得 (取得する毎にmCountInWriteDataはインクリメントされる).
         * @return MTUサイズに分けられたデータ (nullの場合は、書き込みデータの終了)
         */
        public byte[] getWriteDataInMtu() {
            log("getWriteDataInMtu", true);
            if (mWriteData == null) {
                return null;
            }
            int offset = (mMtuSize * mCountInWriteData);
            if ((mWriteData.length - offset) <= 0) {
                return null;
            }
            // A block of 256 + 2 bytes with mMtuSize 181 goes out as 181 bytes, then 77 bytes,
            // then null.
            byte[] chunk = new byte[Math.min(mMtuSize, mWriteData.length - offset)];
            System.arraycopy(mWriteData, offset, chunk, 0, chunk.length);
            mCountInWriteData++;
            log("getWriteDataInMtu", false);
            return chunk;
        }

        /**
         * 全データの合計サイズを取得.
         * @return 全データの合計サイズ
         */
        public long getWriteAllDataSize() {
            return mWriteAllDataSize;
        }
        
        /**
         * 書き込みが完了しているデータのサイズを取得.
         * @return 書き込みが完了しているデータのサイズ
         */
        public long getWriteFinishedDataSize() {
            long sectorDataSize = 0;
            for (byte[] sectorData : mSectorDataList) {
                sectorDataSize += sectorData.length;
            }
            // A sector counts as written only after onSectorEnd removes it. Partially sent sectors
            // add nothing.
            return mWriteAllDataSize - sectorDataSize;
        }
    }

    private enum LogKind {
        DEBUG,
        WARNING,
    }

    /** 実行中のシーケンスのHandler. */
    private volatile Handler mCurrentHandler = null;
}
