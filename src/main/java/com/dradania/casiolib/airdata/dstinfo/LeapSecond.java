/*
 * Reads the single leap-second line into five integers and exposes them through getters. load
 * prefers the downloaded file and falls back to the bundled asset, and checkFile validates a given
 * file with the same parse.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Leap second information (leapsecond.txt), one line "currentLeapSecond,nextLeapSecond,
 * nextUpdateYear,nextUpdateMonth,nextUpdateDay".
 */
public final class LeapSecond {

    /**
     * Holds, in order, the current leap second, the next leap second, and the year, month and day
     * of the next update, as indexed by the getters.
     */
    private final int[] mValues;

    private LeapSecond(int[] aValues) {
        mValues = aValues;
    }

    public int getCurrentLeapSecond() {
        return mValues[0];
    }

    public int getNextLeapSecond() {
        return mValues[1];
    }

    public int getNextUpdateYear() {
        return mValues[2];
    }

    public int getNextUpdateMonth() {
        return mValues[3];
    }

    public int getNextUpdateDay() {
        return mValues[4];
    }

    public static boolean checkFile(File aFile) {
        boolean ret = false;
        try {
            ret = parse(DstInfo.readLines(null, aFile, false)) != null;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + ret);
        return ret;
    }

    /** The downloaded file, else the bundled one; null when neither can be read. */
    static LeapSecond load(Context aContext) {
        // The downloaded copy is tried first and is read only if it exists. The asset is always
        // tried next, and an IOException or a malformed downloaded file falls through to it
        // instead of ending the search.
        for (boolean assets : new boolean[]{false, true}) {
            File file = AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getLocalFile(aContext, assets);
            try {
                if (assets || file.exists()) {
                    LeapSecond leapSecond = parse(DstInfo.readLines(aContext, file, assets));
                    if (leapSecond != null) {
                        return leapSecond;
                    }
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
        }
        return null;
    }

    private static LeapSecond parse(List<String> aLines) {
        // Any input other than exactly one line is rejected, including an empty file.
        if (aLines.size() != 1) {
            return null;
        }
        String[] items = aLines.get(0).split(",");
        if (items.length != 5) {
            return null;
        }
        int[] values = new int[5];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(items[i].trim());
            }
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + aLines.get(0), e);
            return null;
        }
        // Only month (1-12) and day (1-31) are range-checked, and the day is not checked against
        // the month's length. The other three values are kept as parsed.
        return values[3] >= 1 && values[3] <= 12 && values[4] >= 1 && values[4] <= 31 ? new LeapSecond(values) : null;
    }
}
