package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * History of DST data updates (dst_history.txt). Each line is "version,city,country,timeZoneBefore,
 * timeZoneAfter,summerTime"; the version is blank on the further lines of the same update.
 */
public final class DstHistory {

    private static final int COLUMNS = 6;

    private final List<String[]> mRows;

    private DstHistory(List<String[]> aRows) {
        mRows = aRows;
    }

    public int getSize() {
        return mRows.size();
    }

    public String[] getData(int aIndex) {
        return mRows.get(aIndex);
    }

    public static boolean checkDstHistoryFile(File aFile) {
        boolean ret = false;
        try {
            ret = parse(DstInfo.readLines(null, aFile, false)) != null;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + ret);
        return ret;
    }

    /** The history in use (downloaded, else bundled); empty when it can't be read. */
    public static DstHistory loadDstHistory(Context aContext) {
        DstHistory history = null;
        try {
            history = parse(DstInfo.readLines(aContext, AirDataConfig.DstInfoFiles.DstRule.HISTORY));
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        return history != null ? history : new DstHistory(new ArrayList<String[]>());
    }

    /** Null when a line has another number of columns or the first line has no version. */
    private static DstHistory parse(List<String> aLines) {
        List<String[]> rows = new ArrayList<>();
        for (String line : aLines) {
            String[] items = line.split(",", -1);
            if (items.length != COLUMNS || (rows.isEmpty() && items[0].trim().isEmpty())) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                return null;
            }
            rows.add(items);
        }
        return new DstHistory(rows);
    }
}
