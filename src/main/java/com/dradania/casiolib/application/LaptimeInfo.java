package com.dradania.casiolib.application;

import com.dradania.casiolib.util.CasioLibUtil;

import java.util.Locale;

/**
 * A stopwatch record read from the watch. The record starts with its date and time (year from
 * 2000, month, day, hour, minute, second, one byte each), which with the model identifies it.
 */
public class LaptimeInfo {
    private static final int TIME_LENGTH = 6;

    private final CasioLibUtil.DeviceType mDeviceType;
    private final byte[] mData;
    private String mTitle;
    private int mLength;
    private String mLengthUnit;
    private long mPhotoId;

    /** @param aIsNew true for a record just read from the watch, false for one from the DB */
    public LaptimeInfo(CasioLibUtil.DeviceType aDeviceType, byte[] aData, boolean aIsNew) {
        mDeviceType = aDeviceType;
        mData = aData;
    }

    public CasioLibUtil.DeviceType getDeviceType() {
        return mDeviceType;
    }

    public byte[] getData() {
        return mData;
    }

    /** @return true when the record is too short or its date is not a date */
    public boolean isInvalid() {
        if (mData == null || mData.length < TIME_LENGTH) {
            return true;
        }
        int month = mData[1] & 0xFF;
        int day = mData[2] & 0xFF;
        int hour = mData[3] & 0xFF;
        int minute = mData[4] & 0xFF;
        int second = mData[5] & 0xFF;
        return month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59 || second > 59;
    }

    /** @return the record's date and time as "yyyy/MM/dd HH:mm:ss", or null for an invalid record */
    public String getTime() {
        if (isInvalid()) {
            return null;
        }
        return String.format(Locale.ENGLISH, "%04d/%02d/%02d %02d:%02d:%02d", 2000 + (mData[0] & 0xFF),
            mData[1] & 0xFF, mData[2] & 0xFF, mData[3] & 0xFF, mData[4] & 0xFF, mData[5] & 0xFF);
    }

    public String getTitle() { return mTitle; }
    public void setTitle(String aTitle) { mTitle = aTitle; }
    public int getLength() { return mLength; }
    public void setLength(int aLength) { mLength = aLength; }
    public String getLengthUnit() { return mLengthUnit; }
    public void setLengthUnit(String aLengthUnit) { mLengthUnit = aLengthUnit; }
    public long getPhotoId() { return mPhotoId; }
    public void setPhotoId(long aPhotoId) { mPhotoId = aPhotoId; }
}
