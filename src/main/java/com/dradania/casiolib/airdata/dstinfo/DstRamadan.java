package com.dradania.casiolib.airdata.dstinfo;

import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Ramadan periods of DST rules (dst_ramadan.txt), during which DST pauses. Each line is
 * "ruleNo,startDate,endDate" with dates as yyyyMMdd.
 */
public final class DstRamadan {

    private final List<int[]> mPeriods;

    private DstRamadan(List<int[]> aPeriods) {
        mPeriods = aPeriods;
    }

    /** True when every period names an existing rule and does not end before it starts. */
    public boolean checkDstRamadanPeriod(DstRules aDstRules) {
        if (aDstRules == null) {
            return false;
        }
        for (int[] period : mPeriods) {
            if (!aDstRules.hasRule(period[0]) || period[2] < period[1]) {
                Log.w(Log.Tag.OTHER, "[VALD] invalid ramadan period. rule=" + period[0] + ", " + period[1] + "-" + period[2]);
                return false;
            }
        }
        return true;
    }

    public static boolean checkDstRamadanFile(File aFile) {
        boolean ret = loadDstRamadanFromFile(aFile) != null;
        Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + ret);
        return ret;
    }

    /** Null when the file can't be read or is malformed. */
    public static DstRamadan loadDstRamadanFromFile(File aFile) {
        List<int[]> periods = new ArrayList<>();
        try {
            for (String line : DstInfo.readLines(null, aFile, false)) {
                String[] items = line.split(",");
                if (items.length != 3 || items[1].trim().length() != 8 || items[2].trim().length() != 8) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    return null;
                }
                periods.add(new int[]{Integer.parseInt(items[0].trim()), Integer.parseInt(items[1].trim()), Integer.parseInt(items[2].trim())});
            }
        } catch (IOException | NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return null;
        }
        return new DstRamadan(periods);
    }
}
