package com.dradania.casio_watch_lib;

/**
 * One row of the MissionLogEventCache table of CWLDBHelper.
 */
public class MissionLogEventCacheRecord {
    public long mId;
    public long mDateTime;
    public int mEventKind;
    public String mOriginalData;
    public String mDelayedData;
}
