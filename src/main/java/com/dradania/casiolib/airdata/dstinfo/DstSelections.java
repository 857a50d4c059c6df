/*
 * Maps each city number to a DST rule number from "cityNo,ruleNo" lines and packs each pair into
 * three bytes for the watch. parse rejects the whole file at its first bad line,
 * checkDstSlectionFile uses parse to validate a file, and getSize with getData let a caller walk
 * the pairs by index.
 */
package com.dradania.casiolib.airdata.dstinfo;

import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * DST rule chosen per city (dst_selection.txt). Each line is "cityNo,ruleNo"; it goes to the watch
 * as three bytes: the city number low byte first, then the rule number.
 */
public final class DstSelections {

    private final List<int[]> mSelections;

    private DstSelections(List<int[]> aSelections) {
        mSelections = aSelections;
    }

    public int getSize() {
        return mSelections.size();
    }

    public byte[] getData(int aIndex) {
        int[] selection = mSelections.get(aIndex);
        // parse keeps the city within 0-0xFFFF and the rule within 0-0xFF, so no bits are lost.
        // For example, city 0x1234 with rule 5 gives {0x34, 0x12, 0x05}.
        return new byte[]{(byte) selection[0], (byte) (selection[0] >> 8), (byte) selection[1]};
    }

    public static boolean checkDstSlectionFile(File aFile) {
        boolean ret = false;
        try {
            ret = parse(DstInfo.readLines(null, aFile, false)) != null;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + ret);
        return ret;
    }

    /** Null when a line is malformed. */
    static DstSelections parse(List<String> aLines) {
        List<int[]> selections = new ArrayList<>();
        for (String line : aLines) {
            String[] items = line.split(",");
            try {
                String city = items[0].trim();
                // Only hex prefixes go to Integer.decode, so "#1A" reads as 26. A plain "010"
                // stays decimal 10 instead of the octal 8 that decode would give.
                int cityNo = city.startsWith("0x") || city.startsWith("0X") || city.startsWith("#")
                        ? Integer.decode(city) : Integer.parseInt(city);
                int ruleNo = Integer.parseInt(items[1].trim());
                // A line with no comma has already failed at items[1]. Throwing here sends range
                // errors to the same catch, which logs the line and returns null.
                if (items.length != 2 || cityNo < 0 || cityNo > 0xFFFF || ruleNo < 0 || ruleNo > 0xFF) {
                    throw new NumberFormatException(line);
                }
                selections.add(new int[]{cityNo, ruleNo});
            } catch (RuntimeException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                return null;
            }
        }
        return new DstSelections(selections);
    }
}
