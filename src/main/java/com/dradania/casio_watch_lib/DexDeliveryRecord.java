/*
 * Plain holder of one row's columns as public mutable fields with no logic; date-time columns are
 * held as strings and the binary column as a byte array.
 */
package com.dradania.casio_watch_lib;

/**
 * One row of the DexDelivery table of CWLDBHelper.
 */
public class DexDeliveryRecord {
    public long mId;
    public String mNoticeId;
    public String mTitle;
    public String mDateTime;
    public String mProcessedDateTime;
    public String mPublishedDateTime;
    public String mUnpublishedDateTime;
    public int mCategory;
    public int mDeliverySource;
    public int mStatusFlag;
    public String mTextData;
    public byte[] mBinData;
}
