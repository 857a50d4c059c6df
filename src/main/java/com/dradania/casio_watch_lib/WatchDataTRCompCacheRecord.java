package com.dradania.casio_watch_lib;

/**
 * One row of the WatchDataTRCompCache table of CWLDBHelper.
 */
public class WatchDataTRCompCacheRecord {
    public long mId;
    public long mDateTime;
    public int mEventKind;
    public String mEventName;
    public String mTextData;
    public String mDelayedData;
    public byte[] mBinData;
}
