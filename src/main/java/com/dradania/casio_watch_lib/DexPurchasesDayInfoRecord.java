package com.dradania.casio_watch_lib;

/**
 * One row of the DexPurchasesDayInfo table of CWLDBHelper; the increment id column
 * ("number_identifier") is split into mIncrementKey and mIdentifier.
 */
public class DexPurchasesDayInfoRecord {
    public long mId;
    public String mDateTime;
    public int mEventKind;
    public int mIncrementKey;
    public String mIdentifier;
    public String mWatchName;
}
