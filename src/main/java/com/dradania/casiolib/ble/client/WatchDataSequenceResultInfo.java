/*
 * Collects the facts of one transfer sequence so they can be logged. startWriteAirData resets the
 * timing, the restart count and the result. The setters fill in the other fields as the sequence
 * goes on. finishWriteAirData stamps the end time and logs the summary. Every method is
 * synchronized on the instance, so the fields can be updated from different threads.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * ウォッチとのデータ転送シーケンス1回分の結果(種類、MTU、再送回数、開始理由、結果、ウォッチの状態)
 */
public class WatchDataSequenceResultInfo {
    public enum SequenceResult {
        SUCCESS,
        ABORT,
        USER_CANCEL,
        USER_STOP
    }

    private final GattClientService mService;
    private final CasioLibUtil.DeviceType mDeviceType;
    /**
     * Stays -1 until a sequence is started.
     */
    private byte mCategory = -1;
    private long mStartTime;
    /**
     * 0 means not finished, and toString then shows the duration as -1.
     */
    private long mFinishTime;
    private int mMtuSize;
    private int mRestartSectorCount;
    /**
     * Stays -1 until set. It is not reset by startWriteAirData.
     */
    private byte mStartStateReason = -1;
    private SequenceResult mSequenceResult;
    /**
     * Stays -1 until updateConditionData is called.
     */
    private int mBatteryLevel = -1;
    private int mTemperature;
    private int mFlashStatus;
    private byte[] mVersionInformation;

    public WatchDataSequenceResultInfo(GattClientService aService, CasioLibUtil.DeviceType aDeviceType) {
        mService = aService;
        mDeviceType = aDeviceType;
    }

    /** @param aCategory 転送するデータの種別(Data Request SP の種別) */
    public synchronized void startWriteAirData(byte aCategory) {
        // Only the category, times, restart count and result are reset. The MTU, start reason and
        // condition data keep values from an earlier sequence until they are set again.
        mCategory = aCategory;
        mStartTime = System.currentTimeMillis();
        mFinishTime = 0;
        mRestartSectorCount = 0;
        mSequenceResult = null;
    }

    public synchronized void finishWriteAirData() {
        mFinishTime = System.currentTimeMillis();
        Log.d(Log.Tag.BLUETOOTH, "WatchDataSequenceResultInfo.finishWriteAirData() " + this);
    }

    public synchronized void setMtuSize(int aMtuSize) {
        mMtuSize = aMtuSize;
    }

    public synchronized void incrementRestartSectorCount() {
        mRestartSectorCount++;
    }

    public synchronized void setStartStateReason(byte aReason) {
        mStartStateReason = aReason;
    }

    public synchronized void setSequenceResult(SequenceResult aResult) {
        mSequenceResult = aResult;
    }

    public synchronized void updateConditionData(int aBatteryLevel, int aTemperature, int aFlashStatus, byte[] aVersionInformation) {
        mBatteryLevel = aBatteryLevel;
        mTemperature = aTemperature;
        mFlashStatus = aFlashStatus;
        // The version bytes are copied, so later changes to the caller's array do not change the
        // summary.
        mVersionInformation = (aVersionInformation == null) ? null : Arrays.copyOf(aVersionInformation, aVersionInformation.length);
    }

    @Override
    public synchronized String toString() {
        // Example: a start at 1000 ms and a finish at 3500 ms gives 2500. Before
        // finishWriteAirData the duration shows -1.
        return "WatchDataSequenceResultInfo{deviceType=" + mDeviceType
                + ", category=" + mCategory
                + ", durationMs=" + ((mFinishTime == 0) ? -1 : (mFinishTime - mStartTime))
                + ", mtu=" + mMtuSize
                + ", restartSector=" + mRestartSectorCount
                + ", startStateReason=" + mStartStateReason
                + ", result=" + mSequenceResult
                + ", battery=" + mBatteryLevel
                + ", temperature=" + mTemperature
                + ", flash=" + mFlashStatus
                + ", version=" + CasioLibUtil.toHexString(mVersionInformation) + "}";
    }
}
