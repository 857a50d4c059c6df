package com.dradania.casiolib.airdata.dstinfo;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.dradania.tzlibandroid.TzLibApi;

/**
 * One city of the DST city lists (dst_city_ht.txt, dst_city_htadd.txt, dst_city_wt.txt), or a city
 * made from a time zone or a position. Time zone and DST difference are in minutes; the DST rule is
 * a rule number of {@link DstRules} (0: no DST).
 */
public final class CityInfo implements Parcelable {

    /** City number of a city made from a time zone or a position, not from the lists. */
    public static final int CITY_NO_CUSTOM = 0xFFFD;

    /** Where the city comes from. */
    public enum CityType {
        /** Home-time city list (dst_city_ht.txt), matched to Android time zone ids. */
        ANDROID,
        /** Additional home-time cities (dst_city_htadd.txt), the watch's extra cities. */
        ANDROID_ADD,
        /** World-time cities of the app (dst_city_wt.txt). */
        WT_APP,
        /** Made from a time zone, a position or watch values. */
        CUSTOM,
    }

    private final int mCityNo;
    private final CityType mCityType;
    private final String mCity;
    private final String mCountry;
    private final String mDisplayCity;
    private final String mThreeLetterCode;
    private final double mLatitude;
    private final double mLongitude;
    private final int mGroup;
    private final String mIconFileName;
    private final String mTimeZoneId;
    private final int mTimeZone;
    private final int mDstDiff;
    private final int mDstRule;
    private final byte[] mCityNameBinary;

    private CityInfo(int aCityNo, CityType aCityType, String aCity, String aCountry, String aDisplayCity,
                     String aThreeLetterCode, double aLatitude, double aLongitude, int aGroup, String aIconFileName,
                     String aTimeZoneId, int aTimeZone, int aDstDiff, int aDstRule, byte[] aCityNameBinary) {
        mCityNo = aCityNo;
        mCityType = aCityType;
        mCity = aCity;
        mCountry = aCountry;
        mDisplayCity = aDisplayCity;
        mThreeLetterCode = aThreeLetterCode;
        mLatitude = aLatitude;
        mLongitude = aLongitude;
        mGroup = aGroup;
        mIconFileName = aIconFileName;
        mTimeZoneId = aTimeZoneId;
        mTimeZone = aTimeZone;
        mDstDiff = aDstDiff;
        mDstRule = aDstRule;
        mCityNameBinary = aCityNameBinary;
    }

    /** A city at a position with the given standard time zone and no DST. */
    public static CityInfo createCityInfoFromTimezone(byte[] aCityNameBinary, double aLatitude, double aLongitude, int aTimeZone) {
        return new CityInfo(CITY_NO_CUSTOM, CityType.CUSTOM, null, null, null, null, aLatitude, aLongitude, 0, null,
                null, aTimeZone, 0, 0, aCityNameBinary);
    }

    /** A city at a position, with time zone and DST looked up in the DST id data. */
    public static CityInfo createCityInfoFromTzLib(byte[] aCityNameBinary, double aLatitude, double aLongitude, DstIdData aDstIdData) {
        DstIdData.Zone zone = aDstIdData == null ? null : aDstIdData.findZone(aLatitude, aLongitude);
        if (zone == null) {
            // Outside every zone of the data: the standard offset of the time-zone library there,
            // else the nautical time zone of the longitude.
            TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(aLatitude, aLongitude, TimeCorrectInfo.getCommonCalendarUTC());
            return createCityInfoFromTimezone(aCityNameBinary, aLatitude, aLongitude,
                    tzInfo.isSuccess ? tzInfo.timezoneCorrectMin : (int) Math.round(aLongitude / 15) * 60);
        }
        return new CityInfo(CITY_NO_CUSTOM, CityType.CUSTOM, zone.mName, null, null, null, aLatitude, aLongitude, 0, null,
                zone.mTimeZoneId, zone.mTimeZone, zone.mDstDiff, zone.mDstRule, aCityNameBinary);
    }

    public static CityInfo createDummyCityInfoFrom(int aCityNo, int aTimeZone, int aDstDiff, int aDstRule) {
        return createDummyCityInfoFrom(aCityNo, aTimeZone, aDstDiff, aDstRule, null, 0, 0);
    }

    public static CityInfo createDummyCityInfoFrom(int aCityNo, int aTimeZone, int aDstDiff, int aDstRule,
                                                   byte[] aCityNameBinary, double aLatitude, double aLongitude) {
        return new CityInfo(aCityNo, CityType.CUSTOM, null, null, null, null, aLatitude, aLongitude, 0, null,
                null, aTimeZone, aDstDiff, aDstRule, aCityNameBinary);
    }

    /** The base city with the given number, time values, name and position. */
    public static CityInfo createDummyCityInfoFrom(int aCityNo, int aTimeZone, int aDstDiff, int aDstRule,
                                                   byte[] aCityNameBinary, double aLatitude, double aLongitude, CityInfo aBase) {
        return new CityInfo(aCityNo, aBase.mCityType, aBase.mCity, aBase.mCountry, aBase.mDisplayCity, aBase.mThreeLetterCode,
                aLatitude, aLongitude, aBase.mGroup, aBase.mIconFileName, aBase.mTimeZoneId, aTimeZone, aDstDiff, aDstRule,
                aCityNameBinary);
    }

    public static CityInfo createDummyCityInfoFromTimeZone(int aCityNo, TimeZone aTimeZone, int aDstRule) {
        return new CityInfo(aCityNo, CityType.CUSTOM, null, null, null, null, 0, 0, 0, null, aTimeZone.getID(),
                aTimeZone.getRawOffset() / 60000, aTimeZone.getDSTSavings() / 60000, aDstRule, null);
    }

    /** The city lists number cities the same way on both platforms. */
    public static int getAndroidCityNoFromIOS(int aCityNo) {
        return aCityNo;
    }

    public int getCityNo() {
        return mCityNo;
    }

    /** Index of the city's bit in the watch's DST flags. */
    public int getCityNoOnDstFlag(CasioLibUtil.DeviceType aDeviceType) {
        return mCityNo;
    }

    public CityType getCityType() {
        return mCityType;
    }

    public boolean isExtra(CasioLibUtil.DeviceType aDeviceType) {
        return mCityType == CityType.ANDROID_ADD;
    }

    public boolean isUtc() {
        return "UTC".equals(mTimeZoneId);
    }

    public String getCity() {
        return mCity;
    }

    public String getCountry() {
        return mCountry;
    }

    /** Name shown on the watch. */
    public String getDisplayCity() {
        return mDisplayCity;
    }

    public String getDisplayCityForApp() {
        return mCity != null ? mCity : mDisplayCity;
    }

    public byte[] getCityNameBinary() {
        return mCityNameBinary;
    }

    public String getThreeLetterCode() {
        return mThreeLetterCode;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getGroup() {
        return mGroup;
    }

    public String getIconFileName() {
        return mIconFileName;
    }

    public String getTimeZoneId() {
        return mTimeZoneId;
    }

    public int getTimeZone(CasioLibUtil.DeviceType aDeviceType) {
        return mTimeZone;
    }

    public int getDstDiff(CasioLibUtil.DeviceType aDeviceType) {
        return mDstDiff;
    }

    public int getDstRule(CasioLibUtil.DeviceType aDeviceType) {
        return mDstRule;
    }

    /** Standard time zone as "+9" or "+5:30". */
    public String getTimeZoneString(CasioLibUtil.DeviceType aDeviceType) {
        return CasioLibUtil.getTimeZone(getTimeZone(aDeviceType));
    }

    public boolean isSummerTime(CasioLibUtil.DeviceType aDeviceType) {
        return isSummerTime(TimeCorrectInfo.getInstance().currentTimeMillis(), aDeviceType);
    }

    /** By the city's DST rule. */
    public boolean isSummerTime(long aTime, CasioLibUtil.DeviceType aDeviceType) {
        return CasioLib.getInstance().getAirData().getDstInfo().getDstRules().isSummerTime(this, aDeviceType, aTime);
    }

    public boolean isSummerTimeOnAndroidTimeZone() {
        return isSummerTimeOnAndroidTimeZone(TimeCorrectInfo.getInstance().currentTimeMillis());
    }

    /** By the Android time zone of the city's id. */
    public boolean isSummerTimeOnAndroidTimeZone(long aTime) {
        return mTimeZoneId != null && TimeZone.getTimeZone(mTimeZoneId).inDaylightTime(new Date(aTime));
    }

    @NonNull
    @Override
    public String toString() {
        return CasioLibUtil.toString(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aFlags) {
        aDest.writeInt(mCityNo);
        aDest.writeString(mCityType.name());
        aDest.writeString(mCity);
        aDest.writeString(mCountry);
        aDest.writeString(mDisplayCity);
        aDest.writeString(mThreeLetterCode);
        aDest.writeDouble(mLatitude);
        aDest.writeDouble(mLongitude);
        aDest.writeInt(mGroup);
        aDest.writeString(mIconFileName);
        aDest.writeString(mTimeZoneId);
        aDest.writeInt(mTimeZone);
        aDest.writeInt(mDstDiff);
        aDest.writeInt(mDstRule);
        aDest.writeByteArray(mCityNameBinary);
    }

    public static final Creator<CityInfo> CREATOR = new Creator<CityInfo>() {
        @Override
        public CityInfo createFromParcel(Parcel aSource) {
            return new CityInfo(aSource.readInt(), CityType.valueOf(aSource.readString()), aSource.readString(),
                    aSource.readString(), aSource.readString(), aSource.readString(), aSource.readDouble(),
                    aSource.readDouble(), aSource.readInt(), aSource.readString(), aSource.readString(),
                    aSource.readInt(), aSource.readInt(), aSource.readInt(), aSource.createByteArray());
        }

        @Override
        public CityInfo[] newArray(int aSize) {
            return new CityInfo[aSize];
        }
    };

    /**
     * Reads a city list. Each line is "cityNo,city,country,watchCityName,threeLetterCode,latitude,
     * longitude,group,iconFileName,timeZoneId,timeZone,dstDiff,dstRule" (time values in minutes).
     */
    public static class Loader {
        private static final int COLUMNS = 13;

        public static boolean checkCityHtFile(File aFile) {
            return checkFile(aFile);
        }

        public static boolean checkCityHtAddFile(File aFile) {
            return checkFile(aFile);
        }

        public static boolean checkCityWtFile(File aFile) {
            return checkFile(aFile);
        }

        private static boolean checkFile(File aFile) {
            boolean ret = false;
            try {
                ret = load(DstInfo.readLines(null, aFile, false), CityType.ANDROID) != null;
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
            Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + ret);
            return ret;
        }

        /** Null when a line is malformed. */
        static List<CityInfo> load(List<String> aLines, CityType aCityType) {
            List<CityInfo> list = new ArrayList<>();
            for (String line : aLines) {
                String[] items = line.split(",", -1);
                if (items.length != COLUMNS) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    return null;
                }
                try {
                    String city = items[0].trim();
                    int cityNo = city.startsWith("0x") || city.startsWith("0X") || city.startsWith("#")
                            ? Integer.decode(city) : Integer.parseInt(city);
                    list.add(new CityInfo(cityNo, aCityType, items[1], items[2], items[3], items[4],
                            Double.parseDouble(items[5]), Double.parseDouble(items[6]), Integer.parseInt(items[7].trim()),
                            items[8], items[9], Integer.parseInt(items[10].trim()), Integer.parseInt(items[11].trim()),
                            Integer.parseInt(items[12].trim()), null));
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                    return null;
                }
            }
            return list;
        }
    }
}
