package com.dradania.casio_watch_lib;

/**
 * One row of the StampCache table of CWLDBHelper.
 */
public class StampCacheRecord {
    public long mId;
    public long mDateTime;
    public int mEventKind;
    public String mEventName;
    public String mOriginalData;
    public String mDelayedData;
}
