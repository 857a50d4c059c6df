/*
 * Pairs a watch ID (v01) with a timestamp (v02) that the constructor formats as text using the
 * time zone from TimeCorrectInfo.getCommonTimeZoneUTC().
 */
package com.dradania.casiolib.analytics;

import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class WatchidRequestedToDeleteItem {
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

    public String v01;
    public String v02;

    /**
     * Leaves v01 and v02 null, and toString() then prints them as "null".
     */
    public WatchidRequestedToDeleteItem() {

    }

    public WatchidRequestedToDeleteItem(String aWatchId, long aTimestampInMillis) {
        v01 = aWatchId;
        // A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class, and
        // Locale.ENGLISH keeps the digits independent of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        sdf.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        v02 = sdf.format(TimeCorrectInfo.getCommonDate(aTimestampInMillis));
    }

    @Override
    public String toString() {
        return "WatchidRequestedToDeleteItem{" +
                "v01=" + v01 +
                ", v02=" + v02 +
                '}';
    }

}
