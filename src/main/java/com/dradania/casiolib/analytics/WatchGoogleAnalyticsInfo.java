/*
 * Holds one usage-data payload from a watch with its format version and receipt time, and moves
 * the payload onto a WatchInfo for saving. The base class is abstract and each nested subclass
 * fixes the format version, from 1 to 20, so the class chosen at creation decides the number shown
 * by toString. The payload is kept as the array given and returned as is by getData, so later
 * changes to that array show through.
 */
package com.dradania.casiolib.analytics;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;

/**
 * Usage data that a watch sends in one of its format versions, kept as received with the time it
 * came.
 */
public abstract class WatchGoogleAnalyticsInfo {

    /**
     * Set only through the subclass constructors; within this class it is read only by toString.
     */
    private final int mFormatVersion;
    /**
     * Supplied by the caller; this class only prints it.
     */
    private final long mReceivedTime;
    /**
     * May be null; isEnableDataSize and toString both allow for that.
     */
    private final byte[] mData;

    /**
     * Protected, so instances come only from the nested subclasses, each of which supplies its
     * fixed version.
     */
    protected WatchGoogleAnalyticsInfo(int aFormatVersion, long aReceivedTime, byte[] aData) {
        mFormatVersion = aFormatVersion;
        mReceivedTime = aReceivedTime;
        mData = aData;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getData() {
        return mData;
    }

    /** True when at least one byte of data came. */
    public boolean isEnableDataSize() {
        // Null and a zero-length array both give false, and a single byte gives true.
        return mData != null && mData.length > 0;
    }

    /** Keeps the received data on the watch's info; the caller saves the info. */
    public void updateWatchStatusData(GattClientService aService, WatchInfo aWatchInfo, int aKindsOfConnection, boolean aIsNewConnect) {
        // The stored value is the same whatever the service, the kinds of connection or the
        // new-connect flag.
        aWatchInfo.setTransGoogleAnalyticsData(mData);
    }

    @Override
    public String toString() {
        // A null payload prints as length 0, so logging an instance never touches a null array.
        return getClass().getSimpleName() + "{ver=" + mFormatVersion + ", time=" + mReceivedTime
                + ", length=" + (mData == null ? 0 : mData.length) + "}";
    }

    /**
     * Each VerN subclass passes N as the format version and adds nothing else; a new version means
     * a new subclass with its own number.
     */
    public static class WatchGoogleAnalyticsInfoVer1 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer1(long aReceivedTime, byte[] aData) {
            super(1, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer2 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer2(long aReceivedTime, byte[] aData) {
            super(2, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer3 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer3(long aReceivedTime, byte[] aData) {
            super(3, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer4 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer4(long aReceivedTime, byte[] aData) {
            super(4, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer5 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer5(long aReceivedTime, byte[] aData) {
            super(5, aReceivedTime, aData);
        }
    }

    /**
     * Passes 5 like WatchGoogleAnalyticsInfoVer5, so the format version alone can't tell the two
     * apart; only the class does, and toString shows it through the simple name.
     */
    public static class WatchGoogleAnalyticsInfoVer5HasWatchStatusData extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer5HasWatchStatusData(long aReceivedTime, byte[] aData) {
            super(5, aReceivedTime, aData);
        }
    }

    /**
     * Numbering goes on from 6 after the two version-5 classes, so each format version from 1 to
     * 20 has a class.
     */
    public static class WatchGoogleAnalyticsInfoVer6 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer6(long aReceivedTime, byte[] aData) {
            super(6, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer7 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer7(long aReceivedTime, byte[] aData) {
            super(7, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer8 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer8(long aReceivedTime, byte[] aData) {
            super(8, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer9 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer9(long aReceivedTime, byte[] aData) {
            super(9, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer10 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer10(long aReceivedTime, byte[] aData) {
            super(10, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer11 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer11(long aReceivedTime, byte[] aData) {
            super(11, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer12 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer12(long aReceivedTime, byte[] aData) {
            super(12, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer13 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer13(long aReceivedTime, byte[] aData) {
            super(13, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer14 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer14(long aReceivedTime, byte[] aData) {
            super(14, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer15 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer15(long aReceivedTime, byte[] aData) {
            super(15, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer16 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer16(long aReceivedTime, byte[] aData) {
            super(16, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer17 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer17(long aReceivedTime, byte[] aData) {
            super(17, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer18 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer18(long aReceivedTime, byte[] aData) {
            super(18, aReceivedTime, aData);
        }
    }

    public static class WatchGoogleAnalyticsInfoVer19 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer19(long aReceivedTime, byte[] aData) {
            super(19, aReceivedTime, aData);
        }
    }

    /**
     * Twenty is the highest format version with a class here.
     */
    public static class WatchGoogleAnalyticsInfoVer20 extends WatchGoogleAnalyticsInfo {
        public WatchGoogleAnalyticsInfoVer20(long aReceivedTime, byte[] aData) {
            super(20, aReceivedTime, aData);
        }
    }
}
