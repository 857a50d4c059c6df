/*
 * Stand-in for the watch maker's time-zone library (jp.co.dradania.tzlibandroid), which is not
 * served. Written from its callers: for a position and an instant it gives the standard offset
 * of the time zone there and the region of the radio time signal the watch should receive.
 * The time zone lookup is done by the served package us.dustinj.timezonemap.
 *
 * Radio regions: 0 none, 1 North America, 2 Japan / Korea / Taiwan, 3 mainland China,
 * 4 Europe, 5 Hong Kong, 6 Macau.
 */
package jp.co.dradania.tzlibandroid;

import java.util.Calendar;
import java.util.TimeZone;

import us.dustinj.timezonemap.TimeZoneMap;

public final class TzLibApi {

    /** The result of one lookup. */
    public static final class TzInfo {
        public boolean isSuccess;
        /** Standard (non-DST) offset from UTC, in minutes. */
        public int timezoneCorrectMin;
        public Integer radioId = 0;
    }

    /** Half the side, in degrees, of the area loaded around a looked-up position. */
    private static final double REGION_MARGIN = 1.0;

    private static final TzLibApi INSTANCE = new TzLibApi();

    private TimeZoneMap mMap;
    private double mMinLat, mMinLng, mMaxLat, mMaxLng;

    private TzLibApi() {
    }

    public static TzLibApi getInstance() {
        return INSTANCE;
    }

    public TzInfo getTzInfo(double aLatitude, double aLongitude, Calendar aUtcCalendar) {
        TzInfo info = new TzInfo();
        String zoneId = findZoneId(aLatitude, aLongitude);
        if (zoneId == null) {
            return info;
        }
        TimeZone zone = TimeZone.getTimeZone(zoneId);
        long time = aUtcCalendar.getTimeInMillis();
        int offset = zone.getOffset(time);
        if (zone.inDaylightTime(new java.util.Date(time))) {
            offset -= zone.getDSTSavings();
        }
        info.isSuccess = true;
        info.timezoneCorrectMin = offset / 60000;
        info.radioId = getRadioId(zoneId, aLatitude, aLongitude);
        return info;
    }

    private synchronized String findZoneId(double aLatitude, double aLongitude) {
        if (aLatitude < -90 || aLatitude > 90 || aLongitude < -180 || aLongitude > 180) {
            return null;
        }
        try {
            if (mMap == null || aLatitude < mMinLat || aLatitude > mMaxLat
                    || aLongitude < mMinLng || aLongitude > mMaxLng) {
                mMinLat = Math.max(-90, aLatitude - REGION_MARGIN);
                mMaxLat = Math.min(90, aLatitude + REGION_MARGIN);
                mMinLng = Math.max(-180, aLongitude - REGION_MARGIN);
                mMaxLng = Math.min(180, aLongitude + REGION_MARGIN);
                mMap = TimeZoneMap.forRegion(mMinLat, mMinLng, mMaxLat, mMaxLng);
            }
            us.dustinj.timezonemap.TimeZone zone = mMap.getOverlappingTimeZone(aLatitude, aLongitude);
            return (zone != null) ? zone.getZoneId() : null;
        } catch (RuntimeException | LinkageError e) {
            // The map's data could not be read (or its decompressor not loaded): no answer.
            mMap = null;
            return null;
        }
    }

    private static int getRadioId(String aZoneId, double aLatitude, double aLongitude) {
        switch (aZoneId) {
            case "Asia/Shanghai":
            case "Asia/Urumqi":
            case "Asia/Chongqing":
            case "Asia/Harbin":
            case "Asia/Kashgar":
                return 3;
            case "Asia/Hong_Kong":
                return 5;
            case "Asia/Macau":
                return 6;
            case "Asia/Tokyo":
            case "Asia/Seoul":
            case "Asia/Taipei":
                return 2;
            default:
                break;
        }
        if (aZoneId.startsWith("Europe/")) {
            return 4;
        }
        if (aZoneId.startsWith("America/") && aLatitude >= 24 && aLongitude <= -50) {
            return 1;
        }
        return 0;
    }
}
